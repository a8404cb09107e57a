package ir.draralia.magic.ghab;

import static org.junit.Assert.assertNotNull;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J40: the plain screens open with their layouts and fonts. */
public class PlainScreensTest extends AppTest {
    @Test
    public void blogItemAndSelectLocationFirstOpen() {
        BlogItem blog = Robolectric.setupActivity(BlogItem.class);
        assertNotNull(((TextView) blog.findViewById(R.id.title_page)).getTypeface());
        assertNotNull(Robolectric.setupActivity(SelectLocationFirst.class).findViewById(android.R.id.content));
    }
}
