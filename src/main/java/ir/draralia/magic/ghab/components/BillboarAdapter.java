/*
 * GalleryAdapter's list and context fields are reused, and only page creation is overridden. Each
 * page inflates billboard_item, loads the slide image with Glide and adds itself to the ViewPager
 * container.
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.post_pic;

import java.util.ArrayList;

/**
 * MainBillboard's pages: one full-screen image per slide; a tap opens the slide's link, if it has one.
 */
public class BillboarAdapter extends GalleryAdapter {

    public BillboarAdapter(Context context, ArrayList<post_pic> items) {
        super(context, items);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final post_pic item = list.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.billboard_item, container, false);
        ImageView img = page.findViewById(R.id.img);
        Glide.with(context).load(item.img).into(img);
        page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty link ignores the tap. Any other link goes out as an ACTION_VIEW intent,
                // so a web URL opens in a browser.
                if (!item.link.isEmpty())
                    context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.link)));
            }
        });
        // ViewPager needs instantiateItem to add the view itself. The returned page is the key
        // later passed back for isViewFromObject and destroyItem.
        container.addView(page);
        return page;
    }
}
