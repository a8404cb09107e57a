/*
 * Adapter for the conversation list: each row shows the other user's name, avatar, last message,
 * time, ad title and ad picture, with an unread badge and a marker for the user's own ads. Rows
 * reuse recycled views, and every bind removes the swipe listener stored in the view's tag before
 * attaching a new one. Fully swiping a row open shows a confirm dialog; confirming runs calldel,
 * whose onPostExecute passes the row's user id and ad id to the hosting Main activity's
 * deletechat. The fields id and adid hold views from the row most recently swiped open, and the
 * open flag blocks a second dialog until a row starts closing.
 */
package ir.draralia.magic.ghab.components.chat;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.makeramen.roundedimageview.RoundedImageView;

import ir.draralia.magic.ghab.Main;
import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

public class ChatListCardView extends ArrayAdapter<ChatList_Filde> {
    /**
     * Static, so all instances share it; it must be the Main activity for the cast in calldel to
     * succeed.
     */
    private static Context mContext;

    private ChatList_Filde post;

    RoundedImageView avatar1;  // برای نمایش آواتار کاربر
    RoundedImageView avatar;  // برای نمایش تصویر آگهی

    TextView rowid; // شناسه کاربر که برای حذف  نیاز هست
    TextView adrowid; // شناسه اگهی
    TextView newm ; // اگر پیام جدیدی داشت در این قسمت نمایش داده می شود
    TextView title; // عنوان آگهی
    TextView ock; // تاریخ درج پیام
    TextView lastmessage; // متن پیام
    TextView namefamily; // نام و نام خانوادگی کاربر
    TextView gcode; // شناسه کاربر
    TextView myad; // اگر 1 باشد نشان میدهد که آگهی من است
    FrameLayout no_image;

    ArrayList<ChatList_Filde> posts_ ;

    private TextView id;
    private TextView adid;

    SwipeLayout swipeLayout;
    /**
     * True while a delete dialog has been shown for a swiped row; onStartClose sets it back to
     * false.
     */
    Boolean open = false;

    public ChatListCardView(Context context, ArrayList<ChatList_Filde> posts) {
        super(context, 0, posts);
        posts_ = posts ;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        mContext = getContext();
        post = getItem(position);

        // A new row is inflated only when no recycled view is available; the lookups below run on
        // every call because the fields must point at the row now being filled.
        if(convertView == null)
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.chat_list_cardview, parent, false);


        // rowid and adrowid hold touser and the ad id as text, so the swipe handler can read them
        // back from the opened row.
        rowid = convertView.findViewById(R.id.rowid);
        adrowid = convertView.findViewById(R.id.adrowid);
        namefamily = convertView.findViewById(R.id.namefamily);
        gcode = convertView.findViewById(R.id.gcode);
        avatar1 = convertView.findViewById(R.id.avatar1);
        avatar = convertView.findViewById(R.id.avatar);
        newm = convertView.findViewById(R.id.newm);
        title = convertView.findViewById(R.id.title);
        ock = convertView.findViewById(R.id.ock);
        lastmessage = convertView.findViewById(R.id.lastmessage);
        myad = convertView.findViewById(R.id.myad);
        swipeLayout = (SwipeLayout)convertView.findViewById(R.id.swipe_layout);
        no_image = convertView.findViewById(R.id.no_image);
        setSwipeViewFeatures();


        // Any newm value other than "0" shows the badge with that value as its text; for example,
        // "3" shows a badge reading 3.
        if(!post.newm.equals("0"))
            newm.setVisibility(View.VISIBLE);
        else
            newm.setVisibility(View.GONE);

        namefamily.setText(post.namefamily.toString()) ;
        gcode.setText(post.gcode.toString()) ;
        newm.setText(post.newm.toString()) ;
        title.setText(post.title.toString()) ;
        lastmessage.setText(post.lastmsg.toString()) ;
        rowid.setText(post.touser) ;
        adrowid.setText(post.adrowid) ;

        if(post.title.length()>0)
            title.setVisibility(View.VISIBLE);
        else
            title.setVisibility(View.GONE);


