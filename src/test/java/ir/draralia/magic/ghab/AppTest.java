package ir.draralia.magic.ghab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ir.draralia.magic.ghab.components.chat.ChatScreen;
import stub.server.StubServer;

/** Base of the app's tests: the server stand-in runs once for the whole run; each test starts from fresh statics. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static long seq = System.nanoTime() % 1000000;

    interface Use { void on(Activity a) throws Exception; }

    @BeforeClass
    public static void startServer() {
        StubServer.startOnce();
    }

    /** The statics a test leaves behind (login, city, filters, lists, sockets) go back to a fresh start. */
    @Before
    public void fresh() {
        for (WebSocketClient c : new WebSocketClient[]{config.mWebSocketClient, config.servicWebSocketClient, MyService.mWebSocketClient})
            if (c != null) c.close();
        config.user_login = config.user_rowid = "0";
        config.user_gcode = config.user_namefamily = config.mkey = config.mdf = config.C_mkey = "";
        config.place = "1";
        config.isflter = config.C_isflter = 0;
        config.bookmarks = config.lastVisit = "[\"0\"]";
    }

    /**
     * A test ends once the loads it started have ended. A result that came while the next test starts would lay out
     * this test's screens before that test has an application, and fail it.
     */
    @After
    public void settle() throws Exception {
        final ThreadPoolExecutor loads = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor(() -> loads.getActiveCount() == 0);
    }

    /** Idles the main looper until the condition holds, for at most 20 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    // ---- server data, made through the stand-in's own endpoints ----
    /** A form POST to the stand-in's api/; returns the body. */
    static String post(String api, String... kv) throws Exception {
        Uri.Builder b = new Uri.Builder();
        for (int i = 0; i < kv.length; i += 2) b.appendQueryParameter(kv[i], kv[i + 1]);
        HttpURLConnection c = (HttpURLConnection) new URL(config.path + "api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.build().getEncodedQuery().getBytes("UTF-8")); }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) { return s.useDelimiter("\\A").next(); }
    }

    /** Makes on bridge the first call to `method` (a pattern) that the page at url makes on its JavaScript object `name`, with the page's arguments. */
    static void callFromPage(String url, String name, String method, Object bridge) throws Exception {
        String page;
        try (Scanner s = new Scanner(new URL(url).openStream(), "UTF-8")) { page = s.useDelimiter("\\A").next(); }
        Matcher call = Pattern.compile(name + "\\.(" + method + ")\\(((?:'[^']*',?\\s*)*)\\)").matcher(page);
        assertTrue(page, call.find());
        List<Object> args = new ArrayList<>();
        for (Matcher a = Pattern.compile("'([^']*)'").matcher(call.group(2)); a.find(); ) args.add(a.group(1));
        for (Method m : bridge.getClass().getMethods())
            if (m.getName().equals(call.group(1)) && m.getParameterCount() == args.size()) m.invoke(bridge, args.toArray());
    }

    static String mobile() { return String.format("0912%07d", ++seq % 10000000); }

    /** Registers a new member as LoginAndRegister does (optionally with an inviter's gcode); returns the user id. */
    static String user(String name, String... inviter) throws Exception {
        return new JSONObject(post("Login_Register.php", "mobile", mobile(), "password", "1234", "namefamily", name,
                "p", inviter.length > 0 ? inviter[0] : "")).getJSONObject("user").getString("rowid");
    }

    /** A published gift ad of the owner in Tehran/Vanak; kv overrides or adds data fields. Returns its id. */
    static String ad(String owner, String cat, String title, Object... kv) throws Exception {
        JSONObject d = new JSONObject().put("user_rowid", owner).put("typeadvertis", "1").put("categorirowid", cat).put("cityrowid", "2")
                .put("placerowid", "4").put("title", title).put("description", "توضیح " + title).put("mobile", "09121112233").put("ischat", "0");
        for (int i = 0; i < kv.length; i += 2) d.put((String) kv[i], kv[i + 1]);
        return new JSONObject(post("Add_New_Advertis.php", "data", d.toString())).getString("rowid");
    }

    /** A chat message through a plain WebSocket client on :900, as another user's ChatScreen sends it; waits till stored. */
    static void say(String from, String to, String ad, String message) throws Exception {
        final CountDownLatch sent = new CountDownLatch(1);
        WebSocketClient c = new WebSocketClient(new URI("ws://" + config.path_server_ip + ":900/")) {
            @Override public void onOpen(ServerHandshake h) { }
            @Override public void onMessage(String s) { if (s.contains("chat_send")) sent.countDown(); }
            @Override public void onClose(int i, String s, boolean b) { }
            @Override public void onError(Exception e) { }
        };
        c.connectBlocking();
        String frame = new JSONObject().put("fromuser", from).put("touser", to).put("adrowid", ad).put("tmp_id", 0).put("message", message).put("type", "send").toString();
        c.send(frame);
        // Seeding only: a frame the loaded server lost is sent once more; one it stored but didn't confirm is enough.
        if (!sent.await(10, TimeUnit.SECONDS) && row(StubServer.db.chats, "from", from, "to", to, "message", message) == null) {
            c.send(frame);
            assertTrue(sent.await(10, TimeUnit.SECONDS));
        }
        c.closeBlocking();
    }

    /** The first row of a stand-in table whose fields have these values, or null. */
    static JSONObject row(List<JSONObject> table, String... kv) {
        for (JSONObject o : table) {
            boolean all = true;
            for (int i = 0; i < kv.length; i += 2) all &= o.optString(kv[i]).equals(kv[i + 1]);
            if (all) return o;
        }
        return null;
    }

    static JSONObject serverAd(String id) { return row(StubServer.db.ads, "rowid", id); }

    // ---- the app ----
    /** The member's login as LoginAndRegister leaves it in prefs "ghabper". */
    static void loggedIn(String id) throws Exception {
        JSONObject u = row(StubServer.db.users, "rowid", id);
        RuntimeEnvironment.getApplication().getSharedPreferences("ghabper", Context.MODE_PRIVATE).edit()
                .putString("user_rowid", id).putString("user_namefamily", u.getString("namefamily"))
                .putString("user_gcode", u.getString("gcode")).putString("user_login", "1").commit();
    }

    /** Starts the app from its launcher entry. */
    static Main start() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("ir.draralia.magic.ghab");
        return Robolectric.buildActivity(Main.class, launch).setup().get();
    }

    static <T extends Activity> T open(Class<T> c, String... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return open(c, i);
    }

    static <T extends Activity> T open(Class<T> c, Intent i) {
        return Robolectric.buildActivity(c, i).setup().get();
    }

    static Intent next(Activity a) { return shadowOf(a).getNextStartedActivity(); }

    static String text(Object in, int id) {
        return ((TextView) (in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id))).getText().toString();
    }

    /** show_post opened as its list starters open it (IdPost), once the page is shown. */
    static show_post page(String id) throws Exception {
        final show_post p = open(show_post.class, "IdPost", id);
        waitFor(() -> p.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return p;
    }

    /** Member me opens the chat about the ad from its page's chat button; returns the screen once its history came. */
    static ChatScreen chat(String me, String ad) throws Exception {
        config.user_rowid = me;
        show_post p = page(ad);
        p.findViewById(R.id.btncaht).performClick();
        final ChatScreen s = open(ChatScreen.class, next(p));
        waitFor(() -> s.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return s;
    }

    static void send(ChatScreen s, String text) {
        ((EditText) s.findViewById(R.id.txtmsg)).setText(text);
        s.findViewById(R.id.btnsendmsg).performClick();
    }

    /** Taps the starter (null: the picker is already started) and answers the picker with RESULT_OK and data. */
    static Intent answer(Activity caller, View starter, Intent data) {
        if (starter != null) starter.performClick();
        Intent req = shadowOf(caller).getNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(req, Activity.RESULT_OK, data);
        return req;
    }

    /** Taps the starter, runs the picker it started through use, and hands the picker's result back. */
    static void pick(Activity caller, View starter, Use use) throws Exception {
        starter.performClick();
        Intent req = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity picker = open(Class.forName(req.getComponent().getClassName()).asSubclass(Activity.class), req);
        use.on(picker);
        shadowOf(caller).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Waits for a row with this title in the screen's RecyclerView (id recycler_view) and returns it. */
    static View item(final Activity a, final String title) throws Exception {
        final View[] hit = new View[1];
        waitFor(() -> {
            RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_view);
            if (rv == null || rv.getVisibility() != View.VISIBLE) return false;
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 4000);
            for (int i = 0; i < rv.getChildCount(); i++)
                if (title.equals(text(rv.getChildAt(i), R.id.title))) hit[0] = rv.getChildAt(i);
            return hit[0] != null;
        });
        return hit[0];
    }

    /** Opens the row's swipe layout fully, as a finished swipe does; its listener then runs the host's delete. */
    static void swipeOpen(ListView list, int row) {
        ((SwipeLayout) list.getChildAt(row).findViewById(R.id.swipe_layout)).open(false, true);
    }
}
