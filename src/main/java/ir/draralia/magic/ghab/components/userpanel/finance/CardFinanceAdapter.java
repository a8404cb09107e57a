package ir.draralia.magic.ghab.components.userpanel.finance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

/**
 * Binds Finance_Filde rows to card_finance. The list passed in is the same instance the owning
 * fragment clears and refills.
 */
public class CardFinanceAdapter extends ArrayAdapter<Finance_Filde> {

    private  static Context mContext  ;
    TextView decription ;
    TextView dateentry ;
    TextView timeentry ;
    TextView price1 ;
    TextView price2 ;

    public CardFinanceAdapter(Context context, ArrayList<Finance_Filde> gallary) {
        super(context, 0, gallary);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get the data item for this position
        Finance_Filde data = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            // A recycled view still holds the previous row's text, so every field is set again
            // below.
            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.card_finance, parent, false);
        }

        decription = (TextView) convertView.findViewById(R.id.decription);
        dateentry = (TextView) convertView.findViewById(R.id.dateentry);
        timeentry = (TextView) convertView.findViewById(R.id.timeentry);
        price1 = (TextView) convertView.findViewById(R.id.price1);
        price2 = (TextView) convertView.findViewById(R.id.price2);

        decription.setText(data.decription);
        dateentry.setText(data.dateentry);
        timeentry.setText(data.timeentry);

        // typepay must parse as an integer. A positive value puts price in price1, a negative
        // value puts it in price2, and the other column shows "0". Zero shows "0" in both.
        price1.setText("0");
        price2.setText("0");
        if (Integer.valueOf(data.typepay).intValue() > 0){
            price1.setText(data.price);
            price2.setText( "0");
        }
        if (Integer.valueOf(data.typepay).intValue() < 0){
            price2.setText(data.price);
            price1.setText( "0");
        }


        dateentry.setText(data.dateentry);


        // Return the completed view to render on screen
        return convertView;
    }
}
