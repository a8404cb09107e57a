package ir.draralia.magic.ghab;

import static ir.draralia.magic.ghab.MainTest.ad;
import static ir.draralia.magic.ghab.MainTest.loggedIn;
import static ir.draralia.magic.ghab.MainTest.member;
import static ir.draralia.magic.ghab.MainTest.post;
import static ir.draralia.magic.ghab.MainTest.start;
import static ir.draralia.magic.ghab.MainTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.suke.widget.SwitchButton;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ir.draralia.magic.ghab.components.AlertAdvertisRegister;
import ir.draralia.magic.ghab.components.anynomuse.BookmarkAny;
import ir.draralia.magic.ghab.components.anynomuse.LastVisit;
import ir.draralia.magic.ghab.components.anynomuse.LoginAndRegister;
import ir.draralia.magic.ghab.components.browser.browser;
import ir.draralia.magic.ghab.components.chat.ChatList_Filde;
import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.components.userpanel.*;
import ir.draralia.magic.ghab.components.userpanel.finance.Finance_Filde;
import ir.draralia.magic.ghab.components.userpanel.finance.FinancePayment;
import ir.draralia.magic.ghab.components.userpanel.finance.Invate_Filde;
import stub.server.StubServer;

/** J21 chat list, J23-J24 login, city and guest desk through Main, J26 member desk, J28 settings, J32 wallet, J33 invited friends. */
public class DeskTest extends AppTest {
    @Before
    @After
    public void fresh() {
        MainTest.reset();
    }

    static Fragment frag(Main m, String tag) {
        shadowOf(m.getMainLooper()).idle();
        return m.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the account tab and returns the fragment shown in it under the tag. */
    static View account(Main m, String tag) {
        m.findViewById(R.id.btn_tab_user).performClick();
        assertTrue(tag, frag(m, tag).isVisible());
        return frag(m, tag).getView();
    }

    static Main startAs(JSONObject u) throws Exception {
        loggedIn(u);
        return start();
    }

    static String started(Activity a) {
        return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
    }

    static place_filde city(String rowid, String title) {
        place_filde p = new place_filde();
        p.rowid = p.parentrowid = rowid;
        p.title = p.titleparent = title;
        p.Lat = p.Lng = "";
        return p;
    }

    /** Restarts are asked of the system: the next started activity is Main, on a cleared task. */
    static Main restarted(Main m) {
        Intent again = shadowOf(m).getNextStartedActivity();
        assertEquals(Main.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(m.isFinishing());
        return Robolectric.buildActivity(Main.class, again).setup().get();
    }

    @Test
    public void aGuestPicksACityAndLogsInFromTheAccountTabAndTheDeskAppears() throws Exception {
        Main m = start();
        account(m, "anynomuse_desk").findViewById(R.id.btn_selectcity).performClick();
        IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(LocationSelect.class.getName(), pick.intent.getComponent().getClassName());
        shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("code", city("3", "اصفهان")));
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("ghabper", Context.MODE_PRIVATE).getString("app_config_place", ""));
        m = restarted(m);
        assertEquals("3", config.place);

        account(m, "anynomuse_desk").findViewById(R.id.btnLoginRegister).performClick();
        IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(1, asked.requestCode);
        LoginAndRegister login = Robolectric.buildActivity(LoginAndRegister.class, asked.intent).setup().get();
        ((TextView) login.findViewById(R.id.mobile)).setText("09350000" + (100 + MainTest.seq++ % 900));
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        ((TextView) login.findViewById(R.id.namefamily)).setText("J23 guest");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(m).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        m = restarted(m);
        View desk = account(m, "User_Desktop");
        assertEquals("J23 guest", ((TextView) desk.findViewById(R.id.user_name)).getText().toString());
        assertEquals("3", config.place);
    }

    static final String LATEST = "آخرین نسخه اپلیکیشن قاب مهربانی روی دستگاه شما نصب می باشد.";

