/*
 * On creation it copies the saved login, visit list, bookmarks and place from preferences into the
 * static config fields. It then forces user_rowid to digits and both lists to valid JSON arrays,
 * starts the background service, and wires the chat list and the five tab buttons. The tab
 * fragments are created once and toggled by showTab, which also shows the chat frame and asks for
 * a fresh chat list when "t3" is picked. The chat WebSocket is opened in onResume only for a
 * logged-in user. Its onOpen sends a getlist request, and each text frame goes to the UI thread,
 * where showChatList turns it into chatItems, the list the adapter displays. Deleting a chat goes
 * through an HTTP task that removes the matching rows locally and then asks the socket for the
 * list again.
 */
package ir.draralia.magic.ghab;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import ir.draralia.magic.ghab.components.anynomuse.LoginAndRegister;
import ir.draralia.magic.ghab.components.chat.ChatListCardView;
import ir.draralia.magic.ghab.components.chat.ChatList_Filde;
import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.components.userpanel.Setting;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The launcher: the home, media, categories and account tabs (fragments t1, t2, t4, t5, all added
 * once and switched with show/hide) and the chat list page (t3) fed by the chat socket on port
 * 900. It keeps the login and city from prefs "ghabper", starts MyService and passes the results
 * of screens the tabs start on it back to them.
 */
public class Main extends AppCompatActivity {

    /** false = the fragment handled Back; true = not handled. */
    public interface OnBackPressedListner {
        boolean onBackPressed();
    }

    /**
     * Tags of the fragments that are actually added. "t3" is not among them because the chat page
     * is the frm_chat layout, so when showTab("t3") runs, every tag here differs and all four
     * fragments are hidden.
     */
    private static final String[] TABS = {"t1", "t2", "t4", "t5"};
    /**
     * The tab now shown. It is saved under "tab" in onSaveInstanceState, read back on recreation,
     * and used by onBackPressed to find the fragment to ask first.
     */
    private String curTab = "t1";
    private FrameLayout frm_chat;
    private FrameLayout chat_empty;
    private ProgressBar chat_progress;
    /**
     * Shared by reference with chatAdapter. showChatList refills it in place and deletechatTask
     * removes rows from it, so it must stay the instance the adapter was built with.
     */
    private ArrayList<ChatList_Filde> chatItems = new ArrayList<ChatList_Filde>();
    private ChatListCardView chatAdapter;
    /**
     * Stays null until onResume connects for a logged-in user, and is also published as
     * config.mWebSocketClient.
     */
    private WebSocketClient chatSocket;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex.install needs the attached base context, so it must follow
        // super.attachBaseContext.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        MultiDex.install(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Each key is copied only when present; otherwise the value config already holds is kept.
        SharedPreferences sharedpreferences = getSharedPreferences("ghabper", MODE_PRIVATE);
        config.readLogin(sharedpreferences);
        if (sharedpreferences.contains("lastVisit"))
            config.lastVisit = sharedpreferences.getString("lastVisit", "");
        if (sharedpreferences.contains("BookmarkAny"))
            config.bookmarks = sharedpreferences.getString("BookmarkAny", "");
        if (sharedpreferences.contains("app_config_place"))
            config.place = sharedpreferences.getString("app_config_place", "");
        if (sharedpreferences.contains("app_config_placeName"))
            config.placeName = sharedpreferences.getString("app_config_placeName", "");
        // show_post and AdvertisInformation parse user_rowid, and the bookmark and visit lists are
        // read as JSON arrays.
        if (!config.user_rowid.matches("[0-9]+"))
            config.user_rowid = "0";
        // Both lists are parsed only to check them. A value that is not a JSON array, e.g. "" or
        // "abc", is replaced by the one-element array ["0"].
        try {
            new JSONArray(config.lastVisit);
        } catch (JSONException e) {
            config.lastVisit = "[\"0\"]";
        }
        try {
            new JSONArray(config.bookmarks);
        } catch (JSONException e) {
            config.bookmarks = "[\"0\"]";
        }

