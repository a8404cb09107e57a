/*
 * Walks the category picker and the ad report form against StubServer, reading the outcome from
 * the picker's result intent or the server's report rows. The picker tests reach rows through
 * item(), which waits for the RecyclerView and lays it out. The failure test points config.path at
 * a local socket that takes the request but never answers, then backs out of the level while the
 * load is pending. Report rows are found by ad id through report().
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ir.draralia.magic.ghab.components.Warnning_Form;
import ir.draralia.magic.ghab.components.category.CardCategory;
import ir.draralia.magic.ghab.components.category.CategoryReturn;
import ir.draralia.magic.ghab.components.category.Category_filde;
import stub.server.StubServer;

/** J6 (pick a category from the server's tree) and J13 (report an ad). */
public class CategoryAndReportTest extends AppTest {

    @Test
    public void categoryPickerOpensALevelAndReturnsTheLeaf() throws Exception {
        CategoryReturn picker = open(CategoryReturn.class);
        ImageView icon = item(picker, "کتاب و لوازم التحریر").findViewById(R.id.img);
        // The icon of a first-level row only gets a drawable once its image load ends, so this
        // waits rather than asserting at once.
        waitFor(() -> icon.getDrawable() != null);
        item(picker, "پوشاک و وسایل شخصی").performClick();
        item(picker, "کیف و کفش").performClick();
        // Finishing and setting the result are posted on the main looper, so it is idled before
        // either is checked.
        shadowOf(getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Category_filde leaf = (Category_filde) shadowOf(picker).getResultIntent().getSerializableExtra("code");
        // The second-level pick must return the leaf itself, here rowid 13, whose parent is 3 (the
        // first-level row clicked).
        assertEquals("13", leaf.rowid);
        assertEquals("3", leaf.parentrowid);

        // a row that showed a parent, bound again to a leaf as the list recycles it, returns that leaf
        CategoryReturn again = open(CategoryReturn.class);
        View row = item(again, "پوشاک و وسایل شخصی");
        RecyclerView rv = again.findViewById(R.id.recycler_view);
        // Rebinding the holder that shows the parent row to position 2, with no layout pass, makes
        // the row show a leaf; the click must then return the item it is bound to now.
        rv.getAdapter().bindViewHolder(rv.getChildViewHolder(row), 2);
        row.performClick();
        shadowOf(getMainLooper()).idle();
        leaf = (Category_filde) shadowOf(again).getResultIntent().getSerializableExtra("code");
        assertEquals(((CardCategory) rv.getAdapter()).categories.get(2).rowid, leaf.rowid);
    }

    @Test
    public void aLevelLeftBeforeItsLoadFailsEndsWithTheErrorToast() throws Exception {
        CategoryReturn picker = open(CategoryReturn.class);
        View clothes = item(picker, "پوشاک و وسایل شخصی");
        String path = config.path;
        // Port 0 picks a free port, and binding to config.path_server_ip keeps the host the app
        // builds its URLs from; the 20 s accept timeout makes the test fail instead of hang if no
        // request comes.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName(config.path_server_ip))) {
            silent.setSoTimeout(20000);
            config.path = "http://" + config.path_server_ip + ":" + silent.getLocalPort() + "/";   // takes the request, never answers
            clothes.performClick();
            shadowOf(getMainLooper()).idle();
            // accept returns once the app's load connects; holding the socket without writing
            // keeps that load pending. config.path is restored before leaving, so later loads
            // reach the real server.
            try (Socket taken = silent.accept()) {
                config.path = path;
                picker.onBackPressed();   // the user leaves the level before its load ends
                shadowOf(getMainLooper()).idle();
            }
        } finally {
            // Restores the path also when accept times out and throws.
            config.path = path;
        }
        // Closing the accepted socket ends the pending load with no answer, and that
        // closed-without-answer case is what must produce this toast.
        waitFor(() -> ShadowToast.getLatestToast() != null);   // closed without an answer
        assertEquals("خطا در ارتباط با سرور.", ShadowToast.getTextOfLatestToast());
    }

    static Warnning_Form reportForm(String ad) {
        return open(Warnning_Form.class, "IdPost", ad);
    }

    static JSONObject report(String ad) { return row(StubServer.db.reports, "a", ad); }

    @Test
    public void presetAndTypedReportsReachTheServer() throws Exception {
        Warnning_Form form = reportForm("100901");
        RadioGroup group = form.findViewById(R.id.radioGroup);
        // Checking the preset radio tagged "2" sends the report by itself: no regwarning call, yet
        // the row appears and the form finishes.
        group.check(group.findViewWithTag("2").getId());
        waitFor(() -> report("100901") != null);
        assertEquals("2", report("100901").getString("typereport"));
        waitFor(form::isFinishing);

        Warnning_Form typed = reportForm("100902");
        group = typed.findViewById(R.id.radioGroup);
        group.check(group.findViewWithTag("7").getId());
        // Tag "7" is the typed kind: it shows frmform2 with the description field, and only
        // regwarning sends it.
        assertEquals(View.VISIBLE, typed.findViewById(R.id.frmform2).getVisibility());
        ((TextView) typed.findViewById(R.id.description)).setText("نامناسب");
        typed.regwarning(null);
        waitFor(() -> report("100902") != null);
        assertEquals("7", report("100902").getString("typereport"));
        assertEquals("نامناسب", report("100902").getString("description"));
    }

    @Test
    public void anEmptyTypedReportIsRefused() throws Exception {
        Warnning_Form form = reportForm("100903");
        // No kind chosen and no text: regwarning must show the toast, keep the form open and store
        // no row.
        form.regwarning(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("خطا در ارتباط به سرور", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(null, report("100903"));
    }
}
