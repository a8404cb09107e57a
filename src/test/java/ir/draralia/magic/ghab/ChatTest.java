package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.components.chat.Chat_Filde;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/**
 * J22: two members' ChatScreens in one process. ChatScreen reads the static config.user_rowid when its
 * socket opens, when it sends, and when a relayed message arrives, so the test sets it to the user
 * whose screen acts next.
 */
public class ChatTest extends AppTest {
    static Chat_Filde last(ChatScreen s) { return s.allItem.isEmpty() ? null : s.allItem.get(s.allItem.size() - 1); }

    static void menu(ChatScreen s, int item) {
        s.findViewById(R.id.menu_chat).performClick();
        shadowOf(s.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
    }

    @Test
    public void messagesReachThePartnerAndComeBackSeenThenGiveBlockUnblockAndClear() throws Exception {
        final String owner = user("مالک"), asker = user("متقاضی"), id = ad(owner, "12", "کالسکه", "adimage", AdPageTest.pics(1));
        // the asker opens the chat from the ad page and writes before the owner is there
        final ChatScreen b = chat(asker, id);
        send(b, "سلام");
        waitFor(() -> "2".equals(last(b).recd));
        assertTrue(Long.parseLong(last(b).id) >= 1000000); // the server's id replaced the screen's own

        // the owner's screen (extras as a chat-list row gives them) gets it as history; the asker sees it seen
        config.user_rowid = owner;
        Intent i = new Intent().putExtra("id", asker).putExtra("title", "متقاضی").putExtra("adtitle", "کالسکه").putExtra("myad", "1")
                .putExtra("isblock", "0").putExtra("adrowid", id).putExtra("avatar", "").putExtra("adpic", "").putExtra("is_give", "0")
                .putExtra("count_recipt", "0");
        ActivityController<ChatScreen> ac = Robolectric.buildActivity(ChatScreen.class, i).setup();
        final ChatScreen a = ac.get();
        waitFor(() -> a.allItem.size() == 1);
        assertEquals("سلام", a.allItem.get(0).message);
        assertEquals("2", a.allItem.get(0).orin);
        waitFor(() -> "3".equals(last(b).recd));

        // a live reply: relayed to the asker's open screen, which answers seen
        send(a, "بفرمایید");
        config.user_rowid = asker;
        waitFor(() -> b.allItem.size() == 2 && "بفرمایید".equals(last(b).message));
        waitFor(() -> "3".equals(last(a).recd));

        // give the item, from the menu
        config.user_rowid = owner;
        ac.windowFocusChanged(true);
        menu(a, R.id.give_menu);
        assertFalse(shadowOf(a.getApplication()).getLatestPopupWindow().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btndelete).performClick();
        waitFor(() -> "1".equals(serverAd(id).optString("is_give")) && asker.equals(serverAd(id).optString("given_to")));
        assertEquals(View.GONE, a.findViewById(R.id.btn_give).getVisibility());

        // block, unblock (the same item again), then clear, from the menu
        menu(a, R.id.lockuser);
        waitFor(() -> row(StubServer.db.blocks, "user", owner, "blocked", asker) != null);
        menu(a, R.id.lockuser);
        waitFor(() -> row(StubServer.db.blocks, "user", owner, "blocked", asker) == null
                && "مسدود سازی غیر فعال گردید.".equals(ShadowToast.getTextOfLatestToast()));
        menu(a, R.id.clear_chat);
        waitFor(() -> a.allItem.isEmpty());
        assertTrue(row(StubServer.db.clears, "user", owner, "partner", asker, "ad", id) != null);

        // the header opens the ad and the partner's page
        a.findViewById(R.id.titlechat1).performClick();
        Intent partner = next(a);
        assertEquals(UserProfile.class.getName(), partner.getComponent().getClassName());
        assertEquals(asker, partner.getStringExtra("IdPost"));
        a.findViewById(R.id.titlechat).performClick();
        assertEquals(id, next(a).getStringExtra("IdPost"));
    }

    /** The give dialog confirmed while the chat socket is closed reports the failure and gives nothing. */
    @Test
    public void aGiveConfirmedWhileTheSocketIsClosedReportsTheFailure() throws Exception {
        final String owner = user("مالک ب"), asker = user("متقاضی ب"), id = ad(owner, "12", "میز");
        config.user_rowid = owner;
        Intent i = new Intent().putExtra("id", asker).putExtra("title", "متقاضی ب").putExtra("adtitle", "میز").putExtra("myad", "1")
                .putExtra("isblock", "0").putExtra("adrowid", id).putExtra("avatar", "").putExtra("adpic", "").putExtra("is_give", "0")
                .putExtra("count_recipt", "0");
        final ChatScreen a = Robolectric.buildActivity(ChatScreen.class, i).setup().get();
        waitFor(() -> a.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        a.mWebSocketClient.closeBlocking();
        a.findViewById(R.id.btn_give).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btndelete).performClick();
        assertEquals("خطا در ارتباط با سرور", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.btn_give).getVisibility());
        assertTrue(a.allItem.isEmpty());
    }
}