        // Starting a service that is already running delivers another start command rather than
        // creating a second instance.
        startService(new Intent(this, MyService.class));

        frm_chat = (FrameLayout) findViewById(R.id.frm_chat);
        chat_empty = (FrameLayout) findViewById(R.id.chat_empty);
        chat_progress = (ProgressBar) findViewById(R.id.chat_progress);
        ListView chat_list = (ListView) findViewById(R.id.chat_list);
        chatAdapter = new ChatListCardView(this, chatItems);
        chat_list.setAdapter(chatAdapter);
        // Position indexes chatItems directly, which matches the rows because the adapter shows
        // that same list. The row's partner (touser) and ad fields go to ChatScreen as extras.
        chat_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatList_Filde c = chatItems.get(position);
                Intent i = new Intent(Main.this, ChatScreen.class);
                i.putExtra("id", c.touser);
                i.putExtra("title", c.namefamily);
                i.putExtra("adtitle", c.title);
                i.putExtra("myad", c.myad);
                i.putExtra("isblock", c.isblock);
                i.putExtra("adrowid", c.adrowid);
                i.putExtra("avatar", c.avatar);
                i.putExtra("adpic", c.adpic);
                i.putExtra("is_give", c.is_give);
                i.putExtra("count_recipt", c.count_recipt);
                startActivity(i);
            }
        });
        Button chat_login = (Button) findViewById(R.id.chat_login);
        // A user_login of "0" means nobody is logged in, so the login button appears and the
        // spinner is hidden, because onResume will open no socket to fill the list. A logged-in
        // user sees the spinner until the first chatlist frame arrives.
        chat_login.setVisibility(config.user_login.equals("0") ? View.VISIBLE : View.GONE);
        chat_progress.setVisibility(config.user_login.equals("0") ? View.GONE : View.VISIBLE);
        chat_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 is handled in onActivityResult, which restarts the activity on
                // RESULT_OK.
                startActivityForResult(new Intent(Main.this, LoginAndRegister.class), 1);
            }
        });

        // Fragments are added only on a fresh start. After recreation the FragmentManager restores
        // them with their shown or hidden state, so only curTab and the chat frame's visibility
        // are restored here.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.main_container, fragment_main.newInstance(), "t1")
                    .add(R.id.main_container, fragment_media.newInstance(), "t2")
                    .add(R.id.main_container, fragment_categorys.newInstance(), "t4")
                    .add(R.id.main_container, fragment_anyuser.newInstance(), "t5")
                    .commit();
            // showTab runs executePendingTransactions first, so the four fragments just added can
            // be found by tag.
            showTab("t1");
        } else {
            curTab = savedInstanceState.getString("tab", "t1");
            frm_chat.setVisibility(curTab.equals("t3") ? View.VISIBLE : View.GONE);
        }

        tab(R.id.btn_tab_home, "t1");
        tab(R.id.btn_tab_media, "t2");
        tab(R.id.btn_tab_chat, "t3");
        tab(R.id.btn_tab_categorys, "t4");
        tab(R.id.btn_tab_user, "t5");

        // A launch from the notification jumps to the chat page and cancels notification id 2.
        // onResume has not run yet, so chatSocket is still null and getlist sends nothing here;
        // the list arrives once onOpen sends getlist.
        if (getIntent().getBooleanExtra("fromNotification", false)) {
            showTab("t3");
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2);
        }
    }

    private void tab(int id, final String tag) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTab(tag);
            }
        });
    }

    /** Shows one tab and hides the others; "t3" is the chat list page. */
    private void showTab(String tag) {
        FragmentManager fm = getSupportFragmentManager();
        // The tabs added in onCreate are found only after that transaction has run.
        fm.executePendingTransactions();
        // A single transaction shows the chosen fragment and hides all the others.
        FragmentTransaction ft = fm.beginTransaction();
        for (String t : TABS) {
            if (t.equals(tag))
                ft.show(fm.findFragmentByTag(t));
            else
                ft.hide(fm.findFragmentByTag(t));
        }
        // commitAllowingStateLoss lets a tab switch after the state was saved go through without
        // an IllegalStateException. Such a switch may be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
        curTab = tag;
        frm_chat.setVisibility(tag.equals("t3") ? View.VISIBLE : View.GONE);
        // Each visit to the chat page requests a fresh list, which is sent only if the socket is
        // open.
        if (tag.equals("t3"))
            getlist();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tab", curTab);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new client is built only when a user is logged in and there is no socket or the last
        // one is CLOSED. A socket that is still connecting or closing is left alone, so two
        // connections are not opened at once.
        if (!config.user_login.equals("0") && (chatSocket == null || chatSocket.getReadyState() == WebSocket.READYSTATE.CLOSED))
            connectWebSocket();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing here ends this instance's connection; a Main started by restart() opens its own
        // in onResume.
        if (chatSocket != null)
            chatSocket.close();
    }

    @Override
    public void onBackPressed() {
        // For "t3" no fragment has that tag, so the lookup gives null and this step is skipped. A
        // listening fragment that returns false consumes Back.
        Fragment cur = getSupportFragmentManager().findFragmentByTag(curTab);
        if (cur instanceof OnBackPressedListner && !((OnBackPressedListner) cur).onBackPressed())
            return;
        // The back stack is popped only while the categories or account tab is showing.
        if ((curTab.equals("t4") || curTab.equals("t5")) && getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            return;
        }
        // Any other tab, including the chat page, returns to home first; only Back on home leaves
        // the activity.
        if (!curTab.equals("t1")) {
            showTab("t1");
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        FragmentManager fm = getSupportFragmentManager();
        // Request codes that are not listed here are ignored.
        switch (requestCode) {
            case 2:
                fm.findFragmentByTag("t1").onActivityResult(requestCode, resultCode, data);
                break;
            case 2002:
                fm.findFragmentByTag("t4").onActivityResult(requestCode, resultCode, data);
                break;
            case 2001:
                fm.findFragmentByTag("t5").onActivityResult(requestCode, resultCode, data);
                break;
            case 1:
                // Logged in: the account tab, MyService and the chat list start again as a member.
                if (resultCode == RESULT_OK)
                    restart();
                break;
            // 101 is the city picker. The chosen place_filde is stored through Setting.changeCity,
            // and the restart reloads every tab for the new place.
            case 101:
                if (resultCode == RESULT_OK) {
                    Setting.changeCity(this, (place_filde) data.getSerializableExtra("code"));
                    restart();
                }
                break;
        }
    }

    /**
     * A fresh Main in a cleared new task reruns onCreate and onResume, so prefs are reread, the
     * fragments are rebuilt and a new socket opens. onDestroy of this instance closes the old
     * socket.
     */
    private void restart() {
        Intent ip = new Intent(Main.this, Main.class);
        ip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        ip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        ip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(ip);
        finish();
    }

    /**
     * Builds a frame such as {"uid":"12","type":"getlist"}, and the reply comes back through
     * showChatList. The frame is silently dropped when the socket is null or not OPEN, so callers
     * need no check.
     */
    private void getlist() {
        try {
            JSONObject mess = new JSONObject();
            mess.put("uid", config.user_rowid);
            mess.put("type", "getlist");
            if (chatSocket != null && chatSocket.getReadyState() == WebSocket.READYSTATE.OPEN)
                chatSocket.send(mess.toString());
        } catch (JSONException e) {
            Log.i("Main", e.toString());
        }
    }

    private void connectWebSocket() {
        URI uri;
        try {
            // If the host makes a malformed URI, the error is only logged and chatSocket keeps its
            // previous value.
            uri = new URI("ws://" + config.path_server_ip + ":900/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }
        // These callbacks run on the library's own thread. So onMessage posts to runOnUiThread
        // before touching views, while onOpen calls getlist directly because that only sends.
        chatSocket = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                getlist();
            }

            @Override
            public void onMessage(final String s) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showChatList(s);
                    }
                });
            }

            @Override
            public void onClose(int i, String s, boolean b) {
                Log.i("Websocket", "Closed " + s);
            }

            @Override
            public void onError(Exception e) {
                Log.i("Websocket", "Error " + e.getMessage());
            }
        };
        config.mWebSocketClient = chatSocket;
        // connect() returns at once; the connection opens asynchronously and onOpen follows.
        chatSocket.connect();
    }

    /** A chat socket frame {"chatlist":[…]} replaces the list; "[]" and other frames are ignored. */
    private void showChatList(String message) {
        if (message.equals("[]"))
            return;
        try {
            JSONObject response = new JSONObject(message);
            // Frames of other types on the same socket have no "chatlist" and leave the list
            // unchanged.
            if (!response.has("chatlist"))
                return;
            // getString accepts either a nested array, which it turns into its JSON text, or a
            // string holding one, so either form parses here.
            JSONArray array = new JSONArray(response.getString("chatlist"));
            // Each chatlist frame replaces the whole list, so local removals are replaced by
            // whatever the server sends next.
            chatItems.clear();
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                ChatList_Filde c = new ChatList_Filde();
                // optString with defaults makes a missing key give "" (or "0" for newm and myad)
                // instead of throwing.
                c.fromuser = o.optString("fromuser", "");
                c.touser = o.optString("touser", "");
                c.avatar = o.optString("avatar", "");
                c.gcode = o.optString("gcode", "");
                c.namefamily = o.optString("namefamily", "");
                c.newm = o.optString("newm", "0");
                c.count_recipt = o.optString("count_recipt", "");
                c.lastmsg = o.optString("lastmsg", "");
                c.ock = o.optString("ock", "");
                c.title = o.optString("title", "");
                c.myad = o.optString("myad", "0");
                c.is_give = o.optString("is_give", "");
                c.isblock = o.optString("isblock", "");
                c.adrowid = o.optString("adrowid", "");
                c.adpic = o.optString("adpic", "");
                chatItems.add(c);
            }
            chatAdapter.notifyDataSetChanged();
            chat_progress.setVisibility(View.GONE);
            // An empty array hides the spinner and shows the empty box.
            chat_empty.setVisibility(chatItems.size() > 0 ? View.GONE : View.VISIBLE);
        } catch (JSONException e) {
            Log.i("Main", e.toString());
        }
    }

    /** Clears the conversation with touser about ad adrowid for this user (swipe in the chat list). */
    public void deletechat(String touser, String adrowid) {
        new deletechatTask().execute(touser, adrowid);
    }

    private class deletechatTask extends AsyncTask<String, String, String> {
        /**
         * Kept so that onPostExecute knows which rows to drop.
         */
        String touser, adrowid;

        @Override
        protected String doInBackground(String... params) {
            touser = params[0];
            adrowid = params[1];
            return config.post("Delete_Chat.php", new Uri.Builder()
                    .appendQueryParameter("fromuser", config.user_rowid)
                    .appendQueryParameter("touser", touser)
                    .appendQueryParameter("adrowid", adrowid));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Only status "1" counts as success. Any other status, or a body that is not JSON,
                // leaves the list as it was and shows no message.
                if (!new JSONObject(result).getString("status").equals("1"))
                    return;
            } catch (JSONException e) {
                return;
            }
            // Walking backwards lets remove(i) run without shifting rows not yet checked, so every
            // row with this touser and adrowid goes.
            for (int i = chatItems.size() - 1; i >= 0; i--)
                if (chatItems.get(i).touser.equals(touser) && chatItems.get(i).adrowid.equals(adrowid))
                    chatItems.remove(i);
            chatAdapter.notifyDataSetChanged();
            chat_empty.setVisibility(chatItems.size() > 0 ? View.GONE : View.VISIBLE);
            // The server's refreshed list then replaces chatItems when it arrives.
            getlist();
        }
    }
}
