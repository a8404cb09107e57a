/*
 * Shows the message thread of one support ticket and lets the user post replies to it. onCreate
 * reads the ticket id and title from the launching intent, binds the shared allItem list to a
 * TicketCardView list, starts one getpostTask with typeload "0", then schedules a Timer that
 * starts another getpostTask with "1" every 2000 ms. The send button posts the typed text through
 * sendmsgTask. Both tasks POST form-encoded fields to a PHP endpoint under config.path and, back
 * on the main thread, parse a "chat" array into Tikect_Filde items appended to allItem before
 * refreshing the adapter. The timer is cancelled on back press and in onDestroy.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.ticket.TicketCardView;
import ir.draralia.magic.ghab.components.ticket.Tikect_Filde;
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
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class TicketSender extends AppCompatActivity{

    //timeouts in milliseconds for server requests.
    public static final int CONNECTION_TIMEOUT = 10000, READ_TIMEOUT = 15000;

    /**
     * Backing list handed to the adapter by reference, so the tasks update the list view just by
     * appending here and calling notifyDataSetChanged; this class only adds items and never
     * removes or deduplicates them.
     */
    public ArrayList<Tikect_Filde> allItem=new ArrayList<Tikect_Filde>();
    private ListView my_recycler_view;
    private TicketCardView adapter;
    /**
     * ticket_rowid comes from the "IdTk" extra and is sent as the ticket_rowid field by both
     * tasks; ticket_title is only shown in the header.
     */
    private String ticket_rowid,ticket_title;
    private ProgressBar bar;
    private Timer timer;
    private boolean isrun=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_sender);

        // The launching intent must carry extras with "IdTk" and "title"; with no extras at all b
        // is null and the next line throws.
        Bundle b = getIntent().getExtras();
        ticket_rowid= b.getString("IdTk");
        ticket_title=b.getString("title");
        TextView titlechat=findViewById(R.id.titlechat);
        titlechat.setText(ticket_title);
        //progressBar
        bar=findViewById(R.id.progressBar);
        // Stays visible until the first task of either kind reaches onPostExecute, which hides it
        // whatever the response was.
        bar.setVisibility(View.VISIBLE);

        adapter = new TicketCardView(TicketSender.this,allItem);
        my_recycler_view = findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setFocusable(false);
        my_recycler_view.setAdapter(adapter);

        final EditText txtmsg=findViewById(R.id.txtmsg);

        FrameLayout btnsendmsg=findViewById(R.id.btnsendmsg);
        btnsendmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Only the exact empty string is skipped; text made only of spaces is still
                    // sent.
                    if(!txtmsg.getText().toString().equals("")) {
                        new sendmsgTask().execute(config.user_rowid, ticket_rowid, txtmsg.getText().toString());
                        // Clearing is safe right after execute because the task already received
                        // the message as a String argument.
                        txtmsg.setText("");
                    }

                }catch (Exception e) {Toast.makeText(TicketSender.this, e.toString(), Toast.LENGTH_LONG).show();}
            }
        });

        // Initial load uses typeload "0"; every later poll from the timer uses "1".
        new getpostTask().execute(config.user_rowid,ticket_rowid,"0");

        timer = new Timer();
        TimerTask task = new TimerTask() {
            // Runs on the Timer's own thread, and each tick starts a new task without waiting for
            // the previous one, so with slow responses several polls can be in flight at once.
            public void run() {
                new getpostTask().execute(config.user_rowid,ticket_rowid,"1");
            }
        };
        // Delay 0 and period 2000 ms: the first poll starts right after the initial load, then one
        // every two seconds until cancel.
        timer.schedule(task,0,2000);
    }

    @Override
    public void onBackPressed() {
        // Stops the polling before the activity finishes so no new tasks are started for a closing
        // screen.
        timer.cancel();
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // However the screen closes, the polls stop with it.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper goes around the base context so font settings apply to this
        // activity's views; MultiDex is then installed on the activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }



    /**
     * Arguments are user id, ticket id and message text; doInBackground returns the response body
     * on HTTP 200, "unsuccessful" on any other status, or an exception's text, and every one of
     * these reaches onPostExecute.
     */
    private class sendmsgTask extends AsyncTask<String, String, String> {

        URL url = null;

        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Create URL
            try {
                String link=config.path + "api/Add_Ticket.php";
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();return e.toString();
            }
            // Build Connection.
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT); // 15 seconds
                conn.setConnectTimeout(CONNECTION_TIMEOUT); // 10 seconds
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The user id argument only decides whether a body is written; the "u" field
                // itself is taken from config.user_rowid. With an empty first argument no body is
                // sent and the request goes out bare at getResponseCode.
                if(!strings[0].isEmpty()){
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("u", config.user_rowid)
                            .appendQueryParameter("ticket_rowid", strings[1])
                            .appendQueryParameter("message", strings[2]);
                    // Produces a percent-encoded form body such as u=5&ticket_rowid=12&message=hi,
                    // then written as UTF-8.
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer2 = new BufferedWriter(writer);
                    writer2.write(query);
                    writer2.flush();
                    writer2.close();
                    os.close();

                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }
            // Get Response
            try {
                // If connect was never called, getResponseCode opens the connection and sends the
                // request itself.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isw);
                    StringBuilder result = new StringBuilder();
                    String inputStr;
                    // readLine strips line breaks, so a multi-line body arrives as one
                    // concatenated string.
                    while ((inputStr = reader.readLine()) != null)
                        result.append(inputStr);
                    // Pass data to onPostExecute method
                    return result.toString();
                }else{return"unsuccessful";}
            } catch (IOException e) {e.printStackTrace();return e.toString();
            }finally {conn.disconnect();}
        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);
            try {
                Log.i("MainActivity", result);
                // "[]" means nothing to add; "unsuccessful" or exception text fails to parse as
                // JSONObject and ends in the toast below.
                if (!result.equals("[]")) {
                    JSONObject jobject = new JSONObject(result);
                    if (jobject.has("chat")) {
                        // getString returns a JSON array value as its text, which is parsed again
                        // here into a JSONArray.
                        JSONArray array = new JSONArray(jobject.getString("chat"));
                        for (int i = 0; i < array.length(); i++) {
                            // Every element must carry all seven keys; a missing one throws
                            // mid-loop, items added before it stay in allItem, and the adapter is
                            // not notified.
                            JSONObject jsonItem = array.getJSONObject(i);
                            Tikect_Filde item = new Tikect_Filde();
                            item.rowid = jsonItem.getString("rowid");
                            item.description = jsonItem.getString("description");
                            item.dateentry = jsonItem.getString("dateentry");
                            item.timeentry = jsonItem.getString("timeentry");
                            item.namefamily = jsonItem.getString("namefamily");
                            item.orin = jsonItem.getString("orin");
                            item.avatar = jsonItem.getString("avatar");
                            allItem.add(item);
                        }
                        adapter.notifyDataSetChanged();
                        // Jumps to the newest row, e.g. with 12 rows to position 11, so the reply
                        // just sent is in view.
                        my_recycler_view.setSelection(my_recycler_view.getCount() - 1);
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(TicketSender.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }


    /**
     * Same request and parsing as sendmsgTask but against Get_Ticket.php with a "typeload" field
     * instead of "message", and it does not scroll the list after adding rows.
     */
    private class getpostTask extends AsyncTask<String, String, String> {

        URL url = null;

        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {

            // Create URL
            try {
                String link=config.path + "api/Get_Ticket.php";
                url = new URL(link);
            } catch (MalformedURLException e) {
                e.printStackTrace();return e.toString();
            }
            // Build Connection.
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT); // 15 seconds
                conn.setConnectTimeout(CONNECTION_TIMEOUT); // 10 seconds
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                if(!strings[0].isEmpty()){
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("u", config.user_rowid)
                            .appendQueryParameter("ticket_rowid", strings[1])
                            .appendQueryParameter("typeload", strings[2]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer2 = new BufferedWriter(writer);
                    writer2.write(query);
                    writer2.flush();
                    writer2.close();
                    os.close();

                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }
            // Get Response
            try {
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isw);
                    StringBuilder result = new StringBuilder();
                    String inputStr;
                    while ((inputStr = reader.readLine()) != null)
                        result.append(inputStr);
                    // Pass data to onPostExecute method
                    return result.toString();
                }else{return"unsuccessful";}
            } catch (IOException e) {e.printStackTrace();return e.toString();
            }finally {conn.disconnect();}
        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);
            try {
                Log.i("MainActivity", result);
                // Each poll's parsed rows are appended as they come, so what accumulates depends
                // entirely on which rows the server returns for typeload "1".
                if (!result.equals("[]")) {
                    JSONObject jobject = new JSONObject(result);
                    if (jobject.has("chat")) {
                        JSONArray array = new JSONArray(jobject.getString("chat"));
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonItem = array.getJSONObject(i);
                            Tikect_Filde item = new Tikect_Filde();
                            item.rowid = jsonItem.getString("rowid");
                            item.description = jsonItem.getString("description");
                            item.dateentry = jsonItem.getString("dateentry");
                            item.timeentry = jsonItem.getString("timeentry");
                            item.namefamily = jsonItem.getString("namefamily");
                            item.orin = jsonItem.getString("orin");
                            item.avatar = jsonItem.getString("avatar");
                            allItem.add(item);
                        }
                        adapter.notifyDataSetChanged();
                        if(!isrun) {
                            isrun=true;
                        }
                    }
                }
            } catch (JSONException e) {
                Toast.makeText(TicketSender.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
