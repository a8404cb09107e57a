/*
 * Drives EditProfile through its views and checks the stored server user row, and a freshly opened
 * ShowMyProfile, against what was entered. Each test creates a user and assigns it to
 * config.user_rowid, so both screens work on that row. Place, map point and image choices are fed
 * in through answer. The save starts with registeruserprofile(null), and the test waits for the
 * screen to finish before reading the row through serverUser. profile returns ShowMyProfile only
 * once its scroll_box is visible, so later assertions see filled views.
 */
package ir.draralia.magic.ghab;

import static ir.draralia.magic.ghab.AdPageTest.png;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import ir.draralia.magic.ghab.components.userpanel.EditProfile;
import ir.draralia.magic.ghab.components.userpanel.ShowMyProfile;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J27: my profile; what EditProfile saves (fields, place, map point, avatar, header) is what ShowMyProfile shows. */
public class ProfileTest extends AppTest {
    /**
     * Reads the user's row straight from the stub server's users table, matched on rowid,
     * bypassing the app.
     */
    static JSONObject serverUser(String id) { return row(StubServer.db.users, "rowid", id); }

    static ShowMyProfile profile(String id) throws Exception {
        final ShowMyProfile s = open(ShowMyProfile.class, "id", id);
        // Returning earlier would let assertions read views before the profile data has been
        // applied.
        waitFor(() -> s.findViewById(R.id.scroll_box).getVisibility() == View.VISIBLE);
        return s;
    }

    @Test
    public void editProfileSavesWhatTheProfileThenShows() throws Exception {
        // The assignment makes the new user the logged-in one, so EditProfile edits this row.
        final String me = config.user_rowid = user("کاربر");
        ShowMyProfile before = profile(me);
        before.findViewById(R.id.editprofile).performClick();
        final EditProfile e = open(EditProfile.class, next(before));
        // Waits until the location button shows this text before typing into fields.
        waitFor(() -> text(e, R.id.btnlocation).equals("همه استان ها"));
        ((EditText) e.findViewById(R.id.firstname)).setText("مریم");
        ((EditText) e.findViewById(R.id.lastname)).setText("احمدی");
        ((EditText) e.findViewById(R.id.title)).setText("کارگاه مریم");
        place_filde place = new place_filde();
        place.rowid = "5"; place.parentrowid = "2"; place.title = "تجریش"; place.titleparent = "تهران";
        // A place_filde result with a parent gives the place line asserted below.
        answer(e, e.findViewById(R.id.btnlocation), new Intent().putExtra("code", place));
        answer(e, e.findViewById(R.id.btnmap), new Intent().putExtra("Lat", "35.81").putExtra("Lng", "51.44"));
        // Both the avatar and the header reuse this one real PNG file.
        File img = File.createTempFile("avatar", ".png");
        Files.write(img.toPath(), png());
        answer(e, e.findViewById(R.id.btnavatar), new Intent().putExtra("img", img.getPath()));
        answer(e, e.findViewById(R.id.btnprofile_header), new Intent().putExtra("img", img.getPath()));
        e.registeruserprofile(null);
        waitFor(() -> e.isFinishing());
        // EditProfile moves on once an image is sent, before the server has stored it
        waitFor(() -> serverUser(me).getString("avatar").startsWith(config.path + "files/")
                && serverUser(me).getString("profile_header").startsWith(config.path + "files/"));
        // Read once after both image paths are stored, so map_Lat is checked on a complete row.
        JSONObject u = serverUser(me);

        final ShowMyProfile after = profile(me);
        assertEquals("مریم", text(after, R.id.firstname));
        assertEquals("احمدی", text(after, R.id.lastname));
        assertEquals("کارگاه مریم", text(after, R.id.title_shop));
        // The expected text is titleparent + " , " + title from the place chosen above.
        assertEquals("تهران , تجریش", text(after, R.id.placeandcity));
        assertEquals(View.VISIBLE, after.findViewById(R.id.frmmap).getVisibility());
        assertEquals("35.81", u.getString("map_Lat"));
        waitFor(() -> ((ImageView) after.findViewById(R.id.avatar)).getDrawable() != null);
    }

    @Test
    public void hiddenMobileAndDeletedMapPointAreSaved() throws Exception {
        final String me = config.user_rowid = user("کاربر");
        // Seeds a stored map point and show_mobile "0", so EditProfile opens with btnmap_delete
        // visible.
        post("Add_Edit_profile.php", "data", new JSONObject().put("rowid", me).put("cityrowid", "1").put("placerowid", "1")
                .put("map_location", "35.7,51.4").put("show_mobile", "0").toString());
        final EditProfile e = open(EditProfile.class);
        waitFor(() -> e.findViewById(R.id.btnmap_delete).getVisibility() == View.VISIBLE);
        // The ischat click turns the stored show_mobile from "0" into "1", which the profile shows
        // as a hidden mobile frame.
        e.findViewById(R.id.ischat).performClick();
        e.findViewById(R.id.btnmap_delete).performClick();
        e.registeruserprofile(null);
        waitFor(() -> e.isFinishing());
        assertEquals("1", serverUser(me).getString("show_mobile"));
        // Deleting the map point stores an empty latitude, and the profile then hides frmmap.
        assertEquals("", serverUser(me).getString("map_Lat"));
        ShowMyProfile after = profile(me);
        assertEquals(View.GONE, after.findViewById(R.id.frmmoblie).getVisibility());
        assertEquals(View.GONE, after.findViewById(R.id.frmmap).getVisibility());
    }

    @Test
    public void aChosenImageThatIsGoneIsSkippedAndOneTheServerMissedStaysChosen() throws Exception {
        final String me = config.user_rowid = user("کاربر");
        File img = File.createTempFile("avatar", ".png");
        Files.write(img.toPath(), png());
        final EditProfile gone = open(EditProfile.class);
        waitFor(() -> text(gone, R.id.btnlocation).equals("همه استان ها"));
        // The path has ".gone" appended, so the file does not exist; the save must still finish.
        answer(gone, gone.findViewById(R.id.btnavatar), new Intent().putExtra("img", img.getPath() + ".gone"));
        gone.registeruserprofile(null);
        waitFor(gone::isFinishing);

        // The server is out of reach once the profile is stored, before the image goes: the user is told, saving again sends it.
        final EditProfile e = open(EditProfile.class);
        waitFor(() -> text(e, R.id.btnlocation).equals("همه استان ها"));
        answer(e, e.findViewById(R.id.btnavatar), new Intent().putExtra("img", img.getPath()));
        ((EditText) e.findViewById(R.id.firstname)).setText("مریم");
        e.registeruserprofile(null);
        // Polls up to 500 × 20 ms, about 10 seconds, until the profile fields are stored but
        // before the image upload completes.
        for (int i = 0; i < 500 && !serverUser(me).optString("firstname").equals("مریم"); i++) Thread.sleep(20);
        String path = config.path;
        // Points requests at another port on the server host so the image upload fails; finally
        // restores the path so the second save reaches the stub server.
        config.path = "http://" + config.path_server_ip + ":9/";
        try {
            waitFor(() -> "خطا در ارتباط به سرور".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            config.path = path;
        }
        // After the failed upload the screen stays open so the user can save again.
        assertFalse(e.isFinishing());
        e.registeruserprofile(null);
        waitFor(() -> e.isFinishing() && serverUser(me).getString("avatar").startsWith(config.path + "files/"));
    }
}
