/*
 * Drives the screen where a user composes and submits a classified ad. The ad type and category
 * are picked in a chain of child activities, the category's extra fields are fetched from the
 * server and built as views at run time, and images, a video, a place and map coordinates are
 * collected. onActivityResult is the hub: it dispatches on request codes and starts the next step.
 * On submit, registerad validates the form and posts the ad as JSON through getsendadTask. Only
 * after the server returns the new rowid does upload_img send the video and open the edit screen.
 * jsonObject and allViewInstance are shared by the field builder, the cascading-spinner sync,
 * validation and data collection, and they are read at the same index.
 */
package ir.draralia.magic.ghab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.github.lizhangqu.coreprogress.ProgressHelper;
import io.github.lizhangqu.coreprogress.ProgressUIListener;

import ir.draralia.magic.ghab.components.SelectImage.SelectImage;
import ir.draralia.magic.ghab.components.SelectVideo.SelectVideo;
import ir.draralia.magic.ghab.components.TypePost.TypePost;
import ir.draralia.magic.ghab.components.category.CategoryReturn;
import ir.draralia.magic.ghab.components.category.Category_filde;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.components.mapDialog.MapLocation;
import ir.draralia.magic.ghab.components.userpanel.Edit_advertis;
import ir.draralia.magic.ghab.sql.PostImageAdapter;
import ir.draralia.magic.ghab.sql.SpinnerCustomAdapter;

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
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Each request code used with startActivityForResult maps to one picker: 1 is the ad type, 6 the
 * category, 2 the place, 3 the map point, 4 an image and 5 the video.
 */
public class NewPost extends AppCompatActivity {
    /**
     * Connect timeout in milliseconds (10 s), applied to both the ad-submit connection and the
     * field-fetch connection.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    /**
     * Read timeout in milliseconds (15 s) for the same two connections.
     */
    public static final int READ_TIMEOUT = 15000;
    private PostImageAdapter gridAdapter;
    /**
     * Starts as an empty instance and is replaced by the category that CategoryReturn sends back.
     * Its rowid names the field set to fetch, and its countimg caps how many images can be picked.
     */
    private Category_filde category = new Category_filde();
    private Button btncat;
    private Button btndeletevideo;
    private Button btnlocation;
    private Button btnplayvideo;
    private LinearLayout addotherfrom;
    private LinearLayout boxprice;
    private LinearLayout boxprice_tow;
    private LinearLayout frmischat;
    private LinearLayout frmlocation;
    private ScrollView scrolling;
    private FrameLayout loading_send;
    TextView send_image;
    /**
     * Recreated by createDialog before each upload; the upload callbacks update and dismiss
     * whichever dialog is stored here at that moment.
     */
    ProgressDialog progressDialog;
    //------------------
    private Spinner typeprice;
    private Spinner typeprice_two;
    /**
     * Local path of the picked video, or empty when there is none; upload_img tests for empty to
     * decide whether a video upload is needed.
     */
    private String video_filde = "";
    private InnerGridView gridview;
    private LinearLayout mapframe;
    private TextView imgcaption;
    private Context mContext;
    /**
     * Null until a place is picked. validationform refuses to submit while it is null, which is
     * what lets registerad read its rowids without a check.
     */
    private place_filde place;
    /**
     * Coordinates as strings, empty until a place or a map point is returned; registerad sends
     * them joined as "Lat,Lng".
     */
    private String Lat = "";
    private String Lng = "";
    /**
     * rowid of the chosen ad type. onActivityResult parses it as an integer to pick the button
     * colour; a non-numeric value throws, and the outer catch then skips the rest of that result,
     * including the category picker.
     */
    private String type_ad = "";
    private String type_ad_title = "";
    public final static int RequestPermissionCode = 1;
    /**
     * Grid model: the picked images followed by a placeholder whose isbtnadd is true. size()-1 is
     * taken as the image count, and GetImage skips the placeholder.
     */
    private ArrayList<PostImage_Filde> imagepost = new ArrayList<>();
    //-------------------------------------
    private String[] typepriceTitle = { "لطفا انتخاب کنید." , "مقطوع (به تومان)"  , "مجانی" , "توافقی" , "معاوضه" }  ;
    /**
     * Parallel to typepriceTitle: the id at each index belongs to the title at the same index.
     */
    private String[] typepriceId = { "0" , "1" , "2" , "3" , "4" }  ;
    private LinearLayout frmprice;
    private LinearLayout frmprice_two;
    private TextView F_mobile;
    //********************
    private JSONObject optionsObj;
    private LinearLayout viewProductLayout;
    /**
     * Raw response text of the field fetch; CreateDynamicFilde parses it into jsonObject.
     */
    private String dynamicfilde = "";
    /**
     * Parsed field definitions, expected as an object with a Fildes array. Until a category's
     * fields arrive it has no Fildes, so vali_daynamicfrom returns false and the form cannot be
     * submitted.
     */
    private JSONObject jsonObject = new JSONObject();
    //********************
    private List<View> allViewInstance = new ArrayList<View>();
    /**
     * Reset to 0 by registerad and incremented when the video upload's body has been sent.
     */
    private Integer inx_img_upload = 0;
    /**
     * rowid the server gives the newly saved ad. It is "0" from registerad until getsendadTask's
     * result replaces it, and it is passed to the video upload and to the edit screen.
     */
    private String return_rowid = "";
    /**
     * Path handed to the video upload thread, captured in a field before the thread starts.
     */
    private String Current_f_up = "";
    /**
     * Set just before the video upload starts. When that upload finishes it calls upload_img
     * again, and this flag makes that call take the closing branch instead of starting another
     * upload.
     */
    private Boolean upload_finish =false;
    /**
     * True once a map point has been returned on request 3; registerad sends it as "1" or "0".
     */
    private Boolean is_map =false;
    long imageSize =0;

