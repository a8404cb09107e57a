package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.Video_Player;
import ir.draralia.magic.ghab.post_pic;

import java.util.ArrayList;

/**
 * show_post's gallery: one page per picture of the ad. A page whose type is "1" is the ad's video:
 * its poster with a play mark, and a tap plays vsrc in Video_Player. The list is show_post's own
 * allPic, which it fills before calling notifyDataSetChanged.
 */
public class GalleryAdapter extends PagerAdapter {
    protected Context context;
    protected ArrayList<post_pic> list;

    public GalleryAdapter(Context context, ArrayList<post_pic> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final post_pic pic = list.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.gallery_item, container, false);
        ImageView img = page.findViewById(R.id.img);
        Glide.with(context).load(pic.img).into(img);
        if ("1".equals(pic.type)) {
            page.findViewById(R.id.play).setVisibility(View.VISIBLE);
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, Video_Player.class);
                    intent.putExtra("vsrc", pic.vsrc);
                    context.startActivity(intent);
                }
            });
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
