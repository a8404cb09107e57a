/*
 * Binds advertisement cards into list rows and lets a row be swiped open to remove its entry.
 * getView inflates or reuses a row, fills in title, date, city, row id and picture, and shows one
 * of three badges according to type_ad. setSwipeViewFeatures replaces the row's swipe listener.
 * When the bottom view opens fully, the row id from that layout passes through calldel to the UI
 * thread, where the context is cast to LastVisit and its delete is called. The adapter therefore
 * must be created with a LastVisit activity as its context.
 */
package ir.draralia.magic.ghab.components.anynomuse;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.posts_filde;

import java.util.ArrayList;

public class post_card_any_ad extends ArrayAdapter<posts_filde> {
    private Context mContext;
    private TextView id;
    /**
     * These view fields are overwritten on every getView call, so between calls they point only at
     * the most recently bound row.
     */
    TextView title, datediff, price_one, price_two, auction, offer, quickly, cityshow, rowid;
    ImageView picture;
    FrameLayout frame_date, frame_options;
    SwipeLayout swipeLayout;

    public post_card_any_ad(Context context, ArrayList<posts_filde> cards) {
        super(context, 0, cards);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Refreshed on each bind; calldel.onPostExecute reads it later to reach the owning
        // activity.
        mContext = getContext();
        posts_filde card = getItem(position);
        if (convertView == null) {
            // Only a new row is inflated; a recycled convertView keeps its previous texts and
            // badge visibility, so every field below has to be set again on each call.
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.post_cardview_any_ad, parent, false);
        }
        rowid = (TextView) convertView.findViewById(R.id.rowid);
        title = (TextView) convertView.findViewById(R.id.title);
        datediff = (TextView) convertView.findViewById(R.id.datediff);
        picture = (ImageView) convertView.findViewById(R.id.picture);
        price_one = (TextView) convertView.findViewById(R.id.price_one);
        price_two = (TextView) convertView.findViewById(R.id.price_two);
        frame_date = (FrameLayout) convertView.findViewById(R.id.frame_date);
        frame_options = (FrameLayout) convertView.findViewById(R.id.frame_options);
        auction = (TextView) convertView.findViewById(R.id.auction);
        offer = (TextView) convertView.findViewById(R.id.offer);
        quickly = (TextView) convertView.findViewById(R.id.quickly);
        cityshow = (TextView) convertView.findViewById(R.id.cityshow);
        swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe_layout);
        setSwipeViewFeatures();
        title.setText(card.title);
        datediff.setText(card.datediff);
        cityshow.setText(card.showcity);
        // type_ad must be numeric text, since parseInt throws NumberFormatException otherwise. A
        // value other than 1, 2 or 3 changes no badge, so a recycled row would keep the badge of
        // its previous card.
        if (Integer.parseInt(card.type_ad) == 1) {
            auction.setVisibility(View.VISIBLE);
            offer.setVisibility(View.GONE);
            quickly.setVisibility(View.GONE);
        }
        if (card.type_ad.equals("2")) {
            offer.setVisibility(View.VISIBLE);
            auction.setVisibility(View.GONE);
            quickly.setVisibility(View.GONE);
        }
        if (card.type_ad.equals("3")) {
            quickly.setVisibility(View.VISIBLE);
            offer.setVisibility(View.GONE);
            auction.setVisibility(View.GONE);
        }
        frame_date.setVisibility(View.VISIBLE);
        // The row id is stored in a view so that the swipe listener can read it back from the
        // layout when that row opens.
        rowid.setText(card.rowid);
        // Glide loads the picture asynchronously; a new into call on a reused ImageView replaces
        // the request from its previous bind.
        Glide.with(getContext())
                .load(card.picture)
                .into(picture);
        return convertView;
    }

    /**
     * The listener is stored as a tag under R.id.swipe_layout so the next bind of the same row
     * view can find and remove it; on a newly inflated row the tag is still null.
     */
    private void setSwipeViewFeatures() {
        // A recycled row keeps the listener of its earlier bind; it is replaced, not added to.
        swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag(R.id.swipe_layout));
        SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {

            @Override
            public void onClose(SwipeLayout layout) {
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
                Log.i("swipe", "the BottomView totally show");
                // Reads the id from the swiped layout rather than from the rowid field, which may
                // already refer to another row; every full open issues one delete for that id.
                id = (TextView) layout.findViewById(R.id.rowid);
                new calldel().execute(id.getText().toString());
            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.i("swipe", "the BottomView totally close");
            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

            }
        };
        swipeLayout.setTag(R.id.swipe_layout, swipeListener);
        swipeLayout.addSwipeListener(swipeListener);
    }

    /**
     * Passes the row id through a background step that simply returns it, so that delete runs in
     * onPostExecute on the UI thread.
     */
    private class calldel extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                return params[0];
            } catch (Exception e) {
                return e.toString();
            }
        }

        /**
         * The cast requires the adapter's context to be a LastVisit; any other context throws
         * ClassCastException here.
         */
        @Override
        protected void onPostExecute(String result) {
            ((LastVisit) mContext).delete(result);
        }
    }
}
