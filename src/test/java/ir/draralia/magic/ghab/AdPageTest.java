package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import ir.draralia.magic.ghab.components.AdvertisInformation;
import ir.draralia.magic.ghab.components.AuctionListAd;
import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J9-J15: the ad page and what it opens, against ads and users made through the stand-in's endpoints. */
public class AdPageTest extends AppTest {
    private static int seq = (int) (System.nanoTime() % 1000000);

    @Before
    public void guest() {
        config.user_rowid = "0";
        config.bookmarks = "[\"0\"]";
        config.lastVisit = "[\"0\"]";
    }

    // ---- setup through the stand-in's own endpoints ----
    static String post(String api, String... kv) throws Exception {
        android.net.Uri.Builder b = new android.net.Uri.Builder();
        for (int i = 0; i < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(config.path + "api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.build().getEncodedQuery().getBytes("UTF-8")); }
        return new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }

    /** A new member (Login_Register); returns the user id. */
    static String user(String name) throws Exception {
        return new JSONObject(post("Login_Register.php", "mobile", "0912" + String.format("%07d", ++seq), "password", "1234", "namefamily", name))
                .getJSONObject("user").getString("rowid");
    }

    static String multipart(String api, String file, byte[] data, String... kv) throws Exception {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < kv.length; i += 2) b.addFormDataPart(kv[i], kv[i + 1]);
        b.addFormDataPart("file", file, RequestBody.create(MediaType.parse("application/octet-stream"), data));
        return new OkHttpClient().newCall(new Request.Builder().url(config.path + "api/" + api).post(b.build()).build()).execute().body().string();
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(700, 700, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** An ad in Tehran/Vanak with a map point and `pics` uploaded images; returns its id. */
    static String ad(String owner, String type, String ischat, String title, int pics) throws Exception {
        JSONArray imgs = new JSONArray();
        for (int i = 0; i < pics; i++) imgs.put(new JSONObject().put("img", multipart("uploader.php", "p.png", png(), "id", "0", "type", "1")));
        JSONObject d = new JSONObject().put("categorirowid", "12").put("typeadvertis", type).put("cityrowid", "2").put("placerowid", "4")
                .put("title", title).put("description", "توضیح " + title).put("mobile", "09121112233").put("ischat", ischat)
                .put("user_rowid", owner).put("user_mobile", "").put("is_map", "1").put("map_location", "35.75,51.41").put("adimage", imgs);
        return new JSONObject(post("Add_New_Advertis.php", "data", d.toString())).getString("rowid");
    }

    /** A chat message through a plain WebSocket client on :900, as another user's ChatScreen sends it. */
    static void say(String from, String to, String ad, String message) throws Exception {
        final CountDownLatch sent = new CountDownLatch(1);
        WebSocketClient c = new WebSocketClient(new URI("ws://" + config.path_server_ip + ":900/")) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String s) { if (s.contains("chat_send")) sent.countDown(); }
            @Override public void onClose(int i, String s, boolean b) { }
            @Override public void onError(Exception e) { }
        };
        c.connectBlocking();
        c.send(new JSONObject().put("fromuser", from).put("touser", to).put("adrowid", ad).put("tmp_id", 0).put("message", message).put("type", "send").toString());
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        c.closeBlocking();
    }

    /** The first row of a stand-in table whose fields have these values, or null. */
    static JSONObject row(java.util.List<JSONObject> table, String... kv) {
        for (JSONObject o : table) {
            boolean all = true;
            for (int i = 0; i < kv.length; i += 2) all &= o.optString(kv[i]).equals(kv[i + 1]);
            if (all) return o;
        }
        return null;
    }

    static JSONObject serverAd(String id) { return row(StubServer.db.ads, "rowid", id); }

    static <T extends android.app.Activity> T open(Class<T> c, String... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return open(c, i);
    }

    static <T extends android.app.Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /** show_post opened as its list starters open it (IdPost), once the page is shown. */
    static show_post page(String id) throws Exception {
        final show_post p = open(show_post.class, "IdPost", id);
        waitFor(() -> p.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return p;
    }

    static String text(android.app.Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    static Intent next(android.app.Activity a) { return shadowOf(a).getNextStartedActivity(); }

    // ---- J9 ----
    @Test
    public void adPageShowsTitleTextPlaceGalleryVideoAndMap() throws Exception {
        String owner = user("مالک"), id = ad(owner, "1", "0", "دوچرخه", 2);
        multipart("Image_Add_New_Advertis.php", "v.mp4", new byte[64], "num", "1", "id", id, "type", "2");
        show_post p = page(id);
        assertEquals("دوچرخه", text(p, R.id.title));
        assertEquals("توضیح دوچرخه", text(p, R.id.description));
        assertEquals("تهران,ونک", text(p, R.id.place));
        ViewPager pager = p.findViewById(R.id.galleryview);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(serverAd(id).getJSONArray("pics").getJSONObject(1).getString("img"), p.allPic.get(1).img);
        assertEquals(serverAd(id).getString("video"), p.allPic.get(2).vsrc);
        assertEquals(35.75, p.marker.getPosition().latitude, 1e-9);
        assertTrue(p.getSharedPreferences("ghabper", 0).getString("lastVisit", "").contains(id));
        // the video page plays the ad's video
        pager.setCurrentItem(2, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View video = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.play).getVisibility() == View.VISIBLE) video = pager.getChildAt(i);
        video.performClick();
        Video_Player player = open(Video_Player.class, next(p));
        assertEquals(serverAd(id).getString("video"), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    // ---- J10 ----
    @Test
    public void guestBookmarkInPrefsMemberBookmarkOnServer() throws Exception {
        final String owner = user("مالک"), id = ad(owner, "2", "0", "کتاب", 0);
        show_post p = page(id);
        p.findViewById(R.id.btnbookmar).performClick();
        assertTrue(p.getSharedPreferences("ghabper", 0).getString("BookmarkAny", "").contains("\"" + id + "\""));
        p.findViewById(R.id.btnbookmar).performClick();
        assertTrue(!config.bookmarks.contains(id));

        final String me = config.user_rowid = user("بیننده");
        page(id).findViewById(R.id.btnbookmar).performClick();
        waitFor(() -> row(StubServer.db.bookmarks, "user", me, "kind", "1", "target", id) != null);
        final AdvertisInformation info = open(AdvertisInformation.class, "IdPost", id);
        waitFor(() -> info.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals("از لیست نشان شده ها حذف گردد.", text(info, R.id.btnfav));
        info.findViewById(R.id.btnfav).performClick();
        waitFor(() -> row(StubServer.db.bookmarks, "user", me, "kind", "1", "target", id) == null);
    }

    // ---- J11 ----
    @Test
    public void shareSendsTheAdLinkAndGuestsGetNoChat() throws Exception {
        String id = ad(user("مالک"), "2", "0", "میز", 0);
        show_post p = page(id);
        p.findViewById(R.id.btnshare).performClick();
        Intent send = next(p);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("میز"));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(config.path + "AppPages/index.php?ad=" + id));
        p.warnnig(p.findViewById(R.id.btnshare)); // J13's start; the report itself: CategoryAndReportTest
        assertEquals(id, next(p).getStringExtra("IdPost"));
        p.findViewById(R.id.btncaht).performClick(); // rule: chat only for members
        assertNull(next(p));
        assertEquals("جت استفاده از سیستم چت شما باید عضو قاب مهربانی شوید.", ShadowToast.getTextOfLatestToast());
    }

    // ---- J12 ----
    @Test
    public void contactOptionsFollowTheServerAndChatOpensChatScreen() throws Exception {
        String owner = user("مالک"), id = ad(owner, "2", "0", "یخچال", 1);
        config.user_rowid = user("بیننده");
        show_post p = page(id);
        p.findViewById(R.id.btngetpostcall).performClick();
        final AdvertisInformation info = open(AdvertisInformation.class, next(p));
        waitFor(() -> info.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnphone).getVisibility());
        assertEquals("تماس با 09121112233", text(info, R.id.btnphone));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnsms).getVisibility());
        info.findViewById(R.id.btnchat).performClick();
        Intent chat = next(info);
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(owner, chat.getStringExtra("id"));
        assertEquals(id, chat.getStringExtra("adrowid"));
    }

