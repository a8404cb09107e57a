/*
 * Turns each Chat_Filde message into one chat bubble row. A message whose text is exactly "/give/"
 * gets the other-side layout with a fixed gift notice instead of its text; otherwise orin "1"
 * picks the own-message layout and any other value the other-party layout, and recd picks the
 * delivery icon. Each call inflates a fresh view, and convertView is not reused.
 */
package ir.draralia.magic.ghab.components.chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

public class ChatCardView extends ArrayAdapter<Chat_Filde> {
    /**
     * Static, so every instance of this adapter shares it, and each getView call overwrites it.
     */
    private static Context mContext;

    private Chat_Filde post;

    TextView msg; // متن پیام
    TextView ock; // تاریخ ارسال
    ImageView recd;

    public ChatCardView(Context context, ArrayList<Chat_Filde> posts) {
        super(context, 0, posts);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mContext = getContext();
        post = getItem(position);

        View _layout ;
        if(post.message.equals("/give/"))
        {

            _layout = LayoutInflater.from(getContext()).inflate(R.layout.othermsg_cardview, parent, false);
            msg = _layout.findViewById(R.id.msg);
            ock = _layout.findViewById(R.id.ock);

            ock.setText(post.ock.toString()) ;
            msg.setText("هدیه اهداء گردید.") ;
        }
        else
        {
            // Only the exact string "1" marks an own message; any other value, including "0",
            // selects the other-party layout.
            if(post.orin.equals("1"))
                _layout = LayoutInflater.from(getContext()).inflate(R.layout.mymsg_cardview, parent, false);
            else
                _layout = LayoutInflater.from(getContext()).inflate(R.layout.ourmsg_cardview, parent, false);

            // The message id is set as the view tag, so code holding the row view can tell which
            // message it shows.
            _layout.setTag(post.id) ;

            msg = _layout.findViewById(R.id.msg);
            ock = _layout.findViewById(R.id.ock);
            recd = _layout.findViewById(R.id.recd);



            msg.setText(post.message.toString()) ;
            ock.setText(post.ock.toString()) ;

            // Both "1" and "2" show the sent icon and "3" shows the seen icon; any other recd
            // value keeps the layout's default background.
            if(post.recd.equals("1"))
            { // تایید ارسال
                recd.setBackground(_layout.getResources().getDrawable(R.drawable.ic_send));
            }
            else if(post.recd.equals("2"))
            { // تایید گیرنده
                recd.setBackground(_layout.getResources().getDrawable(R.drawable.ic_send));
            }
            else if(post.recd.equals("3"))
            { // تایید دیده شدن پیام توسط خوانده
                recd.setBackground(_layout.getResources().getDrawable(R.drawable.ic_seen));
            }
        }

        return _layout;
    }

}
