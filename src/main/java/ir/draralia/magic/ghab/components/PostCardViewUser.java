/*
 * Binds each posts_filde item to a card in a grid. A new card is inflated from post_cardview_user
 * only when no recycled view is passed in. Its child views are then looked up into adapter fields,
 * which every bind overwrites. Title, date, row id, a type icon, a status circle, a gift label and
 * the picture are filled in. Card height comes from the static width, which is taken only when row
 * 0 is bound, so all cards share one height.
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.posts_filde;

import java.util.ArrayList;

public class PostCardViewUser extends ArrayAdapter<posts_filde>{
    /**
     * Static, so it holds the context of whichever adapter instance bound a row most recently.
     */
    private static Context mContext;
    private String idad;
    public static int width;
    ImageView loading_image,no_image,lbl_isgive,typeadvertis;
    TextView rowid,title,price_one,price_two,auction,offer,quickly,status,datediff;
    ImageView picture;
    FrameLayout frame_date,frame_options;
    private FrameLayout Post_card_view;

    private posts_filde post;

    public PostCardViewUser(Context context, ArrayList<posts_filde> users) {
        super(context, 0, users);
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Refreshed on every bind because the static field may still hold the context of another
        // adapter instance.
        mContext=getContext();
        // Check if an existing view is being reused, otherwise inflate the view
        post=getItem(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.post_cardview_user, parent, false);
        }

        // These view fields are overwritten on each call, so they only point at the row currently
        // being bound.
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
        status=(TextView)convertView.findViewById(R.id.status);
        Post_card_view=(FrameLayout)convertView.findViewById(R.id.Post_card_view);
        loading_image=(ImageView)convertView.findViewById(R.id.loading_image);
        no_image=(ImageView)convertView.findViewById(R.id.no_image);
        lbl_isgive=(ImageView)convertView.findViewById(R.id.lbl_isgive);
        typeadvertis=(ImageView)convertView.findViewById(R.id.typeadvertis);

        title.setText(post.title);
        datediff.setText(post.datediff);


        // Only the values "1", "2" and "3" set an icon. Any other value leaves whatever background
        // the recycled view already had.
        if(post.type_ad.equals("1"))
        {
            typeadvertis.setBackground(mContext.getResources().getDrawable(R.drawable.ic_gift_white));


        }
        if(post.type_ad.equals("2"))
        {
            typeadvertis.setBackground(mContext.getResources().getDrawable(R.drawable.ic_request_white));

        }
        if(post.type_ad.equals("3"))
        {
            typeadvertis.setBackground(mContext.getResources().getDrawable(R.drawable.ic_help_white));

        }

        frame_date.setVisibility(View.GONE);
        frame_options.setVisibility(View.VISIBLE);
        frame_options.setVisibility(View.GONE);

        //////////////////////////////////////////// وضعیت
        if (post.status.equals("1")){
            // Status "1" is green; "-1", "-2" and "-4" are red; "0" and "-50" are orange. Any
            // other status shows no circle.
            status.setBackground(mContext.getResources().getDrawable(R.drawable.circle_green));
        }
        else if(post.status.equals("-1")){
            status.setBackground(mContext.getResources().getDrawable(R.drawable.circel_red));
        }
        else if(post.status.equals("-2")){
            status.setBackground(mContext.getResources().getDrawable(R.drawable.circel_red));
        }
        else if(post.status.equals("-4")){
            status.setBackground(mContext.getResources().getDrawable(R.drawable.circel_red));
        }
        else if(post.status.equals("0") || post.status.equals("-50")){
            status.setBackground(mContext.getResources().getDrawable(R.drawable.circle_orang));
        }
        else {
            status.setBackground(null);
        }
        // The row id sits in a TextView so the row carries the post's id as text.
        rowid.setText(post.rowid);
        // isgive must parse as an integer, otherwise NumberFormatException is thrown. "1" shows
        // the label and any other number, such as "0" or "2", hides it.
        if(Integer.parseInt(post.isgive)==1){
            lbl_isgive.setVisibility(View.VISIBLE);
        }else{
            lbl_isgive.setVisibility(View.GONE);
        }

        // The value is trimmed, so a whitespace-only string like " " also counts as having no
        // picture. picture must not be null.
        if(post.picture.trim().equals("")){
            loading_image.setVisibility(View.GONE);
            no_image.setVisibility(View.VISIBLE);
            picture.setBackground(null);
            picture.setVisibility(View.GONE);

        }
        else{
            // The loading indicator is shown and the URL is handed to Glide, which loads it
            // asynchronously into the picture view.
            loading_image.setVisibility(View.VISIBLE);
            no_image.setVisibility(View.GONE);
            Glide.with(getContext()).load(post.picture).into(picture);
            picture.setVisibility(View.VISIBLE);
        }
        // width is static and shared across all instances of this adapter. It is only refreshed
        // when row 0 is bound; a card not measured yet takes the grid's column width.
        if(position == 0) { // if it's the first item of the list
            width = Post_card_view.getMeasuredWidth(); // save its width to static variable
            if (width == 0) {
                // This cast requires the adapter to back a GridView; any other parent throws
                // ClassCastException here.
                width = ((GridView) parent).getColumnWidth();
            }
        }

        // make the card as tall as the first card is wide
        ViewGroup.LayoutParams params = Post_card_view.getLayoutParams();
        // For example, if row 0 measured 0 and the grid's column width is 360, every card,
        // including later rows, becomes 360 px tall. Before any row 0 bind, width keeps its
        // earlier static value, or 0.
        params.height = width;
        // This logs the new height and the width set in the layout params, not the measured width.
        Log.i("mehr",String.valueOf(params.height)+"h "+String.valueOf(params.width));
        Post_card_view.setLayoutParams(params);

        // Return the completed view to render on screen
        return convertView;

    }
}
