/*
 * Shows a paged, searchable list of posts for the category filter held in config's C_ fields.
 * Every restart (first view, clear, search, pull-to-refresh, a returned result) empties allItem,
 * sets istype to "0", blocks paging and starts getpostTask with the current key, istype, datestart
 * and timestart. The task POSTs those values with config.C_mkey to Get_post.php. onPostExecute
 * appends the posts, stores the reply's date and time as the cursor, sets istype to "1" and
 * unblocks paging. Scrolling near the end then asks for the next page with that cursor, and
 * replies whose request no longer matches the current fields are dropped.
 */
package ir.draralia.magic.ghab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.components.userpanel.UserProfile;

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

public class fragment_cate_show extends Fragment {
    /**
     * Timeouts in milliseconds for getpostTask: 10 s to connect, 15 s between reads.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    /**
     * Backing list of adapter; it is cleared on each restart and only grows in onPostExecute,
     * which runs on the main thread.
     */
    public ArrayList<posts_filde> allItem = new ArrayList<posts_filde>();
    private post_cardview adapter;
    /**
     * True while a page request is in flight or after a reply brought no posts; the scroll
     * listener starts a request only when it is false, so scrolling cannot start a second page
     * request before the first one's reply arrives.
     */
    private boolean loadMoreBlocked = true;
    private String cat = "0";
    /**
     * Set to "0" on every restart and to "1" once a reply has set the cursor; it is sent as the
     * istype parameter and compared in onPostExecute along with key, datestart and timestart.
     */
    private String istype = "0";
    /**
     * Cursor taken from the last reply's additional.date and additional.time; empty until the
     * first reply that carries posts.
     */
    private String datestart = "";
    private String timestart = "";
    /**
     * Current search text; empty means no text search. It lives on the fragment, so it survives a
     * recreated view.
     */
    private String key = "";
    private ProgressBar bar;
    private ProgressBar morebar;
    private Integer lastFirstVisibleItem = 0;
    private ListView my_recycler_view;
    private TextView titleshearch;
    private Button btncleartxtsearch;
    private Button btnfillter;
    private FloatingActionButton floatingadd;
    private SwipeRefreshLayout swipeContainer;
    private EditText txtfillter;
    private FrameLayout alarm_box;
    private ObservableScrollView mNestedScrollView;
    private View v;

    public fragment_cate_show() {
    }

