/*
 * Shows the logged-in user's messages in a pull-to-refresh list, backed by the allItem list it
 * shares with a MessageUserCard adapter. onCreate copies saved login and preference values into
 * config, then starts getpostTask. That task POSTs config.user_rowid to the messages endpoint and,
 * back on the main thread, parses the JSON "post" array into message_filde items appended to
 * allItem. A refresh clears allItem and runs the same task again. When the adapter reports a
 * swiped-open row, delete drops the matching items locally and starts deletepostTask, which POSTs
 * the user and row ids and reports the server's status in a toast.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ir.draralia.magic.ghab.ObservableScrollView;
import ir.draralia.magic.ghab.R;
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
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Message_User extends AppCompatActivity {

    private MessageUserCard adapter;
    /**
     * Handed to the adapter at construction. Adding to or removing from this list, followed by
     * notifyDataSetChanged, is how the visible rows change.
     */
    public ArrayList<message_filde> allItem;
    private ListView my_recycler_view;
    private ProgressBar morebar;
    private SwipeRefreshLayout swipeContainer;
    private SharedPreferences sharedpreferences;

    private ObservableScrollView mNestedScrollView;

    /**
     * Both values are in milliseconds, as the HttpURLConnection setters take them: 10 seconds to
     * connect and 15 seconds to wait for data.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    private FrameLayout alarm_box;
    public Message_User() {
        this.allItem = new ArrayList<message_filde>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message__user);


        sharedpreferences = getSharedPreferences("ghabper",this.MODE_PRIVATE);

        config.readLogin(sharedpreferences);
        // lastVisit and BookmarkAny are copied into config only when stored, so config keeps its
        // current values on a first run.
        if(sharedpreferences.contains("lastVisit"))
            config.lastVisit=sharedpreferences.getString("lastVisit","");
        if(sharedpreferences.contains("BookmarkAny"))
            config.bookmarks=sharedpreferences.getString("BookmarkAny","");


        morebar =(ProgressBar)findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainermain);
        alarm_box =(FrameLayout)findViewById(R.id.alarm_box);
        // The task starts before the adapter is attached. This works because onPostExecute is
        // posted to the main thread and so runs only after onCreate has returned, by which point
        // adapter and alarm_box exist.
        new getpostTask().execute(config.user_rowid);

        adapter = new MessageUserCard(this, allItem);
        my_recycler_view =(ListView)findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setAdapter(adapter);
        swipeContainer.setRefreshing(false);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first stops a reload from appending a second copy of every message,
                // since onPostExecute only ever adds to allItem.
                allItem.clear();
                adapter.notifyDataSetChanged();
                new getpostTask().execute(config.user_rowid);
                swipeContainer.setEnabled(true);
            }
        });

        my_recycler_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                message_filde select =adapter.getItem(position);
                // A statusad of "1" opens show_post with the key IdPost. Any other value opens
                // Edit_advertis with the key id. Both carry adrowid.
                if(select.statusad.equals("1")) {
                    Intent  activity_show= new Intent(view.getContext(), show_post.class);
                    activity_show.putExtra("IdPost",(select.adrowid.toString()));
                    startActivity(activity_show);
                }
                else
                {
                    Intent  activity_show= new Intent(view.getContext(), Edit_advertis.class);
                    activity_show.putExtra("id",(select.adrowid.toString()));
                    startActivity(activity_show);
                }
            }
        });
        // Cancels this app's notification with id 1 whenever the screen is created.
        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(1);

        Button btnexit = (Button)findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // The base context is wrapped by Calligraphy for fonts. MultiDex is installed here because
        // attachBaseContext runs before onCreate.
        MultiDex.install(this);
    }
    private class getpostTask extends AsyncTask<String, String, String> {

        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... strings) {
            // Returned when the server answers with any status other than 200, for example 500.
            // That text is not JSON, so onPostExecute ends in the JSONException toast, as it does
            // for the exception strings returned below.
            String result = "unsuccessful";
            try {

                String u = config.path+"api/Get_Message_User.php";
                url = new URL(u);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder;
                // The form-encoded body is written only for a non-empty id. For example, an id of
                // "12" sends rowid=12.
                if (!strings[0].isEmpty()) {
                    builder = new Uri.Builder()
                            .appendQueryParameter("rowid", strings[0]);

                    String query = builder.build().getEncodedQuery();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer1 = new BufferedWriter(writer);
                    writer1.write(query);
                    writer1.flush();
                    writer1.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                // getResponseCode sends the request if it has not gone out yet. Only a 200 reply's
                // body is read, with its lines joined without separators, which is harmless for
                // JSON.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(input);
                    BufferedReader streamReader1 = new BufferedReader(reader);
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String msg;
                    while ((msg = streamReader1.readLine()) != null) {
                        responseStrBuilder.append(msg);
                    }
                    return responseStrBuilder.toString();
                } else {
                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Reached on every path once the connection has been opened, including read
                // errors.
                conn.disconnect();
            }
        }

        /**
         * Runs on the main thread, so it may touch views and allItem directly. The progress bar
         * and refresh spinner are stopped before parsing, so they also stop when parsing fails.
         */
        protected void onPostExecute(String result) {
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);

            try {
                Log.i("MainActivity", result);
                JSONObject response = new JSONObject(result);

                // A non-empty "post" string is parsed as a JSON array, such as
                // [{"rowid":"5",...}]. Each object needs all nine keys read below, or getString
                // throws and the error is toasted. Items parsed before the failing one remain in
                // allItem. An empty "post" string shows alarm_box instead.
                if(!response.getString("post").isEmpty()) {

                    JSONArray jArray = new JSONArray(response.getString("post"));
                    if(jArray.length()>0)
                        alarm_box.setVisibility(View.VISIBLE);
                    else
                        alarm_box.setVisibility(View.GONE);

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObject = jArray.getJSONObject(i);
                        message_filde t = new message_filde();
                        t.rowid = jsonObject.getString("rowid");
                        t.title = jsonObject.getString("title");
                        t.description = jsonObject.getString("description");
                        t.status = jsonObject.getString("status");
                        t.datesend = jsonObject.getString("datesend");
                        t.timesend = jsonObject.getString("timesend");
                        t.statusad= jsonObject.getString("statusad");
                        t.picture= jsonObject.getString("picture");
                        t.adrowid= jsonObject.getString("adrowid");



                        allItem.add(t);
                    }
                    // Whenever "post" is non-empty, the box ends hidden here, whatever the array
                    // length set above.
                    alarm_box.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                else
                    alarm_box.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                Toast.makeText(Message_User.this, e.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Called by MessageUserCard after a row is swiped fully open. It removes items whose rowid
     * matches from allItem before the server answers, so the row disappears at once. It then sends
     * the user id and message id to the server and shows alarm_box once the list is empty.
     */
    public void delete( String rowid) {
        for(int i=0;i<allItem.size();i++)
            if(allItem.get(i).rowid.equals(rowid))
            {
                allItem.remove(i);
            }
        new deletepostTask().execute(config.user_rowid,rowid);
        adapter.notifyDataSetChanged();
        if(allItem.size()<=0)
            alarm_box.setVisibility(View.VISIBLE);

    }
    /**
     * Uses the same request pattern as getpostTask against the delete endpoint. The body is sent
     * only for a non-empty user id; for example, user "7" and row "42" give u=7&rowid=42.
     */
    private class deletepostTask extends AsyncTask<String, String, String> {

        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... strings) {
            String result = "unsuccessful";
            try {

                String u = config.path+"api/Delete_Message.php";
                url = new URL(u);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                Uri.Builder builder;
                if (!strings[0].isEmpty()) {
                    builder = new Uri.Builder()
                            .appendQueryParameter("u", strings[0])
                            .appendQueryParameter("rowid", strings[1]);

                    String query = builder.build().getEncodedQuery();
                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer1 = new BufferedWriter(writer);
                    writer1.write(query);
                    writer1.flush();
                    writer1.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                // As in getpostTask, a non-200 reply yields "unsuccessful" and an I/O failure
                // yields the exception text, neither of which parses as JSON.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(input);
                    BufferedReader streamReader1 = new BufferedReader(reader);
                    StringBuilder responseStrBuilder = new StringBuilder();

                    String msg;
                    while ((msg = streamReader1.readLine()) != null) {
                        responseStrBuilder.append(msg);
                    }
                    return responseStrBuilder.toString();
                } else {
                    return result;
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                conn.disconnect();
            }
        }

        /**
         * Any status other than "0" is taken as success, so "1" shows the success toast and "0"
         * shows the connection-error toast. A result that is not JSON, or one missing the status
         * key, ends in the exception toast instead.
         */
        protected void onPostExecute(String result) {

            try {
                JSONObject jsonObject = new JSONObject(result);
                String status = jsonObject.getString("status");

                if (!status.equals("0"))
                    Toast.makeText(Message_User.this, "حذف موفقیت آمیز بود.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(Message_User.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(Message_User.this, e.toString(), Toast.LENGTH_LONG).show();

            }

        }
    }
}
