/*
 * Runs one chat conversation about a single ad between the signed-in user and another user, shown
 * in a ListView backed by allItem. On creation it reads the conversation details from the
 * launching intent, records the open ad id in shared preferences, wires up the header and buttons,
 * and opens two WebSocket connections: one on port 900 for this conversation and one on port 888
 * stored in config. Each text frame from the port-900 socket is passed on the UI thread to
 * PostChatList, which appends history and incoming messages and advances the delivery state of
 * sent ones. Outgoing messages appear in the list at once under a temporary counter id, which the
 * server's chat_send reply later swaps for the real id. Blocking and clearing history go through
 * two AsyncTasks that POST form data to PHP endpoints, then update isblock or empty the list from
 * the JSON reply.
 */
package ir.draralia.magic.ghab.components.chat;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import ir.draralia.magic.ghab.MyService;
import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.show_post;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Activity for one conversation; the click listeners, socket callbacks and AsyncTasks all read and
 * write its instance fields, so a change to one field can affect several of them.
 */
public class ChatScreen extends AppCompatActivity {
    /**
     * Connect timeout in milliseconds for both HTTP tasks, that is 10 seconds.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Read timeout in milliseconds for both HTTP tasks, that is 15 seconds.
     */
    public static final int READ_TIMEOUT = 15000;
    /**
     * Port-900 socket for this conversation; it is created in connectWebSocket and closed in
     * onBackPressed if it is open.
     */
    public WebSocketClient mWebSocketClient;
    /**
     * Backing list of the adapter; each change to it is followed by notifyDataSetChanged so the
     * ListView redraws.
     */
    public ArrayList<Chat_Filde> allItem = new ArrayList<>();
    private ChatCardView adapter;
    private ListView my_recycler_view;
    private ProgressBar bar;
    private TextView count_recept;
    private Context context;
    private ImageView menu_chat;
    private Timer timer;
    private boolean isrun = false;
    private String adrowid;
    private String myad;
    private String adtitle;
    private String adpic;
    private String namefamily;
    private String touser;
    /**
     * "0" means not blocked and any other value means blocked; it starts from the intent extra and
     * sendlockTask.onPostExecute rewrites it.
     */
    private String isblock;
    private RoundedImageView adpicView;
    private RoundedImageView avatarView;
    private String avatar;
    /**
     * When this is "1", or when myad is "0", both the give button and the give menu item are
     * hidden.
     */
    private String is_give = "";
    /**
     * Receipt count from the intent, shown unchanged in count_recept.
     */
    private String count_recipt = "0";
    private FrameLayout no_image;
    private ImageView block_icon;
    private FrameLayout lockuser;
    private FrameLayout btn_give;
    /**
     * Next temporary id for a locally added message; it is sent as tmp_id and then incremented, so
     * ids run 0, 1, 2 and so on within this screen.
     */
    private Integer counter = 0;
    /**
     * Screen position of the menu icon, set in onWindowFocusChanged; the menu popup is not shown
     * until it exists.
     */
    Point p;
    private FrameLayout clear_chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_screen);
        // All extras are read without null checks, so the launching intent has to supply them;
        // adpic, is_give, myad and isblock are compared as strings further on.
        Bundle extras = getIntent().getExtras();
        touser = extras.getString("id");
        namefamily = extras.getString("title");
        adtitle = extras.getString("adtitle");
        myad = extras.getString("myad");
        adrowid = extras.getString("adrowid");
        isblock = extras.getString("isblock");
        avatar = extras.getString("avatar");
        adpic = extras.getString("adpic");
        is_give = extras.getString("is_give");
        count_recipt = extras.getString("count_recipt");
        // Records adrowid as the currently open chat in the app's private preferences; commit
        // writes synchronously, and onBackPressed writes "0" back.
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = sharedPref.edit();
        editor1.putString("curentchat", adrowid);
        editor1.commit();

        adpicView = (RoundedImageView) findViewById(R.id.avatar);
        no_image = (FrameLayout) findViewById(R.id.no_image);


        // A blank or whitespace-only picture URL shows the placeholder frame instead of the image
        // view; both are clickable and open the ad.
        if (adpic.trim().equals("")) {

            no_image.setVisibility(View.VISIBLE);
            adpicView.setBackground(null);

            adpicView.setVisibility(View.GONE);

        } else {
            no_image.setVisibility(View.GONE);
            Glide.with(this).load(adpic).into(adpicView);
            adpicView.setVisibility(View.VISIBLE);

        }
        avatarView = (RoundedImageView) findViewById(R.id.avatar1);
        Glide.with(this).load(avatar).into(avatarView);
        TextView adTitleTxt = (TextView) findViewById(R.id.titlechat);
        adTitleTxt.setText(adtitle);
        TextView namefamilyTitle = (TextView) findViewById(R.id.titlechat1);
        namefamilyTitle.setText(namefamily);
        context = this;
        count_recept = (TextView) findViewById(R.id.count_recept);
        count_recept.setText(count_recipt);
        menu_chat = (ImageView) findViewById(R.id.menu_chat);

        bar = (ProgressBar) findViewById(R.id.progressBar);
        btn_give = (FrameLayout) findViewById(R.id.btn_give);
        bar.setVisibility(View.VISIBLE);
        // The adapter is given allItem itself, so rows appear by appending to allItem and calling
        // notifyDataSetChanged.
        adapter = new ChatCardView(this, allItem);

        my_recycler_view = (ListView) findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setFocusable(false);
        my_recycler_view.setAdapter(adapter);
        // Declared final so the send listener below can read and clear it.
        final EditText txtmsg = (EditText) findViewById(R.id.txtmsg);

        // The ad title, the ad picture and the placeholder all open show_post with the ad id under
        // "IdPost".
        adTitleTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               try{
                    Intent intent= new Intent(ChatScreen.this, show_post.class);
                    intent.putExtra("IdPost",adrowid);
                    startActivity(intent);


                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
        adpicView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent= new Intent(ChatScreen.this, show_post.class);
                    intent.putExtra("IdPost",adrowid);
                    startActivity(intent);


                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
        no_image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent= new Intent(ChatScreen.this, show_post.class);
                    intent.putExtra("IdPost",adrowid);
                    startActivity(intent);


                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
        // The name and the avatar open UserProfile, passing the other user's id under the same
        // "IdPost" key.
        namefamilyTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    try{
                        Intent intent= new Intent(ChatScreen.this, UserProfile.class);
                        intent.putExtra("IdPost",touser);
                        startActivity(intent);


                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Intent intent= new Intent(ChatScreen.this, UserProfile.class);
                    intent.putExtra("IdPost",touser);
                    startActivity(intent);


                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
        // Hidden when the give was already done or when myad is "0"; showStatusPopup applies the
        // same test to its give item.
        if (is_give.equals("1")||myad.equals("0")) {
            btn_give.setVisibility(View.GONE);
        }

        // Opens a confirmation dialog inflated from popup_pay, with a prompt that includes
        // namefamily.
        btn_give.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    final AlertDialog dialogBuilder = new AlertDialog.Builder(ChatScreen.this).create();
                    LayoutInflater inflater = LayoutInflater.from(ChatScreen.this);
                    final View dialogView = inflater.inflate(R.layout.popup_pay, null);

                    final Button btndelete = (Button) dialogView.findViewById(R.id.btndelete);
                    final Button btncancel = (Button) dialogView.findViewById(R.id.btncancel);
                    TextView txtmsg = (TextView) dialogView.findViewById(R.id.textView2);
                    txtmsg.setText("آیا تمایل اهداء به "+namefamily+" را دارید.");
                    btncancel.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            dialogBuilder.dismiss();
                        }
                    });
                    // Confirming sends a "/give/" chat message through the conversation socket
                    // with the current counter as tmp_id, then adds it to the list the same way as
                    // a typed message.
                    btndelete.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            try {
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("fromuser", config.user_rowid);
                                jsonObj.put("touser", touser);
                                jsonObj.put("adrowid", adrowid);
                                jsonObj.put("tmp_id", counter);
                                jsonObj.put("message", "/give/");
                                jsonObj.put("type", "send");
                                // If the socket is not connected, send throws
                                // WebsocketNotConnectedException; that catch shows a toast and
                                // returns before a local row is added. A JSONException is
                                // swallowed, and the local row is still added.
                                mWebSocketClient.send(jsonObj.toString());

                                // Runs only after send returned, so a failed send leaves the
                                // button visible.
                                btn_give.setVisibility(View.GONE);
                            } catch (JSONException ex) {

                            } catch (WebsocketNotConnectedException ex) {
                                Toast.makeText(ChatScreen.this, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                                return;
                            }

                            Chat_Filde cf = new Chat_Filde();
                            // Captured before the increment so the local id equals the tmp_id just
                            // sent, which is how the chat_send reply finds this row.
                            Integer tempid1 = counter;
                            counter++;

                            cf.id = String.valueOf(tempid1);
                            cf.fromuser = config.user_rowid;
                            cf.touser = touser;
                            // recd "1" marks a message added locally; PostChatList raises it to
                            // "2" on chat_send and to "3" on seen. Rows added locally carry orin
                            // "1".
                            cf.recd = "1";
                            cf.message = "/give/";

                            Date dt_tempo = Calendar.getInstance().getTime();
                            // "hh" is the 12-hour field, so 14:05 is stored in ock as "02:05";
                            // sent keeps the full Date.toString text.
                            SimpleDateFormat sdf1 = new SimpleDateFormat("hh:mm");
                            cf.sent = String.valueOf(dt_tempo);
                            cf.ock = sdf1.format(dt_tempo.getTime());
                            cf.orin = "1";
                            allItem.add(cf);
                            adapter.notifyDataSetChanged();
                            // Scrolls to the last row so the new message is visible.
                            my_recycler_view.setSelection(my_recycler_view.getCount() - 1);

                            dialogBuilder.dismiss();
                        }
                    });

                    dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                        }
                    });

                    dialogBuilder.setView(dialogView);
                    dialogBuilder.show();
                } catch (Exception e) {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }

            }


        });
        // p is set only after the window first gains focus, so a tap before that does nothing; any
        // exception while building the popup is ignored.
        menu_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (p != null)
                        showStatusPopup(ChatScreen.this, p);

                }
                catch (Exception e)
                {
                }
            }

        });
        FrameLayout btnmsgsend = (FrameLayout) findViewById(R.id.btnsendmsg);
        btnmsgsend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // Empty input is ignored; a string of spaces is not empty and is sent.
                    if (!txtmsg.getText().toString().equals("")) {
                        if (mWebSocketClient != null) {
                            // Only an OPEN socket is used; a null or not-yet-open socket shows the
                            // fixed connection toast and leaves the text in the box.
                            if (mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("fromuser", config.user_rowid);
                                    jsonObj.put("touser", touser);
                                    jsonObj.put("adrowid", adrowid);
                                    jsonObj.put("tmp_id", counter);
                                    jsonObj.put("message", txtmsg.getText().toString());
                                    jsonObj.put("type", "send");
                                    mWebSocketClient.send(jsonObj.toString());


                                } catch (JSONException ex) {
                                    Toast.makeText(ChatScreen.this, ex.toString(), Toast.LENGTH_SHORT).show();

                                }

                                // The local row mirrors the JSON just sent, with id equal to
                                // tmp_id. For example, the first message on this screen goes out
                                // with tmp_id 0 and is shown with id "0". A chat_send reply of
                                // tmp_id "0" and id "512" then changes its id to "512" and its
                                // recd to "2".
                                Chat_Filde cf = new Chat_Filde();
                                Integer tempid = counter;
                                counter++;

                                cf.id = String.valueOf(tempid);
                                cf.fromuser = config.user_rowid;
                                cf.touser = touser;
                                cf.recd = "1";
                                // The text is read before the box is cleared below; doing it the
                                // other way round would store an empty message.
                                cf.message = txtmsg.getText().toString();

                                Date dt_tempo = Calendar.getInstance().getTime();
                                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm");
                                cf.sent = String.valueOf(dt_tempo);
                                cf.ock = sdf.format(dt_tempo.getTime());
                                cf.orin = "1";
                                allItem.add(cf);
                                adapter.notifyDataSetChanged();
                                my_recycler_view.setSelection(my_recycler_view.getCount() - 1);
                                txtmsg.setText("");
                                // After each send, the list socket in config gets a "getlist"
                                // request keyed by tid, and the service socket gets a "chat"
                                // request keyed by uid, both with the other user's id. Each is
                                // skipped silently unless that socket exists and is open.
                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("tid", touser);
                                    jsonObj.put("type", "getlist");
                                    if (config.mWebSocketClient != null&&config.mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
                                        config.mWebSocketClient.send(jsonObj.toString());

                                } catch (JSONException ex) {
                                    Toast.makeText(ChatScreen.this, ex.toString(), Toast.LENGTH_SHORT).show();

                                }
                                try {
                                    JSONObject jsonObj = new JSONObject();
                                    jsonObj.put("uid", touser);
                                    jsonObj.put("type", "chat");
                                    if (config.servicWebSocketClient != null&&config.servicWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
                                        config.servicWebSocketClient.send(jsonObj.toString());

                                } catch (JSONException ex) {
                                    Toast.makeText(ChatScreen.this, ex.toString(), Toast.LENGTH_SHORT).show();


                                }

                            } else {
                                Toast.makeText(ChatScreen.this, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                            }

                        } else {
                            Toast.makeText(ChatScreen.this, "خطا در ارتباط با سرور", Toast.LENGTH_LONG).show();
                        }
                    }
                }
            catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }
        });
        // The conversation socket is started first; its onOpen sends the config request that loads
        // the history.
        connectWebSocket();
        connectWebSocketservice();
    }
    /**
     * Opens the port-888 socket and stores it in config.servicWebSocketClient, where the send
     * button reaches it; frames arriving on it are only logged.
     */
    private void connectWebSocketservice() {
        URI uri;
        try {
            // On a URISyntaxException it returns, so config keeps whatever client it already had
            // and no new socket is opened.
            uri = new URI("ws://" + config.path_server_ip + ":888/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        if (config.servicWebSocketClient != null && config.servicWebSocketClient != MyService.mWebSocketClient)
            config.servicWebSocketClient.close();   // an earlier chat screen's; the service's own stays open
        config.servicWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                Log.i("Websocket", "Opened service service");
            }

            @Override
            public void onMessage(final String message) {
                // Frames are posted to the main looper, but the runnable only writes them to the
                // log.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @TargetApi(Build.VERSION_CODES.O)
                    @Override
                    public void run() {
                        Log.i("Websocket", message);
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
        // connect is asynchronous, so until onOpen runs the readiness checks in the send button
        // skip this socket.
        config.servicWebSocketClient.connect();

    }
    /**
     * Opens the port-900 conversation socket; a bad URI leaves mWebSocketClient null, which the
     * send button reports as a connection error.
     */
    private void connectWebSocket() {
        URI uri;
        try {
            uri = new URI("ws://" + config.path_server_ip + ":900/");
        } catch (URISyntaxException e) {
            e.printStackTrace();
            return;
        }

        mWebSocketClient = new WebSocketClient(uri) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // On open it requests this conversation with type "config", typeload "0", both
                // user ids and the ad id; the answer arrives through onMessage.
                Log.i("Websocket", "Opened");
                try {
                    JSONObject jsonObj = new JSONObject();
                    jsonObj.put("fromuser",  config.user_rowid);
                    jsonObj.put("touser",  touser);
                    jsonObj.put("typeload", "0");
                    jsonObj.put("adrowid",  adrowid);
                    jsonObj.put("type", "config");

                    mWebSocketClient.send(jsonObj.toString());


                } catch (JSONException ex) {
                    Toast.makeText(ChatScreen.this, ex.toString(), Toast.LENGTH_SHORT).show();

                }

            }

            @Override
            public void onMessage(final String message) {

                    // The library calls onMessage on the socket's own thread, so parsing is moved
                    // to the UI thread, where PostChatList can touch the adapter and the views.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            {
                                Log.i("Websocket", message);
                               PostChatList(message);

                            }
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
        mWebSocketClient.connect();
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
        // Runs on each focus change, so p always holds the menu icon's latest on-screen position
        // in a new Point.
        int[] location = new int[2];
        // Get the x, y location and store it in the location[] array
        // location[0] = x, location[1] = y.
        ImageView viewArg= (ImageView) findViewById(R.id.menu_chat);
        viewArg.getLocationOnScreen(location);

        //Initialize the Point with x, and y positions
        p = new Point();
        p.x = location[0];
        p.y = location[1];

    }
    /**
     * Builds the chat menu popup from the popupwindow layout and shows it at p plus 10 pixels in
     * each direction. Each item starts its action and then dismisses the popup, except the give
     * item, which dismisses the popup first.
     */
    private void showStatusPopup(final AppCompatActivity context, Point p) {
        LinearLayout viewGroup = (LinearLayout)context.findViewById(R.id.llSortChangePopup);
        LayoutInflater layoutInflater = (LayoutInflater) context
                .getSystemService(context.LAYOUT_INFLATER_SERVICE);
        View layout = layoutInflater.inflate(R.layout.popupwindow, null);

        // Creating the PopupWindow
        final PopupWindow changeStatusPopUp = new PopupWindow(context);
        changeStatusPopUp.setContentView(layout);
        changeStatusPopUp.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setHeight(FrameLayout.LayoutParams.WRAP_CONTENT);
        changeStatusPopUp.setFocusable(true);

        // Some offset to move the popup a bit to the right, and a bit down, relative to button's position.
        int OFFSET_X = 10;
        int OFFSET_Y = 10;

        // Clear the default translucent background
        changeStatusPopUp.setBackgroundDrawable(new BitmapDrawable());

        // Displaying the popup at the specified location, + offsets.
        changeStatusPopUp.showAtLocation(layout, Gravity.NO_GRAVITY, p.x + OFFSET_X, p.y + OFFSET_Y);

      // These views are looked up in the freshly inflated popup layout, so the fields point at the
      // current popup only.
      block_icon = (ImageView)  layout.findViewById(R.id.block_icon);
        lockuser = (FrameLayout)  layout.findViewById(R.id.lockuser);

        // isblock "0" shows the unblock drawable; any other value shows the block drawable.
        if(isblock.equals("0"))
            block_icon.setBackground(getResources().getDrawable(R.drawable.ic_chat_unblock));
        else
            block_icon.setBackground(getResources().getDrawable(R.drawable.ic_chat_block));


        lockuser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The task POSTs fromuser and touser; its reply flips isblock, which the next
                    // popup reflects.
                    new sendlockTask().execute(config.user_rowid,touser);
                    changeStatusPopUp.dismiss();
                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }

        });
        clear_chat = (FrameLayout)  layout.findViewById(R.id.clear_chat);

        if(isblock.equals("0"))
            block_icon.setBackground(getResources().getDrawable(R.drawable.ic_chat_unblock));
        else
            block_icon.setBackground(getResources().getDrawable(R.drawable.ic_chat_block));

        clear_chat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The toast appears as soon as the request starts, before the server answers;
                    // the list empties only if the reply has status "1".
                    Toast.makeText(ChatScreen.this, "پاک سازی تاریخچه انجام شد.", Toast.LENGTH_LONG).show();
                    new deletechatTask().execute(config.user_rowid,touser);
                    changeStatusPopUp.dismiss();
                }
                catch (Exception e)
                {
                    Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

                }
            }

        });
        FrameLayout give_menu = (FrameLayout)  layout.findViewById(R.id.give_menu);
        // Same rule as the give button in onCreate.
        if (is_give.equals("1")||myad.equals("0")) {
            give_menu.setVisibility(View.GONE);
        }
        give_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeStatusPopUp.dismiss();
                // performClick runs the give button's listener, so the menu item and the button
                // open the same dialog.
                btn_give.performClick();
            }

        });


    }


    /**
     * Asks the list socket for a fresh "getlist" keyed by the current user's uid, closes the
     * conversation socket if it is open, and writes "0" as the open chat before the normal back
     * handling.
     */
    public void onBackPressed() {
        try {
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("uid", config.user_rowid);
            jsonObj.put("type", "getlist");
            if (config.mWebSocketClient != null&&config.mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
                config.mWebSocketClient.send(jsonObj.toString());
        } catch (JSONException ex) {
            Toast.makeText(ChatScreen.this, ex.toString(), Toast.LENGTH_SHORT).show();
        }
        // When the socket is open, finish is called here, and super.onBackPressed still runs
        // afterwards.
        if (mWebSocketClient != null&&mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
        {
            mWebSocketClient.close();
            finish();
        }
        SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor1 = sharedPref.edit();
        editor1.putString("curentchat", "0");
        editor1.commit();
        super.onBackPressed();
    }
    /**
     * Wraps the base context for Calligraphy so its font handling applies to this activity's
     * views, then installs MultiDex.
     */
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        MultiDex.install(this);
    }
    /**
     * Handles one server frame on the UI thread. The frame is a JSON object whose keys are checked
     * one after another, so a single frame can carry any mix of chats, seen, chat_send and chat.
     * Every frame hides the progress bar, and a JSONException at any point shows its text and
     * skips the rest of that frame.
     */
    private void PostChatList(String s){
        bar.setVisibility(View.GONE);
        try
        {
            Log.i("MainActivity",s);
            // The literal "[]" means there is nothing to show, and it is ignored.
            if(s.equals("[]"))
            {


            }
            else
            {
                JSONObject jroot = new JSONObject(s);
                if(jroot.has("chats"))
                {
                    // getString returns the array's JSON text, which is parsed again here; history
                    // rows are appended in server order after whatever the list already holds.
                    JSONArray jArray = new JSONArray(jroot.getString("chats"));
                    for(int i=0;i<jArray.length();i++){
                        JSONObject jrow = jArray.getJSONObject(i);
                        Chat_Filde cf=new Chat_Filde();

                        cf.id=jrow.getString("id");
                        cf.fromuser=jrow.getString("from");
                        cf.touser=jrow.getString("to");
                        cf.recd=jrow.getString("recd");
                        cf.message=jrow.getString("message");
                        cf.sent=jrow.getString("sent");
                        cf.ock=jrow.getString("ock");
                        cf.orin=jrow.getString("orin");
                        allItem.add(cf);
                    }
                    adapter.notifyDataSetChanged();
                    my_recycler_view.setSelection(my_recycler_view.getCount() - 1);
                    if (isrun == false) {
                        isrun = true;
                    }
                }
                if(jroot.has("seen"))
                {
                    // Each seen id sets recd "3" on every row with that id; the inner loop scans
                    // the whole list, so duplicate ids are all updated and unknown ids change
                    // nothing.
                    JSONArray jArray = new JSONArray(jroot.getString("seen"));
                    for(int i=0;i<jArray.length();i++){
                        JSONObject jrow = jArray.getJSONObject(i);
                        for(int s1=0;s1<allItem.size();s1++) {
                            if (allItem.get(s1).id.equals(jrow.getString("id"))) {
                                allItem.get(s1).recd ="3";

                            }
                        }



                    }
                    adapter.notifyDataSetChanged();

                }
                if(jroot.has("chat_send"))
                {
                    // Acknowledges a message sent from this screen. Frames for another ad are
                    // ignored; the row whose id equals tmp_id gets the server id and recd "2", so
                    // a later seen frame can find it by that id.
                    JSONObject jrow =  new JSONObject(jroot.getString("chat_send"));

                    if(jrow.getString("adrowid").equals(adrowid)) {
                        for (int s1 = 0; s1 < allItem.size(); s1++) {
                            if (allItem.get(s1).id.equals(jrow.getString("tmp_id"))) {

                                allItem.get(s1).recd = "2";
                                allItem.get(s1).id = jrow.getString("id");

                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                }
                if(jroot.has("chat")) {
                    // A live message is shown only if it belongs to this ad and goes from touser
                    // to the current user; any other message is dropped here.
                    JSONObject jrow = new JSONObject(jroot.getString("chat"));

                    if (jrow.getString("adrowid").equals(adrowid)) {
                        if (jrow.getString("to").equals(config.user_rowid)&&jrow.getString("from").equals(touser)) {
                            Chat_Filde cf = new Chat_Filde();


                            cf.id = jrow.getString("id");
                            cf.fromuser = jrow.getString("from");
                            cf.touser = jrow.getString("to");
                            cf.recd = jrow.getString("recd");
                            cf.message = jrow.getString("message");
                            cf.sent = jrow.getString("sent");
                            cf.ock = jrow.getString("ock");
                            cf.orin = jrow.getString("orin");
                            allItem.add(cf);
                            adapter.notifyDataSetChanged();
                            my_recycler_view.setSelection(my_recycler_view.getCount() - 1);
                            // An orin of 2 makes this screen reply with a seen frame carrying the
                            // message id, both users and the ad id; it is sent only when the
                            // conversation socket is open.
                            if(Integer.valueOf(jrow.getString("orin"))==2){
                                JSONObject jsonObj = new JSONObject();
                                jsonObj.put("id", jrow.getString("id"));
                                jsonObj.put("from", jrow.getString("from"));
                                jsonObj.put("adrowid", adrowid);
                                jsonObj.put("to", jrow.getString("to"));
                                jsonObj.put("type", "seen");
                                if (mWebSocketClient != null&&mWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN)
                                    mWebSocketClient.send(jsonObj.toString());



                            }

                        }
                    }
                }


            }

        }
        catch(JSONException ex)
        {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Toggles the block on touser through a POST to api/Set_lock.php. doInBackground returns the
     * response body, "unsuccessful" for a non-200 status, or an exception's text, and
     * onPostExecute parses whatever comes back as JSON.
     */
    private class sendlockTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                // The endpoint path is appended directly to config.path, so config.path has to end
                // where "api/" can follow.
                String url_path = config.path + "api/Set_lock.php";

                // Enter URL address where your php file resides
                url = new URL(url_path);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written only when the first argument is non-empty, yet fromuser
                // comes from config.user_rowid rather than arg[0], and touser from arg[1]. Without
                // a body, the getResponseCode call below still sends the request.
                if (!arg[0].isEmpty()) {

                    // Build the form-encoded request body
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("fromuser", config.user_rowid)
                            .appendQueryParameter("touser", arg[1]);

                    // getEncodedQuery yields URL-encoded text of the form fromuser=...&touser=...,
                    // which is written as the UTF-8 request body.
                    String query = builder.build().getEncodedQuery();

                    // Open connection for sending data
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(osw);
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }


            try {

                // getResponseCode sends the request if it is not yet sent and waits, up to
                // READ_TIMEOUT, for the status line.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader inputReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inputReader);
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine strips line breaks, so a multi-line reply is joined into one
                    // string; JSON parsing does not depend on them.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method

                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Disconnects on every path that reached this try, including a non-200 status and
                // a read error.
                conn.disconnect();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);

            try {
                Log.i("MainActivity", result);
                JSONObject jroot = new JSONObject(result);
                // Status "0" means the block is now off, and any other status is taken as blocked.
                // A non-JSON result such as "unsuccessful" or an exception text ends in the
                // JSONException toast and leaves isblock unchanged.
                if (jroot.getString("status").equals("0")) {

                    isblock="0";
                    Toast.makeText(ChatScreen.this, "مسدود سازی غیر فعال گردید.", Toast.LENGTH_LONG).show();

                } else {
                    isblock="1";
                    Toast.makeText(ChatScreen.this, "کاربر مسدود گردید.", Toast.LENGTH_LONG).show();


                }


            } catch (JSONException e) {
                Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

            }
        }
    }
    /**
     * Follows the same request flow as sendlockTask, but against api/Delete_Chat.php and with
     * adrowid added to the form body.
     */
    private class deletechatTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();


        }

        @Override
        protected String doInBackground(String... arg) {

            try {

                String url_path = config.path + "api/Delete_Chat.php";

                // Enter URL address where your php file resides
                url = new URL(url_path);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // Same rule as in sendlockTask: arg[0] only decides whether a body is written;
                // fromuser comes from config.user_rowid.
                if (!arg[0].isEmpty()) {

                    // Build the form-encoded request body
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("fromuser", config.user_rowid)
                            .appendQueryParameter("touser", arg[1])
                            .appendQueryParameter("adrowid", adrowid);

                    String query = builder.build().getEncodedQuery();

                    // Open connection for sending data
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(osw);
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }


            try {

                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader inputReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inputReader);
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method

                    return (result.toString());

                } else {

                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                conn.disconnect();
            }


        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);

            try {
                Log.i("MainActivity", result);
               // A "[]" reply is skipped. Otherwise, status "1" empties allItem and redraws, and
               // any other status leaves the list as it is.
               if(!result.equals("[]")){
                   JSONObject jroot = new JSONObject(result);
                   if (jroot.getString("status").equals("1")) {

                       // Clearing the list does not reset counter, so later local ids continue
                       // from where they were.
                       allItem.clear();

                       adapter.notifyDataSetChanged();
                   }

               }
            } catch (JSONException e) {
                Toast.makeText(ChatScreen.this, e.toString(), Toast.LENGTH_LONG).show();

            }
        }
    }
}