    public static fragment_cate_show newInstance(String cat, String istype) {
        fragment_cate_show fragment = new fragment_cate_show();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.fragment_fragment_cate_show, container, false);
        bar = (ProgressBar) v.findViewById(R.id.progressBar);
        morebar = (ProgressBar) v.findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainermain);
        alarm_box = (FrameLayout) v.findViewById(R.id.alarm_box);
        txtfillter = (EditText) v.findViewById(R.id.txtfillter);
        titleshearch = (TextView) v.findViewById(R.id.titleshearch);
        floatingadd = (FloatingActionButton) v.findViewById(R.id.floatingadd);
        floatingadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), NewPost.class));
            }
        });

        // Kept so the search box's right margin can be widened while the clear button shows and
        // set back to zero when it hides.
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) txtfillter.getLayoutParams();

        btnfillter = (Button) v.findViewById(R.id.btnfillter);
        btnfillter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i2 = new Intent(view.getContext(), CatMainFillter.class);
                // Started from the activity with request code 2002, so its result reaches the
                // activity first; this fragment's onActivityResult reloads on any RESULT_OK it is
                // handed.
                getActivity().startActivityForResult(i2, 2002);

            }
        });
        btncleartxtsearch = (Button) v.findViewById(R.id.btncleartxtsearch);
        btncleartxtsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing drops the search text and the cursor, sets istype to "0" and then asks
                // for a fresh first page.
                key = "";
                txtfillter.setText("");
                allItem.clear();
                adapter.notifyDataSetChanged();
                istype = "0";
                loadMoreBlocked = true;
                datestart = "";
                timestart = "";
                new getpostTask().execute(key, istype, datestart, timestart);
                swipeContainer.setRefreshing(true);
                btncleartxtsearch.setVisibility(View.GONE);
                // The margin goes back to 0 because the clear button is hidden again.
                params.rightMargin = todp(0);
                txtfillter.setLayoutParams(params);
            }
        });
        // The first load shows only this centered bar; the swipe indicator is switched off further
        // down.
        bar.setVisibility(View.VISIBLE);
        adapter = new post_cardview(getContext(), allItem);
        my_recycler_view = (ListView) v.findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setAdapter(adapter);
        allItem.clear();
        adapter.notifyDataSetChanged();
        istype = "0";
        loadMoreBlocked = true;
        datestart = "";
        timestart = "";
        // The initial request uses whatever key the fragment still holds, which is the last search
        // if the view is being recreated.
        new getpostTask().execute(key, istype, datestart, timestart);

        titleshearch.setText(config.C_titlehomelist);
        // C_isflter above zero means a category filter is set, which the selected filter icon
        // shows.
        if (config.C_isflter > 0) {
            btnfillter.setBackground(getResources().getDrawable(R.drawable.ic_filterselect));
        } else {
            btnfillter.setBackground(getResources().getDrawable(R.drawable.ic_filter));
        }
        swipeContainer.setRefreshing(false);
        //Refresh Main Page=================================================
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                allItem.clear();
                adapter.notifyDataSetChanged();
                // Pull-to-refresh restarts from istype "0" but, unlike the other restarts, keeps
                // datestart and timestart, and those values go out with this request.
                istype = "0";
                loadMoreBlocked = true;
                new getpostTask().execute(key, istype, datestart, timestart);
                swipeContainer.setRefreshing(true);
            }
        });
        my_recycler_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //show Post
                posts_filde post_show = adapter.getItem(position);
                // tpost "0" opens the post screen and any other value opens a user profile; both
                // receive the post's rowid as the extra "IdPost".
                if (post_show.tpost.equals("0")) {
                    Intent i = new Intent(view.getContext(), show_post.class);
                    i.putExtra("IdPost", post_show.rowid);
                    startActivity(i);
                } else {
                    Intent i = new Intent(view.getContext(), UserProfile.class);
                    i.putExtra("IdPost", post_show.rowid);
                    startActivity(i);
                }
            }
        });

        my_recycler_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                //What is the bottom item that is visible
                int lastInScreen = firstVisibleItem + visibleItemCount;

                Log.i("Ghab", "swipe Container State : " + Integer.toString(firstVisibleItem));

                lastFirstVisibleItem = firstVisibleItem;
                // Checked only when a row is laid out, so an empty list leaves the refresh gesture
                // as it was.
                if (my_recycler_view.getChildAt(0) != null) {
                    Log.i("Ghab", "swipe Container : " + Boolean.toString(firstVisibleItem == 0));
                    // Pull-to-refresh is allowed only while row 0 is the first visible row, so a
                    // downward swipe elsewhere scrolls the list instead.
                    swipeContainer.setEnabled(firstVisibleItem == 0);
                }

                // Loads the next page when fewer than 3 rows lie below the visible ones: with 20
                // rows, first visible 10 and 8 visible, lastInScreen is 18 and 20 - 18 = 2, so a
                // request starts if paging is not blocked.
                if ((totalItemCount - lastInScreen) < 3 && !loadMoreBlocked) {
                    Log.i("MainActivity", "get Posts");
                    loadMoreBlocked = true;
                    morebar.setVisibility(View.VISIBLE);
                    new getpostTask().execute(key, istype, datestart, timestart);
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }
        });

        txtfillter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's search action is handled; the keyboard is hidden and focus
                // is dropped before any reload.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    try {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        txtfillter.clearFocus();

                        // An empty box does nothing and returns false, leaving the current list
                        // and key in place.
                        if (!txtfillter.getText().toString().equals("")) {

                            key = txtfillter.getText().toString();
                            allItem.clear();
                            adapter.notifyDataSetChanged();
                            istype = "0";
                            loadMoreBlocked = true;
                            datestart = "";
                            timestart = "";
                            new getpostTask().execute(key, istype, datestart, timestart);
                            swipeContainer.setRefreshing(true);
                            btncleartxtsearch.setVisibility(View.VISIBLE);
                            // Makes room for the clear button that is now visible: 35 dp, which is
                            // 70 px at density 2.
                            params.rightMargin = todp(35);
                            txtfillter.setLayoutParams(params);
                            handled = true;
                        }
                    } catch (Exception ex) {
                        Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_LONG).show();
                    }
                }
                // Returning true tells the editor that the action was consumed.
                return handled;
            }
        });
        Typeface custom_font = Typeface.createFromAsset(getContext().getAssets(), "fonts/sans_medium.ttf");
        titleshearch.setTypeface(custom_font);
        return v;

    }

    /**
     * Converts dp to pixels by the screen density and drops the fraction: 35 dp at density 1.5
     * gives 52.
     */
    private int todp(Integer dp)
    {
        final float scale = getResources().getDisplayMetrics().density;
        return (int)((float)dp * scale);
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        // Any successful result, whatever its request code, restarts the list and rereads the
        // title and filter icon from config's C_ fields.
        if (resultCode == Activity.RESULT_OK) {
            allItem.clear();
            adapter.notifyDataSetChanged();
            istype = "0";
            loadMoreBlocked = true;
            datestart = "";
            timestart = "";
            new getpostTask().execute(key, istype, datestart, timestart);
            swipeContainer.setRefreshing(true);

            titleshearch.setText(config.C_titlehomelist);
            if (config.C_isflter > 0) {
                btnfillter.setBackground(getResources().getDrawable(R.drawable.ic_filterselect));
            } else {
                btnfillter.setBackground(getResources().getDrawable(R.drawable.ic_filter));
            }
        }
    }

    private class getpostTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;
        /**
         * The parameters this request was started with, kept for the staleness check in
         * onPostExecute.
         */
        String[] asked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            asked = params;
            try {
                // place goes in the URL; the other values go in the POST body.
                String url_path = config.path + "api/Get_post.php?place=" + config.place;
                url = new URL(url_path);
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
                // istype is always "0" or "1" at every call site here, so the body is written on
                // every request.
                if (!params[1].isEmpty()) {
                    // filter carries config.C_mkey: the category JSON that
                    // fragment_categorys.ShowResult builds, or an empty string if none has been
                    // built yet.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("query", params[0])
                            .appendQueryParameter("istype", params[1])
                            .appendQueryParameter("datestart", params[2])
                            .appendQueryParameter("timestart", params[3])
                            .appendQueryParameter("filter", config.C_mkey);
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e) {
                e.printStackTrace();
                if (conn != null) conn.disconnect();
                return e.toString();
            }

            try {
                // Reading the response code waits for the reply; anything other than 200 becomes
                // "unsuccessful", which later fails JSON parsing and ends in the toast.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(input);
                    BufferedReader br = new BufferedReader(isw);

                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                } else {
                    return ("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Error text is returned instead of thrown, so onPostExecute still runs and shows
                // it through the JSON failure toast.
                return e.toString();
            } finally {
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A page asked for before the list restarted (other key, paging mode or cursor) is
            // dropped; the restart's own request clears the indicators.
            if (!asked[0].equals(key) || !asked[1].equals(istype) || !asked[2].equals(datestart) || !asked[3].equals(timestart)) {
                return;
            }
            // Indicators are cleared only for current replies, whether or not they carry posts.
            bar.setVisibility(View.GONE);
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            try {
                Log.i("Ghab", result);
                JSONObject AllData = new JSONObject(result);
                // "post" holds the array as a string that is parsed a second time; an empty string
                // adds nothing and leaves paging blocked.
                if (!AllData.getString("post").isEmpty()) {
                    JSONArray posts = new JSONArray(AllData.getString("post"));
                    // Only a non-empty page moves the cursor and unblocks paging, so an empty page
                    // stops scroll loads until the next restart. After a reply with posts, the
                    // next scroll request sends istype "1" with that reply's date and time.
                    if (posts.length() > 0) {
                        loadMoreBlocked = false;
                        JSONObject additional = AllData.getJSONObject("additional");
                        datestart = additional.getString("date");
                        timestart = additional.getString("time");
                        istype = "1";
                    }
                    // Every field is read with getString, so a post missing any key throws; the
                    // posts after it are not added, while those already added stay in allItem.
                    for (int i = 0; i < posts.length(); i++) {
                        JSONObject jobject = posts.getJSONObject(i);
                        posts_filde apost = new posts_filde();
                        apost.rowid = jobject.getString("rowid");
                        apost.linkt = jobject.getString("linkt");
                        apost.title = jobject.getString("title");
                        apost.type_ad = jobject.getString("type_ad");
                        apost.city = jobject.getString("city");
                        apost.showcity = jobject.getString("showcity");
                        apost.datediff = jobject.getString("datediff");
                        apost.dateentry = jobject.getString("dateentry");
                        apost.dateentry = jobject.getString("dateentry");
                        apost.picture = jobject.getString("picture");
                        apost.titleshop = jobject.getString("titleshop");
                        apost.isvideo = jobject.getString("isvideo");
                        apost.tpost = jobject.getString("tpost");
                        allItem.add(apost);
                    }
                    adapter.notifyDataSetChanged();

                }
                // The empty-state box shows only when nothing at all is listed, so a later empty
                // page keeps it hidden.
                if (allItem.size() > 0) {
                    alarm_box.setVisibility(View.GONE);
                } else {
                    alarm_box.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                // Skipped once the user has left the page (no context then).
                if (isAdded()) {
                    Toast toast = Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }
}
