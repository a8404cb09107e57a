/*
 * Shows a searchable, paged list of posts fetched from the server's Get_post.php endpoint, with
 * pull-to-refresh, a filter screen, a search box and an add button that hides while scrolling.
 * Every load goes through getpostTask, which posts the search key, a paging mode and a date/time
 * cursor, then appends the parsed rows to allItem, the list the post_cardview adapter displays.
 * Any action that restarts the list first clears allItem, sets istype to "0" and blocks load-more.
 * A non-empty reply unblocks it, stores the next cursor and switches istype to "1". Fields such as
 * key, istype and allItem are read and written only in main-thread callbacks, while doInBackground
 * reads only its arguments and config values.
 */
package ir.draralia.magic.ghab;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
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

public class fragment_main extends Fragment implements Main.OnBackPressedListner {
    private View rootView;
    /**
     * Shared by reference with the adapter built in load_page, so every add or clear here must be
     * followed by adapter.notifyDataSetChanged() for the list view to match.
     */
    public ArrayList<posts_filde> allItem = new ArrayList<>();
    private ListView my_recycler_view;
    private post_cardview adapter;
    private ObservableScrollView mNestedScrollView;
    /**
     * Starts true so onScroll cannot request a next page before the first page has arrived. It is
     * set true before each request and set back to false only by onPostExecute after a non-empty
     * page.
     */
    private boolean loadMoreBlocked = true;
    private String cat = "0";
    private ProgressBar bar, morebar;
    /**
     * Paging mode sent as istype: "0" asks for the first page and "1" for a page after the
     * datestart/timestart cursor; only those two values are ever assigned.
     */
    private String istype="0";
    /**
     * Cursor taken from the last page's "additional" object; emptied whenever a search, clear or
     * filter result restarts the list.
     */
    private String datestart="",timestart="";
    /**
     * Current search text sent as "query"; empty means no search.
     */
    private String key="";
    private FrameLayout frm_error_internet;
    private FrameLayout btn_reload_page;
    private FrameLayout alarm_box;
    public static final int CONNECTION_TIMEOUT=10000;
    public static final int READ_TIMEOUT=15000;
    private SwipeRefreshLayout swipeContainer;
    private Button btnfillter;
    private FloatingActionButton floatingadd;
    /**
     * First visible row at the previous onScroll call, compared with the new one to tell the
     * scroll direction.
     */
    private Integer lastFirstVisibleItem=0;
    private EditText txtfillter;
    private Button btncleartxtsearch;
    private FrameLayout.LayoutParams params;
    private boolean isConnected=false;
    private TextView titleshearch;
    public static fragment_main newInstance() {
        return new fragment_main();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_main, container, false);





