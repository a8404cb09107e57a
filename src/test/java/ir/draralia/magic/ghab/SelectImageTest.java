package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import ir.draralia.magic.ghab.components.SelectImage.SelectImage;

/** J17: SelectImage hands back a large enough gallery image, refuses a small one, crops with uCrop, takes camera shots. */
public class SelectImageTest extends AppTest {

    /** The gallery: its one row's DATA column is the file path kept in the Uri's query. */
    public static class Gallery extends ContentProvider {
        /**
         * Nothing to set up; returning true tells the framework the provider loaded.
         */
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // A one-row cursor whose only column is DATA, the column SelectImage reads to find the
            // file.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // Whatever path the Uri's "path" query holds is returned; every Uri gets the same
            // single row.
            c.addRow(new Object[]{uri.getQueryParameter("path")});
            return c;
        }
        /**
         * Every Uri is reported as PNG so type checks on the picked image pass.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        /**
         * Insert, delete and update do nothing: the picker only queries.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** SelectImage's extras as NewPost (600, 1:1) or EditProfile's avatar (300, 1:1, "crop") put them. */
    static Intent start(int size) {
        // Width and height are both size, with a 1:1 aspect; start(600) means the picked image
        // must be at least 600 pixels.
        return new Intent().putExtra("w", size).putExtra("h", size).putExtra("x", 1).putExtra("y", 1);
    }

    static ActivityController<SelectImage> open(Intent start) throws Exception {
        // Granting before launch keeps the activity from starting a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        return launch(start);
    }

    /** Opens SelectImage with the permissions allowed so far. */
    static ActivityController<SelectImage> launch(Intent start) throws Exception {
        // FileProvider keeps each authority's roots in a static cache, and every test has new storage folders.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private in FileProvider, so reflection must lift access before the static map
        // can be read with a null receiver.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // setup() runs create, start and resume so the buttons can be clicked right away.
        return Robolectric.buildActivity(SelectImage.class, start).setup();
    }

    /** Opens SelectImage with `start`, picks a gallery image of the given size. */
    static SelectImage pick(int size, Intent start) throws Exception {
        return pick(size, open(start).get());
    }

    /** Picks a gallery image of the given size on an open SelectImage. */
    static SelectImage pick(int size, SelectImage screen) throws Exception {
        // A fresh temp file per pick keeps two picks in one test from sharing a file.
        File png = File.createTempFile("img", ".png");
        ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", png);
        Robolectric.setupContentProvider(Gallery.class, "media");
        screen.findViewById(R.id.button2).performClick();
        // Taking the started request also yields the intent that receiveResult must be matched
        // against.
        IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
        // The path is Uri-encoded so characters in the temp path survive the query string.
        Uri image = Uri.parse("content://media/external/images/media/1?path=" + Uri.encode(png.getPath()));
        shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(image));
        return screen;
    }

    @Test
    public void aLargeEnoughImageIsReturnedAndASmallOneRefused() throws Exception {
        // 800 ≥ 600, so the image is accepted and the screen finishes.
        SelectImage ok = pick(800, start(600));
        assertTrue(ok.isFinishing());
        assertTrue(shadowOf(ok).getResultIntent().getStringExtra("img").endsWith(".png"));

        // 300 < 600, so the screen stays open and its toast names the required size.
        SelectImage small = pick(300, start(600));
        assertFalse(small.isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("600"));
    }

    @Test
    public void aPickerOpenedBeforeStorageIsAllowedStaysOpenForTheUserToAllowIt() throws Exception {
        // launch, not open, so no permissions are granted and SelectImage must ask for them.
        SelectImage s = launch(start(600)).get();
        assertFalse(s.isFinishing());
        IntentForResult ask = shadowOf(s).getNextStartedActivityForResult(); // the system's storage dialog
        String[] asked = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // The requested permissions are granted in the shadow before the result arrives, so the
        // activity sees them as allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        shadowOf(s).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        // Picking on the same instance shows the screen kept working after the permission grant.
        pick(800, s);
        assertTrue(s.isFinishing());
        assertTrue(shadowOf(s).getResultIntent().getStringExtra("img").endsWith(".png"));
    }

    @Test
    public void withCropThePickedImageGoesToUCropAndItsOutputIsReturned() throws Exception {
        // 800 passes the 300 minimum; with "crop" the image goes to uCrop instead of being
        // returned.
        SelectImage s = pick(800, start(300).putExtra("crop", true));
        IntentForResult crop = shadowOf(s).getNextStartedActivityForResult();
        // 69 is the request code UCrop uses for its crop activity.
        assertEquals(69, crop.requestCode);
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        // The input is the gallery Uri itself, still carrying the picked file's path.
        assertTrue(((Uri) crop.intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getQueryParameter("path").endsWith(".png"));
        Uri out = crop.intent.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        shadowOf(s).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        assertTrue(s.isFinishing());
        // The returned "img" is the file path of uCrop's output Uri, not the original picture.
        assertEquals(out.getPath(), shadowOf(s).getResultIntent().getStringExtra("img"));
    }

    @Test
    public void aCancelledCropReturnsNothing() throws Exception {
        SelectImage s = pick(800, start(300).putExtra("crop", true));
        // A cancelled crop with no data intent leaves the screen open, so the user can choose
        // again.
        shadowOf(s).receiveResult(shadowOf(s).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertFalse(s.isFinishing());
    }

    @Test
    public void aCameraShotIsReturnedAlsoToARecreatedScreen() throws Exception {
        ComponentName camera = new ComponentName("com.example.camera", "Camera");
        // Registers a fake camera activity that handles ACTION_IMAGE_CAPTURE, so the capture
        // intent resolves.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        capture.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(camera, capture);
        ActivityController<SelectImage> c = open(start(600));
        c.get().findViewById(R.id.button1).performClick();
        IntentForResult shot = shadowOf(c.get()).getNextStartedActivityForResult();
        // The camera is started with request code 0.
        assertEquals(0, shot.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        Uri target = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // recreate replaces the instance; the new one must still know the file it asked the camera
        // to write.
        SelectImage s = c.recreate().get(); // the system recreated it while the camera was open
        shadowOf(s).receiveResult(shot.intent, Activity.RESULT_OK, null);
        String img = shadowOf(s).getResultIntent().getStringExtra("img");
        // The returned file name must equal the target Uri's last segment, showing the new
        // instance resolved the same file.
        assertEquals(new File(img).getName(), target.getLastPathSegment());
        assertTrue(s.isFinishing() && new File(img).exists());
    }
}
