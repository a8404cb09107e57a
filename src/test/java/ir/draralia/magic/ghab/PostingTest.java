package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;

import ir.draralia.magic.ghab.components.DeleteAdvertis;
import ir.draralia.magic.ghab.components.SelectImage.SelectImage;
import ir.draralia.magic.ghab.components.SelectVideo.SelectVideo;
import ir.draralia.magic.ghab.components.TypePost.TypePost;
import ir.draralia.magic.ghab.components.category.CategoryReturn;
import ir.draralia.magic.ghab.components.category.Category_filde;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.components.mapDialog.MapLocation;
import ir.draralia.magic.ghab.components.userpanel.Edit_advertis;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J16 post an ad, J18 my ad's status and chart, J19 edit it, J20 delete it; NewPost's rules. */
public class PostingTest extends AppTest {

    /** Answers the next activity `a` started for a result, which must be `picker`. */
    static Intent answer(Activity a, Class<?> picker, Intent data) {
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(picker.getName(), r.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, data);
        return r.intent;
    }

    static File file(String name, long size) throws Exception {
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (RandomAccessFile w = new RandomAccessFile(f, "rw")) { w.setLength(size); }
        return f;
    }

    /** The grid cell at `i`, laid out (the last one is the add cell). */
    static View cell(Activity a, int i) {
        GridView g = (GridView) a.findViewById(R.id.postimage);
        g.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        g.layout(0, 0, 600, g.getMeasuredHeight());
        return g.getChildAt(i);
    }

    static TextView error(Activity a, int id) {
        return (TextView) ((ViewGroup) a.findViewById(id).getParent()).getChildAt(0);
    }

