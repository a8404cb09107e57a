/*
 * Binds a list of message_filde items to swipeable message rows, and turns a fully opened swipe
 * into a delete request. getView inflates or reuses a row, fills its text and picture views, and
 * installs a fresh swipe listener. When a row's bottom view is fully shown, the listener reads the
 * row's rowid text and runs calldel. calldel's onPostExecute then hands that id to the delete
 * method of the hosting Message_User activity. The adapter must therefore be created with a
 * Message_User as its context, since that is the object cast when the task finishes.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

public class MessageUserCard extends ArrayAdapter<message_filde> {
    /**
     * These view fields are reassigned on every getView call, so between calls they point at the
     * views of the row bound last, not at any particular item.
     */
    TextView title ;
    TextView datesend;
    TextView description;
    TextView status ;
    TextView rowid;
    ImageView picture;
    ImageView loading_image;
    SwipeLayout swipeLayout;
    private TextView id;
    /**
     * Set from getContext() on each getView call, and read by calldel to reach the activity once
     * the background step is done.
     */
    private static Context mContext;
    ImageView no_image;
    public MessageUserCard(Context mContext, ArrayList<message_filde> message ) {
        super(mContext, 0, message);
    }

    /**
     * Reuses v when the list supplies a recycled row and inflates message_cardview only when v is
     * null. Every child view is then looked up again, because a recycled row may have shown a
     * different item before.
     */
    public View getView(int position, View v, ViewGroup parent) {
        mContext = getContext();
        message_filde currentItem = getItem(position);
        if(v == null) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.message_cardview, parent, false);
        }
        rowid = (TextView)v.findViewById(R.id.rowid);
        title = (TextView)v.findViewById(R.id.title);
        description = (TextView)v.findViewById(R.id.description);
        status=(TextView)v.findViewById(R.id.status);
        datesend =(TextView)v.findViewById(R.id.datetime);
        picture = (ImageView)v.findViewById(R.id.picture);
        swipeLayout = (SwipeLayout) v.findViewById(R.id.swipe_layout);
        loading_image = (ImageView) v.findViewById(R.id.loading_image);
        no_image = (ImageView) v.findViewById(R.id.no_image);
        setSwipeViewFeatures();
        title.setText(currentItem.title);
        description.setText(currentItem.description);
        datesend.setText(currentItem.timesend+" - "+currentItem.datesend);
        datesend.setText(currentItem.timesend+" - "+currentItem.datesend);
        // The id is written into the row itself so that the swipe listener, which only receives
        // the layout, can read back which message the row shows.
        rowid.setText(currentItem.rowid);
        // A blank picture string, such as "" or "  ", hides the image and shows the no_image
        // placeholder. Any other string is handed to Glide as the image source while the loading
        // indicator is shown.
        if(currentItem.picture.trim().equals(""))
        {
            loading_image.setVisibility(View.GONE);
            no_image.setVisibility(View.VISIBLE);
            picture.setBackground(null);
            picture.setVisibility(View.GONE);
        }
        else {
            loading_image.setVisibility(View.VISIBLE);
            no_image.setVisibility(View.GONE);
            Glide.with(getContext())
                    .load(currentItem.picture)
                    .into(picture);
            picture.setVisibility(View.VISIBLE);
        }
        return v;
    }
    private void setSwipeViewFeatures(){
        // A recycled row keeps the listener of its earlier bind; it is replaced, not added to.
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag(R.id.swipe_layout));
        SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
            @Override
            public void onClose(SwipeLayout layout) {
                //when the SurfaceView totally cover the BottomView.
                Log.i("swipe", "onClose");
            }

            @Override
            public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
                Log.i("swipe", "on swiping");
            }

            @Override
            public void onStartOpen(SwipeLayout layout) {
                Log.i("swipe", "on start open");
            }

            @Override
            public void onOpen(SwipeLayout layout) {
                //when the BottomView totally show.
                Log.i("swipe","the BottomView totally show");
                // Looked up from the layout passed in rather than from the rowid field, which may
                // by now belong to another row. This text is what calldel and then delete receive.
                id = (TextView)layout.findViewById(R.id.rowid);
                final String del = id.getText().toString();
                new calldel().execute(del);
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                //when the Surface start to cover the BottomView.
                Log.i("swipe","the BottomView totally close");
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        };
        swipeLayout.setTag(R.id.swipe_layout, swipeListener);
        swipeLayout.addSwipeListener(swipeListener);

    }

    /**
     * Carries the row id through AsyncTask so that delete runs in onPostExecute on the main
     * thread. doInBackground returns its first argument unchanged.
     */
    private class calldel extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            String result;
            result = strings[0];
            try {
                return result;
            } catch (Exception ex) {
                return ex.toString();
            }
        }

        /**
         * Casts the shared context to Message_User, so with any other host activity this throws a
         * ClassCastException.
         */
        @Override
        protected void onPostExecute(String s) {
            ((Message_User)mContext).delete(s);
        }
    }
}
