/*
 * Drives the account tab, chat list, settings, wallet and invite pages through Main, with
 * StubServer as the backend. A member is made logged in by writing the same prefs LoginAndRegister
 * writes, before Main starts. Started activities and services are not run by Robolectric, so each
 * step reads the next started intent and either opens that activity by hand or answers it with
 * receiveResult. Outcomes are checked both on screen and in StubServer's tables or its per-user
 * city list.
 */
package ir.draralia.magic.ghab;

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

import java.net.URL;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
    static Fragment frag(Main m, String tag) {
        // A tab click commits its fragment through a posted transaction, so the looper is idled
        // before the lookup by tag.
        shadowOf(m.getMainLooper()).idle();
        return m.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Opens the account tab and returns the fragment shown in it under the tag. */
    static View account(Main m, String tag) {
        m.findViewById(R.id.btn_tab_user).performClick();
        // The tag tells which desk is shown: anynomuse_desk for a guest, User_Desktop for a
        // member.
        assertTrue(tag, frag(m, tag).isVisible());
        return frag(m, tag).getView();
    }

    static Main startAs(String u) throws Exception {
        // Prefs are written before start because Main reads the login when it is created.
        loggedIn(u);
        return start();
    }

    static String started(Activity a) {
        return next(a).getComponent().getClassName();
    }

    static place_filde city(String rowid, String title) {
        place_filde p = new place_filde();
        // A city pick result as LocationSelect returns it: the city is its own parent and has no
        // coordinates.
        p.rowid = p.parentrowid = rowid;
        p.title = p.titleparent = title;
        p.Lat = p.Lng = "";
        return p;
    }

    /** Restarts are asked of the system: the next started activity is Main, on a cleared task. */
    static Main restarted(Main m) {
        // Main restarts by starting itself on a cleared task and finishing; the test follows by
        // opening a new Main with that same intent.
        Intent again = next(m);
        assertEquals(Main.class.getName(), again.getComponent().getClassName());
        assertTrue((again.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(m.isFinishing());
        return open(Main.class, again);
    }

    @Test
    public void aGuestPicksACityAndLogsInFromTheAccountTabAndTheDeskAppears() throws Exception {
        Main m = start();
        // Main only asks for MyService; creating it by hand opens its socket, after which the
        // server lists city "0"'s connection once.
        Robolectric.buildService(MyService.class, shadowOf(m).getNextStartedService()).create();
        waitFor(() -> StubServer.cities("0").size() == 1);
        account(m, "anynomuse_desk").findViewById(R.id.btn_selectcity).performClick();
        IntentForResult pick = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(LocationSelect.class.getName(), pick.intent.getComponent().getClassName());
        // A city 3 answer must be saved in prefs and reach the server, whose list for user "0"
        // becomes exactly ["3"].
        shadowOf(m).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("code", city("3", "اصفهان")));
        assertEquals("3", RuntimeEnvironment.getApplication().getSharedPreferences("ghabper", Context.MODE_PRIVATE).getString("app_config_place", ""));
        waitFor(() -> StubServer.cities("0").equals(java.util.Arrays.asList("3")));
        m = restarted(m);
        assertEquals("3", config.place);

        account(m, "anynomuse_desk").findViewById(R.id.btnLoginRegister).performClick();
        IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
        // The login screen is started for result with request code 1; its result goes back with no
        // data, and Main restarts into the member desk.
        assertEquals(1, asked.requestCode);
        LoginAndRegister login = open(LoginAndRegister.class, asked.intent);
        ((TextView) login.findViewById(R.id.mobile)).setText(mobile());
        ((TextView) login.findViewById(R.id.password)).setText("secret");
        ((TextView) login.findViewById(R.id.namefamily)).setText("J23 guest");
        login.findViewById(R.id.btn_login).performClick();
        waitFor(login::isFinishing);
        shadowOf(m).receiveResult(asked.intent, shadowOf(login).getResultCode(), null);
        m = restarted(m);
        View desk = account(m, "User_Desktop");
        assertEquals("J23 guest", text(desk, R.id.user_name));
        assertEquals("3", config.place);
    }

    static final String LATEST = "آخرین نسخه اپلیکیشن قاب مهربانی روی دستگاه شما نصب می باشد.";

    /** The update check: the server's version equals config.CurVersion, so only a toast, no download. */
    static void upToDate(Activity a) throws Exception {
        // Waits for the up-to-date toast, then checks that no download was queued.
        waitFor(() -> LATEST.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    @Test
    public void theGuestDeskAnswersAnUpdateCheckLeftBeforeItsAnswer() throws Exception {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        account(c.get(), "anynomuse_desk").findViewById(R.id.btn_update).performClick();
        // The activity is destroyed before the check answers; the toast must still come with no
        // download.
        c.pause().stop().destroy();
        upToDate(c.get());
    }

    @Test
    public void theGuestDeskOpensItsPagesAndListsAndChecksForAnUpdate() throws Exception {
        Main m = start();
        View desk = account(m, "anynomuse_desk");
        int[] ids = {R.id.btn_support, R.id.btn_vote, R.id.btn_about, R.id.btn_lastvisit, R.id.btn_bookmarks};
        // Title and address pairs for the first three buttons: button i reads pages[2i] and
        // pages[2i+1], e.g. i = 1 reads indexes 2 and 3. The last two buttons are checked by class
        // only.
        String[] pages = {"پشتیبانی", "http://www.portal.example/ContactUs?callback=contactus", "قوانین و مقررات",
                "http://www.portal.example/ContactUs?callback=info", "درباره ما", "http://www.portal.example/ContactUs"};
        Class<?>[] opens = {browser.class, browser.class, browser.class, LastVisit.class, BookmarkAny.class};
        for (int i = 0; i < ids.length; i++) {
            desk.findViewById(ids[i]).performClick();
            Intent open = next(m);
            assertEquals(opens[i].getName(), open.getComponent().getClassName());
            if (i < 3) assertEquals(pages[2 * i], open.getStringExtra("title"));
            if (i < 3) assertEquals(pages[2 * i + 1], open.getStringExtra("address"));
        }
        desk.findViewById(R.id.btn_update).performClick();
        upToDate(m);
    }

    @Test
    public void theDeskListsMyAdsReloadsAfterEditAdvertisAndOpensTheMemberScreens() throws Exception {
        String u = user("J26"), mine = ad(u, "7", "J26 my ad");
        Main m = startAs(u);
        View desk = account(m, "User_Desktop");
        AdapterView<?> grid = desk.findViewById(R.id.myads_grid);
        // The grid loads my ads asynchronously; one ad was made, so the count becomes 1.
        waitFor(() -> grid.getAdapter().getCount() == 1);
        assertTrue(grid.getAdapter().getView(0, null, grid).getLayoutParams().height > 0); // a card bound before its first layout is not flat
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        IntentForResult edit = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(2001, edit.requestCode);
        assertEquals(mine, edit.intent.getStringExtra("id"));
        assertEquals(Edit_advertis.class.getName(), edit.intent.getComponent().getClassName());
        // The ad is deleted on the server before the edit screen answers "change"; an empty grid
        // with the alarm box shown then proves the answer made the desk load again.
        post("Delete_Advertis.php", "rowid", mine, "userid", u);
        shadowOf(m).receiveResult(edit.intent, Activity.RESULT_OK, new Intent().putExtra("change", "1"));
        waitFor(() -> grid.getAdapter().getCount() == 0 && desk.findViewById(R.id.alarm_box).getVisibility() == View.VISIBLE);

        desk.findViewById(R.id.btn_profile).performClick();
        Intent profile = next(m);
        assertEquals(ShowMyProfile.class.getName(), profile.getComponent().getClassName());
        assertEquals(u, profile.getStringExtra("id"));
        // Buttons and activity classes pair by index.
        int[] ids = {R.id.btn_newpost, R.id.btn_messages, R.id.btn_tickets, R.id.btn_bookmark_ad, R.id.btn_bookmark_user, R.id.btn_alert, R.id.btn_setting};
        Class<?>[] opens = {NewPost.class, Message_User.class, Ticket_user.class, Get_Bookmark_AD.class, Get_Bookmark_User.class, AlertAdvertisRegister.class, Setting.class};
        for (int i = 0; i < ids.length; i++) {
            desk.findViewById(ids[i]).performClick();
            assertEquals(opens[i].getName(), started(m));
        }
    }

    @Test
    public void theChatListShowsAConversationKeepsItCurrentOpensItAndASwipeClearsIt() throws Exception {
        String a = user("J21 A"), b = user("J21 B"), adId = ad(a, "7", "J21 ad");
        // Seeds a message from B to A so A's chat list has one conversation on its first load.
        say(b, a, adId, "J21 hello");
        Main m = startAs(a);
        m.findViewById(R.id.btn_tab_chat).performClick();
        AdapterView<?> list = m.findViewById(R.id.chat_list);
        waitFor(() -> list.getAdapter().getCount() == 1);
        ChatList_Filde row = (ChatList_Filde) list.getAdapter().getItem(0);
        assertEquals("J21 hello", row.lastmsg);
        assertEquals("J21 B", row.namefamily);

        // B writes from his ChatScreen, which asks the server (getlist "tid") to push A's list afresh. The same text
        // twice: the second ask comes after the first text is stored, whichever of its two frames the server takes first.
        ChatScreen s = chat(b, adId);
        send(s, "J21 again");
        waitFor(() -> "2".equals(s.allItem.get(s.allItem.size() - 1).recd));
        send(s, "J21 again");
        waitFor(() -> ((ChatList_Filde) list.getAdapter().getItem(0)).lastmsg.equals("J21 again"));
        // chat() left config.user_rowid as B; the remaining steps act as A.
        config.user_rowid = a;

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent chat = next(m);
        assertEquals(ChatScreen.class.getName(), chat.getComponent().getClassName());
        assertEquals(b, chat.getStringExtra("id"));
        assertEquals(adId, chat.getStringExtra("adrowid"));

        View v = list.getAdapter().getView(0, null, list);
        // The row is measured at width 480 and laid out, so its swipe layout has a size to open
        // to; opening it shows the delete dialog.
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        v.layout(0, 0, 480, v.getMeasuredHeight());
        ((SwipeLayout) v.findViewById(R.id.swipe_layout)).open(false, true);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btndelete).performClick();
        waitFor(() -> list.getAdapter().getCount() == 0 && m.findViewById(R.id.chat_empty).getVisibility() == View.VISIBLE);
        // The confirmed delete must both empty the list and leave a clear row for this user,
        // partner and ad.
        assertTrue(row(StubServer.db.clears, "user", a, "partner", b, "ad", adId) != null);
    }

    @Test
    public void settingSavesTheSwitchesAndACityChangeReachesTheServer() throws Exception {
        String u = user("J28");
        ad(user("J28 other"), "7", "J28 in Tehran");
        // Owner "0" is a user id as it stands; this ad is in city 3, place 3, the city later
        // picked.
        ad("0", "7", "J28 in Isfahan", "cityrowid", "3", "placerowid", "3");
        Main m = startAs(u);
        Robolectric.buildService(MyService.class, shadowOf(m).getNextStartedService()).create();   // as the system runs it
        // MyService's socket connects with the member's id, so the server lists this user's city
        // once.
        waitFor(() -> StubServer.cities(u).size() == 1);
        account(m, "User_Desktop").findViewById(R.id.btn_setting).performClick();
        Setting setting = open(Setting.class, next(m));
        SwitchButton chat = setting.findViewById(R.id.chat_btn), ring = setting.findViewById(R.id.chat_ring);
        chat.toggle(false);   // a tap
        ring.toggle(false);
        android.content.SharedPreferences s = setting.getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE);
        assertEquals("1", s.getString("chat", ""));
        assertEquals("1", s.getString("chat_ring", ""));
        // Turning chat off again saves "0" and disables its ring switch.
        chat.toggle(false);
        assertEquals("0", s.getString("chat", ""));
        assertFalse(ring.isEnabled());

        // The update check first asks for storage access.
        setting.findViewById(R.id.btn_update).performClick();
        assertEquals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(setting).getLastRequestedPermission().requestedPermissions[0]);
        // Granting is answered by hand with the request code the screen used; only then does the
        // update check run.
        setting.onRequestPermissionsResult(shadowOf(setting).getLastRequestedPermission().requestCode,
                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        upToDate(setting);

        setting.findViewById(R.id.btn_selectcity).performClick();
        IntentForResult pick = shadowOf(setting).getNextStartedActivityForResult();
        // The city picker is started with request code 101.
        assertEquals(101, pick.requestCode);
        shadowOf(setting).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("code", city("3", "اصفهان")));
        waitFor(() -> StubServer.cities(u).equals(java.util.Arrays.asList("3")));   // MyService's connection now has the new city
        Intent again = next(setting);
        assertEquals(Main.class.getName(), again.getComponent().getClassName());
        config.place = "1";   // a cold start reads the city back from the prefs
        Main home = open(Main.class, again);
        android.widget.ListView lv = MainTest.homeList(home);
        // The restarted home list must show the city 3 ad and not the one in city 2.
        waitFor(() -> titles(lv).contains("J28 in Isfahan"));
        assertFalse(titles(lv).contains("J28 in Tehran"));
    }

    /** A kind saved off opens with its ring off; turned on, then off and on again, each ring tap is saved. */
    @Test
    public void settingSavesEachRingTapAfterItsKindIsTurnedOnAgain() throws Exception {
        android.content.SharedPreferences s = RuntimeEnvironment.getApplication().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE);
        String[] kinds = {"chat", "message", "ticket", "alarm"};
        int[][] ids = {{R.id.chat_btn, R.id.chat_ring}, {R.id.message_btn, R.id.message_ring}, {R.id.ticket_btn, R.id.ticket_ring}, {R.id.alarm_btn, R.id.alarm_ring}};
        // Each kind and its ring start saved off, so each switch opens off.
        for (String k : kinds) s.edit().putString(k, "0").putString(k + "_ring", "0").commit();
        Setting setting = open(Setting.class);
        for (int k = 0; k < kinds.length; k++) {
            SwitchButton on = setting.findViewById(ids[k][0]), ring = setting.findViewById(ids[k][1]);
            // Kind on, then ring on, must save the ring as "1"; then ring off, kind off, kind on,
            // ring on must save "1" again.
            on.toggle(false);
            ring.toggle(false);
            assertEquals(kinds[k], "1", s.getString(kinds[k] + "_ring", ""));
            ring.toggle(false);
            on.toggle(false);   // off, with its ring already off
            on.toggle(false);
            ring.toggle(false);
            assertEquals(kinds[k], "1", s.getString(kinds[k] + "_ring", ""));
        }
    }

    @Test
    public void theWalletPageClosesUnpaidAndAPaidTopUpIsListed() throws Exception {
        String u = user("J32");
        Main m = startAs(u);
        account(m, "User_Desktop").findViewById(R.id.btn_finance_add).performClick();
        View page = frag(m, "AddFinance").getView();
        ((TextView) page.findViewById(R.id.monypay)).setText("999");
        page.findViewById(R.id.pay).performClick();
        assertEquals(null, next(m));
        // The first package opens FinancePayment, whose loaded URL carries the 90000 amount and
        // the user id.
        page.findViewById(R.id.package1).performClick();
        FinancePayment pay = open(FinancePayment.class, next(m));
        WebView web = pay.findViewById(R.id.webViewpay);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.contains("mony-pay=90000") && url.contains("userid=" + u));
        callFromPage(url, "Helper", "\\w+", shadowOf(web).getJavascriptInterface("Helper"));   // the billing stand-in's answer
        // The unpaid answer finishes the payment screen with the failure toast.
        assertTrue(pay.isFinishing());
        assertEquals("پرداخت انجام نشد.", ShadowToast.getTextOfLatestToast());
        try {   // a paid top-up: the payment page, loaded while the billing stand-in answers paid, records it
            // The flag is set only around one direct fetch of the payment URL, which then records
            // the payment; finally resets it so later tests stay unpaid.
            StubServer.paid = true;
            new URL(url).openStream().close();
        } finally {
            StubServer.paid = false;
        }
        // Back returns to the desk before the list of payments is opened.
        m.onBackPressed();
        account(m, "User_Desktop").findViewById(R.id.btn_finance_list).performClick();
        Adapter rows = ((AdapterView<?>) frag(m, "ListFinance").getView().findViewById(R.id.postslist_recycler_view)).getAdapter();
        waitFor(() -> rows.getCount() == 1);
        // The recorded top-up is listed with the package amount 90000 and typepay "1".
        assertEquals("90000", ((Finance_Filde) rows.getItem(0)).price);
        assertEquals("1", ((Finance_Filde) rows.getItem(0)).typepay);
    }

    @Test
    public void theInvitedFriendsPageListsAUserRegisteredWithMyCode() throws Exception {
        String a = user("J33 A"), code = row(StubServer.db.users, "rowid", a).getString("gcode");
        // B registers with A's gcode as the inviter, which makes B one of A's invited friends.
        user("J33 B", code);
        Main m = startAs(a);
        account(m, "User_Desktop").findViewById(R.id.btn_invite).performClick();
        View page = frag(m, "InvateFirnd").getView();
        // The invite link shown ends with A's own code as parameter p.
        assertTrue(text(page, R.id.invatelink).endsWith("p=" + code));
        Adapter rows = ((AdapterView<?>) page.findViewById(R.id.postslist_recycler_view)).getAdapter();
        waitFor(() -> rows.getCount() == 1);
        assertEquals("J33 B", ((Invate_Filde) rows.getItem(0)).namefamily);
    }
}
