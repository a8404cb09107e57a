/*
 * Robolectric tests of list screens backed by a stub server: the guest's last-visit and bookmark
 * lists kept as JSON strings in config and the "ghabper" preferences, the member's notice list,
 * and the member's ad and user bookmarks. Each test seeds data through ad, user and post or by
 * setting config fields, then opens the activity. It waits with rows for an exact row count, taps
 * row 0 and checks the class and extras of the Intent that was started. Last, it swipes row 0 open
 * and checks where the removal lands: locally in config and preferences, or as a change to a
 * record in StubServer.db.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import ir.draralia.magic.ghab.components.anynomuse.BookmarkAny;
import ir.draralia.magic.ghab.components.anynomuse.LastVisit;
import ir.draralia.magic.ghab.components.userpanel.Edit_advertis;
import ir.draralia.magic.ghab.components.userpanel.Get_Bookmark_AD;
import ir.draralia.magic.ghab.components.userpanel.Get_Bookmark_User;
import ir.draralia.magic.ghab.components.userpanel.Message_User;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J25 guest last visits and bookmarks, J29 messages, J31 member bookmarks. */
public class ListsTest extends AppTest {

    /** Waits for the screen's list to show n rows. */
    static ListView rows(final Activity a, final int n) throws Exception {
        // The list is looked up by the recycler id that every screen here shares.
        final ListView list = a.findViewById(R.id.postslist_recycler_view);
        // The wait is for an exact count, so a list that doubled its rows on reload never
        // satisfies it.
        waitFor(() -> list.getChildCount() == n);
        return list;
    }

    /** Taps row 0 and returns what it started. */
    static Intent tap(Activity a, ListView list) {
        // Row 0's own child view is passed with position 0 and id 0, which is what the screen's
        // item-click listener receives; next then gives the Intent that click started.
        list.performItemClick(list.getChildAt(0), 0, 0);
        return next(a);
    }

