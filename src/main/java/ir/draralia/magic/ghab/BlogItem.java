/*
 * Shows the blog item screen and gives its title_page view a medium sans font loaded from the
 * app's assets.
 */
package ir.draralia.magic.ghab;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

public class BlogItem extends AppCompatActivity {
    private TextView title_page;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blog_item);

        // findViewById finds the view only after setContentView has set the layout.
        title_page=(TextView)findViewById(R.id.title_page);

        //init font
        Typeface myfont = Typeface.createFromAsset(getAssets(), "fonts/sans_medium.ttf");
        title_page.setTypeface(myfont);

    }


}
