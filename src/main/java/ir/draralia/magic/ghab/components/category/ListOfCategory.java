/*
 * Fragment that shows one level of the category tree. It reads the parent id from the param1
 * argument, fetches that level from the server on a background task and lists it through
 * CardCategory. getCateTask hides the list behind a progress bar, POSTs parentrowid to
 * api/Get_Cate.php under config.path and reads the whole response as text. On the UI thread it
 * then parses that text as a JSON array into allItem, the same list the adapter holds. Any reply
 * that is not a valid array, including error text from doInBackground, ends in a toast instead of
 * a refresh.
 */
package ir.draralia.magic.ghab.components.category;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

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

public class ListOfCategory extends Fragment{
    private RecyclerView rv;
    /**
     * The adapter holds this same list, and the task clears and refills it in place; replacing it
     * with a new list would detach it from the adapter.
     */
    public ArrayList<Category_filde> allItem = new ArrayList<>();
    public CardCategory adapter;
    private ProgressBar progressBar;
    private String mParam1;
    private Context mContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Arguments with param1 are needed, because the task calls isEmpty on this value;
            // addFragment in CategoryReturn always supplies them.
            mParam1 = getArguments().getString("param1");
        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_list_of_category, container, false);
        mContext = inflater.getContext();
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        rv=(RecyclerView)view.findViewById(R.id.recycler_view);
        // The RecyclerView's size does not depend on its contents, so data changes skip a full
        // relayout.
        rv.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(mContext);
        rv.setLayoutManager(llm);

        adapter = new CardCategory(allItem);

        rv.setAdapter(adapter);

        // An AsyncTask runs only once, so each view creation makes a new task. The fetch therefore
        // repeats whenever the view is recreated, for example when Back returns to this level.
        getCateTask get = new getCateTask();
        get.execute(mParam1);
        return view;

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showsub(){

    }

    private class getCateTask extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            //this method will be running on UI thread
            progressBar.setVisibility(View.VISIBLE);
            rv.setVisibility(View.GONE);
        }

        @Override
        protected String doInBackground(String... params) {
            try {
               // config.path must end with a slash, because the API path is appended to it
               // directly.
               String strURL = config.path+"api/Get_Cate.php";
                url = new URL(strURL);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Failures are returned as text instead of being thrown; onPostExecute then fails
                // to parse that text as JSON and shows the toast.
                return e.toString();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Timeouts come from the constants at the end of the class: 15 s to read and 10 s
                // to connect.
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // An empty parent id sends no body, so the server gets a POST without parentrowid.
                // The root level uses "0", which is not empty and is sent.
                if (!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("parentrowid", params[0]);

                    // The encoded query forms the request body, for example parentrowid=12, with
                    // URL encoding applied.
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
                // This value will be 200 if successful
                int response_code = conn.getResponseCode();
                // Any status other than 200 becomes the literal unsuccessful, which also fails
                // JSON parsing later.
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read response from servers, where result is json string
                    InputStream input = conn.getInputStream();
                    InputStreamReader reader = new InputStreamReader(input);
                    BufferedReader breader = new BufferedReader(reader);
                    StringBuilder result = new StringBuilder();
                    String line = "";

                    // readLine drops line breaks, so the lines are joined without them, which JSON
                    // parsing does not need.
                    while ((line = breader.readLine()) != null) {
                        result.append(line);
                    }
                    // Pass data to onPostExecute method
                    return result.toString();
                } else {
                    return "unsuccessful";
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs on every exit from the try block, including both returns.
                conn.disconnect();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            //this method will be running on UI thread
            progressBar.setVisibility(View.GONE);
            rv.setVisibility(View.VISIBLE);

            try {
                Log.i("MainActivity", result);
                JSONArray jsonArray = new JSONArray(result);

                // The list is cleared only after the reply parses as an array, so a reply that is
                // not an array keeps the previous items.
                allItem.clear();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject json_data = jsonArray.getJSONObject(i);
                    Category_filde item = new Category_filde();

                    // getString throws JSONException when a key is missing, so every key read here
                    // must be present in each object. A failure partway leaves the list partly
                    // refilled without notifying the adapter.
                    item.rowid          = json_data.getString("rowid");
                    item.parentrowid    = json_data.getString("parentrowid");
                    item.title          = json_data.getString("title");
                    item.img            = json_data.getString("img");
                    item.state          = json_data.getString("state");
                    item.description    =json_data.getString("description");
                    item.countimg       =json_data.getString("countimg");
                    item.orderitem      = json_data.getString("orderitem");
                    item.alert          = json_data.getString("alert");
                    item.holder_img     = json_data.getString("holder_img");
                    item.holder_title   =json_data.getString("holder_title");

                    item.holder_price   = json_data.getString("holder_price");
                    item.ismap          = json_data.getString("ismap");
                    item.count_price    = json_data.getString("count_price");
                    item.labelprice_one = json_data.getString("labelprice_one");
                    item.labelprice_two = json_data.getString("labelprice_two");

                    item.holder_price_two = json_data.getString("holder_price_two");
                    item.keysearch      = json_data.getString("keysearch");
                    item.issub          = json_data.getString("issub");
                    item.catPath        = json_data.getString("catPath");
                    allItem.add(item);

                }

                // One full refresh after the loop, because every row may have changed.
                adapter.notifyDataSetChanged();

            } catch (JSONException e) {
                // Shown for any parse failure, including the returned error strings and
                // unsuccessful.
                Toast.makeText(mContext,"خطا در ارتباط با سرور.", Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Values are in milliseconds, so 15000 is 15 seconds for reads and 10000 is 10 seconds for
     * connecting.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;
}
