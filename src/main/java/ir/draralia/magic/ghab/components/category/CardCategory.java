/*
 * RecyclerView adapter that renders a list of Category_filde rows as cards, each with a title, a
 * rowid, an SVG icon and a sub-category marker. It holds the caller's list itself, so
 * ListOfCategory fills that same list and then calls notifyDataSetChanged. Tapping a card works
 * with the hosting CategoryReturn. A card with a visible marker opens a nested list for its rowid,
 * and any other card ends the activity with that row as the result.
 */
package ir.draralia.magic.ghab.components.category;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.PictureDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.RequestBuilder;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.svg.Utils;

import java.util.List;

public class CardCategory extends RecyclerView.Adapter<CardCategory.MovieViewHolder> {

    public  List<Category_filde> categories;
    private Context mContext;
    private RequestBuilder<PictureDrawable> requestBuilder;

    /**
     * The given list is kept by reference, and changes to it appear after notifyDataSetChanged.
     */
    CardCategory(List<Category_filde> categories){
        this.categories = categories;

    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CardCategory.MovieViewHolder onCreateViewHolder(final ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_category, parent, false);
        MovieViewHolder pvh = new MovieViewHolder(v);
        // The context captured here is used by onBindViewHolder, which runs only after a holder
        // has been created.
        mContext = parent.getContext();

        return pvh;
    }

    @Override
    public void onBindViewHolder(final MovieViewHolder movieViewHolder, int i) {
        // issub must be an integer string. For example, "2" shows the marker, "0" hides it, and a
        // non-numeric value throws NumberFormatException.
        if(Integer.parseInt(categories.get(i).issub) > 0)
        {
            movieViewHolder.issub.setVisibility(View.VISIBLE);
        }
        else
        {
            movieViewHolder.issub.setVisibility(View.GONE);
        }
        movieViewHolder.title.setText(categories.get(i).title);
        // rowid is stored in a view so the click handler can read it back as the parent id for the
        // next level.
        movieViewHolder.rowid.setText(categories.get(i).rowid);
        movieViewHolder.item = categories.get(i);

        Utils.fetchSvg(mContext, categories.get(i).img, movieViewHolder.img);
        // SRC_IN tints every opaque pixel of the icon with colorGreen, whatever its original
        // colours.
        movieViewHolder.img.setColorFilter(new PorterDuffColorFilter(ContextCompat.getColor(mContext, R.color.colorGreen), PorterDuff.Mode.SRC_IN));
    }

    public static class MovieViewHolder extends RecyclerView.ViewHolder {
        CardView cv;
        TextView title;
        TextView rowid;
        ImageView img;
        ImageView issub;
        Category_filde item;


        public MovieViewHolder(View itemView) {
            super(itemView);
            cv = (CardView)itemView.findViewById(R.id.card_view_simple);
            title = (TextView)itemView.findViewById(R.id.title);
            rowid = (TextView)itemView.findViewById(R.id.rowid);
            img = (ImageView) itemView.findViewById(R.id.img);
            issub = (ImageView)itemView.findViewById(R.id.issub);

            // The marker visibility set in onBindViewHolder decides the branch. The hosting
            // context must be a CategoryReturn, otherwise the cast throws ClassCastException.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Categories with children open a nested list; leaf categories are returned
                    if(issub.getVisibility()== View.VISIBLE){
                        ((CategoryReturn) v.getContext()).addFragment(new ListOfCategory(), true, "two2",rowid.getText().toString());
                    }else{
                        ((CategoryReturn) v.getContext()).ReturnFinish(item);
                    }
                }
            });
        }

    }
}
