/*
 * Lets the user report a post, identified by the "IdPost" intent extra. Picking a radio option
 * tagged anything but "7" sends the report at once. Tag "7" swaps frmform1 for frmform2 so a
 * description can be typed and then sent through regwarning. getsendadTask POSTs the report as
 * URL-encoded form fields and returns the response body or an error string. Its onPostExecute
 * parses that text as JSON and closes the activity unless the returned status is "0".
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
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

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Warnning_Form extends AppCompatActivity {

    private RadioGroup radioGroup;
    private String adrowid;
    private LinearLayout frmform1;
    private LinearLayout frmform2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_warnning__form);

        // The launching intent must carry extras; otherwise getExtras() returns null and this line
        // throws.
        adrowid = getIntent().getExtras().getString("IdPost");

        radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        frmform1 = (LinearLayout) findViewById(R.id.frmform1);
        frmform2 = (LinearLayout) findViewById(R.id.frmform2);

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                RadioButton rb;
                rb = (RadioButton) group.findViewById(checkedId);
                // checkedId is -1 when the group is cleared, and the null check also covers an id
                // that is not a child RadioButton.
                if (rb != null && checkedId > -1) {
                    // Each RadioButton must have a non-null tag; its string value doubles as the
                    // report type sent to the server.
                    if (rb.getTag().equals("7")) {
                        frmform1.setVisibility(View.GONE);
                        frmform2.setVisibility(View.VISIBLE);

                    } else {
                        String reportType = rb.getTag().toString();
                        // The description is the fixed text "1", which keeps it non-empty so
                        // doInBackground writes the form body.
                        new getsendadTask().execute("1", reportType);
                    }
                }
            }
        });


        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // The Calligraphy-wrapped context is attached first, then MultiDex is installed on this
        // activity.
        MultiDex.install(this);
    }

    public void regwarning(View view){
        TextView description = (TextView) findViewById(R.id.description);
        // If the description is empty, doInBackground writes no form fields.
        new getsendadTask().execute(description.getText().toString(),"7");
    }
    public void cancel(View view) {
        finish();
    }

    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s to wait for data.
     */
    public static final int CONNECTION_TIMEOUT=10000;
    public static final int READ_TIMEOUT=15000;
    /**
     * params[0] is the description and params[1] is the report type. The result string is always
     * handed to onPostExecute, whether it is a body or an error.
     */
    private class getsendadTask extends AsyncTask<String,String, String> {
        HttpURLConnection conn;
        URL url = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String path=config.path;
                path=path+"api/Add_New_Warning.php";
                url = new URL(path);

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

                conn.setDoInput(true);
                conn.setDoOutput(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                // For example, a=12&description=text&u=5&typereport=3, with values percent-encoded
                // by getEncodedQuery.
                if(!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("a", adrowid)
                            .appendQueryParameter("description", params[0])
                            .appendQueryParameter("u", config.user_rowid)
                            .appendQueryParameter("typereport", params[1]);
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
                conn.disconnect();
                return e1.toString();
            }

            try {

                // This sends the request if it has not been sent yet and blocks until the status
                // line arrives or a timeout fires.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line body is joined without
                    // separators.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return(result.toString());

                }else{
                    // This is not JSON, so onPostExecute ends in its JSONException branch and
                    // shows the exception text.
                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // This runs after the return value is computed, on both the success path and the
                // failure path of this block.
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            //this method will be running on UI thread
            Log.i("MainActivity",result);

            try {

                // Error strings returned by doInBackground also reach this point and fail to
                // parse.
                JSONObject jsonObject = new JSONObject(result);
                String stat=jsonObject.getString("status");
                // getString converts a numeric status to text, so 0 and "0" both count as failure.
                // Any other value, for example "1", counts as success, and a missing key throws
                // JSONException.
                if(!stat.equals("0")){
                    Toast.makeText(Warnning_Form.this, "گزارش شما با موفقیت ارسال شد و در سریعترین زمان بررسی میگردد.", Toast.LENGTH_LONG).show();
                    Warnning_Form.this.finish();
                }else{
                    Toast.makeText(Warnning_Form.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(Warnning_Form.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }

    }
}