    /**
     * Views are bound before anything else uses them. The ad-type picker is started near the end,
     * so the user first chooses a type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_post);
        //##################
        viewProductLayout = (LinearLayout)findViewById(R.id.optional_fildes);
        //------------------
        mContext=this;

        btncat=(Button) findViewById(R.id.btncategory);
        btnlocation=(Button) findViewById(R.id.btnlocation);
        mapframe=(LinearLayout) findViewById(R.id.mapframe);
        imgcaption=(TextView) findViewById(R.id.imgcaption);
        send_image=(TextView) findViewById(R.id.send_image);
        //... price
        frmprice_two=(LinearLayout) findViewById(R.id.frmprice_two);
        frmprice=(LinearLayout) findViewById(R.id.frmprice);
        boxprice_tow=(LinearLayout) findViewById(R.id.boxprice_tow);
        boxprice=(LinearLayout) findViewById(R.id.boxprice);
        addotherfrom=(LinearLayout) findViewById(R.id.addotherfrom);
        frmlocation=(LinearLayout) findViewById(R.id.frmlocation);
        scrolling=(ScrollView) findViewById(R.id.scrolling);
        loading_send =(FrameLayout) findViewById(R.id.loading_send);
        frmischat=(LinearLayout) findViewById(R.id.frmischat);
        F_mobile =(EditText) findViewById(R.id.mobile);
        btndeletevideo=(Button) findViewById(R.id.btndeletevideo);
        btnplayvideo=(Button) findViewById(R.id.btnplayvideo);
        //-------------------------------------------------
        PostImage_Filde newimage= new PostImage_Filde();
        newimage.isbtnadd=true;
        imagepost.add(newimage) ;
        //-------------------------------------------------
        gridview=(InnerGridView) findViewById(R.id.postimage);
        gridAdapter = new PostImageAdapter(this, imagepost);
        gridview.setAdapter(gridAdapter);
        // Three columns of image tiles.
        gridview.setNumColumns(3);
        gridview.setColumnWidth(GridView.AUTO_FIT);
        gridview.setExpanded(true);
        //------------------------------------
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP){
            Window window = getWindow();
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            // finally change the color
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorGreen));
        }
        //---------------------------------------
        typeprice =(Spinner) findViewById(R.id.typeadvertis);
        SpinnerCustomAdapter typepriceAdapter = new SpinnerCustomAdapter(getApplicationContext(),typepriceTitle,typepriceId);
        typeprice.setAdapter(typepriceAdapter);
        // Starts on index 1, whose id is "1", so the price box is visible when the screen opens.
        // Choosing any other entry, including the prompt at index 0, hides the box.
        typeprice.setSelection(1);
        typeprice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // i indexes typepriceId because the adapter was built from the two parallel
                // arrays.
                if(typepriceId[i].equals("1")){
                    boxprice.setVisibility(View.VISIBLE);

                }else{
                    boxprice.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        //...........
        typeprice_two =(Spinner) findViewById(R.id.typeadvertis_two);
        // The second price spinner uses the same arrays and the same rule, but it toggles
        // boxprice_tow.
        SpinnerCustomAdapter typepriceAdapter_two = new SpinnerCustomAdapter(getApplicationContext(),typepriceTitle,typepriceId);
        typeprice_two.setAdapter(typepriceAdapter_two);
        typeprice_two.setSelection(1);
        typeprice_two.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                if(typepriceId[i].equals("1")){
                    boxprice_tow.setVisibility(View.VISIBLE);
                }else{
                    boxprice_tow.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        //...........
        Button exit=(Button)findViewById(R.id.btnexit) ;
        exit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Request 1 opens the ad-type picker. Its result in turn opens the category picker, so the
        // category is chosen after the type.
        Intent i= new Intent(NewPost.this,TypePost.class);
        startActivityForResult(i,1);
        //-------------------
        F_mobile.setText(config.user_moblie);
        //-------------------------
        RelativeLayout ParentView =(RelativeLayout) findViewById(R.id.main_frm);
        // Walks the whole view tree from the root layout to set the bold font on tagged text
        // views.
        findViews(ParentView);
        //.........
        btndeletevideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing the path is what makes upload_img skip the video upload.
                video_filde="";
                btndeletevideo.setVisibility(View.GONE);
                btnplayvideo.setVisibility(View.GONE);
            }
        });
        btnplayvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The player receives the local path under the key "vsrc".
                Intent ii=new Intent(view.getContext(), Video_Player.class);
                ii.putExtra("vsrc",video_filde) ;
                startActivity(ii);
            }
        });
        }

    /**
     * Depth-first walk: a group recurses into every child, and each leaf TextView (which includes
     * Buttons and EditTexts) whose tag is "bold" gets the asset font. Each call has its own try,
     * so an exception at one leaf, such as a TextView whose tag is null, is printed and the walk
     * continues with that leaf's siblings. The font is loaded again for every leaf text view.
     */
    public void findViews(View rt) {
        try {
            if (rt instanceof ViewGroup) {
                ViewGroup mViewGroup = (ViewGroup) rt;
                for (int i = 0; i < mViewGroup.getChildCount(); i++) {
                    findViews(mViewGroup.getChildAt(i));
                }
            } else {
                if (rt instanceof TextView) {
                    Typeface mFont = null;
                    mFont = Typeface.createFromAsset(mContext.getAssets(),"fonts/sans_medium.ttf");
                    if (((TextView)rt).getTag().equals("bold")) {
                        ((TextView)rt).setTypeface(mFont);
                    }

                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Layout click handler. It restarts the type-then-category chain from request 1, so a newly
     * picked category replaces the old fields.
     */
    public void showcat(View v){
        Intent i= new Intent(NewPost.this,TypePost.class);
        startActivityForResult(i,1);
    }
    /**
     * Wraps the base context for Calligraphy so its font handling applies to this activity, and
     * installs MultiDex support.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }
    //........
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) { try{
        // Request 10 only reports, on Marshmallow and later, when drawing over other apps is still
        // not allowed.
        if (requestCode == 10) {
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ){
                if (!Settings.canDrawOverlays(this)) {
                    Toast.makeText(this, "Overlys ", Toast.LENGTH_LONG).show();
                }
            }
        }
        //............
        if (resultCode == RESULT_OK && requestCode==1 ) {
            Bundle extras;
            extras = data.getExtras();
            if (extras != null) {
                type_ad = extras.getString("rowid");
                type_ad_title = extras.getString("title");
                btncat.setText(type_ad_title);
                mapframe.setVisibility(View.GONE);
                frmlocation.setVisibility(View.GONE);
                category.countimg = "3";

                // Type 2 is the only type that shows the chat checkbox frame; types 1 and 3 hide
                // it. Any other value leaves the colour and the frame as they were.
                switch (Integer.parseInt(type_ad)) {
                    case 1:
                        btncat.setBackgroundColor(getResources().getColor(R.color.coloroffer1));
                        frmischat.setVisibility(View.GONE);
                        break;
                    case 2:
                        btncat.setBackgroundColor(getResources().getColor(R.color.coloroffer2));
                        frmischat.setVisibility(View.VISIBLE);
                        break;
                    case 3:
                        btncat.setBackgroundColor(getResources().getColor(R.color.coloroffer3));
                        frmischat.setVisibility(View.GONE);
                        break;
                    default:
                }
                //.........
                Intent i = new Intent(NewPost.this, CategoryReturn.class);
                // Request 6 continues the chain with the category picker.
                startActivityForResult(i, 6);
            }
        }
        //.........................................
        if (resultCode == RESULT_OK && requestCode==6 ) {
            Bundle extras;
            extras = data.getExtras();
            if (extras != null) {
                // Category chosen: the returned object replaces the field. It drives the image
                // caption, the map frame (shown when ismap is "1") and the fetch of the fields for
                // its rowid.
                category = (Category_filde) extras.getSerializable("code");
                //image
                imgcaption.setText(category.holder_img);
                //location
                if(category.ismap.equals("1"))
                {
                    mapframe.setVisibility(View.VISIBLE);
                }else{
                    mapframe.setVisibility(View.GONE);
                }
                mapframe.setVisibility(category.ismap.equals("1") ? View.VISIBLE : View.GONE);
                frmlocation.setVisibility(View.VISIBLE);
                btncat.setText(type_ad_title+"، " + category.title);
                // The cap is forced to three images whatever the returned category carried.
                category.countimg = "3";
                // Loads the category's fields. The old fields go first, so views and Fildes stay index-aligned.
                viewProductLayout.removeAllViews();
                allViewInstance.clear();
                // The fetch runs off the main thread; the new views are built only when its
                // onPostExecute calls CreateDynamicFilde.
                new getdaynamicfildeTask().execute(category.rowid);
                //end
            }
        }
        //------------------------------------------------------
        if (resultCode == RESULT_OK && requestCode==2 ) {
            // Place chosen: fills the location button, takes the place's own coordinates into Lat
            // and Lng, and reveals the rest of the form. is_map is left as it was, so a later
            // place pick overwrites coordinates that came from the map.
            Bundle extras;
            extras = data.getExtras();
            if (extras != null) {
                place = (place_filde) extras.getSerializable("code");
                btnlocation.setText(  place.titleparent + " , " + place.title);
                Lat=place.Lat;
                Lng=place.Lng;
                addotherfrom.setVisibility(View.VISIBLE);
            }
        }
        // Map point chosen: Lat and Lng are overwritten with the returned values, and is_map
        // becomes true so registerad sends "1".
        if (resultCode == RESULT_OK && requestCode== 3 ) {
            Bundle extras;
            extras = data.getExtras();
            if (extras != null) {
                Lat=extras.getString("Lat");
                Lng=extras.getString("Lng");
                is_map=true;
            }
        }
        //------------------------------------------------------
        if (resultCode == RESULT_OK && requestCode==4 ) {
            // Image chosen: the new entry goes before a fresh placeholder, the grid is refreshed,
            // and the file is uploaded on a worker thread with id "0" and type "1". The same
            // PostImage_Filde object goes to the uploader, which later overwrites its url with the
            // server's reply or removes it from the list.
            Bundle extras;
            extras = data.getExtras();
            if (extras != null) {
                // replace the trailing add button with the new image
                imagepost.remove(imagepost.size() - 1);
                PostImage_Filde newimage= new PostImage_Filde();
                newimage.url=extras.getString("img");
                Log.i("Ghab image",newimage.url);
                newimage.newimage="1";
                imagepost.add(newimage) ;
                //................    //...........................
                PostImage_Filde newimage_btn= new PostImage_Filde();
                newimage_btn.isbtnadd=true;
                imagepost.add(newimage_btn) ;
                //...............
                gridAdapter.notifyDataSetChanged();
                //********************************
                final String Imageurl = extras.getString("img");
                // A fresh dialog for each upload; the upload callbacks update and dismiss this
                // one.
                progressDialog = createDialog();
                progressDialog.setMessage("ارسال تصاویر");
                progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        multipartRequestImageChange(newimage,Imageurl, "0","1");
                    }
                }).start();
            }
        }

        if (resultCode == RESULT_OK && requestCode== 5 ) {
            Bundle extras;
            extras = data.getExtras();
            if (extras != null) {
                video_filde=extras.getString("video");
                // Size in MB is the byte count divided by 1024 twice. So 8,388,608 bytes is
                // exactly 8.00 and is accepted, while 9,437,184 bytes is 9.00 and is rejected,
                // which clears the path and hides the video controls.
                Float videosize_t =  Float.parseFloat(String.valueOf(new File(video_filde).length())) / 1024 / 1024;
                if(videosize_t<=8) {
                    btndeletevideo.setVisibility(View.VISIBLE);
                    btnplayvideo.setVisibility(View.VISIBLE);

                    FrameLayout frm_video_desc =(FrameLayout) findViewById(R.id.frm_video_desc);
                    frm_video_desc.setVisibility(View.VISIBLE);

                    TextView video_file_name =(TextView) findViewById(R.id.video_file_name);
                    // Shows only the file name, the text after the last slash.
                    video_file_name.setText(  video_filde.substring(video_filde.lastIndexOf("/") + 1) );

                    TextView video_size =(TextView) findViewById(R.id.video_size);
                    video_size.setText(  String.format("%.2f",videosize_t) +" MB");

                }else{
                    video_filde="";
                    Toast.makeText(this,"کاربر گرامی تنها ویدئوهایی با ظرفیت کمتر از 8 مگا بایت مورد تایید می باشد.", Toast.LENGTH_LONG).show();
                    FrameLayout frm_video_desc =(FrameLayout) findViewById(R.id.frm_video_desc);
                    frm_video_desc.setVisibility(View.GONE);
                    btndeletevideo.setVisibility(View.GONE);
                    btnplayvideo.setVisibility(View.GONE);
                }
            }

            Log.i("Ghab video",video_filde);
        }
        //..........
    }
        catch(Exception e){
        Log.i("Ghab",e.toString());
    }
    }
    //........
    public void showlocation(View v){
        // Opens the place picker with three "0" parameters; the result comes back as request 2.
        Intent i=new Intent(NewPost.this,LocationSelect.class);
        i.putExtra("param1", "0");
        i.putExtra("param2", "0");
        i.putExtra("param3", "0");
        startActivityForResult(i,2);
    }
    public void showmaplocation(View v){
        // Opens the map with the current coordinates, which are empty strings before any pick; the
        // result comes back as request 3.
        Intent i=new Intent(NewPost.this,MapLocation.class);
        i.putExtra("Lat",Lat);
        i.putExtra("Lng",Lng);
        startActivityForResult(i,3);
    }

    public void btnselectimage(){
        // imagepost.size()-1 counts images without the placeholder. With countimg "3", two images
        // give size 3, and 2 < 3 opens the picker. Three images give size 4, and 3 < 3 fails, so
        // the toast is shown instead.
        if(imagepost.size()-1<Integer.parseInt(category.countimg)){
            Intent i=new Intent(NewPost.this, SelectImage.class);
            i.putExtra("w",600);
            i.putExtra("h",600);
            i.putExtra("x",1);
            i.putExtra("y",1);
            startActivityForResult(i,4);
        }else{
            Toast.makeText(this,"شما مجاز به انتخاب نهایتاً 3 عدد عکس می باشید." ,Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Removes the entry at the grid position and redraws. Nothing is sent to the server; the
     * removed image simply stops being listed by GetImage.
     */
    public void deleteimg(int position){
        imagepost.remove(position);
        gridAdapter.notifyDataSetChanged();
    }
    public void btnselectvideo(View v){
        // The result comes back as request 5, where the 8 MB limit is applied.
        Intent i= new Intent(NewPost.this, SelectVideo.class);
        startActivityForResult(i,5);
    }
    //...........
    private int todp(Integer dp){
        // Converts dp to pixels by the display density and truncates: 15 dp at density 2.75 is
        // 41.25, which gives 41.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }
    /**
     * Parses dynamicfilde into jsonObject and adds one bordered container per field to
     * viewProductLayout. Each container holds a hidden error label, then the title, then the
     * input; validation reaches the label through the input's parent at child 0. typeproperty "1"
     * builds a spinner, "3" a radio group and "2" a single-line text box. A response that is not
     * JSON, such as "unsuccessful", ends in the error toast; containers built before the failure
     * stay.
     */
    public void CreateDynamicFilde()  {
        final LinearLayout.LayoutParams para_fild_container = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        para_fild_container.rightMargin  = todp(15);
        para_fild_container.leftMargin  = todp(15);
        final LinearLayout.LayoutParams para_fild = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        para_fild.bottomMargin = todp(5);

        Typeface FontLight = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");
        String json = dynamicfilde;
        try {
            this.jsonObject = new JSONObject(json);
            JSONArray arr = this.jsonObject.getJSONArray("Fildes");
            for (int i = 0; i < arr.length(); i++) {
                final LinearLayout fild_container = new LinearLayout(this);
                fild_container.setOrientation(LinearLayout.VERTICAL);
                fild_container.setBackgroundResource(R.drawable.border_bottom);
                fild_container.setLayoutParams(para_fild_container);
                fild_container.setPadding(todp(8),todp(20),todp(8),todp(20));
                //..............
                final JSONObject eachData = arr.getJSONObject(i);
                //..............
                final TextView fild_error = new TextView(this);
                fild_error.setText("وارد کردن این فیلد اجباری است.");
                fild_error.setTypeface(FontLight);
                fild_error.setTextColor(getResources().getColor(R.color.colorrednrmal));
                fild_error.setVisibility(View.GONE);
                fild_container.addView(fild_error);
                //..............
                final TextView textView = new TextView(this);
                textView.setText(eachData.getString("title"));
                textView.setLayoutParams(para_fild);
                textView.setTypeface(FontLight);
                fild_container.addView(textView);
                //..............
                if(eachData.getString("typeproperty").equals("1") ){
                    final JSONArray dropDownJSONOpt = eachData.getJSONArray("variants");

                    List<String> TitleList = new ArrayList<String>();

                    for(int j=0; j < dropDownJSONOpt.length(); j++){
                        TitleList.add(dropDownJSONOpt.getJSONObject(j).getString("title"));
                    }
                    ArrayAdapter<String> spinnerAdapter = null;
                    if(eachData.getString("parentproperty").equals("0")) {
                         spinnerAdapter = new ArrayAdapter<String>(this,R.layout.spiner_row,TitleList);
                    }

                    final Spinner spinner = new Spinner(this);
                    // Added to the list before any listener can fire, which keeps this spinner at
                    // the same index as its field.
                    allViewInstance.add(spinner);

                    spinner.setAdapter(spinnerAdapter);
                    // The first entry becomes the initial choice without animation;
                    // vali_daynamicfrom treats position 0 as nothing chosen.
                    spinner.setSelection(0,false);
                    spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> adapterView, View v, int position, long id) {

                            try {
                                // When this spinner's choice changes, its dependants are refilled.
                                // synkAdapter receives this field's rowid and the rowid that
                                // config.variantRowid gives for the variants, the spinner's tag
                                // and the chosen position.
                                synkAdapter(eachData.getString("rowid"),config.variantRowid(dropDownJSONOpt, adapterView.getTag(), position));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> adapterView) {

                        }
                    });
                    fild_container.addView(spinner);
                    viewProductLayout.addView(fild_container);
                }
                //............................................
                if(eachData.getString("typeproperty").equals("3") ){
                    // Radio: the first button starts checked, so a radio field never lacks a
                    // choice. Each button's tag holds its variant rowid, which is the value later
                    // sent.
                    final LinearLayout.LayoutParams RadioButton_frm = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    RadioButton_frm.topMargin= todp(3);
                    RadioButton_frm.bottomMargin= todp(3);
                    final JSONArray RadioButton_arr = eachData.getJSONArray("variants");
                    final RadioGroup radioGroup = new RadioGroup(this);
                    allViewInstance.add(radioGroup);
                    for(int j = 0; j < RadioButton_arr.length(); j++){
                        RadioButton radioButton = new RadioButton(this);
                        radioGroup.addView(radioButton,RadioButton_frm);
                        if(j==0) {
                            radioButton.setChecked(true);
                        }
                        radioButton.setLayoutParams(RadioButton_frm);
                        radioButton.setTypeface(FontLight);
                        radioButton.setGravity(Gravity.RIGHT);
                        radioButton.setTag(RadioButton_arr.getJSONObject(j).getString("rowid"));
                        radioButton.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        radioButton.setText(RadioButton_arr.getJSONObject(j).getString("title"));
                        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                                String text = radioGroup.findViewById(checkedId).getTag().toString();
                            }
                        });
                    }
                    fild_container.addView(radioGroup,RadioButton_frm);
                    viewProductLayout.addView(fild_container);
                }
                //............................................
                if(eachData.getString("typeproperty").equals("2") ){
                    //add eddit text
                    final EditText editText = new EditText(this);
                    editText.setTypeface(FontLight);
                    editText.setSingleLine();
                    fild_container.addView(editText);
                    allViewInstance.add(editText);
                    viewProductLayout.addView(fild_container);
                }
            }
        } catch (JSONException e) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Refills every spinner whose parentproperty equals fild_rowid with only the variants whose
     * parentrowid equals option_rowid, and stores option_rowid in that spinner's tag. The tag
     * later lets validation and getDataFromDynamicViews rebuild the same filtered list, to turn a
     * position back into a rowid. Entry i of allViewInstance is cast to Spinner, so a dependent
     * field must itself be a drop-down. Any exception shows the error_get toast and stops the
     * loop.
     */
    public void synkAdapter(String fild_rowid,String option_rowid){

        try {
            JSONArray arr = this.jsonObject.getJSONArray("Fildes");
            for (int i = 0; i < arr.length(); i++) {
                final JSONObject eachData = arr.getJSONObject(i);
                if(eachData.getString("parentproperty").equals(fild_rowid)){

                    Spinner spinnervv =(Spinner) allViewInstance.get(i);
                    //...........
                    final JSONArray dropDownJSONOpt = eachData.getJSONArray("variants");
                    List<String> TitleList = new ArrayList<String>();
                    for(int y=0; y < dropDownJSONOpt.length(); y++){
                        if(dropDownJSONOpt.getJSONObject(y).getString("parentrowid").equals(option_rowid)) {
                            TitleList.add(dropDownJSONOpt.getJSONObject(y).getString("title"));
                        }
                    }
                    ArrayAdapter<String> spinnerAdapter = null;
                    // An empty filtered list gives an empty spinner.
                    spinnerAdapter = new ArrayAdapter<String>(this,R.layout.spiner_row,TitleList);

                    spinnervv.setTag(option_rowid);
                    spinnervv.setAdapter(spinnerAdapter);
                    spinnervv.setSelection(0,false);

                    // Stores the same instance back; the spinner was already changed in place.
                    allViewInstance.set(i, spinnervv);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "error_get", Toast.LENGTH_SHORT).show();
        }

    }

    //---------------------
    private ProgressDialog createDialog() {
        // Horizontal progress bar that cannot be cancelled, so the user waits until a callback
        // dismisses it or the failure path makes it cancelable.
        ProgressDialog dialog=null;

        dialog = new ProgressDialog(this);
        dialog.setMessage("Please wait.. Uploading File");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);

        return dialog;
    }
    /**
     * Returns whole kilobytes by integer division: 2,047 bytes gives 1, and a missing file, whose
     * length is 0, gives 0.
     */
    private long getFileSize(String fileName) {
        long size = 0;
        try {
            File file = new File(fileName);
            long inBytes = file.length();
            size = inBytes / 1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return size;
    }

    /**
     * Posts the video as a multipart form with num, id (the ad's rowid), type "2" and the file
     * part, whose media type comes from getMimeType. Nothing is sent unless imgPath names an
     * existing regular file. The progress wrapper drives the dialog's bar. Once the body has been
     * sent, it dismisses the dialog and calls upload_img again; since upload_finish is already
     * true, that call opens the edit screen and closes this activity.
     */
    private void multipartRequestVideoChange( String num, String imgPath, String id, String type) {
        File file = new File(imgPath);
        Log.i("file ,",file.getName());
        if(file.isFile()){
            final OkHttpClient mClient = new OkHttpClient();
            final Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.addHeader("Authorization", "Token ");
            requestBuilder.url(config.path+"api/Image_Add_New_Advertis.php?");
            MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
            multipartBuilder.setType(MultipartBody.FORM)
                    .addFormDataPart("num", num)
                    .addFormDataPart("id", id)
                    .addFormDataPart("type", type)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse(NewPost.getMimeType(file)), file));
            final Request request = requestBuilder.post(ProgressHelper.withProgress(multipartBuilder.build(), new ProgressUIListener() {

                @Override
                public void onUIProgressStart(long totalBytes) {
                    super.onUIProgressStart(totalBytes);
                     onPause();
                }

                @Override
                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                    // percent is the fraction sent so far; 0.425, for example, becomes 42 on the 0
                    // to 100 bar after truncation.
                    progressDialog.setProgress((int) (percent * 100));
                    Log.i("SENDER", String.valueOf(percent));
                }

                @Override
                public void onUIProgressFinish() {
                    super.onUIProgressFinish();
                    progressDialog.dismiss();
                    progressDialog.dismiss();
                    inx_img_upload = inx_img_upload +1;
                    upload_img(return_rowid ,"0");
                    onResume();
                }
            })).build();
            // The call runs on OkHttp's own thread, and the response body is not read here.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                    // The dialog is a view, so it shows the failure from the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMessage("خطا در ارسال چند رسانه ای");
                            progressDialog.setCancelable(true);
                            progressDialog.show();
                        }
                    });
                }

                @Override
                public void onResponse(Call call, final Response response) throws IOException {
                    Log.i("MainActivity", call.toString());
                    progressDialog.dismiss();

                }
            });
        }
    }

   /**
    * Uploads one picked image with id and type form fields plus the file, then records the
    * server's reply as that image's url, so GetImage sends it instead of the local path. It runs
    * on a worker thread, and the OkHttp callbacks come on another, so list and adapter changes go
    * through runOnUiThread. A non-2xx reply is routed into onFailure, which removes the image and
    * leaves the dialog up and cancelable with the error message.
    */
   private void multipartRequestImageChange( final PostImage_Filde image, String imgPath, String id, String type) {
        File file = new File(imgPath);
        Log.i("file ,",file.getName());
        if(file.isFile()){
        final OkHttpClient mClient = new OkHttpClient();
        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.addHeader("Authorization", "Token ");
        requestBuilder.url(config.path+"api/uploader.php?");
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM)
                .addFormDataPart("id", id) .addFormDataPart("type", type)
                .addFormDataPart("file", file.getName(), RequestBody.create(MediaType.parse(NewPost.getMimeType(file)), file));
        Log.i("getMimefile ,",NewPost.getMimeType(file) );
        final Request request = requestBuilder.post(ProgressHelper.withProgress(multipartBuilder.build(), new ProgressUIListener() { //返回此对象的方法主要是包装一下MultipartBuilder，并添加监听器即可
            @Override
            public void onUIProgressStart(long totalBytes) {
                super.onUIProgressStart(totalBytes);
                onPause();
            }

            @Override
            public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                progressDialog.setProgress((int) (percent * 100));
                Log.i("SENDER", String.valueOf(percent));
            }

            @Override
            public void onUIProgressFinish() {
                super.onUIProgressFinish();
                progressDialog.dismiss();
                progressDialog.dismiss();
                onResume();
            }
        })).build();
        mClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                // The image leaves the grid, so its local path is never sent as its url, and the
                // dialog shows the failure.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        imagepost.remove(image);
                        refresh();
                        progressDialog.setMessage("خطا در ارسال چند رسانه ای");
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                progressDialog.dismiss();
                if (response.isSuccessful()) {
                    // An OkHttp body can be read only once, so it is read here and passed to
                    // parse.
                    String jsonData = response.body().string();
                    parse(jsonData);
                } else {
                    onFailure(call, new IOException(response.toString()));
                }

            }
           private void parse(String body) {
                 // The whole body text becomes the url, untrimmed; the grid redraw is posted to
                 // the UI thread.
                 image.url=body;
                 runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                             refresh();
                        }
                    });
                    Log.i("MainActivity", body);
           }
                });
       }
}
    /**
     * Must run on the UI thread; it is called from runOnUiThread blocks after the list changes.
     */
    void refresh(){
        gridAdapter.notifyDataSetChanged();
    }

    @NonNull
    static String getMimeType(@NonNull File file) {
        String type = null;
        final String url = file.toString();
        // Check for known extensions.
        final String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) {
            type = "image/*"; // fallback type, "image/*" may be wrong
        }
        return type;
    }

    /**
     * Posts the ad JSON as a form-encoded data parameter to Add_New_Advertis.php. It returns the
     * body on HTTP 200, "unsuccessful" on any other status, or the exception text. onPostExecute
     * treats text that is not JSON, or a status of "0", as failure and hides the loading overlay.
     * On success it starts upload_img and records the new rowid in SharedPreferences.
     */
    private class getsendadTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            // The overlay is shown before the request and is hidden only on failure, since success
            // leaves through upload_img.
            loading_send.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... arg) {
            try {
                url = new URL(config.path+"api/Add_New_Advertis.php");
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

                // An empty argument writes no body. getResponseCode below still opens the
                // connection and reads the reply.
                if(!arg[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("data", arg[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter OutStream = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(OutStream);
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            }

            try {
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    InputStream InStream = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(InStream);
                    BufferedReader reader = new BufferedReader(isr);
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line reply is joined into one line.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());

                } else {
                    return ("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs on every path that reached the response step, including a failed read.
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            JSONObject obj = null;
            try {
                obj = new JSONObject(result);
                String suser_status=obj.getString("status");
                // "0" is the server's failure status. Any other value is taken as success and must
                // come with a rowid, or the JSONException branch runs.
                if(!suser_status.equals("0")){
                    return_rowid = obj.getString("rowid");
                    // Called before the rowid is saved. upload_img may call finish, but this
                    // method still runs to the end, so the rowid is stored either way.
                    upload_img(return_rowid ,"1");
                    SharedPreferences sp = getApplicationContext().getSharedPreferences("ghabper",getApplicationContext().MODE_PRIVATE);
                    SharedPreferences.Editor   editor=sp.edit();
                    // The "posts" entry in the private "ghabper" preferences is a JSON array of
                    // rowids. It is created on first use, and each new ad's rowid is appended and
                    // committed synchronously.
                    JSONArray jarray=new JSONArray(); if(sp.contains("posts")) {  jarray = new JSONArray(sp.getString("posts","")); }
                    jarray.put(obj.getString("rowid")) ;
                    editor.putString("posts", jarray.toString());
                    editor.commit();
                }else{
                    loading_send.setVisibility(View.GONE);
                    Toast.makeText(NewPost.this,"خطا در ارتباط به سرور",Toast.LENGTH_LONG).show();
                }
            } catch (JSONException e)
            {
                loading_send.setVisibility(View.GONE);
                Toast.makeText(NewPost.this,e.toString(),Toast.LENGTH_LONG).show();
            }

        }
    }

    /**
     * Submit handler: resets the upload counters and runs validationform. Only if every check
     * passed does it build the ad JSON and start getsendadTask. place is read without a null check
     * because validationform fails while it is null.
     */
    public void registerad(View v){
        inx_img_upload=0;
        return_rowid="0";
        //.....................
        final EditText etitle =(EditText) findViewById(R.id.title);
        final CheckBox eischat =(CheckBox) findViewById(R.id.ischat);
        final EditText edescription =(EditText) findViewById(R.id.description);

        if(validationform())
        {
            try {
                    JSONObject data= new JSONObject();
                    data.put("categorirowid", category.rowid);
                    data.put("typeadvertis", type_ad);
                    data.put("cityrowid", place.parentrowid);
                    data.put("title", etitle.getText());
                    data.put("mobile", F_mobile.getText());
                    data.put("ischat", (eischat.isChecked()?"1":"0"));
                    data.put("description", edescription.getText());
                    data.put("user_rowid", config.user_rowid);
                    data.put("user_mobile", config.user_moblie);
                    data.put("placerowid", place.rowid);
                    if(is_map) {
                        data.put("is_map", "1");
                    }else{
                        data.put("is_map", "0");
                    }
                    // Empty coordinates yield just ",".
                    data.put("map_location", Lat  +","+ Lng );
                    // adimage lists the url of each grid entry except the placeholder.
                    data.put("adimage",GetImage());
                    // The category's field values; a field that cannot be read gives null, and
                    // then nothing is sent.
                    JSONArray property = getDataFromDynamicViews(v);
                    if (property == null) { return; }
                    data.put("property", property);
                    getsendadTask getsendad1 = new getsendadTask();
                    getsendad1.execute(data.toString());
                    Log.i("MainActivity", data.toString());
            }catch (JSONException e) { e.printStackTrace();  }
        }

    }

    /**
     * Builds [{"img": url}, ...] in grid order. An image whose upload has not replied yet still
     * carries its local path. Returns null if a put throws.
     */
    public JSONArray GetImage(){
        try {
            JSONArray jarray=new JSONArray();
        for(int i=0; i<imagepost.size(); i++) {
            if(!imagepost.get(i).isbtnadd) {
                JSONObject jobj=new JSONObject();
                jobj.put("img", imagepost.get(i).url);
                jarray.put(jobj);
            }
        }
            return jarray;
        }catch (Exception e) { return null; }
    }
    //............
    private boolean validationform(){
        boolean validate =true;
        final EditText etitle =(EditText) findViewById(R.id.title);
        final EditText edescription =(EditText) findViewById(R.id.description);
        if(etitle.getText().length() == 0)
        {
            ViewGroup parent = (ViewGroup) etitle.getParent();
            parent.setBackgroundColor(Color.rgb(253, 225, 225));
            parent.getChildAt(0).setVisibility(View.VISIBLE);
            validate= false;
        }
        if (etitle.getText().length() <= 3 && etitle.getText().length() >=1) {
            ViewGroup parent = (ViewGroup) etitle.getParent();
            parent.setBackgroundColor(Color.rgb(253, 225, 225));
            parent.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView) parent.getChildAt(0)).setText("طول متن کمتر از حد مجاز بوده و باید بیشتر از 3 کاراکتر باشد.");
            validate = false;
        }
        if (edescription.getText().length() == 0) {
            ViewGroup parentdescription = (ViewGroup) edescription.getParent();
            parentdescription.setBackgroundColor(Color.rgb(253, 225, 225));
            parentdescription.getChildAt(0).setVisibility(View.VISIBLE);
            validate = false;
        }
        if (edescription.getText().length() <= 8 && edescription.getText().length() >=1) {
            ViewGroup parentdescription = (ViewGroup) edescription.getParent();
            parentdescription.setBackgroundColor(Color.rgb(253, 225, 225));
            parentdescription.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView) parentdescription.getChildAt(0)).setText("طول متن کمتر از حد مجاز بوده و باید بیشتر از 8 کاراکتر باشد.");
            validate = false;
        }
        //.,......
        if(F_mobile.getText().length() == 0)
        {
            ViewGroup parent = (ViewGroup) F_mobile.getParent();
            parent.setBackgroundColor(Color.rgb(253, 225, 225));
            parent.getChildAt(0).setVisibility(View.VISIBLE);
            validate= false;
        }
        if(F_mobile.getText().length() != 11 && F_mobile.getText().length() != 0)
        {
            ViewGroup parent = (ViewGroup) F_mobile.getParent();
            parent.setBackgroundColor(Color.rgb(253, 225, 225));
            parent.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView) parent.getChildAt(0)).setText("شماره موبایل صحیح وارد نمایید.");
            validate= false;
        }
        // The place gives the ad its city and place; the location frame is marked until one is
        // picked.
        if(place == null)
        {
            ViewGroup parent = (ViewGroup) btnlocation.getParent();
            parent.setBackgroundColor(Color.rgb(253, 225, 225));
            validate= false;
        }
        // The category's fields.
        if(!vali_daynamicfrom()) {
            validate = false;
        }

        return validate;
    }
    //..........................................
    //..........................................
    public boolean vali_daynamicfrom(){
        try {

        boolean validate =true;
        JSONArray arr = this.jsonObject.getJSONArray("Fildes");
        this.optionsObj = new JSONObject();
        for (int j = 0; j < arr.length(); j++) {
            final JSONObject eachData = arr.getJSONObject(j);
            final JSONObject optionObj = new JSONObject();
            if(eachData.getString("typeproperty").equals("1")){
                Spinner spinnervv =(Spinner) allViewInstance.get(j);
                String variant_id = "";
                // A tagged spinner is a dependent one. Its filtered rowids are gathered here, but
                // only the position check below decides validity.
                if(spinnervv.getTag()!=null){
                    final JSONArray dropDownJSONOpt = eachData.getJSONArray("variants");

                    List<String> RowidList = new ArrayList<String>();
                    for(int y=0; y < dropDownJSONOpt.length(); y++){
                        if(dropDownJSONOpt.getJSONObject(y).getString("parentrowid").equals(spinnervv.getTag().toString())) {
                            RowidList.add(dropDownJSONOpt.getJSONObject(y).getString("rowid"));
                        }
                    }
                }else{
                    final JSONArray dropDownJSONOpt = eachData.getJSONArray("variants");
                    // An untagged spinner's position indexes the full variants array directly.
                    variant_id = dropDownJSONOpt.getJSONObject(spinnervv.getSelectedItemPosition()).getString("rowid");
                    Log.d("variant_name",""+variant_id);
                    this.optionsObj.put(eachData.getString("title") , variant_id+"|"+spinnervv.getTag());
                } if(spinnervv.getSelectedItemPosition() == 0){
                    // The spinner's parent is its field container, whose child 0 is the error
                    // label.
                    ViewGroup parent = (ViewGroup) spinnervv.getParent();
                    parent.setBackgroundColor(Color.rgb(253, 225, 225));
                    parent.getChildAt(0).setVisibility(View.VISIBLE);
                    validate = false;
                }

            }
            //...............................
            if(eachData.getString("typeproperty").equals("3")){
                final RadioGroup radioGroup =(RadioGroup) allViewInstance.get(j);
                final RadioButton radiov = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                Log.d("variant_name",""+radiov.getTag().toString());
                this.optionsObj.put(eachData.getString("title") , ""+radiov.getTag().toString());
            }

            //.............
            if(eachData.getString("typeproperty").equals("2")){
                    TextView ededdittext =(TextView) allViewInstance.get(j);
                    if(!ededdittext.getText().toString().equalsIgnoreCase("")) {
                        this.optionsObj.put(eachData.getString("title") , ededdittext.getText().toString());
                    }else{
                        this.optionsObj.put(eachData.getString("title") , ededdittext.getText().toString());
                    }

                    Log.d("variant_name",""+ededdittext.getText().toString());
                    if (ededdittext.getText().length() == 0) {
                        ViewGroup parent = (ViewGroup) ededdittext.getParent();
                        parent.setBackgroundColor(Color.rgb(253, 225, 225));
                        parent.getChildAt(0).setVisibility(View.VISIBLE);
                        validate = false;
                    }
            }
        }
            return validate;
        }catch (Exception e) { return  false; }
    }

    //-------------------------------------------
    private void upload_img(String ad_id,String num) {
        if(!upload_finish) {
            if (!video_filde.equals("")) {
                progressDialog = createDialog();
                progressDialog.setMessage("ارسال ویدئو");
                progressDialog.show();
                // Captured into a field before the thread starts, and read by the thread.
                Current_f_up = video_filde;
                upload_finish = true;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        multipartRequestVideoChange(num, Current_f_up, ad_id, "2");
                    }
                }).start();
            } else {
                Toast.makeText(this, "ارسال تکمیل شد", Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, Edit_advertis.class);
                i.putExtra("id", ad_id);
                startActivity(i);
                finish();
            }
        }else{
                Toast.makeText(this, "ارسال تکمیل شد", Toast.LENGTH_LONG).show();
                Intent i = new Intent(this, Edit_advertis.class);
                i.putExtra("id", ad_id);
                startActivity(i);
                finish();

        }
    }
    //..............
    public JSONArray getDataFromDynamicViews(View rootView){
   try {
        String variant_id = "";
        JSONArray data_dynamic = new JSONArray();
        JSONArray arr = this.jsonObject.getJSONArray("Fildes");
        this.optionsObj = new JSONObject();
        for (int j = 0; j < arr.length(); j++) {
            final JSONObject eachData = arr.getJSONObject(j);
            final JSONObject optionObj = new JSONObject();
            if(eachData.getString("typeproperty").equals("1")){
                Spinner spinnervv =(Spinner) allViewInstance.get(j);
                String variant_name = "";
                if(spinnervv.getTag()!=null){

                    final JSONArray dropDownJSONOpt = eachData.getJSONArray("variants");
                    List<String> RowidList = new ArrayList<String>();
                    for(int y=0; y < dropDownJSONOpt.length(); y++){
                        if(dropDownJSONOpt.getJSONObject(y).getString("parentrowid").equals(spinnervv.getTag().toString())) {
                            RowidList.add(dropDownJSONOpt.getJSONObject(y).getString("rowid"));
                        }
                    }
                    // RowidList is rebuilt with the same filter as synkAdapter, so spinner
                    // position p maps to RowidList[p]. For example, tag "7" and variants with
                    // parentrowid 7, 9, 7 give two rows, and position 1 maps to the third
                    // variant's rowid.
                    variant_id = RowidList.get( spinnervv.getSelectedItemPosition() );
                    this.optionsObj.put(eachData.getString("title") , variant_id+"|"+spinnervv.getTag());
                    optionObj.put("idattri" , eachData.getString("rowid"));
                    optionObj.put("typeattri" , "1");
                    optionObj.put("valattr" , variant_id);

                }else{
                    final JSONArray dropDownJSONOpt = eachData.getJSONArray("variants");
                    // An untagged spinner was built with the full title list, so position p is
                    // variants[p].
                    variant_id = dropDownJSONOpt.getJSONObject(spinnervv.getSelectedItemPosition()).getString("rowid");
                    Log.d("variant_name", "" + variant_id);
                    this.optionsObj.put(eachData.getString("title") , variant_id+"|"+spinnervv.getTag());
                    optionObj.put("idattri" , eachData.getString("rowid"));
                    optionObj.put("typeattri" , "1");
                    optionObj.put("valattr" , variant_id);
                }

            }
            //...............................
            if(eachData.getString("typeproperty").equals("3")){
                final RadioGroup radioGroup =(RadioGroup) allViewInstance.get(j);
                final RadioButton radiov = (RadioButton) findViewById(radioGroup.getCheckedRadioButtonId());
                Log.d("variant_name",""+radiov.getTag().toString());
                this.optionsObj.put(eachData.getString("title") , ""+radiov.getTag().toString());
                optionObj.put("idattri" , eachData.getString("rowid"));
                optionObj.put("typeattri" , "3");
                // valattr is the checked button's tag, its variant rowid.
                optionObj.put("valattr" , radiov.getTag().toString());
                }
            //...............................
            if(eachData.getString("typeproperty").equals("2")){
                TextView ededdittext =(TextView) allViewInstance.get(j);
                if(!ededdittext.getText().toString().equalsIgnoreCase("")) {
                    this.optionsObj.put(eachData.getString("title") , ededdittext.getText().toString());
                }else{
                    this.optionsObj.put(eachData.getString("title") , ededdittext.getText().toString());
                }
                Log.d("variant_name",""+ededdittext.getText().toString());
                optionObj.put("idattri" , eachData.getString("rowid"));
                optionObj.put("typeattri" , "2");
                optionObj.put("valattr" , ededdittext.getText().toString());
            }
            //...............................
            data_dynamic.put(optionObj);
        }
        return data_dynamic;
   }
    catch (Exception e){
       return null;
    }
    }

    //.....
