package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ir.draralia.magic.ghab.components.MainBillboard;
import ir.draralia.magic.ghab.components.browser.JavaScriptReceiver;
import stub.server.StubServer;

/** J1 start, J2 home list, J3 search, J4 home filter, J5 categories, J16's start (the add button), J35 media tab. */
public class MainTest extends AppTest {
    static long seq = System.nanoTime() % 1000000;

    /** The statics one test leaves behind (login, city, filters, chat socket) go back to a fresh start. */
    @Before
    @After
    public void fresh() {
        reset();
    }

    static void reset() {
        if (config.mWebSocketClient != null) config.mWebSocketClient.close();
        config.user_login = "0";
        config.user_rowid = "0";
        config.user_gcode = "";
        config.user_namefamily = "";
        config.place = "1";
        config.mkey = "";
        config.isflter = 0;
        config.mdf = "";
        config.C_mkey = "";
    }

    /** A form POST to the server stand-in; returns the body. */
    static String post(String api, String... kv) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < kv.length; i += 2)
            body.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(StubServer.base() + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
        try (InputStream in = c.getInputStream()) { return new Scanner(in, "UTF-8").useDelimiter("\\A").next(); }
    }

    /** A GET from the server stand-in, as a WebView loads a page. */
    static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) { return new Scanner(in, "UTF-8").useDelimiter("\\A").next(); }
    }

    /** Registers a new member (mobile + password) the way LoginAndRegister does; "p" = inviter's gcode. */
    static JSONObject member(String name, String inviter) throws Exception {
        String mobile = "0912" + String.format("%07d", ++seq % 10000000);
        return new JSONObject(post("api/Login_Register.php", "mobile", mobile, "password", "1234", "namefamily", name, "p", inviter))
                .getJSONObject("user");
    }

    /** Creates a published ad; returns its rowid. */
    static String ad(String owner, String type, String cat, String city, String title) throws Exception {
        JSONObject d = new JSONObject().put("user_rowid", owner).put("typeadvertis", type).put("categorirowid", cat)
                .put("cityrowid", city).put("placerowid", city).put("title", title).put("description", title);
        return new JSONObject(post("api/Add_New_Advertis.php", "data", d.toString())).getString("rowid");
    }

    /** The member's login as LoginAndRegister leaves it in prefs "ghabper". */
    static void loggedIn(JSONObject u) throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ghabper", Context.MODE_PRIVATE).edit()
                .putString("user_rowid", u.getString("rowid")).putString("user_namefamily", u.getString("namefamily"))
                .putString("user_gcode", u.getString("gcode")).putString("user_login", "1").commit();
    }

    /** Starts the app from its launcher entry. */
    static Main start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.draralia.magic.ghab");
        return Robolectric.buildActivity(Main.class, launch).setup().get();
    }

    static Fragment tab(Main m, String tag) {
        return m.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Titles of the list's rows. */
    static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((posts_filde) lv.getAdapter().getItem(i)).title);
        return out;
    }

    static ListView homeList(Main m) {
        return tab(m, "t1").getView().findViewById(R.id.postslist_recycler_view);
    }

    static void scrollToEnd(ListView lv) {
        lv.setSelection(lv.getAdapter().getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
    }

    @Test
    public void startRestoresPrefsShowsTabsAndStartsTheService() throws Exception {
        RuntimeEnvironment.getApplication().getSharedPreferences("ghabper", Context.MODE_PRIVATE).edit()
                .putString("app_config_place", "2").putString("app_config_placeName", "تهران")
                .putString("user_rowid", "").putString("BookmarkAny", "").putString("lastVisit", "[\"100001\"]").commit();
        Main m = start();
        assertEquals("2", config.place);
        assertEquals("0", config.user_rowid);
        assertEquals("[\"0\"]", config.bookmarks);
        assertEquals("[\"100001\"]", config.lastVisit);
        assertEquals(MyService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
        assertTrue(tab(m, "t1").isVisible());
        for (String t : new String[]{"t2", "t4", "t5"}) assertTrue(t, tab(m, t).isHidden());
        m.findViewById(R.id.btn_tab_categorys).performClick();
        shadowOf(m.getMainLooper()).idle();
        assertTrue(tab(m, "t4").isVisible());
        assertFalse(tab(m, "t1").isVisible());
        m.findViewById(R.id.btn_tab_chat).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.frm_chat).getVisibility());
        assertEquals(View.VISIBLE, m.findViewById(R.id.chat_login).getVisibility());
    }

    @Test
    public void homeListShowsTheServersAdsPagesOnScrollAndOpensARow() throws Exception {
        String owner = member("J2", "").getString("rowid");
        for (int i = 1; i <= 23; i++) ad(owner, "1", "7", "2", "J2 ad " + i);
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> lv.getAdapter().getCount() >= 20);
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("J2 ad 23", titles(lv).get(0));
        scrollToEnd(lv);
        waitFor(() -> titles(lv).contains("J2 ad 1"));
        assertTrue(titles(lv).containsAll(java.util.Arrays.asList("J2 ad 2", "J2 ad 3")));
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent opened = shadowOf(m).getNextStartedActivity();
        assertEquals(show_post.class.getName(), opened.getComponent().getClassName());
        assertEquals(((posts_filde) lv.getAdapter().getItem(0)).rowid, opened.getStringExtra("IdPost"));
    }

    @Test
    public void pullToRefreshReloadsTheHomeListWithANewAd() throws Exception {
        String old = "J2 old " + seq, fresh = "J2 fresh " + seq;
        ad("0", "1", "7", "2", old);
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> titles(lv).contains(old));
        ad("0", "1", "7", "2", fresh);
        SwipeRefreshLayout swipe = tab(m, "t1").getView().findViewById(R.id.swipeContainermain);
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");   // what a finished pull calls
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        assertTrue(swipe.isRefreshing());
        waitFor(() -> titles(lv).contains(fresh));
        assertEquals(fresh, titles(lv).get(0));
        assertEquals(1, java.util.Collections.frequency(titles(lv), old));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchNarrowsTheListAndBackClearsIt() throws Exception {
        String key = "J3word" + seq;
        ad("0", "2", "7", "2", "plain J3");
        ad("0", "2", "7", "2", "first " + key);
        ad("0", "3", "7", "2", "second " + key);
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> titles(lv).contains("plain J3"));
        EditText box = tab(m, "t1").getView().findViewById(R.id.txtfillter);
        box.setText(key);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(lv).size() == 2 && titles(lv).contains("first " + key));
        m.onBackPressed();
        assertFalse(m.isFinishing());
        assertEquals("", box.getText().toString());
        waitFor(() -> titles(lv).contains("plain J3"));
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    @Test
    public void aFilterSetInMainFillterReloadsTheHomeList() throws Exception {
        ad("0", "2", "7", "2", "J4 request");
        ad("0", "1", "7", "2", "J4 gift");
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> titles(lv).contains("J4 gift"));
        tab(m, "t1").getView().findViewById(R.id.btnfillter).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(2, asked.requestCode);
        MainFillter filter = Robolectric.buildActivity(MainFillter.class, asked.intent).setup().get();
        filter.findViewById(R.id.fbtnrequests).performClick();
        filter.findViewById(R.id.btnsetfillter).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        shadowOf(m).receiveResult(asked.intent, Activity.RESULT_OK, shadowOf(filter).getResultIntent());
        waitFor(() -> titles(lv).contains("J4 request") && !titles(lv).contains("J4 gift"));
        for (int i = 0; i < lv.getAdapter().getCount(); i++) assertEquals("2", ((posts_filde) lv.getAdapter().getItem(i)).type_ad);
    }

    @Test
    public void aCategoryTileShowsThatCategorysAdsAndBackReturnsToTheTiles() throws Exception {
        ad("0", "1", "14", "2", "J5 kitchen");
        ad("0", "1", "7", "2", "J5 book");
        Main m = start();
        m.findViewById(R.id.btn_tab_categorys).performClick();
        shadowOf(m.getMainLooper()).idle();
        m.findViewById(R.id.btn_b).performClick();
        shadowOf(m.getMainLooper()).idle();
        ListView lv = m.getSupportFragmentManager().findFragmentByTag("fragment_cate_show").getView().findViewById(R.id.postslist_recycler_view);
        waitFor(() -> titles(lv).contains("J5 kitchen"));
        assertFalse(titles(lv).contains("J5 book"));
        m.onBackPressed();
        shadowOf(m.getMainLooper()).idle();
        assertTrue(m.findViewById(R.id.btn_b).isShown());
        assertFalse(m.isFinishing());
    }

    @Test
    public void theAddButtonOpensNewPost() {
        Main m = start();
        tab(m, "t1").getView().findViewById(R.id.floatingadd).performClick();
        assertEquals(NewPost.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theMediaTabLoadsTheServersPageAndItsBridgeOpensTheBillboard() throws Exception {
        Main m = start();
        m.findViewById(R.id.btn_tab_media).performClick();
        shadowOf(m.getMainLooper()).idle();
        assertTrue(tab(m, "t2").isVisible());
        WebView web = tab(m, "t2").getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(StubServer.base() + "AppPages/index.php?") && url.contains("&C=1&"));
        assertTrue(get(url).contains("JSReceiver.showAlert()"));
        ((JavaScriptReceiver) shadowOf(web).getJavascriptInterface("JSReceiver")).showAlert();
        assertEquals(MainBillboard.class.getName(), shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
