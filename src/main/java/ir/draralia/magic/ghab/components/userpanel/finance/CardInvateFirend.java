/*
 * Adapter that turns a list of Invate_Filde rows into card_invate_firend views for a ListView.
 * getView reuses the recycled view it is handed, or inflates the layout when there is none. It
 * then copies the name, mobile, code and date strings of the row at that position into the card's
 * four text views.
 */
package ir.draralia.magic.ghab.components.userpanel.finance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

public class CardInvateFirend extends ArrayAdapter<Invate_Filde> {

    private  static Context mContext  ;
    TextView namefamily ;
    TextView moblie ;
    TextView gcode ;
    TextView dateentry ;

    public CardInvateFirend(Context context, ArrayList<Invate_Filde> gallary) {
        super(context, 0, gallary);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Invate_Filde data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.card_invate_firend, parent, false);
        }

        // The lookups run on every call, for recycled and fresh views alike, so the shared fields
        // always point at the card being bound and are overwritten by the next call.
        namefamily = (TextView) convertView.findViewById(R.id.namefamily);
        moblie = (TextView) convertView.findViewById(R.id.moblie);
        gcode = (TextView) convertView.findViewById(R.id.gcode);
        dateentry = (TextView) convertView.findViewById(R.id.dateentry);

        namefamily.setText(data.namefamily);
        moblie.setText(data.moblie);
        gcode.setText(data.gcode);
        dateentry.setText(data.dateentry);


        // Return the completed view to render on screen
        return convertView;
    }
}
