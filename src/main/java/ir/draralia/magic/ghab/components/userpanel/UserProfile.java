/*
 * Reuses ShowMyProfile to show another member's profile, hides its editing controls and adds a
 * bookmark toggle. onCreate copies the "IdPost" extra into "id" before the parent runs. Then, for
 * any member id other than "0", it shows the button and starts bookmarkedTask to set the button's
 * label. A click sends bookmarkTask, and its answer sets the label and shows a toast.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A member's public page (extra "IdPost" = user id): ShowMyProfile's profile without its edit and
 * delete buttons, plus a bookmark-this-user toggle for members (api/Add_Bookmark.php, type 2),
 * which Get_Bookmark_User lists.
 */
public class UserProfile extends ShowMyProfile {
    private String userid;
    private Button btnbookmark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        userid = getIntent().getStringExtra("IdPost");
        // ShowMyProfile loads the user named by the "id" extra.
        getIntent().putExtra("id", userid);
        // Must come after the putExtra above and before the findViewById calls below, which look
        // up views in the layout the parent's onCreate has set.
        super.onCreate(savedInstanceState);
        findViewById(R.id.editprofile).setVisibility(View.GONE);
        findViewById(R.id.deleteprofile).setVisibility(View.GONE);
        btnbookmark = (Button) findViewById(R.id.btnbookmark);
        // For a member id of "0", this code neither shows the button nor looks up the bookmark
        // state, although the click listener below is set in every case.
        if (!config.user_rowid.equals("0")) {
            btnbookmark.setVisibility(View.VISIBLE);
            new bookmarkedTask().execute();
        }
        btnbookmark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new bookmarkTask().execute(userid);
            }
        });
    }

    /** Whether the member has bookmarked this user already: the list Get_Bookmark_User shows. */
    private class bookmarkedTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // There is no single-user check: the member's whole bookmark_user list is fetched and
            // scanned for this profile's id.
            return config.post("Get_Post_List_any.php", new Uri.Builder()
                    .appendQueryParameter("userid", config.user_rowid).appendQueryParameter("list", "bookmark_user"));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // optJSONArray gives null when "post" is missing or is not an array, such as the
                // empty string for no bookmarks. The loop is then skipped and the label stays as
                // the layout set it.
                JSONArray rows = new JSONObject(result).optJSONArray("post");
                for (int i = 0; rows != null && i < rows.length(); i++) {
                    if (rows.getJSONObject(i).getString("rowid").equals(userid))
                        btnbookmark.setText("حذف از نشان شده ها");
                }
            } catch (JSONException e) {
                // A failed lookup is only logged; the button still sends the toggle on click.
                Log.i("UserProfile", e.toString());
            }
        }
    }

    private class bookmarkTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            return config.post("Add_Bookmark.php", new Uri.Builder()
                    .appendQueryParameter("rowid", params[0])
                    .appendQueryParameter("userid", config.user_rowid)
                    .appendQueryParameter("type", "2"));
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            try {
                // The server toggles and answers the new state: "0" removed, otherwise added.
                if (new JSONObject(result).getJSONObject("post").getString("status").equals("0")) {
                    btnbookmark.setText("نشان کردن این کاربر");
                    Toast.makeText(UserProfile.this, "از لیست علاقمندیها حذف گردید.", Toast.LENGTH_LONG).show();
                } else {
                    btnbookmark.setText("حذف از نشان شده ها");
                    Toast.makeText(UserProfile.this, "به لیست علاقمندیها اضافه گردید.", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // When the body is not JSON or has no post.status, the label is left unchanged and
                // only the error toast appears.
                Toast.makeText(UserProfile.this, "خطا در ارتباط با سرور.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
