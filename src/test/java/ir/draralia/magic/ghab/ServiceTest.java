package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ir.draralia.magic.ghab.components.userpanel.Message_User;

/** J39: MyService, as Main starts it, turns a pushed message into a notification that opens Message_User. */
public class ServiceTest extends AppTest {
    @Test
    public void aMessagePushedOnPort888BecomesANotificationThatOpensMessageUser() throws Exception {
        MainTest.reset();
        JSONObject u = MainTest.member("J39", "");
        MainTest.loggedIn(u);
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit().putString("message", "1").commit();
        Intent started = shadowOf(MainTest.start()).getNextStartedService();
        ServiceController<MyService> service = Robolectric.buildService(MyService.class, started).create();
        WebSocketClient first = MyService.mWebSocketClient;
        service.startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            waitFor(() -> MyService.mWebSocketClient.isOpen());
            // The server adds a notice when one of the member's ads is registered, and pushes it.
            MainTest.ad(u.getString("rowid"), "1", "7", "2", "J39 ad");
            waitFor(() -> shadowOf(nm).getNotification(1) != null);
            Notification n = shadowOf(nm).getNotification(1);
            assertEquals("ثبت آگهی", shadowOf(n).getContentTitle().toString());
            Intent tap = shadowOf(n.contentIntent).getSavedIntent();
            assertEquals(Message_User.class.getName(), tap.getComponent().getClassName());
            Robolectric.buildActivity(Message_User.class, tap).setup();
            assertNull(shadowOf(nm).getNotification(1));
        } finally {
            first.close();
            MyService.mWebSocketClient.close();
        }
    }
}
