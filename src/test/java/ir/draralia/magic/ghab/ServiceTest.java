package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ir.draralia.magic.ghab.components.MainBillboard;
import ir.draralia.magic.ghab.components.userpanel.Message_User;
import ir.draralia.magic.ghab.components.userpanel.Ticket_user;
import stub.server.StubServer;

/** J39: MyService, as Main starts it, turns pushes on :888 into notifications as the switches of prefs
 * "ghabmehrsetting" say; a tap opens the screen of that kind, which clears the notification. */
public class ServiceTest extends AppTest {
    WebSocketClient first;
    NotificationManager nm;
    ServiceController<MyService> service;

    @After
    public void close() {
        if (first != null) first.close();
    }

    /** u logged in with these "ghabmehrsetting" prefs; Main starts, then the service it starts runs as the system runs it. */
    void serve(String u, String... prefs) throws Exception {
        loggedIn(u);
        Context app = RuntimeEnvironment.getApplication();
        SharedPreferences.Editor e = app.getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
        for (int i = 0; i < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        e.commit();
        Intent started = shadowOf(start()).getNextStartedService();
        service = Robolectric.buildService(MyService.class, started).create();
        first = MyService.mWebSocketClient;
        service.startCommand(0, 1);
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> MyService.mWebSocketClient.isOpen());
    }

    Notification shown(int id) throws Exception {
        waitFor(() -> shadowOf(nm).getNotification(id) != null);
        return shadowOf(nm).getNotification(id);
    }

    /** Taps notification id: its intent opens the screen, which then clears it. */
    <T extends Activity> T tap(int id, Class<T> screen) throws Exception {
        Intent open = shadowOf(shown(id).contentIntent).getSavedIntent();
        assertEquals(screen.getName(), open.getComponent().getClassName());
        T a = open(screen, open);
        assertNull(shadowOf(nm).getNotification(id));
        return a;
    }

    @Test
    public void aMessagePushedOnPort888BecomesANotificationThatOpensMessageUser() throws Exception {
        String u = user("J39");
        serve(u, "message", "1", "message_vibre", "1");
        // The server adds a notice when one of the member's ads is registered, and pushes it.
        ad(u, "7", "J39 ad");
        assertEquals("ثبت آگهی", shadowOf(shown(1)).getContentTitle().toString());
        tap(1, Message_User.class);

        // With the messages switch off the push is only marked, not shown.
        RuntimeEnvironment.getApplication().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit().putString("message", "0").commit();
        config.new_massage = false;
        ad(u, "7", "J39 second ad");
        waitFor(() -> config.new_massage);
        assertNull(shadowOf(nm).getNotification(1));
    }

    @Test
    public void billboardItemsNewToTheMemberAndASupportReplyOpenTheBillboardAndTicketUser() throws Exception {
        String u = user("J39 T");
        String t = new JSONObject(post("Add_Ticket.php", "u", u, "ticket_rowid", "0",
                "title", "J39 ticket", "message", "help")).getString("ticket_rowid");
        serve(u, "alarm", "1", "alarm_ring", "1", "ticket", "1", "ticket_ring", "1", "ticket_vibre", "1");
        // The seeded billboard items are new to this member: announced on connecting.
        tap(3, MainBillboard.class);
        StubServer.db.supportReply(t, "J39 answer", "3");
        assertEquals("J39 ticket", shadowOf(shown(0)).getContentTitle().toString());
        assertEquals("پاسخ داده شد", shadowOf(shown(0)).getContentText().toString());
        tap(0, Ticket_user.class);
    }

    static long networkReceivers() {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.broadcastReceiver instanceof MyService.NetworkChangeReceiver).count();
    }

    /** Each start (Main starts the service on every launch) replaces the receiver and the socket of the one before. */
    @Test
    public void aStartAfterCreateKeepsOneNetworkReceiverAndOneOpenSocket() throws Exception {
        serve(user("J39 S"));
        waitFor(() -> first.isClosed());
        assertEquals(1, networkReceivers());
        WebSocketClient second = MyService.mWebSocketClient;
        service.startCommand(0, 2);
        waitFor(() -> second.isClosed() && MyService.mWebSocketClient.isOpen());
        assertEquals(1, networkReceivers());
        service.destroy();
        assertEquals(0, networkReceivers());
    }

    @Test
    public void aChatMessageToTheMemberOpensMainOnTheChatTab() throws Exception {
        String u = user("J39 C"), ad = ad(u, "7", "J39 chat ad");
        serve(u, "chat", "1", "chat_vibre", "1");
        say(user("J39 D"), u, ad, "J39 hello");
        Main m = tap(2, Main.class);
        assertTrue(m.getIntent().getBooleanExtra("fromNotification", false));
        assertEquals(View.VISIBLE, m.findViewById(R.id.frm_chat).getVisibility());
    }

    /** The network drops after a chat push came and before it is handled: the notice still shows. */
    @Test
    public void aChatPushHandledAfterTheSocketClosedStillNotifies() throws Exception {
        String u = user("J39 E"), ad = ad(u, "7", "J39 closed ad");
        serve(u, "chat", "1");
        say(user("J39 F"), u, ad, "J39 late");
        long end = System.currentTimeMillis() + 20000;
        // until the push has reached the service, which posts it to the main thread
        while ((row(StubServer.db.chats, "to", u, "pushed", "1") == null || shadowOf(Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end) Thread.sleep(20);
        MyService.mWebSocketClient.closeBlocking();
        shown(2);
    }
}
