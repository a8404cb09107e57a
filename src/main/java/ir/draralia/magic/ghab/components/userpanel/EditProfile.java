/*
 * Lets the signed-in user edit a profile: on start it fetches the current profile from the server
 * and fills the form, the map point, the checkbox and two image previews. Child screens return an
 * avatar path, a header image path, a place and a map point through onActivityResult, which stores
 * them in fields. Saving posts the form as one JSON string. When the server's status is not "0",
 * upload_img sends the pending header and then the pending avatar one at a time, each finished
 * upload calling upload_img again. Once nothing is left, it shows a toast and closes the screen.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.makeramen.roundedimageview.RoundedImageView;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.SelectImage.SelectImage;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.components.mapDialog.MapLocation;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.place_filde;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class EditProfile extends AppCompatActivity {
    /**
     * Timeouts in milliseconds for both form tasks: 10 s to connect and 15 s to wait for data.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    private EditText title,firstname,lastname,email,telephone,address;
    private Button btnlocation,btnavatar,btnprofile_header,btnmap,btnmap_delete;
    private CheckBox is_show;
    private Context Mcontext;
    /**
     * Lat/Lng is the point that will be saved, empty for none. Lat_/Lng_ keeps the last known
     * point even after the delete button clears Lat/Lng, so the map screen still opens there.
     */
    private String Lat="",Lng="",Lat_="",Lng_="";
    private Integer inx_img_upload = 0;
    ProgressDialog progressDialog;
    /**
     * Path of the image being uploaded now; the worker thread reads this field when it runs, not
     * when it is created.
     */
    private String Current_f_up = "";
    private Boolean upload_finish = false;
    /**
     * Starts empty. Its parentrowid and rowid come from the fetched profile, or the whole object
     * is replaced by the place picked in LocationSelect, and both ids are sent on save.
     */
    private place_filde place = new place_filde();
    private RoundedImageView avatar_show;
    private ImageView header_show;
    /**
     * Local paths of newly picked images that wait for upload. An empty string means nothing is
     * pending, and upload_img clears each one as its upload starts.
     */
    private String profile_header = "";
    private String avatar = "";
    /**
     * Chooses which of the two closing messages upload_img shows; it is set when an upload starts
     * or when the server accepts the save.
     */
    private boolean is_change = false;
    long imageSize = 0L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        title = (EditText) findViewById(R.id.title);
        firstname = (EditText) findViewById(R.id.firstname);
        lastname = (EditText) findViewById(R.id.lastname);
        email = (EditText) findViewById(R.id.email);
        telephone = (EditText) findViewById(R.id.telephone);
        address = (EditText) findViewById(R.id.address);
        btnlocation = (Button) findViewById(R.id.btnlocation);

        // The profile fetch starts before some views below are looked up. Its onPostExecute is
        // posted to the main thread, which is still inside onCreate, so every field it touches is
        // assigned by the time it runs.
        new EditProfile.getsendadTask().execute(new String[]{config.user_rowid});
        btnprofile_header = (Button) findViewById(R.id.btnprofile_header);
        btnavatar = (Button) findViewById(R.id.btnavatar);
        btnmap = (Button) findViewById(R.id.btnmap);
        is_show = (CheckBox) findViewById(R.id.ischat);
        avatar_show = (RoundedImageView) findViewById(R.id.avatar);
        header_show = (ImageView) findViewById(R.id.header_show);
        btnmap_delete = (Button) findViewById(R.id.btnmap_delete);
        Mcontext = getBaseContext();


        btnmap.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(EditProfile.this, MapLocation.class);
                // When the saved point was deleted, the map opens at the last known point in
                // Lat_/Lng_ instead.
                if(Lat.length() == 0) {
                    i.putExtra("Lat", Lat_);
                    i.putExtra("Lng", Lng_);
                }else{
                    i.putExtra("Lat", Lat);
                    i.putExtra("Lng", Lng);
                }

                // Request code 3; onActivityResult reads Lat and Lng back from the result.
                startActivityForResult(i, 3);
            }

        });

        btnlocation.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(EditProfile.this, LocationSelect.class);
                i.putExtra("param1","0");
                i.putExtra("param2","0");
                i.putExtra("param3","0");
                // Request code 2; the result carries a place_filde under "code".
                startActivityForResult(i, 2);
            }

        });



        btnmap_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only Lat/Lng are cleared, so a save sends an empty map_location while Lat_/Lng_
                // still position the next map.
                Lat ="";
                Lng = "";
                btnmap_delete.setVisibility(View.GONE);
            }

        });

        btnprofile_header.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(EditProfile.this, SelectImage.class);
                // Header images are cropped to 1400 by 350 pixels, whose 4:1 ratio matches the x
                // and y extras; the path comes back under request code 4.
                i.putExtra("w",1400);
                i.putExtra("h",350);
                i.putExtra("x",4);
                i.putExtra("y",1);
                i.putExtra("crop",true);
                startActivityForResult(i, 4);
            }
        });

        btnavatar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent i = new Intent(EditProfile.this, SelectImage.class);
                // Avatars are square, 300 by 300 with a 1:1 crop, and the path comes back under
                // request code 1.
                i.putExtra("w",300);
                i.putExtra("h",300);
                i.putExtra("x",1);
                i.putExtra("y",1);
                i.putExtra("crop",true);
                startActivityForResult(i, 1);
            }
        });

        LinearLayout LL = (LinearLayout) findViewById(R.id.frm_main);
        // Walks the whole form layout so that each TextView tagged "bold" gets the medium font.
        findViews(LL);
        Button btnexit = (Button)this.findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v){
                finish();
            }
        });
    }

    /**
     * Recurses depth first: each group passes its children back in, and only leaf TextViews,
     * Buttons and EditTexts included, are styled. A TextView with no tag throws inside equals.
     * Each call has its own catch, so only that view is skipped and its siblings are still
     * visited.
     */
    public void findViews(View v) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    findViews(vg.getChildAt(i));
                }
            } else if (v instanceof TextView) {
                // The font is loaded from the assets again for every TextView reached, tagged or
                // not.
                Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/sans_medium.ttf");
                Object type = ((TextView) v).getTag();
                if (type.equals("bold")) {
                    ((TextView) v).setTypeface(myTypeface);
                }
            }
        } catch (Exception e) {e.printStackTrace();}
    }


    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
        // Request codes: 1 is an avatar path, 2 a place, 3 a map point and 4 a header path. A
        // cancelled screen fails the RESULT_OK check and leaves every field unchanged.
        if (resultCode == Activity.RESULT_OK && requestCode == 1) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                avatar = extras.getString("img");
                // The preview is decoded from the local file; the upload itself happens only on
                // save.
                Bitmap myBitmap = BitmapFactory.decodeFile(avatar);
                avatar_show.setImageBitmap(myBitmap);
            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                place = (place_filde) extras.getSerializable("code");
                btnlocation.setText(place.titleparent+" , "+place.title);
                Lat = place.Lat;
                Lng = place.Lng;
                // Picking a place also moves the map point to that place's coordinates, replacing
                // any point chosen on the map.
                Lat_ = place.Lat;
                Lng_ = place.Lng;
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 3) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                Lat = extras.getString("Lat");
                Lng = extras.getString("Lng");
                // Lat_/Lng_ follow the new point, so deleting it and reopening the map still
                // starts here.
                Lat_ = Lat;
                Lng_ = Lng;
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 4) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                profile_header = extras.getString("img");
                Bitmap myBitmap = BitmapFactory.decodeFile(profile_header);
                header_show.setImageBitmap(myBitmap);
            }
        }
    }

    @Override
    protected void attachBaseContext (Context newBase){
        // Wrapping the base context lets Calligraphy apply its fonts to inflated views;
        // MultiDex.install loads the extra dex files where the platform does not.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Its View parameter fits a click handler. It only builds and sends the request; the uploads,
     * the toast and the closing happen after the server answers, in
     * getsendprofileTask.onPostExecute.
     */
    public void registeruserprofile(View view) {
        try {
            JSONObject j_user = new JSONObject();
            j_user.put("rowid",config.user_rowid);
            j_user.put("title",title.getText().toString());
            j_user.put("firstname",firstname.getText().toString());
            j_user.put("lastname",lastname.getText().toString());
            j_user.put("email",email.getText().toString());
            j_user.put("telephone",telephone.getText().toString());
            j_user.put("address",address.getText().toString());
            // Both ids come from place, set either by the fetched profile or by the LocationSelect
            // result.
            j_user.put("cityrowid",place.parentrowid);
            j_user.put("placerowid",place.rowid);
            // A point is sent only when both parts are present, joined as "lat,lng", for example
            // "35.7,51.4"; otherwise the key is sent empty.
            if(!(Lat.equals(""))&&!(Lng.equals(""))) {
                j_user.put("map_location",Lat+","+Lng);
            }else{
                j_user.put("map_location","");
            }

            if(is_show.isChecked()){
                j_user.put("show_mobile","1");
            }else{
                j_user.put("show_mobile","0");
            }
            // The whole profile travels as one JSON string in the task's single argument.
            String[] users = {j_user.toString()};
            new EditProfile.getsendprofileTask().execute(users);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void upload_img(){
        // Uploads run one at a time: the header first, then the avatar, and the last branch ends
        // the chain. Each branch clears its path right after starting the worker, so the next call
        // to upload_img, made when this upload finishes, moves on to the next image.
        if(!profile_header.equals("")){


            progressDialog = createDialog();
            progressDialog.setMessage("ارسال تصاویر");
            progressDialog.show();

            Current_f_up = profile_header;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Type "1" marks the header and "2" the avatar; onFailure uses the same codes
                    // to restore the right path.
                    multipartRequestImageChange("0", Current_f_up, config.user_rowid,"1");
                }
            }).start();
            profile_header = "";
            is_change = true;
        }else if(!avatar.equals("")){
            progressDialog = createDialog();
            progressDialog.setMessage("ارسال تصاویر");
            progressDialog.show();

            Current_f_up = avatar;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    multipartRequestImageChange("0", Current_f_up, config.user_rowid,"2");
                }
            }).start();
            avatar = "";
            is_change = true;
        }else{
            // No image is left to send, so the toast is chosen by is_change and the screen closes.
            if(!is_change) {
                Toast.makeText(EditProfile.this, "اطلاعات شما ثبت گردید.", Toast.LENGTH_LONG).show();
            }else{
                Toast.makeText(EditProfile.this, "اطلاعات شما ثبت گردید و بعداز تایید ناظر نمایش داده می شود.", Toast.LENGTH_LONG).show();
            }
            finish();
        }
    }


    /**
     * Posts one image as a multipart form with the fields num, id, type and file to
     * Image_Profile.php. It runs on a worker thread. When the body has been sent, the dialog
     * closes and upload_img runs for the next image. A path that is not a file skips straight to
     * that step.
     */
    private void multipartRequestImageChange(String rowid,final String path,String iduser,final String type) {
        File file = new File(path);
        Log.i("file ,", file.getName());
        if (file.isFile()){

            OkHttpClient client = new OkHttpClient();

            final Request.Builder builder = new Request.Builder();
            builder.addHeader("Authorization", "Token ");
            builder.url(config.path + "api/Image_Profile.php");
            RequestBody requestBody = null;

            MultipartBody.Builder requestBody_general = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM);

            // The file part's MIME type comes from the file name; see getMimeType.
            requestBody = requestBody_general
                    .addFormDataPart("num", rowid)
                    .addFormDataPart("id", iduser)
                    .addFormDataPart("type",type)
                    .addFormDataPart("file",file.getName() ,
                            RequestBody.create(MediaType.parse(getMimeType(file)), file))
                    .build();

            // ProgressHelper wraps the body so that the listener hears about the body being
            // written. The chain moves on from onUIProgressFinish, that is, when the body is sent
            // and not when the server replies.
            builder.post(ProgressHelper.withProgress(requestBody, new ProgressUIListener() {

                @Override
                public void onUIProgressStart(long totalBytes) {
                    super.onUIProgressStart(totalBytes);
                    EditProfile.this.onPause();
                }

                @Override
                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {

                    // ProgressDialog's default maximum is 100, so percent is scaled onto it: 0.42
                    // becomes 42.
                    progressDialog.setProgress((int) (100 * percent));

                    Log.i("SENDER", String.valueOf(percent));
                }

                @Override
                public void onUIProgressFinish() {
                    super.onUIProgressFinish();

                    // The dialog is dismissed before upload_img, which builds a fresh dialog for
                    // the next image.
                    progressDialog.dismiss();
                    upload_img();
                    EditProfile.this.onResume();
                }



            }));

            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The image stays chosen, so saving again sends it and the ones after it.
                            if (type.equals("1")) profile_header = path; else avatar = path;
                            Toast.makeText(EditProfile.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Any reply only closes the dialog; its body and status are not read.
                    progressDialog.dismiss();
                }
            });

        } else {
            // The file is gone, so there is nothing to send: go on as after a sent image.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Same steps as after a finished upload, posted to the main thread because
                    // this method runs on a worker.
                    progressDialog.dismiss();
                    upload_img();
                }
            });
        }


    }

    @NonNull
    static String getMimeType(@NonNull File file) {
        String type = null;
        final String url = file.toString();
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) {
            type = "image/*"; // fallback type
        }
        return type;
    }

    /**
     * Builds a horizontal progress dialog that the user cannot dismiss; callers replace its
     * message before they show it.
     */
    private ProgressDialog createDialog() {


        ProgressDialog progressDialog = new ProgressDialog(EditProfile.this);
        progressDialog.setMessage("Please wait.. Uploading File");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);

        return progressDialog;
    }

    // file size in KB
    private long getFileSize(final String file) {
        // Integer division rounds down: 1500 bytes gives 1, and a missing file, whose length is 0,
        // gives 0.
        long size = 0;
        try {
            File video = new File(file);

            size = video.length();
            size = size / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }



    /**
     * Posts the profile JSON as the form field "data". It returns the reply body, "unsuccessful"
     * for any status other than 200, or the exception text. onPostExecute treats anything that is
     * not JSON as an error.
     */
    private class getsendprofileTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... arg0) {
            try {
                String myurl = config.path + "api/Add_Edit_profile.php";

                url = new URL(myurl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);
                // An empty argument sends no body; the request is still made when the response
                // code is read below.
                if (!arg0[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("data", arg0[0]);
                    // The JSON is URL-encoded into data=..., so its quotes, braces and non-ASCII
                    // letters survive the form encoding.
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {

                // conn is always set here, because every earlier failure returned before this
                // block, so the finally clause can disconnect it.
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader input_reader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(input_reader);
                    StringBuilder result = new StringBuilder();
                    String line;

                    // Lines are joined without separators, which a JSON reply does not need.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return(result.toString());

                }else{

                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                conn.disconnect();
            }


        }


        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity",result);
            try {
                JSONObject c = new JSONObject(result);
                // Any status but "0" counts as saved and sets is_change, so the closing toast is
                // the second message. upload_img then starts the image chain, or finishes at once
                // when no image is pending.
                if(!c.getString("status").equals("0")){
                    if(!c.getString("status").equals("0")){
                        is_change = true;
                    }
                    upload_img();

                }else{
                    Toast.makeText(EditProfile.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e) {
                // Results that are not JSON, such as "unsuccessful" or an exception string, end
                // here and the screen stays open.
                Toast.makeText(EditProfile.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the user's current profile by posting userid to Get_user_info.php and fills the form
     * with it. Its request and reading steps are the same as in getsendprofileTask.
     */
    private class getsendadTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }


        @Override
        protected String doInBackground(String... arg0) {
            try {
                String myurl = config.path + "api/Get_user_info.php";

                url = new URL(myurl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {

                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);
                if (!arg0[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("userid", arg0[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    conn.connect();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {

                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader input_reader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(input_reader);
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }

                    // Pass data to onPostExecute method
                    return(result.toString());

                }else{

                    return("unsuccessful");
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                conn.disconnect();
            }


        }


        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity",result);
            try {
                JSONObject c = new JSONObject(result);
                // The user value is read as a string and parsed again, which works whether it
                // arrives as a nested object or as JSON text.
                JSONObject c2 = new JSONObject(c.getString("user"));
                // A missing key throws, which skips every field after it and shows the exception
                // text instead.
                firstname.setText(c2.getString("firstname").toString());
                lastname.setText(c2.getString("lastname").toString());
                email.setText(c2.getString("email").toString());
                telephone.setText(c2.getString("telephone").toString());
                address.setText(c2.getString("address").toString());


                btnlocation.setText(c2.getString("placeandcity").toString());
                // Keeping the ids in place lets a save send the current city and place even when
                // no new place is picked.
                place.parentrowid = c2.getString("cityrowid").toString();
                place.rowid = c2.getString("placerowid").toString();
                title.setText(c2.getString("title").toString());
                // The saved point is taken only when both parts are non-empty, and only then does
                // the delete button appear.
                if((!c2.getString("map_Lat").equals(""))&&(!c2.getString("map_Lng").equals(""))){
                    Lat = c2.getString("map_Lat");
                    Lng =c2.getString("map_Lng");
                    Lat_ = Lat;
                    Lng_ =Lng;
                    btnmap_delete.setVisibility(View.VISIBLE);
                }
                // Only "0" unchecks the box; any other value checks it.
                if(c2.getString("show_mobile").equals("0")) {
                    is_show.setChecked(false);
                }else{
                    is_show.setChecked(true);
                }

                // Glide fills the previews from the server's image values. These are not sent back
                // on save, which uploads only newly picked files.
                Glide.with(EditProfile.this).load(c2.getString("avatar")).into(avatar_show);
                Glide.with(EditProfile.this).load(c2.getString("profile_header")).into(header_show);

            } catch (JSONException e) {
                Toast.makeText(EditProfile.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
