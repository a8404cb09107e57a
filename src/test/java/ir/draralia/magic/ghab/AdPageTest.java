/*
 * Exercises the ad page and the screens it opens, against the stub server. Ads are created with
 * helper calls, and images are uploaded through the same multipart endpoints the app uses. Each
 * test presses buttons and follows the intent started next. Between them, the tests cover the
 * gallery, video and map, guest and member bookmarks, sharing, the members-only chat rule, the
 * contact options, the list of requesters, the owner's profile page, and the rules that hide
 * contact buttons.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.VideoView;

import ir.draralia.magic.ghab.components.AdvertisInformation;
import ir.draralia.magic.ghab.components.AuctionListAd;
import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;

import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J9-J15: the ad page and what it opens. */
public class AdPageTest extends AppTest {
    /**
     * Posts a multipart form to config.path + "api/" + api and returns the response body as text;
     * for uploader.php that text is stored as an image. kv is read as name/value pairs, so it
     * needs an even length, and data is added last as the part named "file".
     */
    static String multipart(String api, String file, byte[] data, String... kv) throws Exception {
        MultipartBody.Builder b = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < kv.length; i += 2) b.addFormDataPart(kv[i], kv[i + 1]);
        b.addFormDataPart("file", file, RequestBody.create(MediaType.parse("application/octet-stream"), data));
        return new OkHttpClient().newCall(new Request.Builder().url(config.path + "api/" + api).post(b.build()).build()).execute().body().string();
    }

    /**
     * Encodes a blank 700x700 RGB image as PNG with ImageIO, so the uploader receives a real image
     * file.
     */
    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new java.awt.image.BufferedImage(700, 700, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /** n images uploaded as NewPost uploads them, as an ad's "adimage". */
    static JSONArray pics(int n) throws Exception {
        JSONArray imgs = new JSONArray();
        // Each upload sends id "0" and type "1", and the returned string becomes the img of one
        // entry.
        for (int i = 0; i < n; i++) imgs.put(new JSONObject().put("img", multipart("uploader.php", "p.png", png(), "id", "0", "type", "1")));
        return imgs;
    }

    // ---- J9 ----
    @Test
    public void adPageShowsTitleTextPlaceGalleryVideoAndMap() throws Exception {
        // Creates an ad with two pictures, the map flag and a "lat,lng" point. The next line adds
        // the video through a separate upload with type "2".
        String owner = user("مالک"), id = ad(owner, "12", "دوچرخه", "adimage", pics(2), "is_map", "1", "map_location", "35.75,51.41");
        multipart("Image_Add_New_Advertis.php", "v.mp4", new byte[64], "num", "1", "id", id, "type", "2");
        show_post p = page(id);
        assertEquals("دوچرخه", text(p, R.id.title));
        assertEquals("توضیح دوچرخه", text(p, R.id.description));
        assertEquals("تهران,ونک", text(p, R.id.place));
        ViewPager pager = p.findViewById(R.id.galleryview);
        // The pager has three pages: the two pictures first, then the video, which therefore sits
        // at index 2.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(serverAd(id).getJSONArray("pics").getJSONObject(1).getString("img"), p.allPic.get(1).img);
        assertEquals(serverAd(id).getString("video"), p.allPic.get(2).vsrc);
        assertEquals(35.75, p.marker.getPosition().latitude, 1e-9);
        // Opening the page must also record the ad id in the lastVisit preference.
        assertTrue(p.getSharedPreferences("ghabper", 0).getString("lastVisit", "").contains(id));
        // the video page plays the ad's video
        pager.setCurrentItem(2, false);
        // Idles the main looper so the pager lays out the page at index 2 before its children are
        // searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Finds the page by its visible play icon rather than by child index, because ViewPager's
        // child order need not follow page order.
        View video = null;
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).findViewById(R.id.play).getVisibility() == View.VISIBLE) video = pager.getChildAt(i);
        video.performClick();
        // The intent started by the video click opens the player, which must load the ad's video
        // path.
        Video_Player player = open(Video_Player.class, next(p));
        assertEquals(serverAd(id).getString("video"), shadowOf((VideoView) player.findViewById(R.id.videoView)).getVideoPath());
    }

    // ---- J10 ----
    @Test
    public void guestBookmarkInPrefsMemberBookmarkOnServer() throws Exception {
        final String owner = user("مالک"), id = ad(owner, "12", "کتاب");
        show_post p = page(id);
        // As a guest, the first click stores the quoted id in the BookmarkAny preference and the
        // second click takes it out again.
        p.findViewById(R.id.btnbookmar).performClick();
        assertTrue(p.getSharedPreferences("ghabper", 0).getString("BookmarkAny", "").contains("\"" + id + "\""));
        p.findViewById(R.id.btnbookmar).performClick();
        assertTrue(!config.bookmarks.contains(id));

        // Once config.user_rowid is set, the same button writes a kind 1 row to the server's
        // bookmarks instead. The info screen's favourite button then deletes that row.
        final String me = config.user_rowid = user("بیننده");
        page(id).findViewById(R.id.btnbookmar).performClick();
        waitFor(() -> row(StubServer.db.bookmarks, "user", me, "kind", "1", "target", id) != null);
        final AdvertisInformation info = open(AdvertisInformation.class, "IdPost", id);
        waitFor(() -> info.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals("از لیست نشان شده ها حذف گردد.", text(info, R.id.btnfav));
        info.findViewById(R.id.btnfav).performClick();
        waitFor(() -> row(StubServer.db.bookmarks, "user", me, "kind", "1", "target", id) == null);
    }

    @Test
    public void guestListsMatchWholeIds() throws Exception {
        String id = ad(user("مالک"), "12", "قفسه");
        // Both lists are seeded with id + "1", a longer id that begins with this one. The expected
        // lists below show that only whole ids are matched.
        config.bookmarks = config.lastVisit = "[\"0\",\"" + id + "1\"]";   // a longer id that holds this one
        show_post p = page(id);
        // Visiting appends the exact id, even though the longer id already contains it as text.
        assertEquals("[\"0\",\"" + id + "1\",\"" + id + "\"]", config.lastVisit);
        p.findViewById(R.id.btnbookmar).performClick();
        assertEquals("[\"0\",\"" + id + "1\",\"" + id + "\"]", config.bookmarks);
        p.findViewById(R.id.btnbookmar).performClick();
        // The page's second click removed the id, so the info screen opens in the not-bookmarked
        // state.
        final AdvertisInformation info = open(AdvertisInformation.class, "IdPost", id);
        waitFor(() -> info.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals("نشان کن تا بعدا تماس بگیرم.", text(info, R.id.btnfav));
        info.findViewById(R.id.btnfav).performClick();
        assertEquals("[\"0\",\"" + id + "1\",\"" + id + "\"]", config.bookmarks);
        assertEquals("از لیست نشان شده ها حذف گردد.", text(info, R.id.btnfav));
        info.findViewById(R.id.btnfav).performClick();
        // Removing takes out only the exact id and leaves the longer one in place.
        assertEquals("[\"0\",\"" + id + "1\"]", config.bookmarks);
        assertEquals("نشان کن تا بعدا تماس بگیرم.", text(info, R.id.btnfav));
    }

    // ---- J11 ----
    @Test
    public void shareSendsTheAdLinkAndGuestsGetNoChat() throws Exception {
        String id = ad(user("مالک"), "12", "میز", "typeadvertis", "2");
        show_post p = page(id);
        p.findViewById(R.id.btnshare).performClick();
        Intent send = next(p);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("میز"));
        // The shared text carries the title and a web link built from config.path and the ad id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(config.path + "AppPages/index.php?ad=" + id));
        // warnnig is called directly, with the share button as its view. It must start the report
        // screen with the ad id as IdPost.
        p.warnnig(p.findViewById(R.id.btnshare)); // J13's start; the report itself: CategoryAndReportTest
        assertEquals(id, next(p).getStringExtra("IdPost"));
        p.findViewById(R.id.btncaht).performClick(); // rule: chat only for members
        // For a guest, the chat button starts nothing and only shows the members-only toast.
        assertNull(next(p));
        assertEquals("جت استفاده از سیستم چت شما باید عضو قاب مهربانی شوید.", ShadowToast.getTextOfLatestToast());
    }

    // ---- J12 ----
    @Test
    public void contactOptionsFollowTheServerAndChatOpensChatScreen() throws Exception {
        String owner = user("مالک"), id = ad(owner, "12", "یخچال", "typeadvertis", "2", "adimage", pics(1));
        config.user_rowid = user("بیننده");
        show_post p = page(id);
        // The contact button opens AdvertisInformation, whose frm_liner is awaited as the sign
        // that the server's answer is shown.
        p.findViewById(R.id.btngetpostcall).performClick();
        final AdvertisInformation info = open(AdvertisInformation.class, next(p));
        waitFor(() -> info.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnphone).getVisibility());
        assertEquals("تماس با 09121112233", text(info, R.id.btnphone));
        assertEquals(View.VISIBLE, info.findViewById(R.id.btnsms).getVisibility());
        // Chat opens ChatScreen with the owner as id and the ad as adrowid.
        info.findViewById(R.id.btnchat).performClick();
        Intent chat = next(info);
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(owner, chat.getStringExtra("id"));
        assertEquals(id, chat.getStringExtra("adrowid"));
        // the call permission request is interrupted (no answer): no call
        info.findViewById(R.id.btnphone).performClick();
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", next(info).getAction());
        // An empty results array is how Android reports an interrupted permission request. The
        // screen must then start no call and show the refusal toast.
        info.onRequestPermissionsResult(shadowOf(info).getLastRequestedPermission().requestCode, new String[]{Manifest.permission.CALL_PHONE}, new int[0]);
        assertNull(next(info));
        assertEquals("اجازه دسترسی به تماس داده نشد.", ShadowToast.getTextOfLatestToast());
    }

    // ---- J14 ----
    @Test
    public void requestersOfAnAdAreListedAndOpenTheirPage() throws Exception {
        String owner = user("مالک"), a = user("متقاضی یک"), b = user("متقاضی دو"), id = ad(owner, "12", "کمد");
        // Both requesters message the owner about the ad, b after a.
        say(a, owner, id, "من میخواهم");
        say(b, owner, id, "من هم");
        config.user_rowid = owner;
        show_post p = page(id);
        p.findViewById(R.id.button1).performClick();
        final AuctionListAd list = open(AuctionListAd.class, next(p));
        final ListView rows = list.findViewById(R.id.postslist_recycler_view);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        // b wrote last, so with the latest conversation first, a is at index 1.
        assertEquals("متقاضی یک", list.allItem.get(1).namefamily); // latest conversation first
        // Clicking a row opens UserProfile with that requester's rowid passed as IdPost.
        shadowOf(rows).performItemClick(1);
        Intent page = next(list);
        assertEquals(UserProfile.class.getName(), page.getComponent().getClassName());
        assertEquals(a, page.getStringExtra("IdPost"));
    }

    // ---- J15 ----
    @Test
    public void userPageShowsThatUserAndBookmarksHim() throws Exception {
        final String owner = user("مالک");
        // Gives the owner a shop title, a first name, city 2 and place 4 before the ad is made.
        post("Add_Edit_profile.php", "data", new JSONObject().put("rowid", owner).put("title", "فروشگاه مهر").put("firstname", "علی")
                .put("cityrowid", "2").put("placerowid", "4").put("show_mobile", "1").toString());
        String id = ad(owner, "12", "لامپ", "typeadvertis", "2");
        final String me = config.user_rowid = user("بیننده");
        show_post p = page(id);
        p.findViewById(R.id.btngetshop).performClick();
        final UserProfile u = open(UserProfile.class, next(p));
        waitFor(() -> u.findViewById(R.id.scroll_box).getVisibility() == View.VISIBLE);
        assertEquals("علی", text(u, R.id.firstname));
        assertEquals("فروشگاه مهر", text(u, R.id.title_shop));
        assertEquals("تهران , ونک", text(u, R.id.placeandcity));
        // Seen by another member, the mobile frame and the edit-profile button are both hidden.
        assertEquals(View.GONE, u.findViewById(R.id.frmmoblie).getVisibility());
        assertEquals(View.GONE, u.findViewById(R.id.editprofile).getVisibility());
        u.findViewById(R.id.btnbookmark).performClick();
        // A bookmarked user is stored as a kind 2 row whose target is the owner's rowid.
        waitFor(() -> row(StubServer.db.bookmarks, "user", me, "kind", "2", "target", owner) != null);
        // opened again, the page shows that he is bookmarked
        final UserProfile again = open(UserProfile.class, "IdPost", owner);
        waitFor(() -> "حذف از نشان شده ها".equals(text(again, R.id.btnbookmark)));
    }

    // ---- rules ----
    @Test
    public void contactOptionsHiddenByShowmobileAndCountGive() throws Exception {
        // chatOnly sets ischat "1"; gift keeps the defaults.
        String owner = user("مالک"), chatOnly = ad(owner, "12", "فقط گفتگو", "typeadvertis", "2", "ischat", "1"), gift = ad(owner, "12", "هدیه");
        final String me = config.user_rowid = user("بیننده");
        final AdvertisInformation a = open(AdvertisInformation.class, "IdPost", chatOnly);
        waitFor(() -> a.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        // With ischat set, the phone button is hidden while chat stays visible.
        assertEquals(View.GONE, a.findViewById(R.id.btnphone).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btnchat).getVisibility());
        // the viewer has received the five gifts a member may receive: count_give is 0
        for (int i = 0; i < 5; i++) {
            String given = ad(owner, "12", "داده شده " + i);
            // Each given ad is a separate ad, followed by a "/give/" message from the owner to the
            // viewer.
            say(owner, me, given, "/give/");
        }
        final AdvertisInformation b = open(AdvertisInformation.class, "IdPost", gift);
        waitFor(() -> b.findViewById(R.id.frm_liner).getVisibility() == View.VISIBLE);
        // With no gifts left, chat and SMS are hidden, the count alarm shows, and the ad page's
        // own chat button is hidden as well.
        assertEquals(View.GONE, b.findViewById(R.id.btnchat).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.btnsms).getVisibility());
        assertEquals(View.VISIBLE, b.findViewById(R.id.alarm_count).getVisibility());
        assertEquals(View.GONE, page(gift).findViewById(R.id.btncaht).getVisibility());
    }
}