    /** NewPost with type 2 and category 12 picked; waits for the category's field (a spinner). */
    static NewPost newPost() throws Exception {
        final NewPost a = Robolectric.setupActivity(NewPost.class);
        answer(a, TypePost.class, new Intent().putExtra("rowid", "2").putExtra("title", "درخواست"));
        Category_filde c = new Category_filde();
        c.rowid = "12"; c.title = "لباس"; c.holder_img = "تصویر"; c.ismap = "1";
        answer(a, CategoryReturn.class, new Intent().putExtra("code", c));
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildCount() == 1);
        return a;
    }

    /** J16 through NewPost; returns the new ad's id. */
    static String postAd() throws Exception {
        final NewPost a = newPost();
        ((Spinner) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildAt(0)).getChildAt(2)).setSelection(1);
        place_filde p = new place_filde();
        p.rowid = "4"; p.parentrowid = "2"; p.title = "ونک"; p.titleparent = "تهران"; p.Lat = "35.7575"; p.Lng = "51.41";
        a.showlocation(null);
        answer(a, LocationSelect.class, new Intent().putExtra("code", p));
        a.showmaplocation(null);
        answer(a, MapLocation.class, new Intent().putExtra("Lat", "35.76").putExtra("Lng", "51.42"));
        for (int i = 0; i < 2; i++) {
            cell(a, i).findViewById(R.id.frm_add).performClick();
            answer(a, SelectImage.class, new Intent().putExtra("img", file("p" + i + ".jpg", 2000).getPath()));
            final int n = i;
            waitFor(() -> ((PostImage_Filde) ((GridView) a.findViewById(R.id.postimage)).getAdapter().getItem(n)).url.startsWith("http"));
        }
        // The video comes from SelectVideo itself: its gallery pick returns the file's path.
        a.btnselectvideo(null);
        IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        SelectVideo sv = Robolectric.buildActivity(SelectVideo.class, r.intent).setup().get();
        sv.findViewById(R.id.btn_gallery).performClick();
        shadowOf(sv).receiveResult(shadowOf(sv).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file("clip.mp4", 5000))));
        shadowOf(a).receiveResult(r.intent, shadowOf(sv).getResultCode(), shadowOf(sv).getResultIntent());
        ((EditText) a.findViewById(R.id.title)).setText("کاپشن زمستانی");
        ((EditText) a.findViewById(R.id.description)).setText("یک کاپشن گرم و تمیز");
        ((EditText) a.findViewById(R.id.mobile)).setText("09120000000");
        shadowOf(a).clearNextStartedActivities();
        a.registerad(null);
        waitFor(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(Edit_advertis.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("id");
    }

    static JSONObject ad(String id) throws Exception {
        for (JSONObject o : StubServer.db.ads) if (o.getString("rowid").equals(id)) return o;
        return null;
    }

    static Edit_advertis editAdvertis(String id) throws Exception {
        final Edit_advertis e = Robolectric.buildActivity(Edit_advertis.class, new Intent().putExtra("id", id)).setup().get();
        waitFor(() -> ((TextView) e.findViewById(R.id.titlestatus)).length() > 0);
        return e;
    }

    @Test
    public void postAnAd() throws Exception {
        JSONObject ad = ad(postAd());
        assertEquals("کاپشن زمستانی", ad.getString("title"));
        assertEquals("یک کاپشن گرم و تمیز", ad.getString("description"));
        assertEquals("2|4|2|12", ad.getString("cityrowid") + "|" + ad.getString("placerowid") + "|" + ad.getString("type_ad") + "|" + ad.getString("categorirowid"));
        assertEquals("35.76,51.42", ad.getString("map_Lat") + "," + ad.getString("map_Lng"));
        assertEquals(2, ad.getJSONArray("pics").length());
        assertTrue(ad.getString("video").endsWith(".mp4"));
        JSONObject field = ad.getJSONArray("property").getJSONObject(0);
        assertEquals("21=31", field.getString("idattri") + "=" + field.getString("valattr"));
    }

    @Test
    public void myAdStatusAndVisitsChart() throws Exception {
        String id = postAd();
        for (int i = 0; i < 3; i++) {
            HttpURLConnection c = (HttpURLConnection) new URL(config.path + "api/Get_post_info.php").openConnection();
            c.setDoOutput(true);
            c.getOutputStream().write(("rowid=" + id).getBytes("UTF-8"));
            c.getInputStream().close();
        }
        Edit_advertis e = editAdvertis(id);
        assertEquals("منتشر شده", ((TextView) e.findViewById(R.id.titlestatus)).getText().toString());
        assertEquals("کاپشن زمستانی", ((TextView) e.findViewById(R.id.ad_title)).getText().toString());
        assertEquals("مجموع بازدید (3)", ((TextView) e.findViewById(R.id.visit_label)).getText().toString());
        assertEquals(View.VISIBLE, e.findViewById(R.id.chart_box).getVisibility());
        BarChart chart = (BarChart) e.findViewById(R.id.chart);
        assertEquals(7, chart.getData().getDataSetByIndex(0).getEntryCount());
        assertEquals(0f, chart.getData().getDataSetByIndex(0).getEntryForIndex(5).getY(), 0);
        assertEquals(3f, chart.getData().getDataSetByIndex(0).getEntryForIndex(6).getY(), 0);
    }

    @Test
    public void editMyAd() throws Exception {
        final String id = postAd();
        String kept = ad(id).getJSONArray("pics").getJSONObject(1).getString("img");
        Edit_advertis e = editAdvertis(id);
        e.editpost(null);
        IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
        final EditPost p = editPost(r.intent);
        assertEquals("کاپشن زمستانی", ((EditText) p.findViewById(R.id.title)).getText().toString());
        ((EditText) p.findViewById(R.id.title)).setText("کاپشن پاییزی");
        cell(p, 0).findViewById(R.id.btndelete).performClick();
        p.findViewById(R.id.btndeletevideo).performClick();
        p.registerad(null);
        waitFor(p::isFinishing);
        shadowOf(e).receiveResult(r.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        assertTrue(e.isFinishing());
        JSONObject ad = ad(id);
        assertEquals("کاپشن پاییزی", ad.getString("title"));
        assertEquals(1, ad.getJSONArray("pics").length());
        assertEquals(kept, ad.getJSONArray("pics").getJSONObject(0).getString("img"));
        assertEquals("", ad.getString("video"));
    }

    /** EditPost started with the extras Edit_advertis puts; waits for the ad's 2 images and the add cell. */
    static EditPost editPost(Intent start) throws Exception {
        final EditPost p = Robolectric.buildActivity(EditPost.class, start).setup().get();
        waitFor(() -> ((GridView) p.findViewById(R.id.postimage)).getAdapter().getCount() == 3);
        return p;
    }

    @Test
    public void editMyAdReplacesTheVideoAndAddsAnImage() throws Exception {
        final String id = postAd();
        waitFor(() -> ad(id).getString("video").length() > 0); // the first video's upload may still be under way
        final String old = ad(id).getString("video");
        final EditPost p = editPost(new Intent().putExtra("IdPost", id));
        p.btnselectvideo(null);
        answer(p, SelectVideo.class, new Intent().putExtra("video", file("new.mp4", 6000).getPath()));
        assertEquals(View.VISIBLE, p.findViewById(R.id.btnplayvideo).getVisibility());
        cell(p, 2).findViewById(R.id.frm_add).performClick();
        answer(p, SelectImage.class, new Intent().putExtra("img", file("p2.jpg", 2000).getPath()));
        waitFor(() -> ((PostImage_Filde) ((GridView) p.findViewById(R.id.postimage)).getAdapter().getItem(2)).url.startsWith("http"));
        p.registerad(null);
        waitFor(() -> p.isFinishing() && !ad(id).getString("video").equals(old));
        assertTrue(ad(id).getString("video").endsWith(".mp4"));
        assertEquals(3, ad(id).getJSONArray("pics").length());
    }

    @Test
    public void deleteMyAd() throws Exception {
        String id = postAd();
        Edit_advertis e = editAdvertis(id);
        e.deleteadvertis(null);
        IntentForResult r = shadowOf(e).getNextStartedActivityForResult();
        final DeleteAdvertis d = Robolectric.buildActivity(DeleteAdvertis.class, r.intent).setup().get();
        d.findViewById(R.id.btndelete).performClick();
        waitFor(d::isFinishing);
        shadowOf(e).receiveResult(r.intent, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        assertTrue(e.isFinishing());
        assertEquals("1", ad(id).getString("deleted"));
    }

    @Test
    public void newPostValidationMessages() throws Exception {
        NewPost a = newPost();
        int ads = StubServer.db.ads.size();
        ((EditText) a.findViewById(R.id.title)).setText("کت");
        ((EditText) a.findViewById(R.id.description)).setText("کوتاه");
        ((EditText) a.findViewById(R.id.mobile)).setText("0912");
        a.registerad(null);
        assertEquals("طول متن کمتر از حد مجاز بوده و باید بیشتر از 3 کاراکتر باشد.", error(a, R.id.title).getText().toString());
        assertEquals("طول متن کمتر از حد مجاز بوده و باید بیشتر از 8 کاراکتر باشد.", error(a, R.id.description).getText().toString());
        assertEquals("شماره موبایل صحیح وارد نمایید.", error(a, R.id.mobile).getText().toString());
        // The category's field still shows its placeholder, so it is flagged too.
        View field = ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildAt(0);
        assertEquals(View.VISIBLE, ((ViewGroup) field).getChildAt(0).getVisibility());
        assertEquals(ads, StubServer.db.ads.size());
    }

    @Test
    public void atMostThreeImages() throws Exception {
        NewPost a = newPost();
        for (int i = 0; i < 3; i++) {
            cell(a, i).findViewById(R.id.frm_add).performClick();
            answer(a, SelectImage.class, new Intent().putExtra("img", "/missing/p" + i + ".jpg"));
        }
        cell(a, 3).findViewById(R.id.frm_add).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals("شما مجاز به انتخاب نهایتاً 3 عدد عکس می باشید.", ShadowToast.getTextOfLatestToast());
        cell(a, 1).findViewById(R.id.btndelete).performClick();
        cell(a, 2).findViewById(R.id.frm_add).performClick();
        assertEquals(SelectImage.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void videoOfAtMostEightMegabytes() throws Exception {
        NewPost a = Robolectric.setupActivity(NewPost.class);
        shadowOf(a).getNextStartedActivityForResult(); // TypePost, left unanswered
        a.btnselectvideo(null);
        answer(a, SelectVideo.class, new Intent().putExtra("video", file("big.mp4", 8 * 1024 * 1024 + 1024).getPath()));
        assertEquals(View.GONE, a.findViewById(R.id.btnplayvideo).getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("8 مگا بایت"));
        a.btnselectvideo(null);
        answer(a, SelectVideo.class, new Intent().putExtra("video", file("ok.mp4", 8 * 1024 * 1024).getPath()));
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnplayvideo).getVisibility());
        assertEquals("8.00 MB", ((TextView) a.findViewById(R.id.video_size)).getText().toString());
    }
}
