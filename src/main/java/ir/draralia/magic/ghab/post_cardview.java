/*
 * Binds one ad per list row. It reuses the row view when one is given and fills the title, age and
 * city text. It shows at most one of the three type badges, chosen by type_ad, and shows either
 * the picture loaded by Glide or the no-image placeholder.
 */
package ir.draralia.magic.ghab;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * Rows of the home and category ad lists (post_cardview layout).
 */
public class post_cardview extends ArrayAdapter<posts_filde> {
    /**
     * Resource id 0 is passed because getView inflates post_cardview itself rather than letting
     * ArrayAdapter build the row.
     */
    public post_cardview(Context context, ArrayList<posts_filde> posts) {
        super(context, 0, posts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        posts_filde card = getItem(position);
        // A recycled row still carries the badges, visibilities and image of the ad it showed
        // before, so every view below is set on each call.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.post_cardview, parent, false);
        }
        TextView title = (TextView) convertView.findViewById(R.id.title);
        TextView datediff = (TextView) convertView.findViewById(R.id.datediff);
        TextView cityshow = (TextView) convertView.findViewById(R.id.cityshow);
        TextView auction = (TextView) convertView.findViewById(R.id.auction);
        TextView offer = (TextView) convertView.findViewById(R.id.offer);
        TextView quickly = (TextView) convertView.findViewById(R.id.quickly);
        ImageView picture = (ImageView) convertView.findViewById(R.id.picture);
        ImageView no_image = (ImageView) convertView.findViewById(R.id.no_image);

        title.setText(card.title);
        datediff.setText(card.datediff);
        cityshow.setText(card.showcity);
        // Shop rows carry a type_ad that is not 1..3, so every badge is set on each bind.
        auction.setVisibility("1".equals(card.type_ad) ? View.VISIBLE : View.GONE);
        offer.setVisibility("2".equals(card.type_ad) ? View.VISIBLE : View.GONE);
        quickly.setVisibility("3".equals(card.type_ad) ? View.VISIBLE : View.GONE);

        // A null, empty or whitespace-only picture falls to the placeholder; for example " " trims
        // to "", so the picture view is hidden and no_image is shown.
        if (card.picture == null || card.picture.trim().equals("")) {
            picture.setVisibility(View.GONE);
            no_image.setVisibility(View.VISIBLE);
        } else {
            no_image.setVisibility(View.GONE);
            picture.setVisibility(View.VISIBLE);
            // Glide replaces any earlier request into this same ImageView, so a row reused
            // mid-load shows this ad's picture.
            Glide.with(getContext()).load(card.picture).into(picture);
        }
        return convertView;
    }
}