        // load_page both finds the views and starts the first request, so it must run after
        // inflation. rootView is returned whether or not the network was available.
        load_page();
        return rootView;
    }


    /**
     * Binds every view and listener and starts the first request when the network is up. The
     * reload button calls it again, which re-finds the views, replaces the adapter with a new one
     * over the same allItem and re-registers the listeners.
     */
    private void load_page(){

        bar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        morebar = (ProgressBar) rootView.findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainermain);
        swipeContainer.setVisibility(View.VISIBLE);
        alarm_box = (FrameLayout) rootView.findViewById(R.id.alarm_box);

        frm_error_internet = (FrameLayout) rootView.findViewById(R.id.frm_error_internet);
        frm_error_internet.setVisibility(View.GONE);
        txtfillter = (EditText) rootView.findViewById(R.id.txtfillter);

        titleshearch = (TextView) rootView.findViewById(R.id.titleshearch);
        btn_reload_page = (FrameLayout) rootView.findViewById(R.id.btn_reload_page);
        titleshearch.setText(config.titlehomelist);
        floatingadd = (FloatingActionButton) rootView.findViewById(R.id.floatingadd);
        // The add button opens NewPost.
        floatingadd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), NewPost.class));
            }
        });

        // Kept so the search box's right margin can be switched between 0 and 35 dp to make room
        // for the clear button.
        params = (FrameLayout.LayoutParams) txtfillter.getLayoutParams();
         btncleartxtsearch = (Button) rootView.findViewById(R.id.btncleartxtsearch);
        btncleartxtsearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Clearing the search restarts the list unfiltered: key, cursor and paging mode
                // are reset and allItem is emptied before the request, so onPostExecute appends to
                // an empty list. Without a network only the error panel is shown and the text
                // stays.
                if ( new config().isNetworkAvailable(getContext()) ) {


                    key = "";
                    txtfillter.setText(key);
                    allItem.clear();
                    adapter.notifyDataSetChanged();
                    istype = "0";
                    loadMoreBlocked = true;

                    datestart = "";
                    timestart = "";

                    new getpostTask().execute(key, istype,datestart,timestart);

                    swipeContainer.setRefreshing(true);


                    btncleartxtsearch.setVisibility(View.GONE);
                    params.rightMargin=todp(0);
                    txtfillter.setLayoutParams(params);

                }
                else {
                    frm_error_internet.setVisibility(View.VISIBLE);
                }
            }



        });
        if ( new config().isNetworkAvailable(getContext()) ) {
            bar.setVisibility(View.VISIBLE);
            new getpostTask().execute(key, istype,datestart,timestart);
        }
        else {
            frm_error_internet.setVisibility(View.VISIBLE);
        }
        // Created after the first execute call above; this still works because onPostExecute is
        // posted to the main thread and cannot run until load_page has returned, so the adapter
        // exists by then.
        adapter = new post_cardview(getContext(), allItem);

        my_recycler_view = (ListView) rootView.findViewById(R.id.postslist_recycler_view);

        my_recycler_view.setAdapter(adapter);

        swipeContainer.setRefreshing(false);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reloads from the first page with the current search key; the refresh
                // spinner is turned off again by onPostExecute.
                if ( new config().isNetworkAvailable(getContext()) ) {
                    allItem.clear();
                    adapter.notifyDataSetChanged();
                    istype = "0";
                    loadMoreBlocked = true;

                    new getpostTask().execute(key, istype,datestart,timestart);
                    swipeContainer.setRefreshing(true);
                }

                else {
                    frm_error_internet.setVisibility(View.VISIBLE);
                }

            }
        });

        my_recycler_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                posts_filde pf=adapter.getItem(position);
               // tpost picks the destination: "0" opens show_post and any other value opens
               // UserProfile, both receiving rowid under the extra IdPost.
               if (pf.tpost.equals("0")) {

                       Intent i = new Intent(view.getContext(), show_post.class);
                       i.putExtra("IdPost", pf.rowid);
                       startActivity(i);

               }
               else {

                       Intent i = new Intent(view.getContext(), UserProfile.class);
                       i.putExtra("IdPost", pf.rowid);
                       startActivity(i);
                }


            }
        });
        // whether the add button is currently hidden by scrolling
        final Boolean[] fabHidden = {false};
        // onScroll drives three things at once: showing or hiding the add button by scroll
        // direction, enabling pull-to-refresh only at the top, and requesting the next page near
        // the bottom.
        my_recycler_view.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {




            }


            @SuppressLint("RestrictedApi")
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
                // Index one past the last row on screen.
                int lastInScreen = firstVisibleItem + visibleItemCount;

                Log.i("Ghab", "swipe Container State : " +Integer.toString(firstVisibleItem));
                // A falling first visible index means the user scrolled toward the top, so a
                // hidden button slides back in; a rising index hides it. fabHidden makes each
                // animation start once per change of direction rather than on every scroll event,
                // and equal indices change nothing.
                if(lastFirstVisibleItem>firstVisibleItem) {
                    if (fabHidden[0]){
                        Animation animShow = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.slide_up);
                        animShow.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation)
                            {
                                floatingadd.setVisibility(View.VISIBLE);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                            }
                        });
                       floatingadd.startAnimation(animShow);
                        fabHidden[0] = false;
                    }

                }

                else if(lastFirstVisibleItem<firstVisibleItem) {
                    if (!fabHidden[0]){
                        Animation animHide = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.slide_down);
                        animHide.setAnimationListener(new Animation.AnimationListener() {

                            public void onAnimationStart(Animation animation)
                            {

                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                // Set to GONE only at the end of the hide animation so the
                                // slide-down is seen. The show animation sets VISIBLE at its start
                                // for the same reason.
                                floatingadd.setVisibility(View.GONE);

                            }
                        });
                        floatingadd.startAnimation(animHide);
                        fabHidden[0] = true;
                    }

                }
                // Must be stored after the direction checks, which compare against the previous
                // call's value.
                lastFirstVisibleItem=firstVisibleItem;

                // Pull-to-refresh is enabled only while row 0 is the first visible row, so a
                // downward drag in mid-list scrolls instead of refreshing. The check is skipped
                // while the list has no child views.
                if(my_recycler_view.getChildAt(0) != null) {
                    Log.i("Ghab", "swipe Container : "+Boolean.toString(firstVisibleItem == 0));
                    swipeContainer.setEnabled(firstVisibleItem == 0);
                }



                // Fetches the next page when fewer than three rows remain below the screen. For
                // example, total 20, first 15 and visible 4 give lastInScreen 19, and 20 - 19 = 1
                // qualifies.
                if (totalItemCount - lastInScreen < 3) {
                    if(!loadMoreBlocked){
                        Log.i("MainActivity", "get Posts");
                        // Blocking before execute stops the many onScroll calls that follow from
                        // starting duplicate requests for the same page.
                        loadMoreBlocked = true;
                        morebar.setVisibility(View.VISIBLE);

                        new getpostTask().execute(key, istype,datestart,timestart);
                    }

                }
            }

        });




        btnfillter = (Button) rootView.findViewById(R.id.btnfillter);

        btnfillter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), MainFillter.class);
                // Started through the activity with request code 2, so the result is delivered to
                // the hosting activity; this fragment's onActivityResult runs only when that
                // result reaches it.
                getActivity().startActivityForResult(i, 2);
            }
        });

        btn_reload_page.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                load_page();
            }
        });
        txtfillter.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the keyboard's search action is handled. An empty box, another action or no
                // network falls through to return false, leaving the event to default handling;
                // true is returned only when a search was started.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {

                    try {
                        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        txtfillter.clearFocus();
                        // search pressed and text field is not empty
                        if (!txtfillter.getText().toString().equals("")) {
                            if ( new config().isNetworkAvailable(getContext()) ) {
                                // A new search restarts the list like the clear button does, but
                                // it takes the key from the box, shows the clear button and
                                // narrows the box by 35 dp.
                                key=txtfillter.getText().toString();
                                allItem.clear();
                                adapter.notifyDataSetChanged();
                                istype="0";
                                loadMoreBlocked = true;

                                datestart="";
                                timestart="";

                                new getpostTask().execute(key, istype,datestart,timestart);

                                swipeContainer.setRefreshing(true);


                                btncleartxtsearch.setVisibility(View.VISIBLE);
                                params.rightMargin=todp(35);
                                txtfillter.setLayoutParams(params);
                                return true;
                            }

                            else {
                                frm_error_internet.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                    catch (Exception ex){
                        // Any exception while hiding the keyboard or starting the search is shown
                        // as a toast instead of leaving the listener.
                        Toast.makeText(getContext(),ex.toString(),Toast.LENGTH_LONG).show();
                    }
                }
                return false;
            }
        });


        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(),"fonts/sans_medium.ttf");
        titleshearch.setTypeface(typeFace);

    }

    /**
     * Converts a dp value to whole pixels for the current screen, truncating; for example, density
     * 2.0 turns 35 into 70.
     */
    private int todp(Integer i) {
        Resources r = getResources();

        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                i, r.getDisplayMetrics());
    }

    @Override
    public boolean onBackPressed() {
        // With search text present, back clears the search, or shows the error panel when offline,
        // and returns false. With an empty box it returns true without touching the list.
        if (txtfillter.length() > 0) {

            if ( new config().isNetworkAvailable(getContext()) ) {
                key = "";
                txtfillter.setText(key);
                allItem.clear();
                adapter.notifyDataSetChanged();
                istype = "0";
                loadMoreBlocked = true;

                datestart = "";
                timestart = "";

                new getpostTask().execute(key, istype, datestart, timestart);

                swipeContainer.setRefreshing(true);


                btncleartxtsearch.setVisibility(View.GONE);
                params.rightMargin = todp(0);
                txtfillter.setLayoutParams(params);
            } else {
                frm_error_internet.setVisibility(View.VISIBLE);
            }
            return false;
        }
       return true;
    }


    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        // requestCode is not checked, so any RESULT_OK result restarts the list from the first
        // page with the current key. When offline, the list area is hidden and the error panel is
        // shown instead.
        if(resultCode == Activity.RESULT_OK)
        {
            allItem.clear();
            adapter.notifyDataSetChanged();
            istype = "0";
            loadMoreBlocked = true;
            datestart="";timestart="";
            if ( new config().isNetworkAvailable(getContext()) ) {
                new getpostTask().execute(key, istype,datestart,timestart);}
            else {
                frm_error_internet.setVisibility(View.VISIBLE);
                swipeContainer.setVisibility(View.GONE);
            }

            swipeContainer.setRefreshing(true);

            titleshearch.setText(config.titlehomelist);
            // The heading and the filter icon are refreshed from config values; the selected icon
            // shows while config.isflter is above zero.
            if (config.isflter>0)
                btnfillter.setBackground(getResources().getDrawable(R.drawable.ic_filterselect));
            else
                btnfillter.setBackground(getResources().getDrawable(R.drawable.ic_filter));

        }

    }


    /**
     * Runs one page request: doInBackground posts the form and returns the response body or an
     * error text, and onPostExecute, on the main thread, merges that result into the list.
     */
    private class getpostTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;
        /**
         * The key, istype, datestart and timestart this request was started with, kept for the
         * staleness check in onPostExecute.
         */
        String[] asked;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.i("Main", config.mkey);

        }

        @Override

        protected String doInBackground(String... params) {
            asked = params;

            try {

                // Enter URL address where your php file resides
                // place goes in the URL's query string; the other values go in the form-encoded
                // POST body.
                String serviceUr= config.path+"api/Get_post.php?place="+config.place;
                // Built from config values read at request time, so a change of config.place takes
                // effect on the next request.
                url = new URL(serviceUr);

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
// post the query parameters in the request body
                if (!params[1].isEmpty()) {
                    // istype is only ever "0" or "1" when this task runs, so this branch always
                    // writes the body, with config.mkey sent as filter.
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("query", params[0])
                            .appendQueryParameter("istype", params[1])
                            .appendQueryParameter("datestart", params[2])
                            .appendQueryParameter("timestart", params[3])
                            .appendQueryParameter("filter", config.mkey);
                    // Produces form text such as
                    // "query=abc&istype=0&datestart=&timestart=&filter=...", with the values
                    // percent-encoded.
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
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
                // getResponseCode sends the request if it has not been sent yet and waits for the
                // status line.
                int response_code = conn.getResponseCode();
// Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
// Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader inputReader = new InputStreamReader(
                            input);
                    BufferedReader bufferedReader = new BufferedReader(inputReader);
                    StringBuilder result = new StringBuilder();
                    String inString;
                    // readLine drops line breaks, so a multi-line reply is joined into one string;
                    // that does not affect the JSON parsed later.
                    while ((inString = bufferedReader.readLine()) != null) {
                        result.append(inString);
                    }
// Pass data to onPostExecute method
                    return (result.toString());
                } else {
                    // This text, like the exception texts above, is not JSON, so the parse in
                    // onPostExecute fails and the error is shown as a toast.
                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Releases the connection whether reading succeeded or threw.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // A page asked for before the list restarted (other key, paging mode or cursor) is
            // dropped; the restart's own request clears the indicators.
            if (!asked[0].equals(key) || !asked[1].equals(istype) || !asked[2].equals(datestart) || !asked[3].equals(timestart)) {
                // For example, a page requested with key "" that arrives after a search for "abc"
                // has set key gives asked[0] != key, so the reply is ignored.
                return;
            }
            // Every other outcome clears all three loading indicators, including failures.
            bar.setVisibility(View.GONE);
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);

            try {
                Log.i("Ghab", result);
                // Any failure text from doInBackground lands here and throws JSONException.
                JSONObject jObject = new JSONObject(result);


                if (!jObject.getString("post").isEmpty()) {

                    // "post" is read as a string and parsed again, so this works whether the
                    // server sends a JSON array or array text. An empty string skips the merge.
                    JSONArray array = new JSONArray(jObject.getString("post"));


                    // A non-empty page re-enables load-more and moves the cursor. An empty page
                    // leaves loadMoreBlocked true, which stops paging until the list is
                    // restarted.
                    if(array.length()>0){
                        loadMoreBlocked=false;
                                // A non-empty page must carry "additional"; its date and time
                                // become the cursor for the next page request.
                                JSONObject jo = jObject.getJSONObject("additional");
                                datestart=jo.getString("date");timestart=jo.getString("time");
                                istype="1";
                    }

                    for (int i = 0; i < array.length(); i++) {

                        JSONObject jobject = array.getJSONObject(i);

                        posts_filde p1 = new posts_filde();
                        p1.rowid = jobject.getString("rowid");
                        p1.linkt = jobject.getString("linkt");
                        p1.title = jobject.getString("title");
                        p1.type_ad = jobject.getString("type_ad");
                        p1.city = jobject.getString("city");
                        p1.showcity = jobject.getString("showcity");
                        p1.datediff = jobject.getString("datediff");
                        p1.dateentry = jobject.getString("dateentry");
                        p1.dateentry = jobject.getString("dateentry");
                        p1.picture = jobject.getString("picture");
                        p1.titleshop = jobject.getString("titleshop");
                        p1.isvideo = jobject.getString("isvideo");
                        p1.tpost = jobject.getString("tpost");
                        p1.isgive = jobject.getString("isgive");
                        // Rows are appended in the order received, so each page follows the
                        // earlier ones.
                        allItem.add(p1);
                    }
                    alarm_box.setVisibility(View.GONE);

                    adapter.notifyDataSetChanged();

                }

                // The empty-state box shows only when nothing is listed after this reply,
                // including when "post" was empty.
                if(allItem.size()>0)
                    alarm_box.setVisibility(View.GONE);
                else
                    alarm_box.setVisibility(View.VISIBLE);
            } catch (JSONException e) {

                // A reply that is not JSON, or lacks an expected field, stops the merge at that
                // point. Rows already appended stay in allItem, and the error text is shown.
                Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }

        }



}
