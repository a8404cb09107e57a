/*
 * End-to-end tests for posting, viewing, editing and deleting an ad, run against the server at
 * config.path and checked through serverAd. newPost opens NewPost from the home tab's add button
 * and answers its type and category requests. postAd then fills in place, map point, two images
 * and a video and returns the new ad's id, which most of the other tests start from. An upload is
 * awaited by polling the image adapter until that image's url begins with "http". offline points
 * config.path at a closed local port so sends fail, and restores it in finally. Results between
 * screens are passed by hand with receiveResult, using the intent each screen started.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import ir.draralia.magic.ghab.components.DeleteAdvertis;
import ir.draralia.magic.ghab.components.SelectImage.SelectImage;
import ir.draralia.magic.ghab.components.SelectVideo.SelectVideo;
import ir.draralia.magic.ghab.components.category.Category_filde;
import ir.draralia.magic.ghab.components.userpanel.Edit_advertis;

import java.io.File;
import java.io.RandomAccessFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


/** J16 post an ad, J18 my ad's status and chart, J19 edit it, J20 delete it; NewPost's rules. */
public class PostingTest extends AppTest {

    /**
     * setLength gives the file an exact byte size without writing content, so only the size
     * matters to the uploads and to the video limit.
     */
    static File file(String name, long size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (RandomAccessFile w = new RandomAccessFile(f, "rw")) { w.setLength(size); }
        return f;
    }

    /** The grid cell at `i`, laid out (the last one is the add cell). */
    static View cell(Activity a, int i) {
        GridView g = (GridView) a.findViewById(R.id.postimage);
        // The grid is measured 600px wide and laid out by hand; without a layout pass it has no
        // child cells for getChildAt to return.
        g.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        g.layout(0, 0, 600, g.getMeasuredHeight());
        return g.getChildAt(i);
    }

    static TextView error(Activity a, int id) {
        // A field's error label is the first child of the field's parent, which the validation
        // test reads.
        return (TextView) ((ViewGroup) a.findViewById(id).getParent()).getChildAt(0);
    }

