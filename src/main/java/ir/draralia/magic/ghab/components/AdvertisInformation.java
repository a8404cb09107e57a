/*
 * Shows the contact options for one ad, whose id arrives as the intent extra "IdPost", and lets
 * the user bookmark it or open a chat about it. onCreate checks the network, then starts
 * getsendadTask, which POSTs the id to the server and, back on the UI thread, fills in the phone
 * number, the chat fields and the bookmark button's state. Bookmarking has two paths: when
 * config.user_rowid parses to 0, the list is a JSON array string in config.bookmarks, saved to
 * SharedPreferences; otherwise addbookmarkTask toggles it on the server and the reply sets the
 * button. The call button goes through requestCALLPermission, which stores its callback under a
 * fresh request code until onRequestPermissionsResult resolves it. getchat forwards the chat
 * fields set by the fetch, so it needs that fetch to have finished.
 */
package ir.draralia.magic.ghab.components;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.config;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class AdvertisInformation extends AppCompatActivity {
    /**
     * Replaced in onCreate by the "IdPost" extra; used as the id for the info fetch, the bookmark
     * toggle and the quoted-id match against the local bookmark list.
     */
    private String adrowid = "0";
    private Button btnemail,btnphone,btnsms,btnchat,btnfav;
    private ProgressBar progressBar;
    private LinearLayout frm_liner;
    private FrameLayout alarm_count;
    /**
     * Stays empty until onPostExecute copies the ad's "mobile" value; the call and SMS intents
     * read it at click time, not when the listeners are set.
     */
    private String mobile="";
    /**
     * The chat fields stay null unless the fetched reply has a "chat" object; getchat passes them
     * on as extras unchanged, nulls included.
     */
    private String chatid;
    private String chattitle;
    private String chatislock;
    private String namefamily;
    private String rowid;
    private String avatar;
    private String adpic;
    private String is_give;
    private String count_recipt;
    private String myad;
    /**
     * Both tasks use these timeouts in milliseconds: 15 seconds to wait for data, 10 seconds to
     * connect.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertis_information);
        Bundle extras = getIntent().getExtras();
        adrowid = extras.getString("IdPost");
        btnchat = (Button) findViewById(R.id.btnchat);
        btnemail = (Button) findViewById(R.id.btnemail);
        btnphone = (Button) findViewById(R.id.btnphone);
        btnsms = (Button) findViewById(R.id.btnsms);
        btnfav = (Button)findViewById(R.id.btnfav);
        progressBar=(ProgressBar)findViewById(R.id.progressBar);
        frm_liner=(LinearLayout)findViewById(R.id.frm_liner);
        alarm_count=(FrameLayout)findViewById(R.id.alarm_count);
        config con = new config();

        // With no network only a toast is shown and no fetch starts, so the views keep their
        // layout defaults and the contact fields stay unset.
        if (!con.isNetworkAvailable(AdvertisInformation.this))
            Toast.makeText(AdvertisInformation.this, "خطا در ارتباط با سرور.",Toast.LENGTH_SHORT).show();
        else{
            // Runs on a background thread; its result reaches the views through onPostExecute on
            // the UI thread.
            new getsendadTask().execute(adrowid);
        }

        ImageButton btnexit = (ImageButton) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        TextView exit_frm = (TextView) findViewById(R.id.exit_frm);
        exit_frm.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The call needs CALL_PHONE at runtime, so the intent is only built inside the permission
        // callback.
        btnphone.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // This catch only covers a call started synchronously, that is, below Android M or
                // when the permission is already held; a call started later from
                // onRequestPermissionsResult runs outside this try.
                try {
                    requestCALLPermission(new PermissionCallback() {
                        @SuppressLint("MissingPermission")
                        @Override
                        public void onSuccess() {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // Uri.encode percent-encodes characters outside the unreserved set, so
                            // symbols in the stored number cannot change how the tel: URI parses.
                            callIntent.setData(Uri.parse("tel:"+Uri.encode(mobile)));
                            AdvertisInformation.this.startActivity(callIntent);
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(AdvertisInformation.this,"اجازه دسترسی به تماس داده نشد.",Toast.LENGTH_SHORT).show();
                        }
                    });
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AdvertisInformation.this, "شماره وارد شده صحیح نمی باشد." ,Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        // SMS opens the messaging app with ACTION_VIEW, so no runtime permission is needed; the
        // number goes into the sms: URI without encoding.
        btnsms.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent sendIntent = new Intent(Intent.ACTION_VIEW);
                    sendIntent.setData(Uri.parse("sms:" + mobile));
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(AdvertisInformation.this, "شماره وارد شده صحیح نمی باشد." ,Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                }
            }
        });
        // Applies the tag-based bold font to every text view under the root layout once the
        // content is set.
        LinearLayout lp = (LinearLayout) findViewById(R.id.main_frm);
        findViews(lp);
    }

    /**
     * Walks the view tree depth first: a ViewGroup recurses into each child, and a leaf TextView
     * (Button included, as a subclass) gets the asset font only when its tag equals "bold".
     */
    public void findViews(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    findViews(vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                // The typeface is loaded from assets again for each text view that reaches this
                // branch.
                final Typeface font = Typeface.createFromAsset(getAssets(), "fonts/sans_medium.ttf");
                if (((TextView) v).getTag().equals("bold"))
                    ((TextView) v).setTypeface(font);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its default font to inflated views;
        // MultiDex.install runs here so secondary dex files are loaded before any class in them is
        // needed.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }
    /**
     * Below M, permissions are granted at install, so success is reported at once; on M and above
     * it is also immediate if CALL_PHONE is held, else the callback waits in permissionCallbacks
     * for the system reply.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestCALLPermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.CALL_PHONE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Each request takes the current serial and increments it, so the first pending
                // request uses code 0 and the next 1, and a waiting callback is never overwritten
                // by a later one.
                int requestCallbackCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial += 1;
                permissionCallbacks.put(requestCallbackCode, callback);
                requestPermissions(new String[]{Manifest.permission.CALL_PHONE}, requestCallbackCode);
            } else callback.onSuccess();
        } else callback.onSuccess();
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // onFailure runs once for every denied entry in grantResults, and onSuccess runs only when
        // none was denied. An empty grantResults array, which Android returns when the request is
        // interrupted, counts as not granted.
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionCallback callback = permissionCallbacks.get(requestCode);
            // Removing the entry before invoking means one request code triggers its callback at
            // most once; codes not in the map, such as other requests, are ignored.
            permissionCallbacks.remove(requestCode);
            boolean singlePermissionFailed = false;
            if (grantResults.length == 0) {
                singlePermissionFailed = true;
                callback.onFailure();
            }
            for (int singlePermission :
                    grantResults) {
                if (singlePermission != PackageManager.PERMISSION_GRANTED) {
                    singlePermissionFailed = true;
                    callback.onFailure();
                }
            }
            if (!singlePermissionFailed)
                callback.onSuccess();
        }
    }
    /**
     * Lives only in this activity instance, so a permission result delivered after the activity is
     * recreated finds no entry and calls nothing.
     */
    private HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();
    private int permissionRequestCodeSerial = 0;
    private interface PermissionCallback {
        void onSuccess();

        void onFailure();
    }

    /**
     * Toggles the bookmark for this ad: locally for a user id of 0, otherwise through the server.
     */
    public void addfav(View v){

        // A user id of 0 is the no-account case here, matching the "0" check in getchat.
        if(Integer.valueOf(config.user_rowid) == 0){
            try {
                JSONArray list = new JSONArray(config.bookmarks);
                // The id is matched whole, with the quotes around it in the serialized array.
                if(list.toString().contains("\"" + adrowid + "\"")) {
                    // Rebuilds the array without any entry equal to the id, so duplicates are all
                    // dropped: ["12","7","7"] with id "7" becomes ["12"]. Only String entries can
                    // equal adrowid.
                    JSONArray list1 = new JSONArray();
                    for (int i = 0; i < list.length(); i++) {
                        if (!list.get(i).equals(adrowid))
                            list1.put(list.get(i));
                    }
                    list = list1;
                    // Black with the first label marks "not bookmarked"; green with the other
                    // label marks "bookmarked". onPostExecute and addbookmarkTask use the same
                    // pairs.
                    btnfav.setText("نشان کن تا بعدا تماس بگیرم.");
                    btnfav.setTextColor(getResources().getColor(R.color.colorblack));
                }
                else {
                    list.put(adrowid);
                    btnfav.setText("از لیست نشان شده ها حذف گردد.");
                    btnfav.setTextColor(getResources().getColor(R.color.colorGreen));
                }
                // The new list goes both to config.bookmarks for this run and, with a synchronous
                // commit, to the "BookmarkAny" key in the "ghabper" preferences so it persists.
                config.bookmarks = list.toString();
                Log.i("Mainactivity", config.bookmarks);
                SharedPreferences pref =getApplicationContext().getSharedPreferences("ghabper",MODE_PRIVATE);
                SharedPreferences.Editor edit = pref.edit();
                edit.putString("BookmarkAny", config.bookmarks);
                edit.commit();
            }
            catch (JSONException ex){
                // If config.bookmarks is not a valid JSON array, neither the stored list nor the
                // button changes; the exception text is shown instead.
                Toast.makeText(AdvertisInformation.this,ex.toString(),Toast.LENGTH_LONG).show();
            }
        }else {
            // For signed-in users the server decides the new state, and the button is updated only
            // when addbookmarkTask gets a reply.
            new addbookmarkTask().execute(adrowid);
        }
    }
    public void getphone(View v){

    }
    public void getsms(View v){

    }
    public void getmail(View v){

    }
    public void getchat(View v){

        // Chat requires an account; the extras come from the fetched "chat" object, with "id"
        // taken from its "to" field and "title" from "namefamily".
        if(!config.user_rowid.equals("0")) {
            Intent i = new Intent(AdvertisInformation.this,ChatScreen.class);
            i.putExtra("id", chatid);
            i.putExtra("title", namefamily);
            i.putExtra("adtitle", chattitle);
            i.putExtra("myad", myad);
            i.putExtra("isblock", chatislock);
            i.putExtra("adrowid", rowid);
            i.putExtra("avatar", avatar);
            i.putExtra("adpic", adpic);
            i.putExtra("is_give", is_give);
            i.putExtra("count_recipt", count_recipt);
            startActivity(i);
        }else{
            Toast.makeText(this, "جت استفاده از سیستم چت شما باید عضو قاب مهربانی شوید.",Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Fetches the ad's summary for the id in strings[0] and updates the contact buttons, chat
     * fields and bookmark button from the reply.
     */
    private class getsendadTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The content is hidden and the spinner shown while loading; onPostExecute reverses
            // both whatever the outcome, including error strings.
            progressBar.setVisibility(View.VISIBLE);
            frm_liner.setVisibility(View.GONE);

        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                // config.path is the server base, so it must end with a slash for this join to
                // form a valid URL.
                url = new URL(config.path + "api/Get_post_smallinfo.php");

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
                // setDoInput and setDoOutput method depict handling of both send and receive
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Send parameters in the request body
                if (!strings[0].isEmpty()) {
                    // Form-encoded body, for example rowid=42&userid=0&type=1 for ad 42 and a user
                    // with no account.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", strings[0])
                            .appendQueryParameter("userid", config.user_rowid)
                            .appendQueryParameter("type", "1");
                    String query = builder.build().getEncodedQuery();
                    // Open connection for sending data
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(osr);
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // getOutputStream has already opened the connection, so this connect call has
                    // no further effect.
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }
            try {
                // A non-200 status returns "unsuccessful" and an IOException returns its text;
                // neither parses as JSON, so onPostExecute shows the parse error in a toast.
                int response_code = conn.getResponseCode();
                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line; JSON
                    // parsing does not depend on them.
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
                // Runs on both the success and the error paths of this block, releasing the
                // connection.
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            // Expects an object with a required "post" object and an optional "chat" object; any
            // missing key throws, which stops the rest of the updates below.
            Log.i("MainActivity", result);
            progressBar.setVisibility(View.GONE);
            frm_liner.setVisibility(View.VISIBLE);
            try {
                JSONObject post = new JSONObject(result);
                JSONObject jadinfo = post.getJSONObject("post");
                // Phone and SMS are hidden when showmobile is anything but "0" or type_ad is "1"
                // or "3"; for example showmobile "0" with type_ad "2" shows both.
                if (!jadinfo.getString("showmobile").equals("0") || jadinfo.getString("type_ad").equals("3") || jadinfo.getString("type_ad").equals("1")){
                    btnphone.setVisibility(View.GONE);
                    btnsms.setVisibility(View.GONE);
                }else {
                    btnphone.setVisibility(View.VISIBLE);
                    btnsms.setVisibility(View.VISIBLE);
                }
                // The number is shown in the labels and stored in mobile even when both buttons
                // are hidden.
                btnphone.setText("تماس با "+ jadinfo.getString("mobile"));
                btnsms.setText("ارسال پیامک به "+ jadinfo.getString("mobile"));
                mobile=jadinfo.getString("mobile");
                if(post.has("chat")) {
                    JSONObject chat = post.getJSONObject("chat");
                    chatid = chat.getString("to");
                    chattitle = chat.getString("title");
                    chatislock = chat.getString("isblock");
                    namefamily= chat.getString("namefamily");
                    myad= chat.getString("myad");
                    rowid= chat.getString("rowid");
                    avatar= chat.getString("avatar");
                    adpic= chat.getString("adpic");
                    is_give=chat.getString("is_give");
                    count_recipt=chat.getString("count_recipt");

                }
                // Guests get their bookmark state from the local list using the same quoted-id
                // match as addfav; signed-in users get it from the server's "isbookmark" flag,
                // where "0" means not bookmarked.
                if(Integer.valueOf(config.user_rowid) == 0){
                    JSONArray list = new JSONArray(config.bookmarks);
                    if(list.toString().contains("\"" + adrowid + "\"")) {

                        btnfav.setText("از لیست نشان شده ها حذف گردد.");
                        btnfav.setTextColor(getResources().getColor(R.color.colorGreen));
                    }
                    else {
                        btnfav.setText("نشان کن تا بعدا تماس بگیرم.");
                        btnfav.setTextColor(getResources().getColor(R.color.colorblack));
                    }
                }else {
                    if (jadinfo.getString("isbookmark").equals("0")){
                        btnfav.setText("نشان کن تا بعدا تماس بگیرم.");
                        btnfav.setTextColor(getResources().getColor(R.color.colorblack));
                    }else{
                        btnfav.setText("از لیست نشان شده ها حذف گردد.");
                        btnfav.setTextColor(getResources().getColor(R.color.colorGreen));
                    }
                }
                // A count_give of 0 hides every contact button and shows the alarm_count panel;
                // this runs after the earlier visibility choice, so it takes precedence.
                if(Integer.valueOf(jadinfo.getString("count_give")) == 0){
                    btnphone.setVisibility(View.GONE);
                    btnsms.setVisibility(View.GONE);
                    btnchat.setVisibility(View.GONE);
                    btnemail.setVisibility(View.GONE);
                    alarm_count.setVisibility(View.VISIBLE);
                }
            }catch (JSONException ex){
                Toast.makeText(AdvertisInformation.this,ex.toString(),Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Sends the bookmark toggle for the id in strings[0] and the current user; it uses the same
     * request and response handling as getsendadTask but without a type parameter or loading UI.
     */
    private  class addbookmarkTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                url = new URL(config.path + "api/Add_Bookmark.php");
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
                // setDoInput and setDoOutput method depict handling of both send and receive
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Send parameters in the request body
                if (!strings[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", strings[0])
                            .appendQueryParameter("userid", config.user_rowid);
                    String query = builder.build().getEncodedQuery();
                    // Open connection for sending data
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(osr);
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
                    InputStreamReader isr = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isr);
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
            Log.i("MainActivity", result);
            try {
                JSONObject post = new JSONObject(result);
                JSONObject jadinfo = post.getJSONObject("post");
               // A status of "0" means the server removed the bookmark; any other value means it
               // was added. The toast and the button follow that value.
               if (jadinfo.getString("status").equals("0")) {
                   Toast.makeText(AdvertisInformation.this, "از لیست علاقمندیها حذف گردید." ,Toast.LENGTH_LONG).show();
                   btnfav.setText("نشان کن تا بعدا تماس بگیرم.");
                   btnfav.setTextColor(getResources().getColor(R.color.colorblack));
               }
               else {
                   Toast.makeText(AdvertisInformation.this, "به لیست علاقمندیها اضافه گردید." ,Toast.LENGTH_LONG).show();
                   btnfav.setText("از لیست نشان شده ها حذف گردد.");
                   btnfav.setTextColor(getResources().getColor(R.color.colorGreen));
               }

            }catch (JSONException ex){
                Toast.makeText(AdvertisInformation.this,ex.toString(),Toast.LENGTH_LONG).show();
            }
        }
    }
}
