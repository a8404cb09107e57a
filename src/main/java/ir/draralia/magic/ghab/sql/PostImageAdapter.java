/*
 * Builds each grid cell from the items list it shares with the host activity. A click is routed
 * back to that activity: the add cell calls selectImage, and each image cell calls deleteImage
 * with its position. Both are protected hooks, so a subclass can send them to a different host.
 * The context must be the hosting activity, because the hooks cast it.
 */
package ir.draralia.magic.ghab.sql;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.draralia.magic.ghab.NewPost;
import ir.draralia.magic.ghab.PostImage_Filde;
import ir.draralia.magic.ghab.R;

import java.util.ArrayList;

/**
 * NewPost's 3-column image grid: one cell per picked image (its local path, then the uploader's
 * URL) with a delete button, and the trailing isbtnadd item as the add cell. The host keeps that
 * item last and enforces the image limit.
 */
public class PostImageAdapter extends BaseAdapter {
    protected final Context mContext;
    /**
     * This is the list object the host itself edits, not a copy. After changing it, the host has
     * to call notifyDataSetChanged so the grid redraws.
     */
    private final ArrayList<PostImage_Filde> items;

    public PostImageAdapter(Context context, ArrayList<PostImage_Filde> items) {
        this.mContext = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position serves as the id, so the ids of later cells shift down by one when an image
        // is deleted.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(mContext).inflate(R.layout.post_image_item, parent, false);
        }
        // Both branches reset what a recycled cell may still carry: the add cell clears any Glide
        // image and hides delete, while an image cell hides the add frame.
        PostImage_Filde item = items.get(position);
        ImageView img = (ImageView) view.findViewById(R.id.img);
        View btndelete = view.findViewById(R.id.btndelete);
        View frm_add = view.findViewById(R.id.frm_add);
        frm_add.setVisibility(item.isbtnadd ? View.VISIBLE : View.GONE);
        btndelete.setVisibility(item.isbtnadd ? View.GONE : View.VISIBLE);
        if (item.isbtnadd) {
            Glide.with(mContext).clear(img);
            frm_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectImage();
                }
            });
        } else {
            Glide.with(mContext).load(item.url).into(img);
            btndelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is captured when the cell is bound. After a deletion the grid
                    // has to be refreshed so that cells rebind with their new positions.
                    deleteImage(position);
                }
            });
        }
        return view;
    }

    /**
     * Casts the context to NewPost, so this works only inside that activity unless a subclass
     * overrides it.
     */
    protected void selectImage() {
        ((NewPost) mContext).btnselectimage();
    }

    protected void deleteImage(int position) {
        ((NewPost) mContext).deleteimg(position);
    }
}
