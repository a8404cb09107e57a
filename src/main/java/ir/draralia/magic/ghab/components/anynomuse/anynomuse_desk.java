/*
 * Builds a menu fragment whose buttons open login, city selection, three browser pages, recent
 * visits and bookmarks, and run a version check. Most buttons start another activity directly. The
 * login and city buttons start theirs through the host activity with request codes 1 and 101, so
 * those results go to the host activity's onActivityResult, not to this fragment. The update
 * button runs checkversion, which fetches a JSON reply on a background thread and then, on the UI
 * thread, compares its version field with config.CurVersion. It then either queues an APK download
 * or shows a toast. mContext, set when the view is created, is the context that both the listeners
 * and the task use.
 */
package ir.draralia.magic.ghab.components.anynomuse;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.browser.browser;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class anynomuse_desk extends Fragment {
    private Context mContext;
    /**
     * Timeouts for the version request, in milliseconds: 10 s to connect and 15 s for each read.
     */
    public final static int CONNECTION_TIMEOUT = 10000;
    public final static int READ_TIMEOUT = 15000;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_anynomuse_desk, container, false);
        // Kept so the click listeners and checkversion.onPostExecute can reach a context; it is
        // set only here, so the task depends on onCreateView having run first.
        mContext = view.getContext();
        Button btnLoginRegister = (Button) view.findViewById(R.id.btnLoginRegister);
        btnLoginRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newp = new Intent(mContext, LoginAndRegister.class);
                // Started through the activity rather than the fragment, so request code 1 is
                // delivered to the host activity's result handling.
                getActivity().startActivityForResult(newp, 1);
            }
        });


        Button select_city = (Button) view.findViewById(R.id.btn_selectcity);
        // The label embeds the city held in config.placeName; it is read once when the view is
        // inflated and does not change until the view is created again.
        select_city.setText("انتخاب شهر ( " + config.placeName + " )");
        select_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newp = new Intent(mContext, LocationSelect.class);
                // Request code 101 identifies the city pick when the host activity handles the
                // result.
                getActivity().startActivityForResult(newp, 101);
            }
        });


        Button btn_support = (Button) view.findViewById(R.id.btn_support);
        btn_support.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The three browser buttons differ only in the title and address extras they pass
                // to the browser activity.
                Intent newp = new Intent(view.getContext(), browser.class);
                newp.putExtra("title", "پشتیبانی");
                newp.putExtra("address", "http://www.portal.example/ContactUs?callback=contactus");
                startActivity(newp);
            }
        });


        Button btn_vote = (Button) view.findViewById(R.id.btn_vote);
        btn_vote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newp = new Intent(view.getContext(), browser.class);
                newp.putExtra("title", "قوانین و مقررات");
                newp.putExtra("address", "http://www.portal.example/ContactUs?callback=info");
                startActivity(newp);
            }
        });

        Button btn_about = (Button) view.findViewById(R.id.btn_about);
        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newp = new Intent(view.getContext(), browser.class);
                newp.putExtra("title", "درباره ما");
                newp.putExtra("address", "http://www.portal.example/ContactUs");
                startActivity(newp);
            }
        });
        Button btn_lastvisit = (Button) view.findViewById(R.id.btn_lastvisit);
        btn_lastvisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newp = new Intent(view.getContext(), LastVisit.class);
                startActivity(newp);
            }
        });

        Button btn_bookmarks = (Button) view.findViewById(R.id.btn_bookmarks);
        btn_bookmarks.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent newp = new Intent(view.getContext(), BookmarkAny.class);
                startActivity(newp);
            }
        });


        Button btn_update = (Button) view.findViewById(R.id.btn_update);
        btn_update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new task is built on every click because an AsyncTask instance can be executed
                // only once; the "0" argument ends up in TypeCall.
                new checkversion().execute("0");
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    /**
     * Makes a GET request to config.path plus api/Check_Version.php and returns either the
     * response body or an error text, never throwing, so onPostExecute always has a string to
     * parse.
     */
    private class checkversion extends AsyncTask<String, String, String> {
        HttpURLConnection conn;
        URL url = null;
        String TypeCall = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // At least one argument is needed; an empty execute call throws
                // ArrayIndexOutOfBoundsException here, which the MalformedURLException catch does
                // not handle.
                TypeCall = params[0];
                String urlserver = config.path + "api/Check_Version.php";
                url = new URL(urlserver);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                // Errors come back as plain text rather than JSON, so in onPostExecute they fail
                // to parse and end up in the JSONException toast.
                return e.toString();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }
            try {
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isw);
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so a multi-line body is joined into one string;
                    // whitespace between JSON tokens is optional, so parsing is unaffected.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                } else {
                    // For any status other than 200, the fixed text "unsuccessful" is returned; it
                    // also fails JSON parsing and is shown in the toast.
                    return ("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // The finally block runs on every exit from the try, including the returns above,
                // so the connection is released after the body has been read.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                Log.i("MainActivity", result);
                JSONObject jObj = new JSONObject(result);
                // getInt throws JSONException when the key is missing or not numeric, which leads
                // to the same toast. Example: version 5 against CurVersion 4 queues a download,
                // while 4 or lower shows the already-installed message.
                int version = jObj.getInt("version");
                if (version > config.CurVersion) {
                    DownloadManager manager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
                    // The request targets the App path under config.path and saves the file as
                    // ghabmehr.apk in the public Downloads folder, over Wi-Fi or mobile data but
                    // not while roaming.
                    Uri uri = Uri.parse(config.path + "/App/");
                    DownloadManager.Request request = new DownloadManager.Request(uri);
                    request.setDescription("دانلود آخرین نسخه قاب مهربانی");
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false)
                            .setTitle("قاب مهربانی")
                            .setDescription("دانلود آخرین نسخه قاب مهربانی")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ghabmehr.apk");
                    // enqueue only hands the request to the system download service and returns;
                    // nothing here waits for the download or opens the file.
                    manager.enqueue(request);

                } else {
                    Toast.makeText(mContext, "آخرین نسخه اپلیکیشن قاب مهربانی روی دستگاه شما نصب می باشد.", Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                Toast.makeText(mContext, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

}
