/*
 * onCreate loads the list for the ad once, and a swipe refresh clears allItem and loads it again.
 * Both go through getpostTask, which posts the ad id and the viewer's id and appends each returned
 * row to allItem. AuctionAdapter renders allItem by reference, so a notifyDataSetChanged after
 * each load is all it takes to refresh the screen. The server signals no rows with an empty "post"
 * value, which shows the alarm box instead.
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.chat.ChatList_Filde;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;
import ir.draralia.magic.ghab.config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The members who asked for the item of the ad in "IdPost" (those who chat with its owner about
 * it), from api/Get_Auction_List.php. A row opens that member's page.
 */
public class AuctionListAd extends AppCompatActivity {
    /**
     * "0" holds only until onCreate reads the extra.
     */
    private String adrowid = "0";
    private ProgressBar morebar;
    private FrameLayout alarm_box;
    private SwipeRefreshLayout swipeContainer;
    private AuctionAdapter adapter;
    public ArrayList<ChatList_Filde> allItem = new ArrayList<ChatList_Filde>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auction_list_ad);
        adrowid = getIntent().getExtras().getString("IdPost");
        morebar = (ProgressBar) findViewById(R.id.progressBarmoreload);
        alarm_box = (FrameLayout) findViewById(R.id.alarm_box);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainermain);
        adapter = new AuctionAdapter(this, allItem);
        ListView list = (ListView) findViewById(R.id.postslist_recycler_view);
        list.setAdapter(adapter);
        // morebar is hidden when the first result arrives, whatever it holds.
        new getpostTask().execute(adrowid);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // getpostTask only appends, so without this clear a refresh would show every row
                // twice.
                allItem.clear();
                adapter.notifyDataSetChanged();
                new getpostTask().execute(adrowid);
            }
        });
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(AuctionListAd.this, UserProfile.class);
                // The requester's id goes to UserProfile under the key "IdPost".
                intent.putExtra("IdPost", adapter.getItem(position).touser);
                startActivity(intent);
            }
        });
        ((Button) findViewById(R.id.btnexit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /** One row per requester: avatar, name, received-items count and the last message. */
    static class AuctionAdapter extends ArrayAdapter<ChatList_Filde> {
        AuctionAdapter(Context context, ArrayList<ChatList_Filde> list) {
            // The resource id is 0 because getView inflates auction_cardview itself.
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatList_Filde item = getItem(position);
            // A recycled row is reused when given. Every field is set again below, so it never
            // shows the previous item's data.
            View row = convertView != null ? convertView
                    : LayoutInflater.from(getContext()).inflate(R.layout.auction_cardview, parent, false);
            ((TextView) row.findViewById(R.id.namefamily)).setText(item.namefamily);
            ((TextView) row.findViewById(R.id.count_recipt)).setText(item.count_recipt);
            ((TextView) row.findViewById(R.id.lastmessage)).setText(item.lastmsg);
            Glide.with(getContext()).load(item.avatar).into((RoundedImageView) row.findViewById(R.id.avatar));
            return row;
        }
    }

    private class getpostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // rowid is the ad and userid the viewer.
            return config.post("Get_Auction_List.php", new Uri.Builder()
                    .appendQueryParameter("rowid", params[0])
                    .appendQueryParameter("userid", config.user_rowid));
        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            // Both the loading bar and the refresh indicator stop, whatever the response holds.
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            try {
                JSONObject jsonObject = new JSONObject(result);
                // An empty "post" means no requesters. The alarm box shows, and the list is left
                // as it was, which after a refresh is already empty. A body that is not JSON, or
                // one without "post", goes to the catch and toasts the exception text.
                if (jsonObject.getString("post").equals("")) {
                    alarm_box.setVisibility(View.VISIBLE);
                    return;
                }
                alarm_box.setVisibility(View.GONE);
                JSONArray rows = jsonObject.getJSONArray("post");
                for (int i = 0; i < rows.length(); i++) {
                    JSONObject row = rows.getJSONObject(i);
                    ChatList_Filde item = new ChatList_Filde();
                    // getString throws if a row lacks any of these five keys.
                    item.touser = row.getString("touser");
                    item.namefamily = row.getString("namefamily");
                    item.avatar = row.getString("avatar");
                    item.count_recipt = row.getString("count_recipt");
                    item.lastmsg = row.getString("lastmsg");
                    allItem.add(item);
                }
                adapter.notifyDataSetChanged();
            } catch (JSONException ex) {
                Toast.makeText(AuctionListAd.this, ex.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
