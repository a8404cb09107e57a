/*
 * Runs a started background service that keeps one WebSocket connection to the server open and
 * turns the JSON the server pushes into system notifications. onCreate and each onStartCommand
 * reload the user id and config place from preferences, register a connectivity receiver and, when
 * any network is connected, call connectWebSocket. That method replaces the static client, and the
 * new client sends a config message once its socket opens. Each incoming text frame is posted to
 * the main thread and handed to PostExecute, which checks per-kind preferences for tickets,
 * messages, alerts and chats, posts a notification for each enabled kind present, and sends seen
 * or received replies to the server. The receiver reconnects when a network appears and the client
 * is missing or closed, and closes an open client when no network is connected.
 */
package ir.draralia.magic.ghab;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import ir.draralia.magic.ghab.components.MainBillboard;
import ir.draralia.magic.ghab.components.userpanel.Message_User;
import ir.draralia.magic.ghab.components.userpanel.Ticket_user;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Started, not bound. The socket client lives in a static field so other classes can reach it,
 * while the per-user values below are refreshed from preferences on every start.
 */
public class MyService extends Service {
    /**
     * Different methods point this at different preference files: onCreate and onStartCommand load
     * "ghabper", while PostExecute loads "ghabmehrsetting". Each method therefore reloads it
     * before reading instead of relying on what the last caller left.
     */
    private SharedPreferences sharedpreferences;
    /**
     * User id sent as "uid" in every outgoing message. It stays "0" until a "user_rowid"
     * preference exists.
     */
    private String urowid = "0";
    private String spareId = "0";
    /**
     * Sent as "C" in the config message from onOpen. It stays "0" until an "app_config_place"
     * preference exists.
     */
    private String appConfigPlace = "0";
    private final Handler toastHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            Toast.makeText(MyService.this.getApplicationContext(), "test", Toast.LENGTH_SHORT).show();
        }
    };
    private BatteryReceiver batteryReceiver;
    private NetworkChangeReceiver receiver;
    private Timer timer;
    private TimerTask timerTask;
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    /**
     * The one live client. Only connectWebSocket writes it, and onOpen compares itself against it
     * to drop superseded connections. PostExecute and the receiver use it for sends and state
     * checks, so they act on whichever client is current, which may be newer than the one that
     * delivered a frame.
     */
    public static WebSocketClient mWebSocketClient ;

    /**
     * Runs once per service instance, before the first onStartCommand. That first start repeats
     * the same loading, re-registration and connect, so a connection opened here is replaced
     * almost at once.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("myLog", "Service: onCreate");

        // Both keys are read only when present, so a missing key keeps the "0" default instead of
        // taking the empty string passed to getString.
        sharedpreferences = getSharedPreferences("ghabper", Context.MODE_MULTI_PROCESS);
        if (sharedpreferences.contains("user_rowid")) {
            this.urowid = sharedpreferences.getString("user_rowid", "");
        }

        if (sharedpreferences.contains("app_config_place")) {
            this.appConfigPlace = sharedpreferences.getString("app_config_place", "");
        }

        // reconnect the socket whenever connectivity changes
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Kept in a field because onStartCommand unregisters this instance before registering a
        // new one, and onDestroy unregisters whichever one is current.
        receiver = new NetworkChangeReceiver();
        registerReceiver(receiver, filter);

        // Without a connected network no client is created here. The receiver connects later, once
        // a connectivity change arrives while a network is up.
        if(isNetworkAvailable(this)) {
            connectWebSocket();
        }
    }

    /**
     * Returns true when any network the ConnectivityManager lists is in the CONNECTED state. A
     * missing manager or a null list both give false. Unlike the receiver's method of the same
     * name, this one only answers and never touches the socket.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    // The first connected network ends the scan, so later entries are not
                    // examined.
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // config.path_server_ip must form a valid host. A malformed URI returns here before
            // the close below, so the previous client, if any, stays published and untouched.
            uri = new URI("ws://" + config.path_server_ip +":888/");
        } catch(URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        if (mWebSocketClient != null) mWebSocketClient.close();   // a second start replaces it
        // The static field is assigned before connect(). That way onOpen can compare itself with
        // the field and tell whether another call replaced it in the meantime.
        mWebSocketClient = new WebSocketClient(uri) {
            // Sends the config message once per opened connection, and only after confirming this
            // client is still the current one.
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened service service");
                if (mWebSocketClient != this) { close(); return; }   // replaced while still connecting
                try {
                    JSONObject mess = new JSONObject();

                    // The config message carries the device model, the user id, the config place
                    // and the type "config". Of the outgoing messages in this class, only this
                    // callback sends it.
                    mess.put("model", android.os.Build.MODEL);

                    mess.put("uid", urowid);
                    mess.put("C", appConfigPlace);
                    mess.put("type", "config");
                    // Sends through the static field, which the identity check above has just
                    // confirmed is this client.
                    mWebSocketClient.send(mess.toString());
                } catch(JSONException e) {
                    Toast.makeText(MyService.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }

            // Each text frame is passed on unchanged. The handling is posted to the main looper
            // because PostExecute shows toasts and posts notifications, and toasts need a thread
            // that has a Looper.
            @Override
            public void onMessage(final String message) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.O)
                    @Override
                    public void run() {
                        Log.i("Websocket", message);
                        // Frames are handled one at a time in the order they were posted, since
                        // they all run on the single main thread.
                        PostExecute(message);
                    }
                });

            }

            // Only logs. Reconnecting after a drop is left to the connectivity receiver or to a
            // new start; nothing is retried here.
            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
            }

            // Only logs the exception message; no retry is started from this callback.
            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };
        config.servicWebSocketClient = mWebSocketClient;   // Setting.changeCity sends "chnagecity" on it
        // connect() returns at once and opens the socket on a background thread. onOpen fires
        // later, and only then does the client reach the OPEN state that the sends elsewhere check
        // for.
        mWebSocketClient.connect();
    }

    /**
     * Binding is not supported; the service is only ever started.
     */
    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start reloads the user id and config place, so values saved since the last start go
     * into the next config message. It also swaps in a new receiver and, when a network is up,
     * replaces the connection. The intent itself is never read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("myLog", "Service: onStartCommand");

        // Same guarded reads as in onCreate: a missing key leaves the current value in place
        // rather than overwriting it with the empty default.
        sharedpreferences = getSharedPreferences("ghabper", Context.MODE_MULTI_PROCESS);
        if (sharedpreferences.contains("user_rowid")) {
            this.urowid = sharedpreferences.getString("user_rowid", "");
        }

        if (sharedpreferences.contains("app_config_place")) {
            this.appConfigPlace = sharedpreferences.getString("app_config_place", "");
        }

        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        unregisterReceiver(receiver);   // the one onCreate or an earlier start registered
        receiver = new NetworkChangeReceiver();
        registerReceiver(receiver, filter);

        // connectWebSocket closes the client created by onCreate or by an earlier start before
        // publishing the new one.
        if(isNetworkAvailable(this)) {
            connectWebSocket();
        }

        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent. The intent is never read here, so a null one
        // does no harm.
        return START_STICKY;
    }

    /**
     * Treats one server frame as a JSON object that may carry "ticket", "message", "alert" and
     * "chat" entries, and handles them in that order. Each kind is gated by an integer preference
     * in "ghabmehrsetting" ("alarm" for alerts). On Android O and later, each notification goes
     * through one of four shared channels, picked from the kind's _ring and _vibre preferences;
     * earlier versions set sound and vibration on the builder directly. Notification ids are 0 for
     * tickets, 1 for messages, 2 for chats and 3 for alerts, so a newer notification of a kind
     * replaces the older one.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void PostExecute(String result) {
            try {
                Log.i("MainActivity", result);
                // The empty-array frame carries nothing to report. Parsing it as an object would
                // throw, so it is skipped before parsing.
                if(result.equals("[]"))
                    return;

                // Any other frame that is not a JSON object throws here, and the catch at the end
                // shows the error as a toast without handling any kind.
                JSONObject c = new JSONObject(result);

                // Preference values are decimal strings such as "1" or "0". Each is parsed with
                // Integer.valueOf only after contains() confirms the key, and a value above zero
                // counts as enabled.
                sharedpreferences = getSharedPreferences("ghabmehrsetting", Context.MODE_MULTI_PROCESS);
                Log.i("MainActivity t", sharedpreferences.getString("ticket", ""));
                Log.i("MainActivity r", sharedpreferences.getString("ticket_ring", ""));
                Log.i("MainActivity v", sharedpreferences.getString("ticket_vibre", ""));
                // ticket
                if (sharedpreferences.contains("ticket"))
                    if (Integer.valueOf(sharedpreferences.getString("ticket", "")) > 0) {
                        // The else further down belongs to the inner value check, not to
                        // contains(). With "ticket" above zero, a ticket entry is notified; with
                        // "ticket" at zero or below, only a flag is set; with no "ticket"
                        // preference, the entry is ignored.
                        if (c.has("ticket")) {
                            // The seenticket reply is sent only when the current client is open.
                            // Otherwise it is dropped, and the notification is still shown.
                            JSONObject mess = new JSONObject();
                            mess.put("uid", urowid);
                            mess.put("type", "seenticket");
                            if(mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                                mWebSocketClient.send(mess.toString());
                            }

                            NotificationCompat.Builder mBuilder;
                            NotificationManager mNotificationManager;

                            // Notification channels exist only from API 26 (O). Older versions
                            // take the branch further down.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Tickets, messages, alerts and chats share these four channel
                                // ids, so the channel a notification lands on depends only on its
                                // kind's ring and vibrate settings. Once a channel id has been
                                // created, later calls with the same id do not change its sound or
                                // vibration, so the device keeps the first setup of each id.
                                NotificationChannel mnone = new NotificationChannel("my_channel_01", "none", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel mvibre = new NotificationChannel("my_channel_02", "vibre", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msound = new NotificationChannel("my_channel_03", "sound", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msoundvibre = new NotificationChannel("my_channel_04", "sound&vibre", NotificationManager.IMPORTANCE_HIGH);

                                // The "ticket" entry may be a nested object or a string holding
                                // JSON, since getString returns the text of either. It must
                                // contain "title" and "status", or a JSONException ends handling
                                // of the frame.
                                JSONObject messc = new JSONObject(c.getString("ticket"));

                                // One builder per channel, identical apart from the channel id.
                                // Only the builder matching the chosen channel is built and shown.
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_ticket)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(type_ticket(messc.getString("status").toString()))
                                        .setChannelId("my_channel_01");

                                NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_ticket)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(type_ticket(messc.getString("status").toString()))
                                        .setChannelId("my_channel_02");

                                NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_ticket)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(type_ticket(messc.getString("status").toString()))
                                        .setChannelId("my_channel_03");

                                NotificationCompat.Builder mBuilder4 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_ticket)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(type_ticket(messc.getString("status").toString()))
                                        .setChannelId("my_channel_04");

                                // The none and vibrate channels still set a sound, using the raw
                                // resource "on", while the two ringing channels use the raw
                                // resource "ticket". The vibration settings differ by channel as
                                // set below.
                                mnone.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mnone.setVibrationPattern(new long[]{0});
                                mnone.enableVibration(false);

                                mvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                // The pattern {1000, 1000} waits 1000 ms, then vibrates for 1000
                                // ms.
                                mvibre.setVibrationPattern(new long[]{1000, 1000});
                                mvibre.enableVibration(true);

                                msound.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket),  new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msound.setVibrationPattern(new long[]{0});
                                msound.enableVibration(false);

                                msoundvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msoundvibre.setVibrationPattern(new long[]{1000, 1000});
                                msoundvibre.enableVibration(true);

                                Intent resultAction = new Intent(this, Ticket_user.class);
                                // Request code 1002 keeps this pending intent apart from the
                                // others in this method, which use 0. FLAG_UPDATE_CURRENT reuses
                                // an existing matching pending intent and updates its extras.
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 1002, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                // A tap opens the same screen whichever builder shows the notification.
                                mBuilder2.setContentIntent(pendingResultAction);
                                mBuilder3.setContentIntent(pendingResultAction);
                                mBuilder4.setContentIntent(pendingResultAction);

                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // ring and vibre each need their preference to be present and
                                // above zero. Example: ticket_ring "1" and ticket_vibre "0" give
                                // ring true and vibre false, so my_channel_03 with builder 3 is
                                // used. Both "0", or both missing, fall through to my_channel_01.
                                boolean ring = (sharedpreferences.contains("ticket_ring") && Integer.valueOf(sharedpreferences.getString("ticket_ring", "")) > 0);
                                boolean vibre = (sharedpreferences.contains("ticket_vibre") && Integer.valueOf(sharedpreferences.getString("ticket_vibre", "")) > 0);

                                // Each branch creates its channel right before notify. On API 26
                                // and later, a notification posted to a channel id that was never
                                // created is not shown.
                                if (ring == true && vibre == true) {
                                    mNotificationManager.createNotificationChannel(msoundvibre);
                                    // Id 0 is reserved for tickets, so a new ticket notification
                                    // replaces the previous one instead of stacking.
                                    mNotificationManager.notify(0, mBuilder4.build());
                                } else if (ring == true && vibre == false) {
                                    mNotificationManager.createNotificationChannel(msound);
                                    mNotificationManager.notify(0, mBuilder3.build());
                                } else if (ring == false && vibre == true) {
                                    mNotificationManager.createNotificationChannel(mvibre);
                                    mNotificationManager.notify(0, mBuilder2.build());
                                } else {
                                    mNotificationManager.createNotificationChannel(mnone);
                                    mNotificationManager.notify(0, mBuilder.build());
                                }
                            } else {
                                // Pre-O path: one builder, with sound and vibration added only
                                // when their preferences are above zero. When both are off, it is
                                // posted with neither set.
                                JSONObject messc = new JSONObject(c.getString("ticket"));
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_ticket)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(type_ticket(messc.getString("status").toString()));
                                // Of all the branches, only this pre-O ticket path also shows the
                                // ticket title as a short toast.
                                Toast.makeText(this, messc.getString("title"), Toast.LENGTH_SHORT).show();
                                if (sharedpreferences.contains("ticket_ring") && (Integer.valueOf(sharedpreferences.getString("ticket_ring", "")) > 0))
                                    mBuilder.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket));
                                if (sharedpreferences.contains("ticket_vibre") && (Integer.valueOf(sharedpreferences.getString("ticket_vibre", "")) > 0))
                                    mBuilder.setVibrate(new long[]{1000, 1000});

                                Intent resultAction = new Intent(this, Ticket_user.class);
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 1002, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(0, mBuilder.build());
                            }

                        }
                    } else {
                        // Reached when the "ticket" preference is zero or below. No notification
                        // or seen reply is sent; only config.new_tickect is set to true. The entry
                        // is still parsed first, so a malformed one throws before the flag is set.
                        if (c.has("ticket")) {
                            JSONObject messc = new JSONObject(c.getString("ticket"));
                            config.new_tickect = true;
                        }
                    }

                // msg
                if (sharedpreferences.contains("message"))
                    if (Integer.valueOf(sharedpreferences.getString("message", "")) > 0) {
                        // Same layout as the ticket block, but with the "message" preference and
                        // entry, the "title" and "description" fields, the seenmassege reply, the
                        // Message_User screen and notification id 1.
                        if (c.has("message")) {
                            JSONObject mess = new JSONObject();
                            mess.put("uid", urowid);
                            mess.put("type", "seenmassege");
                            if(mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                                mWebSocketClient.send(mess.toString());
                            }

                            NotificationCompat.Builder mBuilder;
                            NotificationManager mNotificationManager;

                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                NotificationChannel mnone = new NotificationChannel("my_channel_01", "none", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel mvibre = new NotificationChannel("my_channel_02", "vibre", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msound = new NotificationChannel("my_channel_03", "sound", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msoundvibre = new NotificationChannel("my_channel_04", "sound&vibre", NotificationManager.IMPORTANCE_HIGH);

                                // Reads "title" and "description" from the message entry, which,
                                // like the ticket entry, may be nested or given as a JSON string.
                                JSONObject messc = new JSONObject(c.getString("message"));

                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_msg)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(messc.getString("description").toString())
                                        .setChannelId("my_channel_01");

                                NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_msg)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(messc.getString("description").toString())
                                        .setChannelId("my_channel_02");

                                NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_msg)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(messc.getString("description").toString())
                                        .setChannelId("my_channel_03");

                                NotificationCompat.Builder mBuilder4 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_msg)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(messc.getString("description").toString())
                                        .setChannelId("my_channel_04");

                                mnone.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mnone.setVibrationPattern(new long[]{0});
                                mnone.enableVibration(false);

                                mvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mvibre.setVibrationPattern(new long[]{1000, 1000});
                                mvibre.enableVibration(true);

                                msound.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msound.setVibrationPattern(new long[]{0});
                                msound.enableVibration(false);

                                msoundvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msoundvibre.setVibrationPattern(new long[]{1000, 1000});
                                msoundvibre.enableVibration(true);

                                Intent resultAction = new Intent(this, Message_User.class);
                                // Alerts and chats also use request code 0. They still map to
                                // separate pending intents because each targets a different
                                // activity class, and pending-intent matching compares components
                                // but not extras.
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 0, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                // A tap opens the same screen whichever builder shows the notification.
                                mBuilder2.setContentIntent(pendingResultAction);
                                mBuilder3.setContentIntent(pendingResultAction);
                                mBuilder4.setContentIntent(pendingResultAction);

                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Example: message_ring missing and message_vibre "2" give ring
                                // false and vibre true, so my_channel_02 and builder 2 post
                                // notification id 1.
                                boolean ring = (sharedpreferences.contains("message_ring") && Integer.valueOf(sharedpreferences.getString("message_ring", "")) > 0);
                                boolean vibre = (sharedpreferences.contains("message_vibre") && Integer.valueOf(sharedpreferences.getString("message_vibre", "")) > 0);
                                if (ring == true && vibre == true) {
                                    mNotificationManager.createNotificationChannel(msoundvibre);
                                    // Id 1 belongs to messages, so a later message replaces this
                                    // one.
                                    mNotificationManager.notify(1, mBuilder4.build());
                                } else if (ring == true && vibre == false) {
                                    mNotificationManager.createNotificationChannel(msound);
                                    mNotificationManager.notify(1, mBuilder3.build());
                                } else if (ring == false && vibre == true) {
                                    mNotificationManager.createNotificationChannel(mvibre);
                                    mNotificationManager.notify(1, mBuilder2.build());
                                } else {
                                    mNotificationManager.createNotificationChannel(mnone);
                                    mNotificationManager.notify(1, mBuilder.build());
                                }
                            } else {
                                // The pre-O message path mirrors the ticket one but shows no
                                // toast.
                                JSONObject messc = new JSONObject(c.getString("message"));
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_msg)
                                        .setContentTitle(messc.getString("title"))
                                        .setContentText(messc.getString("description").toString());
                                if (sharedpreferences.contains("message_ring") && (Integer.valueOf(sharedpreferences.getString("message_ring", "")) > 0))
                                    mBuilder.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket));
                                if (sharedpreferences.contains("message_vibre") && (Integer.valueOf(sharedpreferences.getString("message_vibre", "")) > 0))
                                    mBuilder.setVibrate(new long[]{1000, 1000});

                                Intent resultAction = new Intent(this, Message_User.class);
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 0, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(1, mBuilder.build());
                            }
                        }
                    } else {
                        // With the "message" preference at zero or below, only config.new_massage
                        // is set, and only after the entry parses.
                        if (c.has("message")) {
                            JSONObject messc = new JSONObject(c.getString("message"));
                            config.new_massage = true;
                        }
                    }



                // alarm
                if (sharedpreferences.contains("alarm")) {
                    // Alerts are gated by the "alarm" preference but read from the frame's "alert"
                    // key. On both API paths the entry's "count" must also parse above zero.
                    // Example: count "0" posts nothing, while count "3" posts notification id 3.
                    // Unlike tickets and messages, no reply is sent and no flag is set when the
                    // preference is off.
                    if (Integer.valueOf(sharedpreferences.getString("alarm", "")) > 0 && c.has("alert")) {
                        NotificationCompat.Builder mBuilder;
                        NotificationManager mNotificationManager;
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                            // count is read with getString and parsed with Integer.valueOf, so it
                            // must be an integer, given either as text or as a JSON number.
                            JSONObject messc = new JSONObject(c.getString("alert"));
                            if (Integer.valueOf(messc.getString("count")) > 0) {
                                NotificationChannel mnone = new NotificationChannel("my_channel_01", "none", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel mvibre = new NotificationChannel("my_channel_02", "vibre", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msound = new NotificationChannel("my_channel_03", "sound", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msoundvibre = new NotificationChannel("my_channel_04", "sound&vibre", NotificationManager.IMPORTANCE_HIGH);


                                // Alert notifications use a fixed title and text, not anything
                                // taken from the frame.
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_alert)
                                        .setContentTitle("اطلاعیه قاب مهربانی")
                                        .setContentText("شما اطلاعیه جدید دارید.")
                                        .setChannelId("my_channel_01");

                                NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_alert)
                                        .setContentTitle("اطلاعیه قاب مهربانی")
                                        .setContentText("شما اطلاعیه جدید دارید.")
                                        .setChannelId("my_channel_02");

                                NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_alert)
                                        .setContentTitle("اطلاعیه قاب مهربانی")
                                        .setContentText("شما اطلاعیه جدید دارید.")
                                        .setChannelId("my_channel_03");

                                NotificationCompat.Builder mBuilder4 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_alert)
                                        .setContentTitle("اطلاعیه قاب مهربانی")
                                        .setContentText("شما اطلاعیه جدید دارید.")
                                        .setChannelId("my_channel_04");

                                mnone.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mnone.setVibrationPattern(new long[]{0});
                                mnone.enableVibration(false);

                                mvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mvibre.setVibrationPattern(new long[]{1000, 1000});
                                mvibre.enableVibration(true);

                                msound.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msound.setVibrationPattern(new long[]{0});
                                msound.enableVibration(false);

                                msoundvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msoundvibre.setVibrationPattern(new long[]{1000, 1000});
                                msoundvibre.enableVibration(true);

                                // A tap on an alert notification opens MainBillboard.
                                Intent resultAction = new Intent(this, MainBillboard.class);
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 0, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                // A tap opens the same screen whichever builder shows the notification.
                                mBuilder2.setContentIntent(pendingResultAction);
                                mBuilder3.setContentIntent(pendingResultAction);
                                mBuilder4.setContentIntent(pendingResultAction);

                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                // Example: alarm_ring "1" and alarm_vibre "1" select my_channel_04
                                // and builder 4 for notification id 3.
                                boolean ring = (sharedpreferences.contains("alarm_ring") && Integer.valueOf(sharedpreferences.getString("alarm_ring", "")) > 0);
                                boolean vibre = (sharedpreferences.contains("alarm_vibre") && Integer.valueOf(sharedpreferences.getString("alarm_vibre", "")) > 0);
                                if (ring == true && vibre == true) {
                                    mNotificationManager.createNotificationChannel(msoundvibre);
                                    mNotificationManager.notify(3, mBuilder4.build());
                                } else if (ring == true && vibre == false) {
                                    mNotificationManager.createNotificationChannel(msound);
                                    mNotificationManager.notify(3, mBuilder3.build());
                                } else if (ring == false && vibre == true) {
                                    mNotificationManager.createNotificationChannel(mvibre);
                                    mNotificationManager.notify(3, mBuilder2.build());
                                } else {
                                    mNotificationManager.createNotificationChannel(mnone);
                                    mNotificationManager.notify(3, mBuilder.build());
                                }
                            }
                        } else {
                                // Pre-O alert path: the same count check, sound and vibration from
                                // alarm_ring and alarm_vibre set on the builder, and the same id
                                // 3.
                                JSONObject messc = new JSONObject(c.getString("alert"));
                            if (Integer.valueOf(messc.getString("count")) > 0) {
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_alert)
                                        .setContentTitle("اطلاعیه قاب مهربانی")
                                        .setContentText("شما اطلاعیه جدید دارید.");

                                if (sharedpreferences.contains("alarm_ring") && (Integer.valueOf(sharedpreferences.getString("alarm_ring", "")) > 0))
                                    mBuilder.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket));
                                if (sharedpreferences.contains("alarm_vibre") && (Integer.valueOf(sharedpreferences.getString("alarm_vibre", "")) > 0))
                                    mBuilder.setVibrate(new long[]{1000, 1000});

                                Intent resultAction = new Intent(this, MainBillboard.class);
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 0, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(3, mBuilder.build());
                            }
                        }
                    }
                }

                // chat
                if (sharedpreferences.contains("chat")) {
                    // Chats need the "chat" preference above zero and a "chat" entry holding a
                    // JSON array, either nested or as a string. Each element needs "count" and
                    // "adrowid".
                    if (Integer.valueOf(sharedpreferences.getString("chat", "")) > 0 && c.has("chat")) {
                        NotificationCompat.Builder mBuilder;
                        NotificationManager mNotificationManager;

                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            JSONArray cjson = new JSONArray(c.getString("chat"));
                            boolean shownotif = false;
                            // shownotif becomes true when any element has a positive count for a
                            // chat other than the one stored under "curentchat". The "||
                            // shownotif" term keeps it true once set. Every element is still
                            // parsed, so a malformed later element throws even after a match.
                            // Example: {count "0", adrowid "5"} and {count "3", adrowid "7"} give
                            // false when curentchat is "7" and true when it is "5".
                            for (int i = 0; i < cjson.length(); i++) {
                                JSONObject tchat = cjson.getJSONObject(i);
                                if ((Integer.valueOf(tchat.getString("count")) > 0 && !tchat.getString("adrowid").equals(sharedpreferences.getString("curentchat", ""))) || shownotif == true) {
                                    shownotif = true;
                                }
                            }
                            // When no chat qualifies, nothing is posted and no chat_rec reply is
                            // sent.
                            if (shownotif == true) {
                                NotificationChannel mnone = new NotificationChannel("my_channel_01", "none", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel mvibre = new NotificationChannel("my_channel_02", "vibre", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msound = new NotificationChannel("my_channel_03", "sound", NotificationManager.IMPORTANCE_HIGH);
                                NotificationChannel msoundvibre = new NotificationChannel("my_channel_04", "sound&vibre", NotificationManager.IMPORTANCE_HIGH);

                                // Fixed title and text; the notification names neither the sender
                                // nor the chat.
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_chat)
                                        .setContentTitle("قاب مهربانی")
                                        .setContentText("چت جدید")
                                        .setChannelId("my_channel_01");

                                NotificationCompat.Builder mBuilder2 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_chat)
                                        .setContentTitle("قاب مهربانی")
                                        .setContentText("چت جدید")
                                        .setChannelId("my_channel_02");

                                NotificationCompat.Builder mBuilder3 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_chat)
                                        .setContentTitle("قاب مهربانی")
                                        .setContentText("چت جدید")
                                        .setChannelId("my_channel_03");

                                NotificationCompat.Builder mBuilder4 = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_chat)
                                        .setContentTitle("قاب مهربانی")
                                        .setContentText("چت جدید")
                                        .setChannelId("my_channel_04");

                                mnone.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mnone.setVibrationPattern(new long[]{0});
                                mnone.enableVibration(false);

                                mvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.on), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                mvibre.setVibrationPattern(new long[]{1000, 1000});
                                mvibre.enableVibration(true);

                                msound.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msound.setVibrationPattern(new long[]{0});
                                msound.enableVibration(false);

                                msoundvibre.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                                        .build());
                                msoundvibre.setVibrationPattern(new long[]{1000, 1000});
                                msoundvibre.enableVibration(true);

                                // CLEAR_TASK together with NEW_TASK makes a tap clear the app's
                                // existing task and start Main fresh, carrying the extra
                                // fromNotification set to true.
                                Intent resultAction = new Intent(this, Main.class);
                                resultAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                resultAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                resultAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                resultAction.putExtra("fromNotification", true);
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 0, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                // A tap opens the same screen whichever builder shows the notification.
                                mBuilder2.setContentIntent(pendingResultAction);
                                mBuilder3.setContentIntent(pendingResultAction);
                                mBuilder4.setContentIntent(pendingResultAction);

                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                boolean ring = (sharedpreferences.contains("chat_ring") && Integer.valueOf(sharedpreferences.getString("chat_ring", "")) > 0);
                                boolean vibre = (sharedpreferences.contains("chat_vibre") && Integer.valueOf(sharedpreferences.getString("chat_vibre", "")) > 0);
                                if (ring == true && vibre == true) {
                                    mNotificationManager.createNotificationChannel(msoundvibre);
                                    // Id 2 belongs to chats, so a later chat notification replaces
                                    // this one.
                                    mNotificationManager.notify(2, mBuilder4.build());
                                } else if (ring == true && vibre == false) {
                                    mNotificationManager.createNotificationChannel(msound);
                                    mNotificationManager.notify(2, mBuilder3.build());
                                } else if (ring == false && vibre == true) {
                                    mNotificationManager.createNotificationChannel(mvibre);
                                    mNotificationManager.notify(2, mBuilder2.build());
                                } else {
                                    mNotificationManager.createNotificationChannel(mnone);
                                    mNotificationManager.notify(2, mBuilder.build());
                                }

                                // After posting, a chat_rec message carrying the user id is sent.
                                // Unlike the seen replies, it is sent without a ready-state check.
                                // A client that is not open throws WebsocketNotConnectedException,
                                // which the catch at the end turns into a toast after the
                                // notification has already been posted.
                                JSONObject mess = new JSONObject();
                                mess.put("uid", urowid);
                                mess.put("type", "chat_rec");
                                mWebSocketClient.send(mess.toString());

                            }
                        } else {
                            // Pre-O chat path: the same scan, except that the current chat is
                            // compared with config.curnetchatad instead of the "curentchat"
                            // preference.
                            JSONArray cjson = new JSONArray(c.getString("chat"));
                            boolean shownotif = false;
                            for (int i = 0; i < cjson.length(); i++) {
                                JSONObject tchat = cjson.getJSONObject(i);
                                if ((Integer.valueOf(tchat.getString("count")) > 0 && !tchat.getString("adrowid").equals(config.curnetchatad)) || shownotif == true) {
                                    shownotif = true;
                                }
                            }
                            if (shownotif == true) {
                                mBuilder = new NotificationCompat.Builder(this)
                                        .setSmallIcon(R.drawable.ic_notify_chat)
                                        .setContentTitle("قاب مهربانی")
                                        .setContentText("چت جدید");
                                if (sharedpreferences.contains("chat_ring") && (Integer.valueOf(sharedpreferences.getString("chat_ring", "")) > 0))
                                    mBuilder.setSound(Uri.parse("android.resource://"+getPackageName()+"/" + R.raw.ticket));
                                if (sharedpreferences.contains("chat_vibre") && (Integer.valueOf(sharedpreferences.getString("chat_vibre", "")) > 0))
                                    mBuilder.setVibrate(new long[]{1000, 1000});

                                // Same tap target, flags and extra as on the O path.
                                Intent resultAction = new Intent(this, Main.class);
                                resultAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                resultAction.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                resultAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                resultAction.putExtra("fromNotification", true);
                                PendingIntent pendingResultAction = PendingIntent.getActivity(this, 0, resultAction, PendingIntent.FLAG_UPDATE_CURRENT);
                                mBuilder.setContentIntent(pendingResultAction);
                                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                                mNotificationManager.notify(2, mBuilder.build());

                                JSONObject mess = new JSONObject();
                                mess.put("uid", urowid);
                                mess.put("type", "chat_rec");
                                // Same chat_rec send as on the O path, also without a ready-state
                                // check.
                                mWebSocketClient.send(mess.toString());

                            }
                        }

                    }
                }

            } catch (JSONException | WebsocketNotConnectedException e) {
                // Catches malformed or missing JSON fields, and sends on a client that is not
                // open. Work done before the failure stays done: for example, a ticket
                // notification posted earlier in the same frame remains, while the later kinds in
                // that frame are skipped.
                Toast.makeText(this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }


    /**
     * Maps a ticket status string to a fixed display label for codes 0 to 4. Any other integer
     * gives the empty string, and a non-integer status throws NumberFormatException. Example: "3"
     * parses to 3 and selects the case 3 label.
     */
    public String type_ticket(String status) {
        String type = "";
        int stat = Integer.parseInt(status);
        switch (stat) {
            case 0:
                type = "بسته شد";
                break;
            case 1:
                type = "باز";
                break;
            case 2:
                type = "پاسخ مشتری";
                break;
            case 3:
                type = "پاسخ داده شد";
                break;
            case 4:
                type = "در حال بررسی";
                break;
        }
        return type;
    }

    /**
     * Only logs, then defers to the base Service behavior.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("myLog", "Service: onTaskRemoved");
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Closes the client only when it is in the OPEN state. The static field keeps its reference
     * after this.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("myLog", "Service: onDestroy");

        if(mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
            mWebSocketClient.close();
        }

        // Unregisters the receiver that onCreate or the last onStartCommand registered. Without
        // this, connectivity changes would keep calling into a destroyed service.
        unregisterReceiver(receiver);
    }

    /**
     * Inner class, so it can call the service's connectWebSocket and read the static client. It is
     * registered for CONNECTIVITY_ACTION and runs on the main thread for each connectivity change.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {
        /**
         * The call resolves to this receiver's own private isNetworkAvailable below, not to the
         * service's method. It is made for its side effects on the socket, and the returned
         * boolean is discarded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("myLog","Receieved notification about network status");
            isNetworkAvailable(context);
        }

        /**
         * When it finds a connected network, it starts a new connection only if there is no client
         * or the client is CLOSED; a client that is connecting, open or closing is left as it is.
         * When no network is connected, it closes an open client. Example: Wi-Fi drops while
         * mobile data stays up; a network is still CONNECTED, so an open client is kept.
         */
        private boolean isNetworkAvailable(Context context) {
            ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager != null) {
                NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
                if (info != null) {
                    for (int i = 0; i < info.length; i++) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            if(mWebSocketClient == null || mWebSocketClient.getReadyState() == WebSocket.READYSTATE.CLOSED) {
                                connectWebSocket();
                            }
                            return true;
                        }
                    }
                }
            }

            // Reached only when no listed network is connected, or when the manager or the list is
            // missing.
            if( mWebSocketClient != null && mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                mWebSocketClient.close();
            }
            return false;
        }

    }
}