    /** NewPost as the home list's add button opens it, with type 2 (TypePost) and category 12 (CategoryReturn) picked;
     *  waits for the category's field (a spinner). */
    static NewPost newPost() throws Exception {
        Main m = start();
        MainTest.tab(m, "t1").getView().findViewById(R.id.floatingadd).performClick();
        Intent add = next(m);
        // The start record is cleared so that later next() calls on Main see only what happens
        // after the add button.
        shadowOf(m).clearNextStartedActivities();   // (Robolectric keeps one record of all starts, latest first)
        final NewPost a = open(NewPost.class, add);
        // The first pending request, TypePost, is answered with type 2. The second, the category
        // picker, gets Category_filde 12 with ismap "1".
        answer(a, null, new Intent().putExtra("rowid", "2").putExtra("title", "درخواست"));
        Category_filde c = new Category_filde();
        c.rowid = "12"; c.title = "لباس"; c.holder_img = "تصویر"; c.ismap = "1";
        answer(a, null, new Intent().putExtra("code", c));
        // Choosing the category loads its single optional field, a row whose third child is a
        // spinner.
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildCount() == 1);
        return a;
    }

    /** The place picker's answer: Vanak, Tehran. */
    static void pickPlace(NewPost a) {
        place_filde p = new place_filde();
        p.rowid = "4"; p.parentrowid = "2"; p.title = "ونک"; p.titleparent = "تهران"; p.Lat = "35.7575"; p.Lng = "51.41";
        // The answer is tied to the location button, so NewPost treats it as the place picker's
        // result: neighbourhood 4 under city 2.
        answer(a, a.findViewById(R.id.btnlocation), new Intent().putExtra("code", p));
    }

    /** Runs `use` with the app's server address pointing at a closed port. */
    static void offline(Use use, Activity a) throws Exception {
        String path = config.path;
        // Port 1 on loopback is closed, so every request fails with a refused connection.
        config.path = "http://127.0.0.1:1/";
        try { use.on(a); } finally { config.path = path; }
    }

    static PostImage_Filde image(Activity a, int i) {
        return (PostImage_Filde) ((GridView) a.findViewById(R.id.postimage)).getAdapter().getItem(i);
    }

    /** J16 through NewPost; returns the new ad's id. */
    static String postAd() throws Exception {
        final NewPost a = newPost();
        ((Spinner) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildAt(0)).getChildAt(2)).setSelection(1);
        pickPlace(a);
        a.showmaplocation(null);
        // The map request opened just above is answered with a point different from the
        // neighbourhood's own coordinates, and that is the point the ad stores.
        answer(a, null, new Intent().putExtra("Lat", "35.76").putExtra("Lng", "51.42"));
        for (int i = 0; i < 2; i++) {
            // Each 2000-byte image is added through cell i's add frame. The next image waits until
            // this one's url turns into a server address, so the two uploads do not overlap.
            answer(a, cell(a, i).findViewById(R.id.frm_add), new Intent().putExtra("img", file("p" + i + ".jpg", 2000).getPath()));
            final int n = i;
            waitFor(() -> ((PostImage_Filde) ((GridView) a.findViewById(R.id.postimage)).getAdapter().getItem(n)).url.startsWith("http"));
        }
        // The video comes from SelectVideo itself: its gallery pick returns the file's path.
        a.btnselectvideo(null);
        // The video request is captured so SelectVideo can run on that same intent and its result
        // can be fed back to NewPost at the end.
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SelectVideo sv = open(SelectVideo.class, r.intent);
        sv.findViewById(R.id.btn_gallery).performClick();
        // The gallery's reply is a file Uri for a 5000-byte clip; SelectVideo turns it into a path
        // for NewPost.
        shadowOf(sv).receiveResult(shadowOf(sv).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("clip.mp4", 5000))));
        shadowOf(a).receiveResult(r.intent, shadowOf(sv).getResultCode(), shadowOf(sv).getResultIntent());
        ((EditText) a.findViewById(R.id.title)).setText("کاپشن زمستانی");
        ((EditText) a.findViewById(R.id.description)).setText("یک کاپشن گرم و تمیز");
        ((EditText) a.findViewById(R.id.mobile)).setText("09120000000");
        // Earlier picker starts are cleared so next(a) returns the Edit_advertis screen that
        // follows the send.
        shadowOf(a).clearNextStartedActivities();
        a.registerad(null);
        waitFor(a::isFinishing);
        Intent next = next(a);
        assertEquals(Edit_advertis.class.getName(), next.getComponent().getClassName());
        final String id = next.getStringExtra("id");
        // NewPost moves on once the video is sent but before the server stores it, so the test
        // waits until the ad's video field is filled.
        waitFor(() -> serverAd(id).optString("video").length() > 0); // NewPost moves on once the video is sent, before it is stored
        return id;
    }

    static Edit_advertis editAdvertis(String id) throws Exception {
        final Edit_advertis e = open(Edit_advertis.class, "id", id);
        waitFor(() -> ((TextView) e.findViewById(R.id.titlestatus)).length() > 0);
        return e;
    }

    @Test
    public void postAnAdThenItIsInTheHomeList() throws Exception {
        JSONObject ad = serverAd(postAd());
        assertEquals("کاپشن زمستانی", ad.getString("title"));
        assertEquals("یک کاپشن گرم و تمیز", ad.getString("description"));
        // City 2, place 4, type 2 and category 12 match the answers given in newPost and
        // pickPlace.
        assertEquals("2|4|2|12", ad.getString("cityrowid") + "|" + ad.getString("placerowid") + "|" + ad.getString("type_ad") + "|" + ad.getString("categorirowid"));
        assertEquals("35.76,51.42", ad.getString("map_Lat") + "," + ad.getString("map_Lng"));
        assertEquals(2, ad.getJSONArray("pics").length());
        assertTrue(ad.getString("video").endsWith(".mp4"));
        JSONObject field = ad.getJSONArray("property").getJSONObject(0);
        // The single property is stored as attribute 21 with value 31.
        assertEquals("21=31", field.getString("idattri") + "=" + field.getString("valattr"));
        ListView home = MainTest.homeList(start());
        waitFor(() -> MainTest.titles(home).contains("کاپشن زمستانی"));
    }

    @Test
    public void myAdStatusVisitsChartAndPreview() throws Exception {
        String id = postAd();
        // Three calls to Get_post_info.php count as three visits to the ad.
        for (int i = 0; i < 3; i++) post("Get_post_info.php", "rowid", id);
        Edit_advertis e = editAdvertis(id);
        assertEquals("منتشر شده", text(e, R.id.titlestatus));
        assertEquals("کاپشن زمستانی", text(e, R.id.ad_title));
        assertEquals("مجموع بازدید (3)", text(e, R.id.visit_label));
        assertEquals(View.VISIBLE, e.findViewById(R.id.chart_box).getVisibility());
        BarChart chart = (BarChart) e.findViewById(R.id.chart);
        // Seven bars, the last holding today's three visits; the bar before it is 0.
        assertEquals(7, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getEntryForIndex(5).getY(), 0);
        assertEquals(3f, chart.getData().getDataSetByIndex(0).getEntryForIndex(6).getY(), 0);
        e.showperview(null);
        // The preview is started with the ad's id in "IdPost".
        assertEquals(id, next(e).getStringExtra("IdPost"));
    }

    /** EditPost started with the extras Edit_advertis puts; waits for the ad's images and the add cell. */
    static EditPost editPost(Intent start, int cells) throws Exception {
        final EditPost p = open(EditPost.class, start);
        waitFor(() -> ((GridView) p.findViewById(R.id.postimage)).getAdapter().getCount() == cells);
        return p;
    }

    @Test
    public void editMyAdThenEditItAgain() throws Exception {
        final String id = postAd();
        // The second image's url is kept, because the first image is deleted in the edit below.
        String kept = serverAd(id).getJSONArray("pics").getJSONObject(1).getString("img");
        Edit_advertis e = editAdvertis(id);
        e.editpost(null);
        IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
        // Three cells: the ad's two images plus the add cell.
        final EditPost p = editPost(r.intent, 3);
        assertEquals("کاپشن زمستانی", text(p, R.id.title));
        ((EditText) p.findViewById(R.id.title)).setText("کاپشن پاییزی");
        cell(p, 0).findViewById(R.id.btndelete).performClick();
        p.findViewById(R.id.btndeletevideo).performClick();
        p.registerad(null);
        waitFor(p::isFinishing);
        // EditPost's result is passed back to Edit_advertis, which closes on it.
        shadowOf(e).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertTrue(e.isFinishing());
        JSONObject ad = serverAd(id);
        assertEquals("کاپشن پاییزی", ad.getString("title"));
        assertEquals(1, ad.getJSONArray("pics").length());
        assertEquals(kept, ad.getJSONArray("pics").getJSONObject(0).getString("img"));
        assertEquals("", ad.getString("video"));

        // again: a new video and an added image
        final EditPost q = editPost(r.intent, 2);
        q.btnselectvideo(null);
        answer(q, null, new Intent().putExtra("video", file("new.mp4", 6000).getPath()));
        assertEquals(View.VISIBLE, q.findViewById(R.id.btnplayvideo).getVisibility());
        answer(q, cell(q, 1).findViewById(R.id.frm_add), new Intent().putExtra("img", file("p2.jpg", 2000).getPath()));
        waitFor(() -> ((PostImage_Filde) ((GridView) q.findViewById(R.id.postimage)).getAdapter().getItem(1)).url.startsWith("http"));
        q.registerad(null);
        // The new video is sent after the screen closes, so both conditions are polled together.
        waitFor(() -> q.isFinishing() && serverAd(id).getString("video").endsWith(".mp4"));
        assertEquals(2, serverAd(id).getJSONArray("pics").length());
    }

    @Test
    public void editPostUploadsLikeNewPostAndAFailedSaveFreesTheForm() throws Exception {
        Edit_advertis e = editAdvertis(postAd());
        e.editpost(null);
        final EditPost p = editPost(shadowOf(e).getNextStartedActivityForResult().intent, 3);
        int shown = ShadowDialog.getShownDialogs().size();
        answer(p, cell(p, 2).findViewById(R.id.frm_add), new Intent().putExtra("img", file("e0.jpg", 2000).getPath()));
        // Starting an upload shows exactly one more dialog.
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
        // a kept image is deleted while the new one's reply is on its way
        cell(p, 0).findViewById(R.id.btndelete).performClick();
        waitFor(() -> image(p, 1).url.startsWith("http") && image(p, 2).url == null);
        offline(x -> {
            answer(p, cell(p, 2).findViewById(R.id.frm_add), new Intent().putExtra("img", file("e1.jpg", 2000).getPath()));
            // The failed upload is dropped, so the grid returns to three cells.
            waitFor(() -> ((GridView) p.findViewById(R.id.postimage)).getAdapter().getCount() == 3);
            p.registerad(null);
            // Sending shows the loading view; when the request fails it is hidden again and the
            // screen stays open.
            assertEquals(View.VISIBLE, p.findViewById(R.id.loading_send).getVisibility());
            waitFor(() -> p.findViewById(R.id.loading_send).getVisibility() == View.GONE);
        }, p);
        assertFalse(p.isFinishing());
    }

    @Test
    public void deleteMyAd() throws Exception {
        String id = postAd();
        Edit_advertis e = editAdvertis(id);
        e.findViewById(R.id.deletebtn).performClick();
        IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
        final DeleteAdvertis d = open(DeleteAdvertis.class, r.intent);
        d.findViewById(R.id.btndelete).performClick();
        waitFor(d::isFinishing);
        shadowOf(e).receiveResult(r.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(e.isFinishing());
        assertEquals("1", serverAd(id).getString("deleted"));
    }

    @Test
    public void newPostValidationMessages() throws Exception {
        NewPost a = newPost();
        ((EditText) a.findViewById(R.id.title)).setText("کت");
        ((EditText) a.findViewById(R.id.description)).setText("کوتاه");
        ((EditText) a.findViewById(R.id.mobile)).setText("0912");
        a.registerad(null);
        assertEquals("طول متن کمتر از حد مجاز بوده و باید بیشتر از 3 کاراکتر باشد.", error(a, R.id.title).getText().toString());
        assertEquals("طول متن کمتر از حد مجاز بوده و باید بیشتر از 8 کاراکتر باشد.", error(a, R.id.description).getText().toString());
        assertEquals("شماره موبایل صحیح وارد نمایید.", error(a, R.id.mobile).getText().toString());
        // The category's field still shows its placeholder, so it is flagged too.
        View field = ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildAt(0);
        // Child 0 of the field row is its error label, shown because the spinner is still on its
        // placeholder.
        assertEquals(View.VISIBLE, ((ViewGroup) field).getChildAt(0).getVisibility());
    }

    @Test
    public void newPostWithoutAPlaceIsRefusedAndAFailedSendFreesTheForm() throws Exception {
        final NewPost a = newPost();
        ((Spinner) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildAt(0)).getChildAt(2)).setSelection(1);
        ((EditText) a.findViewById(R.id.title)).setText("کاپشن زمستانی");
        ((EditText) a.findViewById(R.id.description)).setText("یک کاپشن گرم و تمیز");
        ((EditText) a.findViewById(R.id.mobile)).setText("09120000000");
        a.registerad(null);
        View frame = (View) a.findViewById(R.id.btnlocation).getParent();
        // A missing place tints the location button's frame rgb(253,225,225) and stops the send
        // before any request.
        assertEquals(Color.rgb(253, 225, 225), ((ColorDrawable) frame.getBackground()).getColor());
        pickPlace(a);
        offline(x -> { a.registerad(null); waitFor(() -> a.findViewById(R.id.loading_send).getVisibility() == View.GONE); }, a);
        assertFalse(a.isFinishing());
    }

    @Test
    public void newPostUploadsShowProgressKeepEachReplyOnItsImageAndDropAFailedOne() throws Exception {
        final NewPost a = newPost();
        answer(a, cell(a, 0).findViewById(R.id.frm_add), new Intent().putExtra("img", file("u0.jpg", 2000).getPath()));
        // Picking an image starts its upload under a ProgressDialog.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> image(a, 0).url.startsWith("http"));
        // the first image is deleted while the second one's reply is on its way
        answer(a, cell(a, 1).findViewById(R.id.frm_add), new Intent().putExtra("img", file("u1.jpg", 2000).getPath()));
        cell(a, 0).findViewById(R.id.btndelete).performClick();
        // After cell 0 is deleted, the second image moves to index 0 and keeps its own reply;
        // index 1 is the add cell, whose url is null.
        waitFor(() -> image(a, 0).url.startsWith("http") && image(a, 1).url == null);
        offline(x -> {
            answer(a, cell(a, 1).findViewById(R.id.frm_add), new Intent().putExtra("img", file("u2.jpg", 2000).getPath()));
            // The upload that fails offline is removed, leaving one image and the add cell.
            waitFor(() -> ((GridView) a.findViewById(R.id.postimage)).getAdapter().getCount() == 2);
        }, a);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void atMostThreeImages() throws Exception {
        NewPost a = newPost();
        for (int i = 0; i < 3; i++) {
            // The paths do not exist, yet each answer still adds a cell; after three images, cell
            // 3 is the add cell.
            answer(a, cell(a, i).findViewById(R.id.frm_add), new Intent().putExtra("img", "/missing/p" + i + ".jpg"));
        }
        cell(a, 3).findViewById(R.id.frm_add).performClick();
        // A fourth pick opens nothing and shows the three-image toast instead.
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("شما مجاز به انتخاب نهایتاً 3 عدد عکس می باشید.", ShadowToast.getTextOfLatestToast());
        // Deleting an image frees a slot, so the add cell, now at index 2, opens SelectImage
        // again.
        cell(a, 1).findViewById(R.id.btndelete).performClick();
        cell(a, 2).findViewById(R.id.frm_add).performClick();
        assertEquals(SelectImage.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void videoOfAtMostEightMegabytes() throws Exception {
        NewPost a = open(NewPost.class);
        // Opening NewPost directly starts TypePost for a result; that request is popped and left
        // unanswered so the video answers reach the right request.
        shadowOf(a).getNextStartedActivityForResult(); // TypePost, left unanswered
        a.btnselectvideo(null);
        // 8 MiB plus 1024 bytes is over the limit: the play button stays hidden and the toast
        // names 8 MB.
        answer(a, null, new Intent().putExtra("video", file("big.mp4", 8 * 1024 * 1024 + 1024).getPath()));
        assertEquals(View.GONE, a.findViewById(R.id.btnplayvideo).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("8 مگا بایت"));
        a.btnselectvideo(null);
        // Exactly 8 × 1024 × 1024 bytes is accepted and shown as "8.00 MB", so a megabyte here is
        // 1024 × 1024 bytes.
        answer(a, null, new Intent().putExtra("video", file("ok.mp4", 8 * 1024 * 1024).getPath()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnplayvideo).getVisibility());
        assertEquals("8.00 MB", text(a, R.id.video_size));
    }
}