        // Integer.valueOf parses myad, so it must be a decimal integer string; "01" still counts
        // as 1.
        if(Integer.valueOf(post.myad) == 1)
            myad.setVisibility(View.VISIBLE);
        else
            myad.setVisibility(View.GONE);

        ock.setText(post.ock.toString()) ;

        Glide
                .with(getContext())
                .load(post.avatar)
                .into(avatar1);

        // A picture URL that is empty or only spaces shows the no_image placeholder and hides the
        // ad image; any other value is loaded with Glide.
        if (post.adpic.trim().equals("")) {
            no_image.setVisibility(View.VISIBLE);
            avatar.setBackgroundColor(getContext().getResources().getColor(R.color.colorgrayl));
            avatar.setVisibility(View.GONE);
        } else {
            no_image.setVisibility(View.GONE);
            Glide
                    .with(getContext())
                    .load(post.adpic)
                    .into(avatar);
            avatar.setVisibility(View.VISIBLE);
        }



        return convertView;
    }
private void setSwipeViewFeatures()   {

    // The listener added on the previous bind of this recycled view is kept under the swipe_layout
    // tag key and removed here, so each row has only one listener attached.
    swipeLayout.removeSwipeListener((SwipeLayout.SwipeListener) swipeLayout.getTag(R.id.swipe_layout));
    SwipeLayout.SwipeListener swipeListener = new SwipeLayout.SwipeListener() {
        @Override
        public void onStartOpen(SwipeLayout layout) {
            Log.i("swipe", "on start open");
        }

        @Override
        public void onOpen(SwipeLayout layout) {
            Log.i("swipe", "the BottomView totally show");

            // The open flag lets this build only one dialog until onStartClose clears it.
            if(!open) {
                final SwipeLayout l = layout;
                // Read from the opened layout rather than from post, because post holds whichever
                // item was bound last, which need not be the swiped row.
                id =  layout.findViewById(R.id.rowid);
                adid = layout.findViewById(R.id.adrowid) ;

                // custom dialog

                final AlertDialog dialog = new AlertDialog.Builder(mContext).create();
                LayoutInflater inflater = LayoutInflater.from(getContext());
                final View alertLayout = inflater.inflate(R.layout.custom, null);

                final Button btndelete = alertLayout.findViewById(R.id.btndelete);
                Button btncancel = alertLayout.findViewById(R.id.btncancel);

                btncancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the swipe so the row slides back; the dismiss listener
                        // also closes it when the dialog is dismissed any other way.
                        l.close();
                        dialog.dismiss();}
                });
                btndelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the user id text goes to calldel; the ad id is read later in
                        // onPostExecute from the adid field.
                        new calldel().execute(id.getText().toString());
                        dialog.dismiss();}
                });

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {

                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        l.close();
                    }

                });


                dialog.setView(alertLayout);
                dialog.show();

                open = true;
            }
        }

        @Override
        public void onClose(SwipeLayout layout) {
            //when the SurfaceView totally cover the BottomView.

            Log.i("swipe", "onClose");
        }

        @Override
        public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

            Log.i("swipe", "on swiping");
        }

        @Override
        public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
            //when user's hand released.
        }

        @Override
        public void onStartClose(SwipeLayout layout) {
            Log.i("swipe", "the BottomView totally close");
            // Clearing the flag as soon as closing starts lets the next full open show a dialog
            // again.
            open = false ;
        }
    };
    swipeLayout.setTag(R.id.swipe_layout, swipeListener);
    swipeLayout.addSwipeListener(swipeListener);
}

    /**
     * Runs no real background work: doInBackground returns its first argument, so onPostExecute
     * receives the same user id on the main thread.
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

        @Override
        protected void onPostExecute(String result) {

            // mContext must be the Main activity; deletechat receives the user id and the ad id of
            // the row most recently swiped open.
            Main mainact = (Main) mContext;

            mainact.deletechat(result,adid.getText().toString());




        }
    }



}
