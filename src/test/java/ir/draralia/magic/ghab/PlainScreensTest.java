/*
 * Smoke test that two plain activities open: BlogItem's title gets a typeface, and
 * SelectLocationFirst's content frame holds exactly one inflated root view.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/** J40: the plain screens open with their layouts and fonts. */
public class PlainScreensTest extends AppTest {
    @Test
    public void blogItemAndSelectLocationFirstOpen() {
        BlogItem blog = open(BlogItem.class);
        assertNotNull(((TextView) blog.findViewById(R.id.title_page)).getTypeface());
        ViewGroup content = open(SelectLocationFirst.class).findViewById(android.R.id.content);
        assertEquals(1, content.getChildCount());
    }
}