private class getdaynamicfildeTask extends AsyncTask<String, String, String> {
  URL url = null;
  HttpURLConnection conn;

  @Override
  protected void onPreExecute() {
      super.onPreExecute();
  }
  @Override
  protected String doInBackground(String... arg) {
      try {
          url = new URL(config.path+"api/Get_DaynamicFilde.php");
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

          // Same request shape as getsendadTask: a form-encoded UTF-8 body with one parameter.
          if(!arg[0].isEmpty()) {
              Uri.Builder builder = new Uri.Builder()
                      .appendQueryParameter("cat", arg[0]);
              String query = builder.build().getEncodedQuery();

              OutputStream os = conn.getOutputStream();
              OutputStreamWriter OutStream = new OutputStreamWriter(os, "UTF-8");
              BufferedWriter writer = new BufferedWriter(OutStream);
              writer.write(query);
              writer.flush();
              writer.close();
              os.close();

              conn.connect();
          }

      } catch (IOException e) {
          e.printStackTrace();
          return e.toString();
      }

      try {
          if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
              InputStream InStream = conn.getInputStream();
              InputStreamReader isr = new InputStreamReader(InStream);
              BufferedReader reader = new BufferedReader(isr);
              StringBuilder result = new StringBuilder();
              String line;

              while ((line = reader.readLine()) != null) {
                  result.append(line);
              }
              return (result.toString());

          } else {
              return ("unsuccessful");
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
      Log.i("MainActivity", result);
      // Must be stored before CreateDynamicFilde runs, since that method parses this field rather
      // than taking an argument.
      dynamicfilde=result;
      CreateDynamicFilde();
  }
}

}
