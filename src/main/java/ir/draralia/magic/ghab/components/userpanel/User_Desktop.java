/*
 * Builds the member's desk: the name and code from config, a grid of the member's own ads, and
 * buttons that start other screens or swap in wallet pages. onCreateView wires every button and
 * calls load. load clears the shared ad list, shows the spinner and starts getpostTask to refill
 * it. Tapping an ad starts Edit_advertis for a result, and onActivityResult runs load again.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.InnerGridView;
import ir.draralia.magic.ghab.NewPost;
import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.AlertAdvertisRegister;
import ir.draralia.magic.ghab.components.PostCardViewUser;
import ir.draralia.magic.ghab.components.userpanel.finance.AddFinance;
import ir.draralia.magic.ghab.components.userpanel.finance.InvateFirnd;
import ir.draralia.magic.ghab.components.userpanel.finance.ListFinance;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.posts_filde;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's desk in the account tab: name and code, the member's own ads, and the entries to
 * the member's screens. Screens that report back are started on the activity with request 2001;
 * Main passes their result on through fragment_anyuser.
 */
public class User_Desktop extends Fragment {
    /**
     * Shared with PostCardViewUser: load and getpostTask edit this list and then notify the
     * adapter.
     */
    private ArrayList<posts_filde> allItem = new ArrayList<posts_filde>();
    private PostCardViewUser adapter;
    private ProgressBar morebar;
    private FrameLayout alarm_box;

    public User_Desktop() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_user_desktop, container, false);
        ((TextView) v.findViewById(R.id.user_name)).setText(config.user_namefamily);
        ((TextView) v.findViewById(R.id.user_gcode)).setText(config.user_gcode);
        morebar = (ProgressBar) v.findViewById(R.id.progressBarmoreload);
        alarm_box = (FrameLayout) v.findViewById(R.id.alarm_box);

        adapter = new PostCardViewUser(getContext(), allItem);
        InnerGridView grid = (InnerGridView) v.findViewById(R.id.myads_grid);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(view.getContext(), Edit_advertis.class);
                i.putExtra("id", adapter.getItem(position).rowid);
                // Started on the activity rather than on the fragment, so the result arrives at
                // the activity with request code 2001, not at this fragment directly.
                getActivity().startActivityForResult(i, 2001);
            }
        });

        v.findViewById(R.id.btn_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(view.getContext(), ShowMyProfile.class);
                // Opens ShowMyProfile with the member's own id; UserProfile uses the same screen
                // for other members, with the edit controls hidden.
                i.putExtra("id", config.user_rowid);
                startActivity(i);
            }
        });
        // These start their screens with a plain startActivity, so none of them reports a result
        // back to the desk.
        open(v, R.id.btn_newpost, NewPost.class);
        open(v, R.id.btn_messages, Message_User.class);
        open(v, R.id.btn_tickets, Ticket_user.class);
        open(v, R.id.btn_bookmark_ad, Get_Bookmark_AD.class);
        open(v, R.id.btn_bookmark_user, Get_Bookmark_User.class);
        open(v, R.id.btn_alert, AlertAdvertisRegister.class);
        open(v, R.id.btn_setting, Setting.class);
        // Each page fragment is created once here, and the same instance is shown on every click
        // of its button.
        page(v, R.id.btn_finance_add, new AddFinance());
        page(v, R.id.btn_finance_list, new ListFinance());
        page(v, R.id.btn_invite, new InvateFirnd());

        load();
        return v;
    }

    private void open(View v, int id, final Class<?> target) {
        v.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(view.getContext(), target));
            }
        });
    }

    /** Shows a wallet or invite page in place of the desk; Back returns to the desk. */
    private void page(View v, int id, final Fragment f) {
        v.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fragment's class name is its tag. addToBackStack makes Back return to the
                // desk, and commitAllowingStateLoss lets a click commit even after the activity's
                // state has been saved, instead of throwing.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.user_container, f, f.getClass().getSimpleName())
                        .addToBackStack(null).commitAllowingStateLoss();
            }
        });
    }

    private void load() {
        // Cleared first because getpostTask only appends; otherwise a reload after an edit would
        // list each ad twice.
        allItem.clear();
        adapter.notifyDataSetChanged();
        morebar.setVisibility(View.VISIBLE);
        new getpostTask().execute(config.user_rowid);
    }

    /**
     * requestCode and resultCode are not checked, so any result passed down to this fragment
     * triggers a reload.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Edit_advertis reports an edit or a delete: the list is read again.
        load();
    }

    /** The member's own ads in every status (api/Get_Post_List_any.php, list=my). */
    private class getpostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // list=my asks for the member's own ads. Their rows carry isgive and status, which are
            // read below.
            return config.post("Get_Post_List_any.php", new Uri.Builder()
                    .appendQueryParameter("userid", params[0])
                    .appendQueryParameter("list", "my"));
        }

        @Override
        protected void onPostExecute(String result) {
            morebar.setVisibility(View.GONE);
            try {
                Log.i("Ghab", result);
                JSONObject response = new JSONObject(result);
                if (!response.getString("post").isEmpty()) {
                    // "post" is read as a string and parsed again into an array. This works when
                    // the server sends a JSON array, because getString returns the array's JSON
                    // text.
                    JSONArray array = new JSONArray(response.getString("post"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jobject = array.getJSONObject(i);
                        posts_filde p1 = new posts_filde();
                        p1.rowid = jobject.getString("rowid");
                        p1.title = jobject.getString("title");
                        p1.type_ad = jobject.getString("type_ad");
                        p1.datediff = jobject.getString("datediff");
                        p1.picture = jobject.getString("picture");
                        p1.isgive = jobject.getString("isgive");
                        p1.status = jobject.getString("status");
                        allItem.add(p1);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Runs after every successful parse, so an empty "post" string and an empty array
                // both show the empty box. A JSONException skips this line and leaves the box as
                // it was.
                alarm_box.setVisibility(allItem.size() > 0 ? View.GONE : View.VISIBLE);
            } catch (JSONException e) {
                Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
