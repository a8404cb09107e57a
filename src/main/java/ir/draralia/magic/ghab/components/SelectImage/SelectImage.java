/*
 * An activity that lets the user take a photo or pick one from the gallery, optionally crops it
 * with UCrop, and returns the image's file path to the caller in the "img" extra. The caller's
 * extras "w", "h", "x" and "y" set the minimum size and the crop aspect ratio, and a "crop" extra
 * turns cropping on. Camera launches use request code 0 and gallery launches use 2;
 * onActivityResult either returns the path at once or passes the image to ImageCropFunction, whose
 * result comes back under UCrop.REQUEST_CROP. The fields file, uri and filename carry the current
 * target between a launch and its result. Runtime permission requests are matched to their
 * callbacks through serial request codes.
 */
package ir.draralia.magic.ghab.components.SelectImage;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.yalantis.ucrop.UCrop;

import ir.draralia.magic.ghab.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

public class SelectImage extends AppCompatActivity {

    Button buttonGallery,buttonCamera;
    Intent CropIntent,GalIntent,CamIntent;
    ImageView imageView;
    Uri uri;
    /**
     * The camera's output file, replaced on Lollipop and above by the crop destination, so a
     * finished crop returns the cropped file.
     */
    File file ;
    int width, height;
    private File ghabDirectory;
    /**
     * Only the pre-Lollipop crop path sets this; the crop result rebuilds the returned path from
     * it.
     */
    private String filename;
    DisplayMetrics displayMetrics;
    private Boolean crop = false;
    /**
     * aspectX and aspectY go to UCrop's aspect ratio. minwidth and minheight both reject smaller
     * images in checkIMGSize and cap UCrop's output size.
     */
    private int aspectX,aspectY,minwidth,minheight;
    /**
     * Maps each pending request code to the callback waiting for its answer;
     * onRequestPermissionsResult removes an entry once it is answered.
     */
    private HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();
    /**
     * The next free request code, raised on each request. The write and read requests in onCreate
     * therefore get different codes, for example 0 and 1.
     */
    private int permissionRequestCodeSerial = 0;
    public static final int RequestPermissionCode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_select_image);
        // A recreated activity takes back the file and uri that the camera or crop screen writes.
        if (savedInstanceState != null) {
            file = (File) savedInstanceState.getSerializable("file");
            uri = savedInstanceState.getParcelable("uri");
        }
        // Any setup exception, such as a launch with no extras making bundle null, is shown in a
        // toast and logged, and the activity stays open.
        try {
            Intent intent = getIntent();
            Bundle bundle = intent.getExtras();
            // getInt returns 0 for an absent key, so leaving out "w" or "h" sets no minimum on
            // that side.
            minwidth = bundle.getInt("w");
            minheight = bundle.getInt("h");
            aspectX = bundle.getInt("x");
            aspectY = bundle.getInt("y");
            // Only the extra's presence matters, not its value.
            if (intent.hasExtra("crop")) {
                crop = true;
            }

            imageView = (ImageView) findViewById(R.id.imageview);
            buttonGallery = (Button) findViewById(R.id.button2);
            buttonCamera = (Button) findViewById(R.id.button1);
           // On success, creates the Ghab folder in external storage, which the pre-Lollipop
           // camera and crop paths write into; a denial closes the activity.
           requestStorgPermission(new PermissionCallback() {
                @Override
                public void onSuccess() {
                    ghabDirectory = new File(Environment.getExternalStorageDirectory(), "Ghab");
                    if (!ghabDirectory.exists()) {
                        ghabDirectory.mkdirs();
                    }
                }

                @Override
                public void onFailure() {
                    Toast.makeText(SelectImage.this, "اجازه دسترسی به فایل داده نشد.",Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
            // Asks for read access as well. Success needs no extra step, while a denial closes the
            // activity.
            requestStorgReadPermission(new PermissionCallback() {
                @Override
                public void onFailure() {
                    Toast.makeText(SelectImage.this, "اجازه دسترسی به فایل داده نشد.",Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onSuccess() {

                }
            });

            // button2 opens the gallery picker and button1 asks for the camera.
            buttonGallery.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    GetImageFromGallery();
                }
            });

            buttonCamera.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    // The camera permission is checked on each tap rather than at startup.
                    requestCameraPermission(new PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            ClickImageFromCamera();
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(SelectImage.this, "اجازه دسترسی به دوربین داده نشد.",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });

                }
            });
            // Finishing without setResult leaves the caller with the default RESULT_CANCELED.
            Button btn_exit = (Button) findViewById(R.id.btnexit);
            btn_exit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        } catch (Exception ex) {
            Toast.makeText(SelectImage.this, ex.toString(), Toast.LENGTH_SHORT).show();
            Log.i("Ghab", ex.toString());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("file", file);
        outState.putParcelable("uri", uri);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    public void ClickImageFromCamera() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
           CamIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no app can take the picture, so only a toast is
            // shown.
            if(CamIntent.resolveActivity(getPackageManager()) != null) {
                try {
                    file = File.createTempFile("file"+String.valueOf(System.currentTimeMillis()),".jpg",getExternalFilesDir("post"));
                    if(file!=null)
                    {
                        uri = FileProvider.getUriForFile(SelectImage.this, "ir.draralia.magic.ghab.provider",file);

                        CamIntent.putExtra(MediaStore.EXTRA_OUTPUT,uri);
                        startActivityForResult(CamIntent, 0);
                    }
                } catch (Exception ex) {
                    Toast.makeText(SelectImage.this, ex.toString(),Toast.LENGTH_LONG).show();
                }
            }else{
                Toast.makeText(SelectImage.this, "error",Toast.LENGTH_LONG).show();

            }
        }else {
            CamIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            file = new File(Environment.getExternalStorageDirectory(),
                    "Ghab/file" + String.valueOf(System.currentTimeMillis()) + ".jpg");
            uri = Uri.fromFile(file);
            CamIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(CamIntent, 0);


        }
    }
    public void GetImageFromGallery() {
        GalIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(GalIntent, 2);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 0 is handled only on RESULT_OK. A cancelled capture matches no branch, and the
        // activity stays open.
        if (requestCode == 0 && resultCode == RESULT_OK) {

           if (crop ) {

               if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                   uri = Uri.fromFile(file);
               }

                ImageCropFunction();
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    Intent returnIntent = new Intent();
                    // Without cropping, the camera file's path is returned directly, with no
                    // minimum-size check.
                    returnIntent.putExtra("img",file.getAbsoluteFile().toString());
                    setResult(RESULT_OK,returnIntent);
                    finish();
                 }else{
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("img",new File(uri.getPath()).toString());
                    setResult(RESULT_OK,returnIntent);
                    finish();
                 }

            }

        } else if (requestCode == 2) {

            if (data != null){
                uri = data.getData();


                if (crop) {
                    ImageCropFunction();
                } else {
                    // The size check gets its path from FilePath, while the returned path comes
                    // from the MediaStore query in getPathFromURI. An image that is too small only
                    // triggers a toast, so the user can pick again.
                    if(checkIMGSize(FilePath.getPath(SelectImage.this,uri))) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("img",getPathFromURI(uri));
                        setResult(RESULT_OK,returnIntent);
                        finish();
                    }else {
                        Toast.makeText(SelectImage.this,"اندازه تصویر باید حداقل "+String.valueOf(minwidth) +" در "+String.valueOf(minheight) +" باشد. "
                                ,Toast.LENGTH_LONG).show();
                    }

                }
            }

        } else if (requestCode == UCrop.REQUEST_CROP && resultCode == RESULT_OK){
            // result of a finished UCrop screen; a cancelled or failed crop leaves the activity
            // open, as a cancelled capture does
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                Intent returnIntent = new Intent();
                // file is the crop destination set in ImageCropFunction, not the original camera
                // file.
                returnIntent.putExtra("img",file.getAbsoluteFile().toString());
                setResult(RESULT_OK,returnIntent);
                finish();
            }else{
                Intent returnIntent = new Intent();
                returnIntent.putExtra("img",Environment.getExternalStorageDirectory().toString() +"/Ghab/"+ filename);
                setResult(RESULT_OK,returnIntent);
                finish();
            }


        }
    }
    /**
     * Reads the MediaStore DATA column for the uri and returns the first row's value, or null when
     * the query returns no rows.
     */
    public String getPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = { MediaStore.Images.Media.DATA };
        Cursor cursor = getContentResolver().query(contentUri, proj, null, null, null);
        if(cursor.moveToFirst()){
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    /**
     * inJustDecodeBounds reads only the header, filling outWidth and outHeight without decoding
     * pixels. For example, with a minimum of 800×600, a 1080×720 image passes and a 640×480 one
     * fails. If decoding fails, both sizes are -1.
     */
    private boolean checkIMGSize(String imagePath) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);

        int hh = bounds.outHeight;
        int ww = bounds.outWidth;

        return ((hh >= minheight) && (ww >= minwidth));
    }
    /**
     * Writes the bitmap as a JPEG at quality 80 to Ghab/ghab<millis>.jpg. Returns only the file
     * name, or "" after an IOException.
     */
    public String saveImage(Bitmap myBitmap) {
        String res = "";
        try {

            String name = "ghab" +Calendar.getInstance().getTimeInMillis()+".jpg";
            File f = new File(Environment.getExternalStorageDirectory(),"Ghab/"+ name);
            FileOutputStream fo = new FileOutputStream(f);
            myBitmap.compress(Bitmap.CompressFormat.JPEG, 80, fo);
            fo.flush();
            fo.close();
            res = name;
        } catch (IOException e) {
            Toast.makeText(SelectImage.this, e.toString(), Toast.LENGTH_SHORT).show();
        }
        return res;
    }

    /**
     * Checks the source size first, then starts UCrop from uri to a new destination file. Because
     * withMaxResultSize uses the same minimums, a source of at least 800×600 gives a crop of at
     * most 800×600 when w=800 and h=600.
     */
    public void ImageCropFunction() {
        if(checkIMGSize(FilePath.getPath(SelectImage.this,uri))) {
            try {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        // Overwrites file so that the UCrop result branch returns this
                        // destination.
                        file = File.createTempFile("file" + String.valueOf(System.currentTimeMillis()), ".jpg", getExternalFilesDir("post"));
                        if (file != null) {
                            FileProvider.getUriForFile(SelectImage.this, "ir.draralia.magic.ghab.provider", file);
                            Uri destinationUri = Uri.fromFile(file);

                            // UCrop launches its own activity and reports back through
                            // onActivityResult under UCrop.REQUEST_CROP.
                            UCrop.of(uri, destinationUri)
                                    .withAspectRatio(this.aspectX, this.aspectY)
                                    .withMaxResultSize(minwidth, minheight)
                                    .start(SelectImage.this);
                        }
                    } catch (Exception ex) {
                        Toast.makeText(SelectImage.this, ex.toString(), Toast.LENGTH_LONG).show();
                    }
                } else {
                    // The name is kept in filename so the result branch can rebuild the same path.
                    filename = "ghab" + Calendar.getInstance().getTimeInMillis() + ".jpg";
                    Uri destinationUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
                            "Ghab/" + filename));

                    UCrop.of(uri, destinationUri)
                            .withAspectRatio(this.aspectX, this.aspectY)
                            .withMaxResultSize(minwidth, minheight)
                            .start(SelectImage.this);
                }
            } catch (ActivityNotFoundException e) {

                Toast.makeText(SelectImage.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }else {
            Toast.makeText(SelectImage.this,"اندازه تصویر باید حداقل "+String.valueOf(minwidth) +" در "+String.valueOf(minheight) +" باشد. ", Toast.LENGTH_LONG).show();
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestStorgPermission(PermissionCallback callback) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial++;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE}, requestCode);
            }else{
                callback.onSuccess();
            }
        }else{
            callback.onSuccess();
        }
    }
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStorgReadPermission(PermissionCallback callback) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            if (checkSelfPermission(READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial++;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[] {READ_EXTERNAL_STORAGE}, requestCode);
            }else{
                callback.onSuccess();
            }
        }else{
            callback.onSuccess();
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestCameraPermission(PermissionCallback callback) {
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            // Every camera tap made without the permission registers a new code and callback.
            if (checkSelfPermission(CAMERA) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial++;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[] {CAMERA}, requestCode);
            }else{
                callback.onSuccess();
            }
        }else{
            callback.onSuccess();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionCallback permissionCallback = permissionCallbacks.get(requestCode);
            permissionCallbacks.remove(requestCode);
            boolean hasfailed = false;
            // onFailure runs once for each denied permission. Each request here asks for a single
            // permission, so it runs at most once. An empty grantResults leaves hasfailed false,
            // which leads to onSuccess.
            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    permissionCallback.onFailure();
                    hasfailed = true;
                }
            }
            if (!hasfailed) {
                permissionCallback.onSuccess();
            }
        }
    }

    /**
     * Handlers for one permission request: onSuccess when every requested permission is granted,
     * onFailure for a denial.
     */
    private interface PermissionCallback {
        void onSuccess();

        void onFailure();
    }

}
