/*
 * Lists the member's bookmarks from a server call and lets the member open or remove each one.
 * onCreate wires the views, builds the adapter through newAdapter and calls reload. reload clears
 * the shared allItem list and, when the network is up, starts getpostTask, whose answer refills
 * allItem and toggles the empty-list box. delete removes matching rows locally and sends the
 * removal through deletepostTask. The list and type fields, newAdapter and open are what a
 * subclass changes to reuse this whole flow for another kind of bookmark.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.post_cardview_user_ad;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.posts_filde;
import ir.draralia.magic.ghab.show_post;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The member's bookmarked ads, kept on the server (api/Get_Post_List_any.php, list=bookmark_ad).
 * A row opens the ad; a swipe (post_cardview_user_ad calls delete) removes the bookmark on the
 * server. Get_Bookmark_User is the same screen for bookmarked users.
 */
public class Get_Bookmark_AD extends AppCompatActivity {
    private FrameLayout alarm_box, frm_error_internet;
    private ArrayAdapter<posts_filde> adapter;
    private ProgressBar morebar;
    private SwipeRefreshLayout swipeContainer;
    /**
     * Backs the adapter directly: every load and every removal edits this list and then calls
     * notifyDataSetChanged on the adapter.
     */
    public ArrayList<posts_filde> allItem = new ArrayList<posts_filde>();

    /** The list key of Get_Post_List_any.php and the bookmark type of Add_Bookmark.php. */
    protected String list = "bookmark_ad", type = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark_any);
        morebar = (ProgressBar) findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainermain);
        alarm_box = (FrameLayout) findViewById(R.id.alarm_box);
        frm_error_internet = (FrameLayout) findViewById(R.id.frm_error_internet);
        // Goes through newAdapter so a subclass can change the row type. The adapter must exist
        // before reload runs, because reload calls notifyDataSetChanged on it.
        adapter = newAdapter();
        ListView my_recycler_view = (ListView) findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setAdapter(adapter);
        reload();

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        findViewById(R.id.btn_reload_page).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                reload();
            }
        });
        my_recycler_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // open is overridden by Get_Bookmark_User, so this rowid is an ad id on this
                // screen and a user id on that one.
                startActivity(open(adapter.getItem(position).rowid));
            }
        });
        Button btnexit = findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    protected ArrayAdapter<posts_filde> newAdapter() {
        return new post_cardview_user_ad(this, allItem);
    }

    /** The screen a row opens. */
    protected Intent open(String rowid) {
        Intent intent = new Intent(this, show_post.class);
        intent.putExtra("IdPost", rowid);
        return intent;
    }

    private void reload() {
        frm_error_internet.setVisibility(View.GONE);
        // Cleared first because getpostTask only appends; without this, a refresh would list every
        // bookmark twice.
        allItem.clear();
        adapter.notifyDataSetChanged();
        if (new config().isNetworkAvailable(this)) {
            new getpostTask().execute(config.user_rowid);
        } else {
            // When offline, the spinner stops and the no-internet box offers btn_reload_page to
            // retry; no request is sent.
            swipeContainer.setRefreshing(false);
            frm_error_internet.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its fonts apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /** Called by the row adapter when a row is swiped open: drops the row and the bookmark on the server. */
    public void delete(String rowid) {
        // Walking from the end keeps the indices valid while removing, and it removes every row
        // with that rowid, not only the first. The row is gone locally before the server answers,
        // and it is not put back if the request fails.
        for (int k = allItem.size() - 1; k >= 0; k--)
            if (allItem.get(k).rowid.equals(rowid))
                allItem.remove(k);
        new deletepostTask().execute(rowid);
        adapter.notifyDataSetChanged();
        if (allItem.size() <= 0)
            alarm_box.setVisibility(View.VISIBLE);
    }

    private class getpostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... arg0) {
            // list is "bookmark_ad" here and "bookmark_user" in Get_Bookmark_User, so one endpoint
            // serves both screens.
            return config.post("Get_Post_List_any.php", new Uri.Builder()
                    .appendQueryParameter("userid", arg0[0]).appendQueryParameter("list", list));
        }

        @Override
        protected void onPostExecute(String result) {
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // An empty string under "post" means no bookmarks. Any other value must be an
                // array, or getJSONArray throws, the error text appears as a toast and the list
                // stays empty.
                if (!jsonObject.getString("post").equals("")) {
                    JSONArray PostObjects = jsonObject.getJSONArray("post");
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
                        post.picture = PostObject.getString("picture");
                        post.titleshop = PostObject.getString("titleshop");
                        post.isvideo = PostObject.getString("isvideo");
                        post.tpost = PostObject.getString("tpost");
                        allItem.add(post);
                    }
                    alarm_box.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else {
                    alarm_box.setVisibility(View.VISIBLE);
                }
            } catch (JSONException ex) {
                Toast.makeText(Get_Bookmark_AD.this, ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class deletepostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... arg0) {
            // type is "1" here and "2" in the subclass, which tells the server which kind of
            // bookmark to drop; action=delete makes this a removal.
            return config.post("Add_Bookmark.php", new Uri.Builder().appendQueryParameter("rowid", arg0[0])
                    .appendQueryParameter("userid", config.user_rowid).appendQueryParameter("type", type)
                    .appendQueryParameter("action", "delete"));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // Success is judged only by a "post" object being present in the answer. A body
                // that is not JSON, or has no such object, gives the connection-error toast.
                new JSONObject(result).getJSONObject("post");
                Toast.makeText(Get_Bookmark_AD.this, "حذف موفقیت آمیز بود.", Toast.LENGTH_SHORT).show();
            } catch (JSONException ex) {
                Toast.makeText(Get_Bookmark_AD.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
            }
        }
    }
}
