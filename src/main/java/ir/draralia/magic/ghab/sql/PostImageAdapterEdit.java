package ir.draralia.magic.ghab.sql;

import android.content.Context;

import ir.draralia.magic.ghab.EditPost;
import ir.draralia.magic.ghab.PostImage_Filde;

import java.util.ArrayList;

/** EditPost's image grid: PostImageAdapter's cells, calling back into EditPost; kept images show their server URL. */
public class PostImageAdapterEdit extends PostImageAdapter {

    public PostImageAdapterEdit(Context context, ArrayList<PostImage_Filde> items) {
        super(context, items);
    }

    @Override
    protected void selectImage() {
        ((EditPost) mContext).btnselectimage();
    }

    @Override
    protected void deleteImage(int position) {
        ((EditPost) mContext).deleteimg(position);
    }
}
