/*
 * Adapter that renders each ticket_filde as a row of the user's ticket list and lets a row be
 * swiped open to delete it. getView inflates or reuses a ticket_cardview row, fills title, date
 * and time, last message, row id and a status badge, and styles unread tickets (isread "0") with a
 * medium font, dark colour and a new-message marker. Each bind replaces the row's SwipeLayout
 * listener; when a row is swiped fully open its id text goes through calldel to delete on the
 * context, which must therefore be a Ticket_user. The static mContext is reassigned on every
 * getView.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.daimajia.swipe.SwipeLayout;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

public class TicketUserCard extends ArrayAdapter<ticket_filde>{

    /**
     * These fields hold the views of whichever row was bound last; they are reassigned on every
     * getView call.
     */
    TextView rowid,title,status,datesend,lastmessage;
    FrameLayout chat_new_alarm;
    private TextView id;
    /**
     * Static, so it holds the context of the most recent getView across all instances; the status
     * backgrounds and calldel read it.
     */
    private static Context mContext;
    SwipeLayout swipeLayout;

    public TicketUserCard(Context context, ArrayList<ticket_filde> users) {
        super(context, 0, users);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mContext=getContext();
        // Get the data item for this position
        ticket_filde obj= getItem(position);

        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.ticket_cardview, parent, false);
        }

        rowid=(TextView)convertView.findViewById(R.id.rowid);
        title=(TextView)convertView.findViewById(R.id.title);
        status=(TextView)convertView.findViewById(R.id.status);
        datesend=(TextView)convertView.findViewById(R.id.datetime);
        lastmessage=(TextView)convertView.findViewById(R.id.lastmessage);
        chat_new_alarm=convertView.findViewById(R.id.chat_new_alarm);

        swipeLayout =  (SwipeLayout)convertView.findViewById(R.id.swipe_layout);
        setSwipeViewFeatures();

        title.setText(obj.title);

        // Only the exact string "0" counts as unread; any other value gets the read style, and a
        // null isread throws here.
        if (obj.isread.equals("0")){
            // The typeface is loaded from assets again on every bind of every row.
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/sans_medium.ttf");
            title.setTypeface(myTypeface);
            title.setTextColor(getContext().getResources().getColor(R.color.colordarkblack));
            chat_new_alarm.setVisibility(View.VISIBLE);
        }else{
            Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/sans_light.ttf");
            title.setTextColor(getContext().getResources().getColor(R.color.colornormalgray));
            title.setTypeface(myTypeface);
            chat_new_alarm.setVisibility(View.GONE);
        }

        // Persian labels for date and time around the ticket's send date and send time.
        datesend.setText("تاریخ : "+obj.datasend+"   ساعت : "+obj.timesend);
        lastmessage.setText(obj.description);
        // The id is put in a view on the row so the swipe listener can read it back from the
        // swiped layout later.
        rowid.setText(obj.rowid);

        // A non-numeric status throws NumberFormatException; a value outside 0 to 4 matches no
        // case, so a recycled row keeps the label and background of its previous ticket.
        switch (Integer.parseInt(obj.status)){
            case 1:
                status.setText("باز");
                status.setBackground(mContext.getResources().getDrawable( R.drawable.status_open ));
                break;
            case 4:
                status.setText("در حال بررسی");
                status.setBackground(mContext.getResources().getDrawable( R.drawable.status_process ));
                break;
            case 0:
                status.setText("بسته شد");
                status.setBackground(mContext.getResources().getDrawable( R.drawable.status_close ));
                break;
            case 3:
                status.setText("پاسخ داده شد");
                status.setBackground(mContext.getResources().getDrawable( R.drawable.status_answer ));
                break;
            case 2:
                status.setText("پاسخ مشتری");
                status.setBackground(mContext.getResources().getDrawable( R.drawable.status_answer_user ));
                break;
        }
        return convertView;
    }

    private void setSwipeViewFeatures(){
        // A recycled row keeps the listener of its earlier bind; it is replaced, not added to.
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag(R.id.swipe_layout));
        SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                //when the SurfaceView totally cover the BottomView.
                Log.i("swipe" , "onClose");
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                //you are swiping.
                Log.i("swipe" , "on swiping");
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                Log.i("swipe" , "on start open");
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                //when the BottomView totally show.
                Log.i("swipe" , "the BottomView totally show");
                // Reads the id from the layout passed to the callback rather than from the rowid
                // field, which may belong to a different row by now.
                id=(TextView)layout.findViewById(R.id.rowid);
                new calldel().execute(id.getText().toString());

            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.i("swipe" , "the BottomView totally close");
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                //when user's hand released.
            }
        };
        // The listener is stored in the tag so the next bind of this recycled row can find it and
        // remove it.
        swipeLayout.setTag(R.id.swipe_layout, swipeListener);
        swipeLayout.addSwipeListener(swipeListener);
    }

    /**
     * doInBackground simply hands back the id; the hop through AsyncTask lets delete run in
     * onPostExecute on the main thread.
     */
    private class calldel extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                return strings[0];

            }catch (Exception e){
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            ((Ticket_user)mContext).delete(result);
        }
    }
}
