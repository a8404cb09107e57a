/*
 * Shows the member's support tickets from the server and lets the member open, delete or start
 * one. onCreate reads the saved login and starts getpostTask, which fills the shared allItem list
 * behind the TicketUserCard adapter. It then wires a swipe refresh, row clicks that open
 * TicketSender, and a title field that starts newticketTask. delete drops matching rows locally
 * and sends Delete_Ticket.php through deletepostTask. Every request sends config.user_rowid as
 * "u", so the login has to be read before the first task starts.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The member's support tickets (api/Get_Ticket_List.php). A swipe deletes one (TicketUserCard calls
 * delete), a row opens its thread in TicketSender, and a new ticket is opened through
 * api/Add_Ticket.php with ticket_rowid "0".
 */
public class Ticket_user extends AppCompatActivity {

    private TicketUserCard adapter;
    public ArrayList<ticket_filde> allItem = new ArrayList<ticket_filde>();
    private ProgressBar morebar;
    private SwipeRefreshLayout swipeContainer;
    private FrameLayout alarm_box;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_user);

        // Started cold from the ticket notification too, so the login is read back from prefs.
        config.readLogin(getSharedPreferences("ghabper", MODE_PRIVATE));

        morebar = (ProgressBar) findViewById(R.id.progressBarmoreload);
        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainermain);
        alarm_box = (FrameLayout) findViewById(R.id.alarm_box);
        // The fetch starts before the adapter exists. This works because onPostExecute runs on the
        // main thread, so it runs only after onCreate has returned and the adapter has been set.
        new getpostTask().execute(config.user_rowid);

        adapter = new TicketUserCard(this, allItem);
        ListView my_recycler_view = (ListView) findViewById(R.id.postslist_recycler_view);
        my_recycler_view.setAdapter(adapter);
        swipeContainer.setRefreshing(false);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Cleared first because getpostTask only appends; without this, a refresh would
                // show each ticket twice.
                allItem.clear();
                adapter.notifyDataSetChanged();
                new getpostTask().execute(config.user_rowid);
            }
        });

        my_recycler_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ticket_filde select = adapter.getItem(position);
                Intent intent = new Intent(view.getContext(), TicketSender.class);
                // TicketSender gets the ticket id in "IdTk" and its heading in "title";
                // newticketTask passes the same two extras.
                intent.putExtra("IdTk", select.rowid);
                intent.putExtra("title", select.title);
                startActivity(intent);
            }
        });

        final EditText txttitle = (EditText) findViewById(R.id.txttitle);
        Button btn_newticket = (Button) findViewById(R.id.btn_newticket);
        btn_newticket.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = txttitle.getText().toString().trim();
                // A blank or whitespace-only title is refused with an error on the field, and no
                // request is sent.
                if (title.isEmpty()) {
                    txttitle.setError("عنوان درخواست را وارد نمایید.");
                } else {
                    // The field is emptied as soon as the request starts, before the server has
                    // answered.
                    txttitle.setText("");
                    new newticketTask().execute(config.user_rowid, title);
                }
            }
        });

        NotificationManager manager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification posted with id 0 whenever this screen is created.
        manager.cancel(0);

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so its fonts apply to this activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /** Called by TicketUserCard when a row is swiped open: drops the row and deletes the ticket on the server. */
    public void delete(String rowid) {
        // Walking backwards keeps the indices valid while removing every row with this rowid.
        for (int i = allItem.size() - 1; i >= 0; i--)
            if (allItem.get(i).rowid.equals(rowid))
                allItem.remove(i);
        // The server gets the member id as "u" plus the ticket rowid. The local row is already
        // gone and stays gone, whatever the server answers.
        new deletepostTask().execute(config.user_rowid, rowid);
        adapter.notifyDataSetChanged();
        if (allItem.size() <= 0)
            alarm_box.setVisibility(View.VISIBLE);
    }

    private class getpostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            return config.post("Get_Ticket_List.php", new Uri.Builder().appendQueryParameter("u", strings[0]));
        }

        @Override
        protected void onPostExecute(String result) {
            morebar.setVisibility(View.GONE);
            swipeContainer.setRefreshing(false);
            try {
                JSONObject response = new JSONObject(result);
                // An empty "post" string means no tickets and shows the empty box. Any other value
                // must be an array; otherwise the JSONException text appears as a toast.
                if (!response.getString("post").isEmpty()) {
                    JSONArray jArray = response.getJSONArray("post");
                    for (int i = 0; i < jArray.length(); i++) {
                        JSONObject jsonObject = jArray.getJSONObject(i);
                        ticket_filde t = new ticket_filde();
                        t.rowid = jsonObject.getString("rowid");
                        t.title = jsonObject.getString("title");
                        t.description = jsonObject.getString("description");
                        t.isread = jsonObject.getString("isread");
                        t.datasend = jsonObject.getString("datasend");
                        t.timesend = jsonObject.getString("timesend");
                        t.status = jsonObject.getString("status");
                        allItem.add(t);
                    }
                    alarm_box.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                } else
                    alarm_box.setVisibility(View.VISIBLE);
            } catch (JSONException e) {
                Toast.makeText(Ticket_user.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    private class deletepostTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... strings) {
            return config.post("Delete_Ticket.php", new Uri.Builder().appendQueryParameter("u", strings[0]).appendQueryParameter("rowid", strings[1]));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // A "status" of "0" is the failure answer, and any other value counts as a
                // successful delete. A missing status or a body that is not JSON ends in the
                // exception toast.
                if (!new JSONObject(result).getString("status").equals("0"))
                    Toast.makeText(Ticket_user.this, "حذف موفقیت آمیز بود.", Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(Ticket_user.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
            } catch (JSONException e) {
                Toast.makeText(Ticket_user.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /** Opens a ticket whose first message is its title, reloads the list and opens the new thread. */
    private class newticketTask extends AsyncTask<String, String, String> {
        /**
         * Set in doInBackground and read in onPostExecute. AsyncTask makes the background thread's
         * write visible to the main-thread callback.
         */
        private String title;

        @Override
        protected String doInBackground(String... strings) {
            title = strings[1];
            // ticket_rowid "0" asks the server for a new ticket rather than a reply in an existing
            // one, and the title is also sent as the first message.
            return config.post("Add_Ticket.php", new Uri.Builder().appendQueryParameter("u", strings[0])
                    .appendQueryParameter("ticket_rowid", "0").appendQueryParameter("title", title)
                    .appendQueryParameter("message", title));
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                // The new ticket's id comes back under "ticket_rowid". If it is missing, only the
                // connection-error toast appears: no reload runs and no thread opens.
                String rowid = new JSONObject(result).getString("ticket_rowid");
                // The list is fetched again so the new ticket is there when the member comes back
                // from its thread.
                allItem.clear();
                adapter.notifyDataSetChanged();
                new getpostTask().execute(config.user_rowid);
                Intent intent = new Intent(Ticket_user.this, TicketSender.class);
                intent.putExtra("IdTk", rowid);
                intent.putExtra("title", title);
                startActivity(intent);
            } catch (JSONException e) {
                Toast.makeText(Ticket_user.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
            }
        }
    }
}