    /** The update check: the server's version equals config.CurVersion, so only a toast, no download. */
    static void upToDate(Activity a) throws Exception {
        waitFor(() -> LATEST.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void theGuestDeskOpensItsPagesAndListsAndChecksForAnUpdate() throws Exception {
        Main m = start();
        View desk = account(m, "anynomuse_desk");
        int[] ids = {R.id.btn_support, R.id.btn_vote, R.id.btn_about, R.id.btn_lastvisit, R.id.btn_bookmarks};
        String[] pages = {"پشتیبانی", "http://www.portal.example/ContactUs?callback=contactus", "قوانین و مقررات",
                "http://www.portal.example/ContactUs?callback=info", "درباره ما", "http://www.portal.example/ContactUs"};
        Class<?>[] opens = {browser.class, browser.class, browser.class, LastVisit.class, BookmarkAny.class};
        for (int i = 0; i < ids.length; i++) {
            desk.findViewById(ids[i]).performClick();
            Intent open = shadowOf(m).getNextStartedActivity();
            assertEquals(opens[i].getName(), open.getComponent().getClassName());
            if (i < 3) assertEquals(pages[2 * i], open.getStringExtra("title"));
            if (i < 3) assertEquals(pages[2 * i + 1], open.getStringExtra("address"));
        }
        desk.findViewById(R.id.btn_update).performClick();
        upToDate(m);
    }

    @Test
    public void theDeskListsMyAdsReloadsAfterEditAdvertisAndOpensTheMemberScreens() throws Exception {
        JSONObject u = member("J26", "");
        String mine = ad(u.getString("rowid"), "1", "7", "2", "J26 my ad");
        Main m = startAs(u);
        View desk = account(m, "User_Desktop");
        AdapterView<?> grid = desk.findViewById(R.id.myads_grid);
        waitFor(() -> grid.getAdapter().getCount() == 1);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        IntentForResult edit = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(2001, edit.requestCode);
        assertEquals(mine, edit.intent.getStringExtra("id"));
        assertEquals(Edit_advertis.class.getName(), edit.intent.getComponent().getClassName());
        post("api/Delete_Advertis.php", "rowid", mine, "userid", u.getString("rowid"));
        shadowOf(m).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("change", "1"));
        waitFor(() -> grid.getAdapter().getCount() == 0 && desk.findViewById(R.id.alarm_box).getVisibility() == View.VISIBLE);

        desk.findViewById(R.id.btn_profile).performClick();
        Intent profile = shadowOf(m).getNextStartedActivity();
        assertEquals(ShowMyProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(u.getString("rowid"), profile.getStringExtra("id"));
        int[] ids = {R.id.btn_newpost, R.id.btn_messages, R.id.btn_tickets, R.id.btn_bookmark_ad, R.id.btn_bookmark_user, R.id.btn_alert, R.id.btn_setting};
        Class<?>[] opens = {NewPost.class, Message_User.class, Ticket_user.class, Get_Bookmark_AD.class, Get_Bookmark_User.class, AlertAdvertisRegister.class, Setting.class};
        for (int i = 0; i < ids.length; i++) {
            desk.findViewById(ids[i]).performClick();
            assertEquals(opens[i].getName(), started(m));
        }
    }

    @Test
    public void theChatListShowsAConversationOpensItAndASwipeClearsIt() throws Exception {
        JSONObject a = member("J21 A", ""), b = member("J21 B", "");
        String adId = ad(a.getString("rowid"), "1", "7", "2", "J21 ad");
        WebSocketClient ws = new WebSocketClient(new URI("ws://" + System.getProperty("ghab.ip") + ":900/")) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String s) { }
            @Override public void onClose(int i, String s, boolean r) { }
            @Override public void onError(Exception e) { }
        };
        ws.connectBlocking();
        ws.send(new JSONObject().put("fromuser", b.getString("rowid")).put("touser", a.getString("rowid")).put("adrowid", adId)
                .put("tmp_id", 0).put("message", "J21 hello").put("type", "send").toString());
        Main m = startAs(a);
        m.findViewById(R.id.btn_tab_chat).performClick();
        AdapterView<?> list = m.findViewById(R.id.chat_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        ws.close();
        ChatList_Filde row = (ChatList_Filde) list.getAdapter().getItem(0);
        assertEquals("J21 hello", row.lastmsg);
        assertEquals("J21 B", row.namefamily);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = shadowOf(m).getNextStartedActivity();
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(b.getString("rowid"), chat.getStringExtra("id"));
        assertEquals(adId, chat.getStringExtra("adrowid"));

        View v = list.getAdapter().getView(0, null, list);
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, 480, v.getMeasuredHeight());
        ((SwipeLayout) v.findViewById(R.id.swipe_layout)).open(false, true);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btndelete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0 && m.findViewById(R.id.chat_empty).getVisibility() == View.VISIBLE);
        boolean cleared = false;
        for (JSONObject c : StubServer.db.clears) cleared |= c.optString("user").equals(a.getString("rowid")) && c.optString("ad").equals(adId);
        assertTrue(cleared);
    }

    @Test
    public void settingSavesTheSwitchesAndACityChangeReachesTheServer() throws Exception {
        JSONObject u = member("J28", "");
        ad("0", "1", "7", "2", "J28 in Tehran");
        ad("0", "1", "7", "3", "J28 in Isfahan");
        Main m = startAs(u);
        account(m, "User_Desktop").findViewById(R.id.btn_setting).performClick();
        Setting setting = Robolectric.buildActivity(Setting.class, shadowOf(m).getNextStartedActivity()).setup().get();
        SwitchButton chat = setting.findViewById(R.id.chat_btn), ring = setting.findViewById(R.id.chat_ring);
        chat.toggle(false);   // a tap
        ring.toggle(false);
        android.content.SharedPreferences s = setting.getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE);
        assertEquals("1", s.getString("chat", ""));
        assertEquals("1", s.getString("chat_ring", ""));
        chat.toggle(false);
        assertEquals("0", s.getString("chat", ""));
        assertFalse(ring.isEnabled());

        // The update check first asks for storage access.
        setting.findViewById(R.id.btn_update).performClick();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        setting.onRequestPermissionsResult(shadowOf(setting).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        upToDate(setting);

        setting.findViewById(R.id.btn_selectcity).performClick();
        IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(101, pick.requestCode);
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("code", city("3", "اصفهان")));
        Intent again = shadowOf(setting).getNextStartedActivity();
        assertEquals(Main.class.getName(), again.getComponent().getClassName());
        config.place = "1";   // a cold start reads the city back from the prefs
        Main home = Robolectric.buildActivity(Main.class, again).setup().get();
        AdapterView<?> lv = home.getSupportFragmentManager().findFragmentByTag("t1").getView().findViewById(R.id.postslist_recycler_view);
        waitFor(() -> titles((android.widget.ListView) lv).contains("J28 in Isfahan"));
        assertFalse(titles((android.widget.ListView) lv).contains("J28 in Tehran"));
    }

    @Test
    public void theWalletPageClosesUnpaidAndAPaidTopUpIsListed() throws Exception {
        JSONObject u = member("J32", "");
        Main m = startAs(u);
        account(m, "User_Desktop").findViewById(R.id.btn_finance_add).performClick();
        View page = frag(m, "AddFinance").getView();
        ((TextView) page.findViewById(R.id.monypay)).setText("999");
        page.findViewById(R.id.pay).performClick();
        assertEquals(null, shadowOf(m).getNextStartedActivity());
        page.findViewById(R.id.package1).performClick();
        FinancePayment pay = Robolectric.buildActivity(FinancePayment.class, shadowOf(m).getNextStartedActivity()).setup().get();
        WebView web = pay.findViewById(R.id.webViewpay);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("mony-pay=90000") && url.contains("userid=" + u.getString("rowid")));
        FinancePayment.SampleJavaScriptInjections helper = (FinancePayment.SampleJavaScriptInjections) shadowOf(web).getJavascriptInterface("Helper");
        assertTrue(MainTest.get(url).contains("Helper.alertmessage("));
        helper.alertmessage("unpaid");
        assertTrue(pay.isFinishing());
        try {
            StubServer.paid = true;
            assertTrue(MainTest.get(url).contains("Helper.succ("));
        } finally {
            StubServer.paid = false;
        }
        m.onBackPressed();
        account(m, "User_Desktop").findViewById(R.id.btn_finance_list).performClick();
        Adapter rows = ((AdapterView<?>) frag(m, "ListFinance").getView().findViewById(R.id.postslist_recycler_view)).getAdapter();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("90000", ((Finance_Filde) rows.getItem(0)).price);
        assertEquals("1", ((Finance_Filde) rows.getItem(0)).typepay);
    }

    @Test
    public void theInvitedFriendsPageListsAUserRegisteredWithMyCode() throws Exception {
        JSONObject a = member("J33 A", "");
        member("J33 B", a.getString("gcode"));
        Main m = startAs(a);
        account(m, "User_Desktop").findViewById(R.id.btn_invite).performClick();
        View page = frag(m, "InvateFirnd").getView();
        assertTrue(((TextView) page.findViewById(R.id.invatelink)).getText().toString().endsWith("p=" + a.getString("gcode")));
        Adapter rows = ((AdapterView<?>) page.findViewById(R.id.postslist_recycler_view)).getAdapter();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("J33 B", ((Invate_Filde) rows.getItem(0)).namefamily);
    }
}
