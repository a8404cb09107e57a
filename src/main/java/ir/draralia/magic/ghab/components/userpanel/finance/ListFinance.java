/*
 * Fragment listing the user's finance entries fetched from the server, with pull-to-refresh.
 * onCreateView starts a getpostTask with the user's row id and binds the shared allItem list to a
 * CardFinanceAdapter. Pulling to refresh empties the list and starts a new task. The task POSTs
 * the row id to Get_Finance_List.php in the background and hands the body, or an error string, to
 * onPostExecute. There, a JSON array becomes Finance_Filde rows that replace allItem before the
 * adapter is notified, while anything that fails to parse is shown as a toast.
 */
package ir.draralia.magic.ghab.components.userpanel.finance;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ir.draralia.magic.ghab.ObservableScrollView;
import ir.draralia.magic.ghab.R;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFinance extends Fragment {

    // Connection Time Out
    public static final int CONNECTION_TIMEOUT = 10000;
    //Read Time Out
    public static final int READ_TIMEOUT = 15000;
    private SwipeRefreshLayout swipeContainer;

    private CardFinanceAdapter adapter;


    /**
     * The same list instance is given to the adapter and refilled by the task, so
     * notifyDataSetChanged is enough to redraw it.
     */
    public ArrayList<Finance_Filde> allItem = new ArrayList<>();


    private ListView my_recycler_view;
    private ProgressBar morebar;
    private ObservableScrollView mNestedScrollView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_list_finance, container, false);

        morebar = (ProgressBar) v.findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) v.findViewById(R.id.swipeContainermain);


        // Starting the task before the adapter is built is harmless, since onPostExecute runs on
        // the UI thread only after onCreateView has returned.
        new getpostTask().execute(config.user_rowid);

        adapter = new CardFinanceAdapter(getContext(), allItem);
        my_recycler_view = (ListView) v.findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setAdapter(adapter);
        swipeContainer.setRefreshing(false);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The list is emptied on screen at once; the task's onPostExecute turns the
                // spinner off again.
                allItem.clear();
                adapter.notifyDataSetChanged();
                new getpostTask().execute(config.user_rowid);
                swipeContainer.setEnabled(true);
            }
        });
        my_recycler_view.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {

                        Finance_Filde dataModel = ListFinance.this.adapter.getItem(position);

                    }
                });

        return v;

    }


    /**
     * Fetches finance entries for the row id in params[0] and returns the response body,
     * "unsuccessful" for a non-200 status, or an exception's text. Each fetch needs a fresh
     * instance because an AsyncTask can run only once.
     */
    private class getpostTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            // Enter URL address where your php file resides
            try {
                String myurl = config.path + "api/Get_Finance_List.php";
                url = new URL(myurl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }

            try {

                // Setup HttpURLConnection class to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(ListFinance.READ_TIMEOUT);
                conn.setConnectTimeout(ListFinance.CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // A non-empty row id is sent as a form-encoded body such as "rowid=42"; an empty
                // one leaves the POST without a body.
                if (!params[0].isEmpty()) {


                    // Encode parameters for the request body
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", params[0]);
                    String query = builder.build().getEncodedQuery();

                    // Open connection for sending data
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
                // Reached only when the connection setup above did not return early, so conn is
                // open and the finally block closes it on every exit.
                int response_code = conn.getResponseCode();
                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        // Line terminators are dropped as lines are joined, which does not affect
                        // the JSON parsing that follows.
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

        /**
         * Runs on the UI thread and stops the progress bar and spinner before parsing, whether or
         * not the fetch succeeded.
         */
        @Override
        protected void onPostExecute(String result) {
            //this method will be running on UI thread
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);


            try {

                JSONArray jArray = null;

                Log.i("MainActivity", result);

                // Error strings are not valid JSON, so the parse throws and their text appears in
                // the toast, leaving the list unchanged.
                jArray = new JSONArray(result);

                // Clearing first makes the parsed rows replace the list. If refreshes overlap, the
                // last task to finish wins.
                allItem.clear();
                for (int i = 0; i < jArray.length(); i++) {
                    JSONObject jsonObject = jArray.getJSONObject(i);
                    Finance_Filde newItem = new Finance_Filde();
                    newItem.decription = jsonObject.getString("decription");
                    newItem.price = jsonObject.getString("price");
                    newItem.dateentry = jsonObject.getString("dateentry");
                    newItem.timeentry = jsonObject.getString("timeentry");
                    // typepay is later read by CardFinanceAdapter as an integer: a positive value
                    // shows the price in the first price column and a negative one in the second.
                    newItem.typepay = jsonObject.getString("typepay");
                    allItem.add(newItem);
                }

                adapter.notifyDataSetChanged();


            } catch (JSONException ex) {
                Toast.makeText(getContext(), ex.toString(), Toast.LENGTH_LONG).show();

            }
        }


    }


}
