/*
 * Shows a list of posts whose ids are kept as JSON array text in config.lastVisit, and lets rows
 * be removed. load_page binds the views and, when a network is available, starts getpostTask. That
 * task POSTs config.lastVisit as the rowid parameter and, back on the main thread, parses the
 * reply's post array into allItem, the list shown through post_card_any_ad. Pull-to-refresh and
 * the reload button repeat the fetch. delete drops a row at once, then deletepostTask removes that
 * id from config.lastVisit and saves the result to shared preferences.
 */
package ir.draralia.magic.ghab.components.anynomuse;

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
import ir.draralia.magic.ghab.posts_filde;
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

public class LastVisit extends AppCompatActivity {
    /**
     * alarm_box is the empty-state box, frm_error_internet is shown without a network, and
     * btn_reload_page calls load_page again.
     */
    private FrameLayout alarm_box, frm_error_internet, btn_reload_page;
    private post_card_any_ad adapter;
    private ListView my_recycler_view;
    private ProgressBar morebar;
    /**
     * Timeouts are in milliseconds: 15000 for reading and 10000 for connecting.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;
    private SwipeRefreshLayout swipeContainer;
    /**
     * The adapter holds this same list object, so every change needs notifyDataSetChanged to reach
     * the screen.
     */
    public ArrayList<posts_filde> allItem = new ArrayList<posts_filde>();
    private ObservableScrollView mNestedScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_last_visit);
        load_page();
    }

    /**
     * Called from onCreate and from the reload button. Each call finds the views again, creates a
     * new adapter over the same allItem and replaces the listeners.
     */
    private void load_page() {
        morebar = (ProgressBar) findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainermain);
        alarm_box = (FrameLayout) findViewById(R.id.alarm_box);
        frm_error_internet = (FrameLayout) findViewById(R.id.frm_error_internet);
        frm_error_internet.setVisibility(View.GONE);
        btn_reload_page = (FrameLayout) findViewById(R.id.btn_reload_page);
        config conf = new config();
        // Without a network only the error frame is shown. No request is started and the list
        // keeps what it already holds. A fetch appends, so the list is emptied before it.
        if (conf.isNetworkAvailable(LastVisit.this)) {
            allItem.clear();
            new getpostTask().execute(config.user_rowid);
        } else {
            frm_error_internet.setVisibility(View.VISIBLE);
        }
        // The adapter is assigned after the task starts. This works because onPostExecute runs on
        // the main thread only once load_page has returned.
        adapter = new post_card_any_ad(LastVisit.this, allItem);
        my_recycler_view = (ListView) findViewById(R.id.postslist_recycler_view);
        Log.i("Mainactivity", config.lastVisit);
        my_recycler_view.setAdapter(adapter);
        swipeContainer.setRefreshing(false);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                config conf = new config();
                if (conf.isNetworkAvailable(LastVisit.this)) {
                    // Clearing and notifying before the fetch empties the screen while the request
                    // is running.
                    allItem.clear();
                    adapter.notifyDataSetChanged();
                    new getpostTask().execute(config.user_rowid);
                    swipeContainer.setEnabled(true);
                } else {
                    frm_error_internet.setVisibility(View.VISIBLE);
                }
            }
        });

        my_recycler_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The row's rowid goes to show_post under the "IdPost" extra.
                posts_filde item = adapter.getItem(position);
                Intent showPost = new Intent(view.getContext(), show_post.class);
                showPost.putExtra("IdPost", item.rowid.toString());
                startActivity(showPost);
            }
        });

        Button btnexit = findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        btn_reload_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                load_page();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context for its fonts and MultiDex is installed before
        // onCreate.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Removes matching rows from allItem by index and refreshes the list right away. The stored
     * lastVisit text is changed afterwards in deletepostTask.onPostExecute.
     */
    public void delete(String del_rowid) {
        for (int k = 0; k < allItem.size(); k++) {
            if (allItem.get(k).rowid.equals(del_rowid)) {
                allItem.remove(k);
            }
        }

        new deletepostTask().execute(del_rowid);
        adapter.notifyDataSetChanged();
        // An emptied list shows the empty-state box.
        if (allItem.size() <= 0) {
            alarm_box.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Takes config.user_rowid and produces either the reply body or an error text, which
     * onPostExecute parses into rows on the main thread.
     */
    private class getpostTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                // The URL is config.path followed by the endpoint name, so config.path must supply
                // the trailing slash.
                String surl = config.path + "api/Get_Post_List_any.php";
                url = new URL(surl);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return ex.toString();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // arg0[0] only gates the body. An empty user id sends the POST with no body,
                // because getResponseCode connects by itself.
                if (arg0[0].isEmpty()) {

                } else {
                    // The body holds the lastVisit array text. For example, ["7"] becomes
                    // rowid=%5B%227%22%5D after form encoding.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", config.lastVisit);

                    String query = builder.build().getEncodedQuery();
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return ex.toString();
            }
            try {
                // A non-200 status returns "unsuccessful", while a 200 returns the body with its
                // line breaks removed.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                } else {
                    return ("unsuccessful");
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                return ex.toString();
            } finally {
                // disconnect runs after every outcome of this block, including exceptions.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Both spinners are stopped before parsing, so they stop even when parsing fails.
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            JSONObject jsonObject = null;
            try {
                Log.i("MainActivity", result);

                // Non-JSON text, such as an exception string, throws JSONException here and ends
                // up in the long toast.
                jsonObject = new JSONObject(result);
                // The post value is read as text and parsed again. "" counts as an empty result
                // and shows the alarm box.
                if (!jsonObject.getString("post").equals("")) {
                    JSONArray PostObjects = new JSONArray(jsonObject.getString("post"));

                    if (PostObjects.length() > 0) {
                        alarm_box.setVisibility(View.GONE);
                    } else {
                        alarm_box.setVisibility(View.VISIBLE);
                    }
                    // A missing key in any element throws midway, leaving the earlier rows in
                    // allItem without notifying the adapter.
                    for (int i = 0; i < PostObjects.length(); i++) {
                        JSONObject PostObject = PostObjects.getJSONObject(i);
                        posts_filde post = new posts_filde();
                        post.rowid = PostObject.getString("rowid");
                        post.linkt = PostObject.getString("linkt");
                        post.title = PostObject.getString("title");
                        post.type_ad = PostObject.getString("type_ad");
                        post.city = PostObject.getString("city");
                        post.showcity = PostObject.getString("showcity");
                        post.datediff = PostObject.getString("datediff");
                        post.dateentry = PostObject.getString("dateentry");
                        post.dateentry = PostObject.getString("dateentry");
                        post.picture = PostObject.getString("picture");
                        post.titleshop = PostObject.getString("titleshop");
                        post.isvideo = PostObject.getString("isvideo");
                        post.tpost = PostObject.getString("tpost");

                        allItem.add(post);
                    }
                    alarm_box.setVisibility(PostObjects.length() > 0 ? View.GONE : View.VISIBLE);
                    adapter.notifyDataSetChanged();
                } else {
                    alarm_box.setVisibility(View.VISIBLE);
                }
            } catch (JSONException ex) {
                Toast.makeText(LastVisit.this, ex.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Makes no request: doInBackground hands back the id it was given, so onPostExecute gets the
     * same del_rowid.
     */
    private class deletepostTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {
            try {
                return arg0[0];
            } catch (Exception ex) {
                ex.printStackTrace();
                return ex.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {

            try {
                // The error branch can only be reached when the id passed to delete is "0".
                if (!result.equals("0")) {
                    Toast.makeText(LastVisit.this, "حذف موفقیت آمیز بود.", Toast.LENGTH_SHORT).show();
                    JSONArray tmp = new JSONArray(config.lastVisit);
                    // The text check gates the rebuild. Entries are then kept unless they equal
                    // the id string, so non-String entries are always kept.
                    if (tmp.toString().contains(result)) {

                        JSONArray lastVisit = new JSONArray();
                        for (int z = 0; z < tmp.length(); z++) {
                            if (!tmp.get(z).equals(result))
                                lastVisit.put(tmp.get(z));
                        }

                        config.lastVisit = lastVisit.toString();
                        SharedPreferences prefs = getApplicationContext().getSharedPreferences("ghabper", Context.MODE_PRIVATE);
                        SharedPreferences.Editor shprefEditor = prefs.edit();
                        // The filtered array goes into config.lastVisit and is saved under
                        // "lastVisit" in "ghabper" with a synchronous commit, so later fetches and
                        // restarts use the shorter list.
                        shprefEditor.putString("lastVisit", config.lastVisit);
                        shprefEditor.commit();
                    }
                    Log.i("Mainactivity", config.lastVisit);
                } else {
                    Toast.makeText(LastVisit.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
                }
            } catch (Exception ex) {
                Toast.makeText(LastVisit.this, ex.toString(), Toast.LENGTH_LONG).show();
            }

        }
    }
}
