/*
 * Binds place_filde rows to card_location views. places and subs are parallel lists that must have
 * the same length and order, since onBindViewHolder indexes both by position. The arrow's
 * visibility, set from subs, is also what the click handler reads to choose between opening the
 * next level through LocationSelect.addFragment and returning the place through ReturnFinish. The
 * context is kept in a static field so the static holder's listener can reach the activity.
 */
package ir.draralia.magic.ghab.components.location;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.place_filde;

import java.util.List;

/** Rows of ListOfLocation; subs.get(i) is the number of children of places.get(i). */
public class CardLocation extends RecyclerView.Adapter<CardLocation.PlaceViewHolder> {

    public List<place_filde> places;
    public List<String> subs;
    /**
     * Static, so shared by all instances; it is set in onCreateViewHolder and cast to
     * LocationSelect on click, so this adapter works only inside that activity.
     */
    private static Context mContext;

    CardLocation(List<place_filde> places, List<String> subs) {
        this.places = places;
        this.subs = subs;
    }

    @Override
    public int getItemCount() {
        return places.size();
    }

    @Override
    public PlaceViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_location, parent, false);
        mContext = parent.getContext();
        return new PlaceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final PlaceViewHolder holder, int i) {
        // Each subs entry must parse as an integer, or NumberFormatException is thrown: "3" shows
        // the arrow and "0" hides it. The head row that ListOfLocation adds carries "0", so
        // tapping it returns it.
        holder.issub.setVisibility(Integer.parseInt(subs.get(i)) > 0 ? View.VISIBLE : View.GONE);
        holder.title.setText(places.get(i).title);
        // Stored on the holder so a click acts on the row bound most recently, not on the row the
        // view was first created for.
        holder.item = places.get(i);
    }

    public static class PlaceViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView issub;
        place_filde item;

        public PlaceViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.title);
            issub = (ImageView) itemView.findViewById(R.id.issub);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Places with children open their level; others are returned.
                    if (issub.getVisibility() == View.VISIBLE) {
                        ((LocationSelect) mContext).addFragment(new ListOfLocation(), true, item.rowid, item);
                    } else {
                        ((LocationSelect) mContext).ReturnFinish(item);
                    }
                }
            });
        }
    }
}
