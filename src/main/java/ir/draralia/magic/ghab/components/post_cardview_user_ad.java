/*
 * Shows bookmarked ads as swipeable rows, binding title, date, city, row id, a type badge and the
 * picture. Each bind replaces the row's swipe listener with a new one. When a row is swiped fully
 * open, that listener reads the row's id text and passes it through calldel. calldel then calls
 * delete on Get_Bookmark_AD, which must be the adapter's context. View fields are shared and
 * overwritten per bind, and mContext is static across instances.
 */
package ir.draralia.magic.ghab.components;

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
import ir.draralia.magic.ghab.components.userpanel.Get_Bookmark_AD;
import ir.draralia.magic.ghab.posts_filde;

import java.util.ArrayList;

public class post_cardview_user_ad extends ArrayAdapter<posts_filde> {
    /**
     * Static, so onPostExecute uses the context of the adapter that bound a row last.
     */
    private static Context mContext;
    ImageView loading_image,no_image;
    TextView rowid,title,price_one,price_two,auction,offer,quickly,datediff,cityshow;
    ImageView picture;
    FrameLayout frame_date,frame_options;
    SwipeLayout swipeLayout;
    private TextView id;

    public post_cardview_user_ad(Context context, ArrayList<posts_filde> users) {
        super(context, 0, users);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mContext=getContext();
        // Check if an existing view is being reused, otherwise inflate the view
        final posts_filde post=getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.post_cardview_user_ad, parent, false);
        }

        rowid=(TextView) convertView.findViewById(R.id.rowid);
        title=(TextView)convertView.findViewById(R.id.title);
        datediff=(TextView)convertView.findViewById(R.id.datediff);

        picture=(ImageView) convertView.findViewById(R.id.picture);
        price_one=(TextView)convertView.findViewById(R.id.price_one);
        price_two=(TextView)convertView.findViewById(R.id.price_two);
        frame_date=(FrameLayout)convertView.findViewById(R.id.frame_date);
        frame_options=(FrameLayout)convertView.findViewById(R.id.frame_options);
        auction=(TextView)convertView.findViewById(R.id.auction);
        offer=(TextView)convertView.findViewById(R.id.offer);
        quickly=(TextView)convertView.findViewById(R.id.quickly);
        cityshow=(TextView)convertView.findViewById(R.id.cityshow);
        swipeLayout=(SwipeLayout)convertView.findViewById(R.id.swipe_layout);
        loading_image=(ImageView)convertView.findViewById(R.id.loading_image);
        no_image=(ImageView)convertView.findViewById(R.id.no_image);

        // The swipe listener is set on every bind; a recycled row's earlier one is removed first.
        setSwipeViewFeatures();
        title.setText(post.title);
        datediff.setText(post.datediff);
        cityshow.setText(post.showcity);
        // type_ad must parse as an integer here, while "2" and "3" are matched as exact strings.
        // For example, "01" shows auction, but "02" matches no branch and leaves the badges as the
        // recycled row had them.
        if(Integer.parseInt(post.type_ad)==1)
        {
            auction.setVisibility(View.VISIBLE);
            offer.setVisibility(View.GONE);
            quickly.setVisibility(View.GONE);
        }

        if(post.type_ad.equals("2"))
        {
            offer.setVisibility(View.VISIBLE);
            auction.setVisibility(View.GONE);
            quickly.setVisibility(View.GONE);
        }
        if(post.type_ad.equals("3"))
        {
            quickly.setVisibility(View.VISIBLE);
            offer.setVisibility(View.GONE);
            auction.setVisibility(View.GONE);
        }

        // The date frame is shown for every row, while frame_options is left as the layout or
        // recycled row has it.
        frame_date.setVisibility(View.VISIBLE);

        // onOpen later reads this text back to know which post to delete.
        rowid.setText(post.rowid);

        if(post.picture.trim().equals("")){
            loading_image.setVisibility(View.GONE);
            no_image.setVisibility(View.VISIBLE);
            picture.setBackground(null);
            picture.setVisibility(View.GONE);

        }
        else{
            loading_image.setVisibility(View.VISIBLE);

            no_image.setVisibility(View.GONE);
            Glide.with(getContext()).load(post.picture).into(picture);
            picture.setVisibility(View.VISIBLE);
        }

        // Return the completed view to render on screen
        return convertView;

    }
    /**
     * The current listener is stored as a view tag keyed by R.id.swipe_layout, so the next bind of
     * the same row can find and remove it.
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
                // The id is read from the opened layout rather than the shared fields, so it
                // belongs to the swiped row even after other rows were bound.
                id=(TextView)layout.findViewById(R.id.rowid);
                new  calldel().execute(id.getText().toString());

            }

            @Override
            public void onStartClose(SwipeLayout layout) {
                Log.i("swipe", "the BottomView totally close");

            }

            @Override
            public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
                //when user's hand released
            }
        };
        swipeLayout.setTag(R.id.swipe_layout, swipeListener);
        swipeLayout.addSwipeListener(swipeListener);
    }
    /**
     * The id is returned unchanged, so delete runs on the UI thread once the background hop
     * completes.
     */
    private  class calldel extends AsyncTask<String,String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                // Only the first argument is used; execute is always called with exactly one id.
                return strings[0];


            } catch (Exception e) {
                return e.toString();
            }
        }

        /**
         * The cast throws ClassCastException unless the most recent binding context is a
         * Get_Bookmark_AD.
         */
        @Override
        protected void onPostExecute(String result) {

            ((Get_Bookmark_AD) mContext).delete(result);


        }
    }

}
