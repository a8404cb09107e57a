/*
 * Robolectric tests of Main and its tabs against the stub server: startup restoring preferences
 * into config, the home list's paging, pull to refresh and search, the filter activities and the
 * filter counts they keep in config, the category tile page, and the media tab's WebView with its
 * JavaScript bridge. Tabs are found by fragment tag: t1 is home, t2 media and t4 categories.
 * Titles are read from the adapter rather than from child views, so rows that are not laid out
 * still count. Tests share state through static config fields and StubServer.db, and several of
 * them seed ads before start so the first load already sees them.
 */
package ir.draralia.magic.ghab;

import static ir.draralia.magic.ghab.PickersTest.buildFilter;
import static ir.draralia.magic.ghab.PickersTest.click;
import static ir.draralia.magic.ghab.PickersTest.first;
import static ir.draralia.magic.ghab.PickersTest.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ir.draralia.magic.ghab.components.MainBillboard;
import ir.draralia.magic.ghab.components.PopupFillter;
import ir.draralia.magic.ghab.components.browser.JavaScriptReceiver;
import ir.draralia.magic.ghab.components.browser.browser;
import stub.server.StubServer;

/** J1 start, J2 home list, J3 search, J4 home filter, J5 categories, J35 media tab. */
public class MainTest extends AppTest {
    static Fragment tab(Main m, String tag) {
        // Returns null when no fragment carries the tag.
        return m.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Titles of the list's rows. */
    static List<String> titles(ListView lv) {
        List<String> out = new ArrayList<>();
        // Each adapter item is cast to posts_filde, so an adapter holding any other type throws
        // ClassCastException.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) out.add(((posts_filde) lv.getAdapter().getItem(i)).title);
        return out;
    }

    static ListView homeList(Main m) {
        // This needs the home fragment's view to exist already, which start provides.
        return tab(m, "t1").getView().findViewById(R.id.postslist_recycler_view);
    }

    static void scrollToEnd(ListView lv) {
        // Selecting the last row is not enough here; measuring and laying the list out at a fixed
        // 480x800 makes it position its rows. That lets its scroll handling reach the end and
        // request the next page, as the wait on progressBarmoreload in the home list test relies
        // on.
        lv.setSelection(lv.getAdapter().getCount() - 1);
        lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        lv.layout(0, 0, 480, 800);
    }

    static boolean icon(View list, int drawable) {
        // Drawables inflated from the same resource share one ConstantState, so comparing the
        // states by identity tells whether the filter button's background is currently that
        // drawable.
        return list.findViewById(R.id.btnfillter).getBackground().getConstantState() == list.getResources().getDrawable(drawable).getConstantState();
    }

    /** The WebView reports that loading url failed (mainFrame: the page itself, else one of its images or scripts). */
    static void failed(WebView web, final String url, final boolean mainFrame) {
        // The client the screen registered is taken from the shadow and its request-based
        // onReceivedError is called directly; the anonymous request answers only what is needed:
        // the url and whether it is the main frame.
        shadowOf(web).getWebViewClient().onReceivedError(web, new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        }, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
    }

    @Test
    public void startRestoresPrefsShowsTabsAndStartsTheService() throws Exception {
        // The preferences are written before start so Main reads them on launch; the empty
        // user_rowid and BookmarkAny are expected to come back as the defaults "0" and ["0"].
        RuntimeEnvironment.getApplication().getSharedPreferences("ghabper", Context.MODE_PRIVATE).edit()
                .putString("app_config_place", "2").putString("app_config_placeName", "تهران")
                .putString("user_rowid", "").putString("BookmarkAny", "").putString("lastVisit", "[\"100001\"]").commit();
        Main m = start();
        assertEquals("2", config.place);
        assertEquals("0", config.user_rowid);
        assertEquals("[\"0\"]", config.bookmarks);
        assertEquals("[\"100001\"]", config.lastVisit);
        // The first service Main started must be MyService.
        assertEquals(MyService.class.getName(), shadowOf(m).getNextStartedService().getComponent().getClassName());
        assertTrue(tab(m, "t1").isVisible());
        for (String t : new String[]{"t2", "t4", "t5"}) assertTrue(t, tab(m, t).isHidden());
        m.findViewById(R.id.btn_tab_categorys).performClick();
        // Idling the main looper lets the fragment switch run before the visibility checks.
        shadowOf(m.getMainLooper()).idle();
        assertTrue(tab(m, "t4").isVisible());
        assertFalse(tab(m, "t1").isVisible());
        m.findViewById(R.id.btn_tab_chat).performClick();
        assertEquals(View.VISIBLE, m.findViewById(R.id.frm_chat).getVisibility());
        // With user_rowid at "0", the chat tab shows its login panel.
        assertEquals(View.VISIBLE, m.findViewById(R.id.chat_login).getVisibility());
    }

    @Test
    public void homeListShowsTheServersAdsPagesOnScrollAndOpensARow() throws Exception {
        String owner = user("J2");
        // 23 ads is more than one 20-row page, and the newest is listed first, so page one runs
        // from ad 23 down to ad 4.
        for (int i = 1; i <= 23; i++) ad(owner, "7", "J2 ad " + i);
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> lv.getAdapter().getCount() >= 20);
        assertEquals(20, lv.getAdapter().getCount());
        assertEquals("J2 ad 23", titles(lv).get(0));
        // a pull to refresh while the next page is still on its way: the list starts again with the newest
        ad(owner, "7", "J2 new");
        View more = tab(m, "t1").getView().findViewById(R.id.progressBarmoreload);
        // Holding the lock on StubServer.db keeps the server from answering the next-page request,
        // so the refresh below is fired while that page is still pending.
        synchronized (StubServer.db) {   // the server answers once this block ends
            scrollToEnd(lv);
            waitFor(() -> more.getVisibility() == View.VISIBLE);
            // The pull gesture is not simulated; the listener is read from the
            // SwipeRefreshLayout's private field by reflection and called as a finished pull would
            // call it.
            java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");
            pulled.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) pulled.get(tab(m, "t1").getView().findViewById(R.id.swipeContainermain))).onRefresh();
        }
        waitFor(() -> titles(lv).contains("J2 new"));
        List<String> all = new ArrayList<>(Arrays.asList("J2 new"));
        for (int i = 23; i >= 1; i--) all.add("J2 ad " + i);
        // The first 20 titles must be exactly the fresh list, the new ad and then 23 down to 4,
        // with no rows from the stale page mixed in.
        assertEquals(all.subList(0, 20), titles(lv).subList(0, 20));
        scrollToEnd(lv);
        // 24 ads make a 20-row page plus 4, so a further scroll must bring in the last ones.
        waitFor(() -> titles(lv).contains("J2 ad 1"));
        assertTrue(titles(lv).containsAll(Arrays.asList("J2 ad 2", "J2 ad 3")));
        // getView with a null convertView builds a fresh row for position 0 to pass to the click.
        lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
        Intent opened = next(m);
        assertEquals(show_post.class.getName(), opened.getComponent().getClassName());
        assertEquals(((posts_filde) lv.getAdapter().getItem(0)).rowid, opened.getStringExtra("IdPost"));
    }

    @Test
    public void pullToRefreshReloadsTheHomeListWithANewAd() throws Exception {
        ad("0", "7", "J2 old");
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> titles(lv).contains("J2 old"));
        ad("0", "7", "J2 fresh");
        SwipeRefreshLayout swipe = tab(m, "t1").getView().findViewById(R.id.swipeContainermain);
        java.lang.reflect.Field pulled = SwipeRefreshLayout.class.getDeclaredField("mListener");   // what a finished pull calls
        pulled.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) pulled.get(swipe)).onRefresh();
        // The refresh indicator is on right after onRefresh and must be off once the new list has
        // arrived.
        assertTrue(swipe.isRefreshing());
        waitFor(() -> titles(lv).contains("J2 fresh"));
        assertEquals("J2 fresh", titles(lv).get(0));
        // J2 old appearing exactly once shows the refresh replaced the rows rather than appending
        // to them.
        assertEquals(1, java.util.Collections.frequency(titles(lv), "J2 old"));
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void searchNarrowsTheListAndBackClearsIt() throws Exception {
        ad("0", "7", "plain J3");
        ad("0", "7", "first J3word");
        ad("0", "7", "second J3word");
        Main m = start();
        ListView lv = homeList(m);
        waitFor(() -> titles(lv).contains("plain J3"));
        EditText box = tab(m, "t1").getView().findViewById(R.id.txtfillter);
        box.setText("J3word");
        // onEditorAction with IME_ACTION_SEARCH runs the search the way the keyboard's search key
        // would.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(lv).equals(Arrays.asList("second J3word", "first J3word")));
        // The first back press only clears the search box and reloads the full list; only the
        // second back press finishes Main.
        m.onBackPressed();
        assertFalse(m.isFinishing());
        assertEquals("", box.getText().toString());
        waitFor(() -> titles(lv).contains("plain J3"));
        m.onBackPressed();
        assertTrue(m.isFinishing());
    }

    static JSONArray field21(String variant) throws Exception {
        // A one-entry property array for attribute 21 of type "1", carrying the given variant as
        // its value.
        return new JSONArray().put(new JSONObject().put("idattri", "21").put("typeattri", "1").put("valattr", variant));
    }

    @Test
    public void aFilterBuiltInMainFillterNarrowsTheHomeListAndClearAllRestoresIt() throws Exception {
        // All three ads share category 6 and place 5; old ball differs in its variant and wanted
        // ball in typeadvertis "2", so only new ball passes the filter.
        ad("0", "6", "J4 new ball", "placerowid", "5", "property", field21("31"));
        ad("0", "6", "J4 old ball", "placerowid", "5", "property", field21("32"));
        ad("0", "6", "J4 wanted ball", "placerowid", "5", "property", field21("31"), "typeadvertis", "2");
        Main m = start();
        View home = tab(m, "t1").getView();
        ListView lv = homeList(m);
        waitFor(() -> titles(lv).contains("J4 new ball"));
        // sport category (its field 21 = variant 31), Tajrish, price 100-900, gifts
        pick(m, home.findViewById(R.id.btnfillter), f -> buildFilter(f, new String[]{"ورزشی، اسباب بازی و حیوانات"}, "تجریش"));
        waitFor(() -> titles(lv).equals(Arrays.asList("J4 new ball")));
        assertEquals(5, config.isflter);   // one for each filter set
        assertEquals("ورزشی، اسباب بازی و حیوانات", text(home, R.id.titleshearch));
        assertTrue(icon(home, R.drawable.ic_filterselect));
        pick(m, home.findViewById(R.id.btnfillter), f -> f.findViewById(R.id.btnclearfillter).performClick());
        waitFor(() -> titles(lv).containsAll(Arrays.asList("J4 wanted ball", "J4 old ball", "J4 new ball")));
        // Joining mkey and isflter checks both in one assertion: an empty key and a count of 0
        // after clear all.
        assertEquals("|0", config.mkey + "|" + config.isflter);
        assertTrue(icon(home, R.drawable.ic_filter));
        assertEquals("همه آگهی ها", text(tab(m, "t1").getView(), R.id.titleshearch));
    }

    @Test
    public void aCategoryTileListsItsAdsSearchableAndRefinedByCatMainFillterAndBackReturnsToTheTiles() throws Exception {
        ad("0", "14", "J5 pan");
        ad("0", "15", "J5 kettle", "typeadvertis", "2");
        ad("0", "7", "J5 book");
        Main m = start();
        m.findViewById(R.id.btn_tab_categorys).performClick();
        shadowOf(m.getMainLooper()).idle();
        m.findViewById(R.id.btn_b).performClick();   // household: kitchen 14 and electric 15
        shadowOf(m.getMainLooper()).idle();
        View page = m.getSupportFragmentManager().findFragmentByTag("fragment_cate_show").getView();
        ListView lv = page.findViewById(R.id.postslist_recycler_view);
        // Only the category 14 and 15 ads appear; book in category 7 does not, and kettle, created
        // later, comes first.
        waitFor(() -> titles(lv).equals(Arrays.asList("J5 kettle", "J5 pan")));
        EditText box = page.findViewById(R.id.txtfillter);
        box.setText("pan");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        waitFor(() -> titles(lv).equals(Arrays.asList("J5 pan")));
        // Clearing the search text brings back both ads of the tile.
        page.findViewById(R.id.btncleartxtsearch).performClick();
        waitFor(() -> titles(lv).size() == 2);
        // CatMainFillter keeps the tile's category and adds "requests"; its result comes back through Main (2002)
        pick(m, page.findViewById(R.id.btnfillter), f -> {
            f.findViewById(R.id.fbtnrequests).performClick();
            f.findViewById(R.id.btnsetfillter).performClick();
        });
        // Adding requests keeps only kettle, the one ad with typeadvertis "2".
        waitFor(() -> titles(lv).equals(Arrays.asList("J5 kettle")));
        page.findViewById(R.id.floatingadd).performClick();
        assertEquals(NewPost.class.getName(), next(m).getComponent().getClassName());
        // Back from the category page returns to the tiles instead of finishing Main.
        m.onBackPressed();
        shadowOf(m.getMainLooper()).idle();
        assertTrue(m.findViewById(R.id.btn_b).isShown());
        assertFalse(m.isFinishing());
    }

    @Test
    public void theMediaTabLoadsTheServersPageAndItsBridgeOpensBillboardInviteBrowserAndShare() throws Exception {
        Main m = start();
        m.findViewById(R.id.btn_tab_media).performClick();
        shadowOf(m.getMainLooper()).idle();
        assertTrue(tab(m, "t2").isVisible());
        WebView web = tab(m, "t2").getView().findViewById(R.id.webView);
        String url = shadowOf(web).getLastLoadedUrl();
        // The tab loads a page from the stub server's AppPages/index.php with "&C=1&" among its
        // parameters.
        assertTrue(url, url.startsWith(StubServer.base() + "AppPages/index.php?") && url.contains("&C=1&"));
        // a failed image keeps the page; a failed page shows the offline panel
        View offline = tab(m, "t2").getView().findViewById(R.id.frm_error_internet);
        // An error on a subresource, not the main frame, must leave the offline panel hidden; only
        // a main-frame error shows it.
        failed(web, StubServer.base() + "files/missing.png", false);
        assertEquals(View.GONE, offline.getVisibility());
        failed(web, url, true);
        assertEquals(View.VISIBLE, offline.getVisibility());
        // the page's buttons call the bridge
        JavaScriptReceiver js = (JavaScriptReceiver) shadowOf(web).getJavascriptInterface("JSReceiver");
        callFromPage(url, "JSReceiver", "showAlert", js);
        assertEquals(MainBillboard.class.getName(), next(m).getComponent().getClassName());
        callFromPage(url, "JSReceiver", "showInvateFirend", js);
        assertEquals(InvateFirend.class.getName(), next(m).getComponent().getClassName());
        callFromPage(url, "JSReceiver", "showActivityByTitle", js);
        Intent page = next(m);
        assertEquals(browser.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("title").startsWith("قاب مهربانی"));
        // Opening the address as a stream throws unless the stub server actually serves that page.
        new URL(page.getStringExtra("address")).openStream().close();   // a page the server serves
        callFromPage(url, "JSReceiver", "showShare", js);
        Intent share = next(m);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("قاب مهربانی"));
    }

    @Test
    public void catMainFillterCountsEachActiveFilterOnce() throws Exception {
        CatMainFillter f = open(CatMainFillter.class);
        // Finishing the picker with no result counts as a cancel and must leave C_isflter at 0.
        pick(f, f.findViewById(R.id.fbtnprice1), Activity::finish);   // picker cancelled
        pick(f, f.findViewById(R.id.fbtnprice2), Activity::finish);
        assertEquals(0, config.C_isflter);
        ViewGroup rows = f.findViewById(R.id.optional_fildes);
        // Fills a price range of 100 to 900 and sends it; both price pickers take the same action.
        Use price = a -> {
            ((EditText) a.findViewById(R.id.fromprice)).setText("100");
            ((EditText) a.findViewById(R.id.toprice)).setText("900");
            click(a, R.id.send);
        };
        // The second pass repeats every pick, and the count must stay at 5, so a filter that is
        // set again is not counted twice.
        for (int i = 0; i < 2; i++) {   // category, its field, both prices and the place; then all again
            pick(f, f.findViewById(R.id.fbtncategory), a -> { item(a, "پوشاک و وسایل شخصی").performClick(); item(a, "لباس").performClick(); });
            // Choosing a category that has a field adds one row to optional_fildes, and that row
            // opens the field's picker.
            waitFor(() -> rows.getChildCount() == 1);
            pick(f, rows.getChildAt(0), a -> { first(a.findViewById(R.id.viewProductLayout), Spinner.class).setSelection(1); click(a, R.id.send); });
            pick(f, f.findViewById(R.id.fbtnprice1), price);
            pick(f, f.findViewById(R.id.fbtnprice2), price);
            pick(f, f.findViewById(R.id.fbtnlocation), a -> { item(a, "تهران").performClick(); item(a, "ونک").performClick(); });
            assertEquals(5, config.C_isflter);
        }
        // Four delete buttons bring the count from 5 to 0, so catdelete clears both the category
        // and its field.
        for (int id : new int[]{R.id.catdelete, R.id.price1delete, R.id.price2delete, R.id.locationdelete}) click(f, id);
        assertEquals(0, config.C_isflter);
    }

    @Test
    public void aRangeFieldUnderAParentListsThatParentsVariants() throws Exception {
        JSONObject size = new JSONObject("{\"rowid\":\"42\",\"title\":\"سایز\",\"typeproperty\":\"1\",\"isreng\":\"1\",\"parentproperty\":\"40\",\"variants\":["
                + "{\"rowid\":\"71\",\"title\":\"کوچک\",\"parentrowid\":\"7\"},{\"rowid\":\"81\",\"title\":\"ب\",\"parentrowid\":\"8\"},"
                + "{\"rowid\":\"72\",\"title\":\"بزرگ\",\"parentrowid\":\"7\"}]}");
        // arrayfillter already holds parent field 40 with from "7", so only variants whose
        // parentrowid is 7 are offered; 81, under parent 8, is left out.
        Activity a = open(PopupFillter.class, "title", "سایز", "index", "1", "filde", size.toString(), "fillter", "{\"rowid\":\"42\",\"from\":\"-1\",\"to\":\"-1\"}",
                "arrayfillter", "[{\"rowid\":\"40\",\"from\":\"7\",\"to\":\"-1\"},{\"rowid\":\"42\",\"from\":\"-1\",\"to\":\"-1\"}]");
        Spinner from = first(a.findViewById(R.id.viewProductLayout), Spinner.class);
        // The to spinner is found in the second child of the from spinner's grandparent.
        Spinner to = first(((ViewGroup) from.getParent().getParent()).getChildAt(1), Spinner.class);
        assertEquals(2, from.getCount());   // parent variant 7: کوچک, بزرگ
        assertEquals("بزرگ", to.getAdapter().getItem(1));
        to.setSelection(1);
        click(a, R.id.send);
        Intent r = result(a, Activity.RESULT_OK);
        // From stays at its first variant, 71, and to, set to item 1, gives 72, which makes "42 71
        // 72".
        assertEquals("42 71 72", r.getStringExtra("rowid") + " " + r.getStringExtra("from") + " " + r.getStringExtra("to"));
    }
}