    // ---- J14 ----
    @Test
    public void requestersOfAnAdAreListedAndOpenTheirPage() throws Exception {
        String owner = user("مالک"), a = user("متقاضی یک"), b = user("متقاضی دو"), id = ad(owner, "1", "0", "کمد", 0);
        say(a, owner, id, "من میخواهم");
        say(b, owner, id, "من هم");
        config.user_rowid = owner;
        show_post p = page(id);
        p.findViewById(R.id.button1).performClick();
        final AuctionListAd list = open(AuctionListAd.class, next(p));
        final ListView rows = list.findViewById(R.id.postslist_recycler_view);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        assertEquals("متقاضی یک", list.allItem.get(1).namefamily); // latest conversation first
        shadowOf(rows).performItemClick(1);
        Intent page = next(list);
        assertEquals(UserProfile.class.getName(), page.getComponent().getClassName());
        assertEquals(a, page.getStringExtra("IdPost"));
    }

    // ---- J15 ----
    @Test
    public void userPageShowsThatUserAndBookmarksHim() throws Exception {
        final String owner = user("مالک");
        post("Add_Edit_profile.php", "data", new JSONObject().put("rowid", owner).put("title", "فروشگاه مهر").put("firstname", "علی")
                .put("cityrowid", "2").put("placerowid", "4").put("show_mobile", "1").toString());
        String id = ad(owner, "2", "0", "لامپ", 0);
        final String me = config.user_rowid = user("بیننده");
        show_post p = page(id);
        p.findViewById(R.id.btngetshop).performClick();
        final UserProfile u = open(UserProfile.class, next(p));
        waitFor(() -> u.findViewById(R.id.scroll_box).getVisibility() == View.VISIBLE);
        assertEquals("علی", text(u, R.id.firstname));
        assertEquals("فروشگاه مهر", text(u, R.id.title_shop));
        assertEquals("تهران , ونک", text(u, R.id.placeandcity));
        assertEquals(View.GONE, u.findViewById(R.id.frmmoblie).getVisibility());
        assertEquals(View.GONE, u.findViewById(R.id.editprofile).getVisibility());
        u.findViewById(R.id.btnbookmark).performClick();
        waitFor(() -> row(StubServer.db.bookmarks, "user", me, "kind", "2", "target", owner) != null);
        assertTrue(post("Get_Post_List_any.php", "userid", me, "list", "bookmark_user").contains("فروشگاه مهر"));
    }

    // ---- rules ----
    @Test
    public void contactOptionsHiddenByShowmobileAndCountGive() throws Exception {
        String owner = user("مالک"), chatOnly = ad(owner, "2", "1", "فقط گفتگو", 0), gift = ad(owner, "1", "0", "هدیه", 0);
        final String me = config.user_rowid = user("بیننده");
        final AdvertisInformation a = open(AdvertisInformation.class, "IdPost", chatOnly);
        waitFor(() -> a.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, a.findViewById(R.id.btnphone).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnchat).getVisibility());
        // the viewer has received the five gifts a member may receive: count_give is 0
        for (int i = 0; i < 5; i++) {
            String given = ad(owner, "1", "0", "داده شده " + i, 0);
            say(owner, me, given, "/give/");
        }
        final AdvertisInformation b = open(AdvertisInformation.class, "IdPost", gift);
        waitFor(() -> b.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, b.findViewById(R.id.btnchat).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.btnsms).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.alarm_count).getVisibility());
        assertEquals(View.GONE, page(gift).findViewById(R.id.btncaht).getVisibility());
    }
}