    /** Idles the main looper for ms, for what must not happen. */
    static void settle(int ms) throws Exception {
        // The loop polls the clock through waitFor instead of sleeping, so posted callbacks still
        // run and a late second load or duplicate toast shows up before the caller asserts.
        final long end = System.currentTimeMillis() + ms;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    static int bookmarks(String user) throws Exception {
        int n = 0;
        // Counts every bookmark record the user holds in the stub database, whatever its type, so
        // ad and user bookmarks are summed together.
        for (JSONObject b : StubServer.db.bookmarks) if (b.getString("user").equals(user)) n++;
        return n;
    }

    @Test
    public void guestListsShowStoredAdsAndSwipeRemovesOneLocally() throws Exception {
        final String lamp = ad("0", "12", "Old lamp"), coat = ad("0", "12", "Blue coat");
        config.lastVisit = "[\"0\",\"" + lamp + "\",\"" + coat + "\"]";
        config.bookmarks = "[\"0\",\"" + coat + "\"]";
        LastVisit visits = open(LastVisit.class);
        ListView list = rows(visits, 2);
        assertEquals("Blue coat", text(list.getChildAt(0), R.id.title)); // the latest visit first
        visits.findViewById(R.id.btn_reload_page).performClick(); // reload: the list is fetched anew, not doubled
        settle(1000);
        // After the reload, allItem still holds exactly 2, which shows the items were replaced
        // rather than appended.
        assertEquals(2, visits.allItem.size());
        list = rows(visits, 2);
        swipeOpen(list, 0);
        // Swiping row 0 removes coat, so the stored list keeps its "0" head and only lamp, and the
        // same string is written to the preferences.
        waitFor(() -> !config.lastVisit.contains(coat));
        assertEquals("[\"0\",\"" + lamp + "\"]", visits.getSharedPreferences("ghabper", 0).getString("lastVisit", null));
        list = rows(visits, 1);
        assertEquals(lamp, tap(visits, list).getStringExtra("IdPost"));

        BookmarkAny saved = open(BookmarkAny.class);
        list = rows(saved, 1);
        saved.findViewById(R.id.btn_reload_page).performClick();
        settle(1000);
        assertEquals(1, saved.allItem.size());
        list = rows(saved, 1);
        assertEquals("Blue coat", text(list.getChildAt(0), R.id.title));
        swipeOpen(list, 0);
        // Removing the only bookmark leaves the array holding just its "0" head, not an empty
        // array.
        waitFor(() -> config.bookmarks.equals("[\"0\"]"));
        assertEquals("[\"0\"]", saved.getSharedPreferences("ghabper", 0).getString("BookmarkAny", null));
    }

    @Test
    public void noticeOfMyNewAdIsListedAndSwipeDeletesItOnTheServer() throws Exception {
        // The created user is made the logged-in member by storing its id in config.user_rowid
        // before any screen opens.
        String me = config.user_rowid = user("J29");
        String ad = ad(me, "12", "Winter boots");
        // Creating the ad makes the stub server append a notice, so the newest notice is the last
        // entry in the list.
        final JSONObject notice = StubServer.db.notices.get(StubServer.db.notices.size() - 1);
        assertEquals(me, notice.getString("user"));

        MainEmptyActivity empty = open(MainEmptyActivity.class);
        // MainEmptyActivity is expected to start Message_User; that Intent is kept so the screen
        // can be reopened later with the same extras.
        Intent start = next(empty);
        assertEquals(Message_User.class.getName(), start.getComponent().getClassName());
        Message_User messages = open(Message_User.class, start);
        ListView list = rows(messages, 1);
        assertEquals("آگهی «Winter boots» ثبت و منتشر شد.", text(list.getChildAt(0), R.id.description));
        Intent open = tap(messages, list); // a published ad opens its page
        assertEquals(show_post.class.getName(), open.getComponent().getClassName());
        assertEquals(ad, open.getStringExtra("IdPost"));
        // With the ad's server status changed to "0", the same notice now leads to Edit_advertis
        // and carries the ad id under "id" instead of "IdPost".
        serverAd(ad).put("status", "0"); // back to awaiting approval: its notice opens Edit_advertis
        messages = open(Message_User.class, start);
        // list is reassigned because the reopened activity has its own ListView.
        open = tap(messages, list = rows(messages, 1));
        assertEquals(Edit_advertis.class.getName(), open.getComponent().getClassName());
        assertEquals(ad, open.getStringExtra("id"));
        swipeOpen(list, 0);
        // The server keeps the notice record and marks it deleted with "1" instead of removing it;
        // once the only notice is gone, alarm_box becomes visible.
        waitFor(() -> notice.optString("deleted").equals("1"));
        assertEquals(View.VISIBLE, messages.findViewById(R.id.alarm_box).getVisibility());
    }

    @Test
    public void bookmarkedAdAndUserAreListedOpenTheirPagesAndSwipeRemovesOnTheServer() throws Exception {
        String owner = user("Member"), ad = ad(owner, "12", "Desk lamp");
        final String me = config.user_rowid = user("J31");
        // One bookmark on the ad with no type and one on the owner with type "2", so bookmarks(me)
        // starts at 2.
        post("Add_Bookmark.php", "rowid", ad, "userid", me);
        post("Add_Bookmark.php", "rowid", owner, "userid", me, "type", "2");

        Get_Bookmark_AD ads = open(Get_Bookmark_AD.class);
        ListView list = rows(ads, 1);
        assertEquals("Desk lamp", text(list.getChildAt(0), R.id.title));
        Intent open = tap(ads, list);
        assertEquals(show_post.class.getName(), open.getComponent().getClassName());
        assertEquals(ad, open.getStringExtra("IdPost"));
        list.getAdapter().getView(0, list.getChildAt(0), list); // bound again on its recycled view, as scrolling back does
        swipeOpen(list, 0);
        // Removing the ad bookmark brings the count from 2 to 1 and shows a toast; the settle that
        // follows gives a second delete the chance to appear if the rebound row had attached a
        // second swipe handler.
        waitFor(() -> bookmarks(me) == 1 && ShadowToast.shownToastCount() > 0);
        settle(1000);
        assertEquals(1, ShadowToast.shownToastCount()); // one swipe, one delete

        Get_Bookmark_User users = open(Get_Bookmark_User.class);
        list = rows(users, 1);
        assertEquals("Member", text(list.getChildAt(0), R.id.titleuser));
        open = tap(users, list);
        assertEquals(UserProfile.class.getName(), open.getComponent().getClassName());
        assertEquals(owner, open.getStringExtra("IdPost"));
        swipeOpen(list, 0);
        // Removing the user bookmark as well leaves the member with no bookmarks at all.
        waitFor(() -> bookmarks(me) == 0);
        assertEquals(View.VISIBLE, users.findViewById(R.id.alarm_box).getVisibility());
    }
}
