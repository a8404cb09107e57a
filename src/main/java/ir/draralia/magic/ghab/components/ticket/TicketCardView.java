/*
 * Turns a list of ticket messages into chat-bubble rows for a ListView. getView picks the row
 * layout from orin, puts the message text in msg, hides recd, and builds the footer line in ock.
 * The footer holds time and date for the member's own message, with the author's name in front for
 * the other side.
 */
package ir.draralia.magic.ghab.components.ticket;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

/**
 * One ticket message per row, on the chat bubbles: orin "1" is the member's own message
 * (mymsg_cardview), anything else the support side (ourmsg_cardview, with the author's name).
 */
public class TicketCardView extends ArrayAdapter<Tikect_Filde> {

    public TicketCardView(Context context, ArrayList<Tikect_Filde> items) {
        super(context, 0, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Tikect_Filde item = getItem(position);
        View _layout;
        // A fresh row is inflated on every call and convertView is left unused, so each row's
        // layout follows its own orin. orin is compared as text: "1" picks the member's bubble,
        // and any other value, including the default "", picks the support bubble.
        if (item.orin.equals("1"))
            _layout = LayoutInflater.from(getContext()).inflate(R.layout.mymsg_cardview, parent, false);
        else
            _layout = LayoutInflater.from(getContext()).inflate(R.layout.ourmsg_cardview, parent, false);

        TextView msg = _layout.findViewById(R.id.msg);
        TextView ock = _layout.findViewById(R.id.ock);
        _layout.findViewById(R.id.recd).setVisibility(View.GONE);

        msg.setText(item.description);
        if (item.orin.equals("1"))
            ock.setText(item.timeentry + " " + item.dateentry);
        else
            ock.setText(item.namefamily + " - " + item.timeentry + " " + item.dateentry);
        return _layout;
    }
}
