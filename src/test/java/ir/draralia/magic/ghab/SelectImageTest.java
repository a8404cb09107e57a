package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import ir.draralia.magic.ghab.components.SelectImage.SelectImage;

/** J17: SelectImage hands back a large enough gallery image and refuses a small one. */
public class SelectImageTest extends AppTest {

    /** The gallery: its one row's DATA column is the file path kept in the Uri's query. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            c.addRow(new Object[]{uri.getQueryParameter("path")});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Opens SelectImage as NewPost does (600x600 at least), picks an image of the given size. */
    static SelectImage pick(int size) throws Exception {
        File png = File.createTempFile("img", ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        Robolectric.setupContentProvider(Gallery.class, "media");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent start = new Intent().putExtra("w", 600).putExtra("h", 600).putExtra("x", 1).putExtra("y", 1);
        SelectImage screen = Robolectric.buildActivity(SelectImage.class, start).setup().get();
        screen.findViewById(R.id.button2).performClick();
        Intent gallery = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, gallery.getAction());
        Uri image = Uri.parse("content://media/external/images/media/1?path=" + Uri.encode(png.getPath()));
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(image));
        return screen;
    }

    @Test
    public void aLargeEnoughImageIsReturnedAndASmallOneRefused() throws Exception {
        SelectImage ok = pick(800);
        assertTrue(ok.isFinishing());
        assertTrue(shadowOf(ok).getResultIntent().getStringExtra("img").endsWith(".png"));

        SelectImage small = pick(300);
        assertFalse(small.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("600"));
    }
}
