/*
 * Drives the user's support-ticket screens end to end against the in-process stub server, whose
 * static db is shared by the app and the test. A ticket created from the list comes back as an
 * intent for the thread screen, and the test checks that intent against the stub's newest ticket.
 * It then sends a message, injects support replies through the db and confirms that polling picks
 * them up only while the thread activity lives. Finally it reopens the list to check the closed
 * state, opening a row and deleting by swipe.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import ir.draralia.magic.ghab.components.userpanel.TicketSender;
import ir.draralia.magic.ghab.components.userpanel.Ticket_user;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stub.server.StubServer;

/** J30: support tickets, from the list through the thread and back. */
public class TicketsTest extends AppTest {

    @Test
    public void newTicketThreadSendPollAndSwipeDelete() throws Exception {
        // The same id goes to the app's config and to the check that the new ticket is stored
        // under this user.
        String me = config.user_rowid = user("J30");
        final Ticket_user tickets = open(Ticket_user.class);
        waitFor(() -> tickets.findViewById(R.id.alarm_box).getVisibility() == View.VISIBLE);

        ((EditText) tickets.findViewById(R.id.txttitle)).setText("Payment problem");
        tickets.findViewById(R.id.btn_newticket).performClick();
        waitFor(() -> shadowOf(tickets).peekNextStartedActivity() != null);
        Intent open = next(tickets);
        // The newest stub ticket is taken as the one just created; the two asserts below tie it to
        // the intent's extras.
        JSONObject ticket = StubServer.db.tickets.get(StubServer.db.tickets.size() - 1);
        assertEquals(me, ticket.getString("user"));
        assertEquals(ticket.getString("rowid"), open.getStringExtra("IdTk"));
        assertEquals("Payment problem", open.getStringExtra("title"));

        // The thread: loaded, a sent message stored and shown, a support reply picked up by the poll.
        final TicketSender thread = open(TicketSender.class, open);
        final ListView msgs = thread.findViewById(R.id.postslist_recycler_view);
        waitFor(() -> msgs.getAdapter().getCount() >= 1);
        ((EditText) thread.findViewById(R.id.txtmsg)).setText("Still waiting");
        thread.findViewById(R.id.btnsendmsg).performClick();
        // The earlier wait allowed one or more items, but this one expects exactly two: the item
        // loaded first plus the sent message.
        waitFor(() -> thread.allItem.size() == 2);
        assertEquals("Still waiting", thread.allItem.get(1).description);
        assertEquals("1", thread.allItem.get(1).orin);
        JSONObject stored = StubServer.db.ticketMessages.get(StubServer.db.ticketMessages.size() - 1);
        assertEquals("Still waiting", stored.getString("description"));
        StubServer.db.supportReply(ticket.getString("rowid"), "We are on it", "3");
        // The test does nothing between the reply and this wait, so only the thread's own poll can
        // add the third item.
        waitFor(() -> thread.allItem.size() == 3);
        assertTrue(text(msgs.getAdapter().getView(2, null, msgs), R.id.ock).startsWith("پشتیبانی"));
        assertEquals("We are on it", text(msgs.getAdapter().getView(2, null, msgs), R.id.msg));
        thread.onBackPressed();

        // Closed another way (the system destroys it): its polls stop with it.
        ActivityController<TicketSender> shut = Robolectric.buildActivity(TicketSender.class, open).setup();
        final TicketSender closed = shut.get();
        waitFor(() -> closed.allItem.size() == 3);
        shut.pause().stop().destroy();
        // The reply is posted after a one-second quiet spell, and then three seconds pass; the
        // count staying at 3 shows no poll ran after destroy.
        final long quiet = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > quiet);
        StubServer.db.supportReply(ticket.getString("rowid"), "Anyone there?", "3");
        final long settled = System.currentTimeMillis() + 3000;
        waitFor(() -> System.currentTimeMillis() > settled);
        assertEquals(3, closed.allItem.size());

        // Support closes it: a fresh list shows it closed and unread; a row opens its thread; a swipe deletes it.
        StubServer.db.supportReply(ticket.getString("rowid"), "Closed", "0");
        final Ticket_user again = open(Ticket_user.class);
        final ListView rows = again.findViewById(R.id.postslist_recycler_view);
        // The list should hold exactly the one ticket, now closed by the reply whose last argument
        // is "0".
        waitFor(() -> rows.getChildCount() == 1);
        assertEquals("بسته شد", text(rows.getChildAt(0), R.id.status));
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.chat_new_alarm).getVisibility());
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(ticket.getString("rowid"), next(again).getStringExtra("IdTk"));
        swipeOpen(rows, 0);
        // Deletion is seen on the same JSONObject held in the stub's ticket list, so the stub
        // marks it in place rather than dropping it.
        waitFor(() -> ticket.optString("deleted").equals("1"));
        assertEquals(0, again.allItem.size());
        // With the last ticket gone, the alarm box that was visible on the first, empty list is
        // shown again.
        assertEquals(View.VISIBLE, again.findViewById(R.id.alarm_box).getVisibility());
    }
}
