/*
 * Lets the user pick a video from the gallery or record one with the camera, and hands back its
 * local path. Each button goes through askThenOpen, which either asks for the runtime permission
 * or opens the picker at once. The same int serves as the permission request code and the activity
 * request code, so onRequestPermissionsResult can pass it straight to open. onActivityResult then
 * turns the outcome into a path: the camera case reads the file field that open set before
 * launching, and the gallery case resolves the returned Uri through FilePath.getPath.
 */
package ir.draralia.magic.ghab.components.SelectVideo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.SelectImage.FilePath;

import java.io.File;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;

/**
 * The video picker of NewPost and EditPost (request 5). The gallery (after the storage permission)
 * or the camera (after the camera permission) gives a video; it returns RESULT_OK with "video" =
 * the absolute path of the local file. Back or exit returns nothing.
 */
public class SelectVideo extends AppCompatActivity {
    // Request codes, shared by the permission requests and the pickers they lead to.
    private static final int CAMERA_CAPTURE = 0;
    /**
     * Must differ from CAMERA_CAPTURE: open and onActivityResult tell the two flows apart only by
     * this value, and open treats any code other than GALLERY as a camera request.
     */
    private static final int GALLERY = 2;
    /**
     * The camera's target file; open sets it before the capture intent starts, and
     * onActivityResult takes the camera path from here, not from the result Intent.
     */
    private File file;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_video);
        findViewById(R.id.btn_gallery).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askThenOpen(READ_EXTERNAL_STORAGE, GALLERY);
            }
        });
        findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                askThenOpen(CAMERA, CAMERA_CAPTURE);
            }
        });
        findViewById(R.id.btnexit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    private void askThenOpen(String permission, int code) {
        // Below API 23 permissions are granted at install, so the runtime check applies only from
        // M; the request carries code so the callback knows which picker to open.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{permission}, code);
        } else {
            open(code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults, as when the request is interrupted, counts as a denial; a denial
        // finishes the picker without setResult, so the caller gets RESULT_CANCELED.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            open(requestCode);
        } else {
            Toast.makeText(this, "اجازه دسترسی داده نشد.", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void open(int code) {
        if (code == GALLERY) {
            startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), GALLERY);
            return;
        }
        // The camera writes into a file of the app's own "post" folder (provider_paths), shared
        // through the FileProvider as SelectImage does for photos.
        try {
            // The millisecond prefix keeps names distinct between recordings, and createTempFile
            // adds its own unique part before ".mp4".
            file = File.createTempFile("video" + System.currentTimeMillis(), ".mp4", getExternalFilesDir("post"));
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The authority must match the FileProvider declared for the app; getUriForFile throws
            // when the file lies outside its configured paths, and the catch below shows that as a
            // toast.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, "ir.draralia.magic.ghab.provider", file));
            // Without this grant the camera app could not write to the content Uri.
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, CAMERA_CAPTURE);
        } catch (Exception ex) {
            Toast.makeText(this, ex.toString(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed pick returns quietly and leaves this screen open, so the user can
        // try again.
        if (resultCode != RESULT_OK) {
            return;
        }
        String path = null;
        if (requestCode == CAMERA_CAPTURE) {
            path = file.getAbsolutePath();
        } else if (requestCode == GALLERY && data != null && data.getData() != null) {
            // FilePath.getPath returns null for Uris it cannot map to a file, which falls into the
            // toast below.
            path = FilePath.getPath(this, data.getData());
        }
        // A null path from either branch, including a gallery result with no data, keeps the
        // screen open with a toast rather than returning an empty extra.
        if (path == null) {
            Toast.makeText(this, "فایل ویدئو پیدا نشد.", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("video", path);
        setResult(RESULT_OK, returnIntent);
        finish();
    }
}
