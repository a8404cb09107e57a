/*
 * Pressing delete runs deleteTask, which shows the progress view before the request, posts off the
 * UI thread and reads the JSON "status" afterwards. Only on success does the activity set a result
 * and finish. Otherwise it stays open with a toast so the user can press delete again or cancel.
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Asks the owner to confirm, then deletes the ad "IdPost" on the server as config.user_rowid. On
 * success it returns RESULT_OK with change = "1", which makes Edit_advertis (request 2) close too;
 * cancel returns nothing.
 */
public class DeleteAdvertis extends AppCompatActivity {
    private String adrowid;
    private View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_delete_advertis);
        adrowid = getIntent().getExtras().getString("IdPost");
        progressBar = findViewById(R.id.progressBar);
        findViewById(R.id.btndelete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new deleteTask().execute(adrowid);
            }
        });
        findViewById(R.id.btncancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /** Posts rowid and userid to api/Delete_Advertis.php; returns the body, "unsuccessful" or the exception text. */
    private class deleteTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // This runs on the UI thread before the background post; onPostExecute hides the view
            // again whatever the outcome.
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            return config.post("Delete_Advertis.php", new Uri.Builder()
                    .appendQueryParameter("rowid", params[0])
                    .appendQueryParameter("userid", config.user_rowid));
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            progressBar.setVisibility(View.GONE);
            try {
                // Any status other than "0", e.g. "1", counts as deleted, while "0" shows the
                // connection-error toast and keeps the screen. A body that is not JSON, or one
                // without "status", throws and toasts the exception text instead.
                if (!new JSONObject(result).getString("status").equals("0")) {
                    Toast.makeText(DeleteAdvertis.this, "آگهی حذف گردید.", Toast.LENGTH_LONG).show();
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("change", "1");
                    setResult(RESULT_OK, returnIntent);
                    finish();
                } else {
                    Toast.makeText(DeleteAdvertis.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                Toast.makeText(DeleteAdvertis.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
