/*
 * Lets a user edit an existing post. The activity reads the post id from the launching intent,
 * loads the post's category, place, map point, images, text fields and video from the server, and
 * fills the form. Each picked image is uploaded on its own as soon as the picker returns it, and a
 * successful reply replaces that entry's local path. On submit, registerad validates the fixed and
 * dynamic fields and posts one JSON document. Once the server answers with a rowid, upload_img may
 * upload a changed video, then finishes with a "change" result. Every path here that adds images
 * keeps an add-button entry last in imagepost, and allViewInstance pairs each dynamic input with
 * the same position in the dynamicfilde array.
 */
package ir.draralia.magic.ghab;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import ir.draralia.magic.ghab.components.category.Category_filde;
import ir.draralia.magic.ghab.components.mapDialog.MapLocation;
import ir.draralia.magic.ghab.sql.PostImageAdapterEdit;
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

public class EditPost extends AppCompatActivity {

    /**
     * Containers shown or hidden by results and choices. frmprice and frmprice_two follow the
     * category's count_price, boxprice and boxprice_tow follow their price spinners, and frmischat
     * follows the loaded post's type_ad.
     */
    private LinearLayout
            viewProductLayout
            , mapframe
            ,frmprice,frmprice_two,boxprice,boxprice_tow,addotherfrom,frmlocation
            ,frmischat;

    private ScrollView  scrolling;

    private TextView imgcaption;
    private Button btncat,btnlocation,btnplayvideo,btndeletevideo;
    private Context mContext;

    /**
     * Both values are in milliseconds and are applied to each HttpURLConnection in the two
     * AsyncTasks. A request gets 10 s to connect and 15 s between reads before an IOException ends
     * it.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    /**
     * Row id of the post being edited. onCreate replaces the default with the "IdPost" intent
     * extra, and the value is both the query for loading and the "rowid" of the submitted JSON.
     */
    private String adrowid = "0";
    private FrameLayout loading_send;
    /**
     * Filled twice. getadTask sets the title, rowid and an image limit from the loaded post, and a
     * requestCode 1 result replaces the whole object.
     */
    private Category_filde category = new Category_filde();
    /**
     * getadTask fills the titles and row ids from the post, and a requestCode 2 result replaces
     * the object. Submission sends parentrowid as "cityrowid" and rowid as "placerowid".
     */
    private place_filde place = new place_filde();
    private InnerGridView gridview;
    private PostImageAdapterEdit gridAdapter;
    /**
     * Holds either the video value loaded with the post or a local path from the video picker. An
     * empty value means no video, and only a picked file with video_change 1 is uploaded.
     */
    private String video_filde = "";

    /**
     * The map point is kept as text. It is loaded from the post, replaced by the map picker result
     * and passed back to the picker as its starting point. Submission joins the two values with a
     * comma in "map_location".
     */
    private String Lat = "";
    private String Lng = "";


    /**
     * Type code of the loaded post; it is resent unchanged as "typeadvertis".
     */
    private String type_ad = "";
    private String type_ad_title = "";
    /**
     * Grid model shown by gridAdapter. The entry with isbtnadd set stays last after every add made
     * here, so size()-1 counts the real images.
     */
    private ArrayList<PostImage_Filde> imagepost = new ArrayList<>();
    private Spinner typeprice;
    private Spinner typeprice_two;
    /**
     * Parallel arrays: position i shows typepriceTitle[i] and stands for typepriceId[i].
     * Index 0 is the prompt entry, and id "1" is the only one that shows the price box.
     */
    private String[] typepriceTitle = {"لطفا انتخاب کنید.","مقطوع (به تومان)","مجانی","توافقی","معاوضه"};
    private String[] typepriceId = {"0","1","2","3","4"};

    /**
     * JSON array text describing the dynamic properties. CreateDynamicFilde, synkAdapter,
     * vali_daynamicfrom and getDataFromDynamicViews each parse it again, and index r of that array
     * is paired with index r of allViewInstance.
     */
    private String dynamicfilde = "";
    private JSONObject jsonObject = new JSONObject();
    /**
     * Map of dynamic values keyed by property title. Each run of vali_daynamicfrom or
     * getDataFromDynamicViews rebuilds it from empty.
     */
    private JSONObject optionsObj;

    /**
     * Holds one input view per dynamic property, in array order: a Spinner for typeproperty "1",
     * an EditText for "2" and a RadioGroup for "3". Readers cast by position, so the entries must
     * stay aligned with dynamicfilde.
     */
    private List<View> allViewInstance = new ArrayList<View>();

    /**
     * Incremented each time a video upload finishes sending; registerad resets it to 0.
     */
    private Integer inx_img_upload = 0;
    /**
     * registerad sets this to "0", and getsendadTask stores the server's rowid here before any
     * upload starts.
     */
    private String return_rowid = "";
    /**
     * Path of the file handed to the background upload thread.
     */
    private String Current_f_up = "";
    /**
     * Set just before the video upload starts. When that upload's progress finishes, the second
     * call of upload_img then closes the screen instead of uploading again.
     */
    private Boolean upload_finish = false;

    /**
     * Becomes true once the map picker returns and is never reset, so every later submission sends
     * "is_map" as "1".
     */
    private Boolean is_map = false;
    /**
     * Set to 0 when the video is untouched, 1 when a new file was picked and 7 when the delete
     * button cleared it. The value is sent as text in "video_change".
     */
    private Integer video_change = 0;

    /**
     * Shared by the image and video uploads. Each upload replaces it with a fresh dialog from
     * createDialog before its thread starts.
     */
    ProgressDialog progressDialog;
    long imageSize = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_post);

        // getExtras() returns null when the intent carries no extras, so this activity must be
        // started with an "IdPost" string extra.
        Bundle b = getIntent().getExtras();
        mContext = this;

        adrowid = b.getString("IdPost");



        viewProductLayout = (LinearLayout) findViewById(R.id.optional_fildes);

        btncat = (Button) findViewById(R.id.btncategory);
        btnlocation = (Button) findViewById(R.id.btnlocation);
        mapframe = (LinearLayout) findViewById(R.id.mapframe);
        imgcaption = (TextView) findViewById(R.id.imgcaption);


        frmprice_two = (LinearLayout) findViewById(R.id.frmprice_two);
        frmprice = (LinearLayout) findViewById(R.id.frmprice);
        boxprice_tow  = (LinearLayout) findViewById(R.id.boxprice_tow);
        boxprice  = (LinearLayout) findViewById(R.id.boxprice);
        addotherfrom  = (LinearLayout) findViewById(R.id.addotherfrom);

        frmlocation  = (LinearLayout) findViewById(R.id.frmlocation);
        scrolling = (ScrollView) findViewById(R.id.scrolling);


        frmischat = (LinearLayout) findViewById(R.id.frmischat);

        loading_send = (FrameLayout) findViewById(R.id.loading_send);

        btndeletevideo = (Button) findViewById(R.id.btndeletevideo);
        btnplayvideo = (Button) findViewById(R.id.btnplayvideo);

        // The grid starts with only the add-button entry; getadTask later inserts the loaded
        // images before it.
        PostImage_Filde f_bt = new PostImage_Filde();
        f_bt.isbtnadd = true;
        imagepost.add(f_bt);

        gridview = (InnerGridView) findViewById(R.id.postimage);
        gridAdapter = new PostImageAdapterEdit(this, imagepost);
        gridview.setAdapter(gridAdapter);
        gridview.setNumColumns(3);
        gridview.setColumnWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        gridview.setExpanded(true);

        // setStatusBarColor exists from Lollipop on. It only takes effect when the
        // translucent-status flag is cleared and the window draws the system bar backgrounds,
        // hence the two flag calls first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGreen));
        }



        // Both price spinners use the parallel title and id arrays and start at position 1, the
        // fixed-price entry. Choosing any other entry hides the matching price box.
        typeprice = (Spinner)findViewById(R.id.typeadvertis);
        SpinnerCustomAdapter adapter = new SpinnerCustomAdapter(getApplicationContext(), typepriceTitle,typepriceId);
        typeprice.setAdapter(adapter);
        typeprice.setSelection(1);
        typeprice.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                // Example: position 2 maps to id "2", so boxprice is hidden, while position 1 maps
                // to "1" and shows it.
                if(typepriceId[position].equals("1")){
                    boxprice.setVisibility(View.VISIBLE);
                }else{
                    boxprice.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Same wiring for the second price; this spinner toggles boxprice_tow.
        typeprice_two = (Spinner)findViewById(R.id.typeadvertis_two);
        SpinnerCustomAdapter adapter_two = new SpinnerCustomAdapter(getApplicationContext(), typepriceTitle,typepriceId);
        typeprice_two.setAdapter(adapter_two);
        typeprice_two.setSelection(1);
        typeprice_two.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,long id) {
                if(typepriceId[position].equals("1")){
                    boxprice_tow.setVisibility(View.VISIBLE);
                }else{
                    boxprice_tow.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Loading runs in the background. The form fields are filled later in
        // getadTask.onPostExecute, after onCreate has returned.
        new getadTask().execute(adrowid);


        // Walks the whole layout once so that every TextView tagged "bold" gets the medium font.
        ViewGroup ll = (RelativeLayout) findViewById(R.id.main_frm);
        findViews(ll);

        // Deleting clears the path and hides both video buttons, and upload_img then uploads
        // nothing. The value 7 tells the server about the deletion through "video_change".
        btndeletevideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                video_filde = "";
                btndeletevideo.setVisibility(View.GONE);
                btnplayvideo.setVisibility(View.GONE);
                video_change = 7;
            }
        });

        // Plays video_filde, which may be the server value loaded with the post or a freshly
        // picked local path.
        btnplayvideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(v.getContext(), Video_Player.class);
                i.putExtra("vsrc", video_filde);
                startActivity(i);
            }
        });

        // Leaves without calling setResult, so the caller receives RESULT_CANCELED.
        final Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }


    /**
     * Recursive walk of the view tree. Groups are descended child by child, and a TextView
     * (Buttons included, as they extend TextView) gets the font only when its tag equals "bold".
     */
    public void findViews(View v) {
        try {

            // The ViewGroup test comes first, so containers are searched rather than styled.
            if (v instanceof ViewGroup) {

                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {

                    View child = vg.getChildAt(i);

                    findViews(child);

                }

            }

            else if (v instanceof TextView) {
                Typeface fc = Typeface.createFromAsset(mContext.getAssets(),"fonts/sans_medium.ttf");
                // A TextView without a tag makes equals throw. The catch belongs to this call
                // only, so the loop in the parent call goes on to the next sibling.
                Object oj = ((TextView) v).getTag();

                if(oj.equals("bold")){
                    ((TextView) v).setTypeface(fc);
                }

            }

        }

        catch (Exception e)

        {
            e.printStackTrace();


        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply fonts to inflated views.
        // MultiDex.install loads the secondary dex files where the platform lacks native multidex
        // support and does nothing where it has it.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }


    /**
     * Dispatches picker results by request code: 1 category, 2 place, 3 map point, 4 image and 5
     * video. Each branch needs RESULT_OK and non-null extras, so a cancelled picker changes
     * nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK && requestCode == 1) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {
                category = (Category_filde) bundle.getSerializable("code");
                btncat.setText(category.title);
                imgcaption.setText(category.holder_img);

                // Only an ismap value of "1" shows the map frame; any other value hides it.
                if(category.ismap.equals("1")){
                    mapframe.setVisibility(View.VISIBLE);
                }else{
                    mapframe.setVisibility(View.GONE);
                }



                TextView labelprice_one = (TextView) findViewById(R.id.labelprice_one);
                TextView labelprice_two = (TextView) findViewById(R.id.labelprice_two);


                // An empty label from the category falls back to the default price label text, for
                // each of the two labels.
                if(!category.labelprice_one.equals("")){
                    labelprice_one.setText(category.labelprice_one);
                }else{
                    labelprice_one.setText("قیمت");
                }

                if(!category.labelprice_two.equals("")){
                    labelprice_two.setText(category.labelprice_two);
                }else{
                    labelprice_two.setText("قیمت");
                }



                // count_price values "0", "1" and "2" show zero, one or two price rows. Any other
                // value leaves both rows as they were.
                switch (category.count_price) {
                    case "0":
                        frmprice.setVisibility(View.GONE);
                        frmprice_two.setVisibility(View.GONE);
                        break;
                    case "1":
                        frmprice.setVisibility(View.VISIBLE);
                        frmprice_two.setVisibility(View.GONE);
                        break;
                    case "2":
                        frmprice.setVisibility(View.VISIBLE);
                        frmprice_two.setVisibility(View.VISIBLE);
                        break;
                }






                // A new category drops the current dynamic inputs. allViewInstance is cleared with
                // them so that its positions stay aligned with whatever fields are built next.
                viewProductLayout.removeAllViewsInLayout();
                allViewInstance.clear();

                frmlocation.setVisibility(View.VISIBLE);



            }
        }
        if (resultCode == RESULT_OK && requestCode == 2) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {
                place = (place_filde) bundle.getSerializable("code");
                // Shows the place as parent then title, for example "A , B" for parent "A" and
                // title "B".
                btnlocation.setText(place.titleparent + " , " + place.title);

                addotherfrom.setVisibility(View.VISIBLE);

            }
        }

        /*---------------------get lat and lng --------------------------*/
        if (resultCode == RESULT_OK && requestCode == 3) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {
                // is_map records that a point was picked; registerad sends the values themselves
                // later.
                Lat = bundle.getString("Lat");
                Lng = bundle.getString("Lng");
                is_map = true;
            }
        }
        /*---------------------get lat and lng --------------------------*/

        if (resultCode == RESULT_OK && requestCode == 4) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {


                // Takes off the trailing add button, appends the picked image and puts the button
                // back. Example: [img1, add] becomes [img1], then [img1, new], then [img1, new,
                // add].
                imagepost.remove(imagepost.size()-1);

                PostImage_Filde f_img = new PostImage_Filde();
                f_img.url = bundle.getString("img");
                // The value "1" marks a locally picked image; images loaded by getadTask get "0".
                f_img.newimage = "1";
                imagepost.add(f_img);



                PostImage_Filde f_bt = new PostImage_Filde();
                f_bt.isbtnadd = true;
                imagepost.add(f_bt);


                gridAdapter.notifyDataSetChanged();
                final String Imageurl = bundle.getString("img");

                // The dialog is created and shown on the UI thread before the upload thread
                // starts, because the upload callbacks update it.
                progressDialog = createDialog();
                // start file uploading
                progressDialog.setMessage("ارسال تصاویر");
                progressDialog.show();


                // The request is built off the UI thread. Rowid "0" and type "1" go as the "id"
                // and "type" form fields, and the entry itself is passed so that the reply can
                // update it.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        multipartRequestImageChange(f_img ,Imageurl,"0","1");
                    }
                }).start();



            }
        }

        if (resultCode == RESULT_OK && requestCode == 5) {
            Bundle bundle = data.getExtras();
            if(bundle != null) {
                // video_change 1 is what makes upload_img send this file after the post is saved.
                video_filde = bundle.getString("video");
                video_change=1;

                btndeletevideo.setVisibility(View.VISIBLE);
                btnplayvideo.setVisibility(View.VISIBLE);



            }

        }
    }


    /**
     * Opens the map picker at the current point; its answer returns as requestCode 3.
     */
    public void showmaplocation(View view) {
        Intent i = new Intent(this, MapLocation.class);
        i.putExtra("Lat", Lat);
        i.putExtra("Lng", Lng);
        startActivityForResult(i,3);
    }

    /**
     * The limit check leaves out the add-button entry. With countimg "3", two images plus the
     * button give size 3, and 2 < 3 opens the picker. Three images give size 4, 3 < 3 fails and a
     * toast is shown instead.
     */
    public void btnselectimage() {

        if( (imagepost.size()-1 ) < Integer.valueOf(category.countimg)) {
            Intent intent=new Intent(this,SelectImage.class);
            intent.putExtra("w",600);
            intent.putExtra("h",600);
            intent.putExtra("x",1);
            intent.putExtra("y",1);
            startActivityForResult(intent,4);

        }else{
            Toast.makeText(this, "محدودیت در تعداد تصاویر", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Removes the entry at the position and redraws. A removed loaded image no longer appears in
     * "oldimg" at submit, and a removed new image no longer appears in "adimage".
     */
    public void deleteimg(int inx){

        imagepost.remove(inx);
        gridAdapter.notifyDataSetChanged();

    }


    /**
     * The chosen video comes back as requestCode 5.
     */
    public void btnselectvideo(View view) {

        Intent intent=new Intent(this,SelectVideo.class);
        startActivityForResult(intent,5);
    }

    /**
     * Converts dp to pixels by the screen density and truncates the result. For example, 15 dp at
     * density 1.5 is 22.5, which is returned as 22.
     */
    private int todp(Integer dp){
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }


    /**
     * Builds one bordered block per entry of dynamicfilde. Child 0 is a hidden required-field
     * notice, child 1 the title, then the input; validation depends on that order when it shows
     * child 0 of an input's parent. Inputs are appended to allViewInstance in array order. A JSON
     * error stops the loop with a toast and keeps the blocks built so far.
     */
    public void CreateDynamicFilde(){

        LinearLayout.LayoutParams LLparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LLparams.rightMargin = todp(15);
        LLparams.leftMargin = todp(15);


        LinearLayout.LayoutParams LLparamsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        LLparamsTitle.bottomMargin = todp(5);

        final Typeface fc = Typeface.createFromAsset(getAssets(),"fonts/sans.ttf");

        try {



            JSONArray jsonResponse = new JSONArray(dynamicfilde);

            for (int r = 0; r < jsonResponse.length(); r++) {

                JSONObject jsonRealObject = jsonResponse.getJSONObject(r);

                //----------------------
                LinearLayout frm = new LinearLayout(this);
                frm.setOrientation(LinearLayout.VERTICAL);
                frm.setBackgroundResource(R.drawable.border_bottom);
                frm.setLayoutParams(LLparams);
                frm.setPadding(todp(8), todp(20), todp(8), todp(20));
                //----------------------
                // requard
                //----------------------
                TextView txt_required = new TextView(this);
                txt_required.setText("وارد کردن این فیلد اجباری است.");
                txt_required.setTypeface(fc);
                txt_required.setTextColor(getResources().getColor(R.color.colorrednrmal));
                txt_required.setVisibility(View.GONE);
                frm.addView(txt_required);
                //----------------------
                // title
                //----------------------
                TextView title = new TextView(this);
                title.setText(jsonRealObject.getString("title"));
                title.setLayoutParams(LLparamsTitle);
                title.setTypeface(fc);
                frm.addView(title);
                //----------------------


                if(jsonRealObject.getString("typeproperty").equals("1")) {

                    final JSONArray variants = jsonRealObject.getJSONArray("variants");
                    final JSONObject titleproperty = jsonRealObject;


                    ArrayList<String> list1;
                    list1 = new ArrayList<String>();

                    //-------------- inject select-----------------------
                    String TagAdapterId = "0";
                    // For a dependent spinner, finds the group of the saved value, which is the
                    // parentrowid of the variant whose rowid equals selectvalue. If none matches,
                    // TagAdapterId stays "0".
                    if(!jsonRealObject.getString("parentproperty").equals("0")) {
                        for (int i=0; i < variants.length(); i++ ) {

                            if(jsonRealObject.getString("selectvalue").equals(variants.getJSONObject(i).getString("rowid"))) {
                                TagAdapterId = variants.getJSONObject(i).getString("parentrowid");
                            }
                        }

                    }

                    // x counts only the listed variants, so setItemPosition is a position in the
                    // filtered list. Example: variants a (parent 5), b (parent 6) and c (parent 6)
                    // with selectvalue equal to c's rowid give TagAdapterId "6", list [b, c] and
                    // position 1.
                    Integer setItemPosition = 0;
                    Integer x = 0;
                    for(int y = 0; y < variants.length(); y++){
                        if(jsonRealObject.getString("parentproperty").equals("0")) {


                            list1.add(variants.getJSONObject(y).getString("title"));


                            if(jsonRealObject.getString("selectvalue").equals(variants.getJSONObject(y).getString("rowid"))){
                                setItemPosition = x;
                            }
                            x++;
                        }else{
                            if(variants.getJSONObject(y).getString("parentrowid").equals(TagAdapterId)){

                                list1.add(variants.getJSONObject(y).getString("title"));


                                if(jsonRealObject.getString("selectvalue").equals(variants.getJSONObject(y).getString("rowid"))){
                                    setItemPosition = x;
                                }
                                x++;

                            }
                        }

                    }



                    ArrayAdapter<String> ad = new ArrayAdapter<String>(this, R.layout.spiner_row, list1);
                    final Spinner mySpinner = new Spinner(this);

                    allViewInstance.add(mySpinner);
                    // A dependent field lists only TagAdapterId's variants, so it carries that tag
                    // as synkAdapter's spinners do.
                    if(!jsonRealObject.getString("parentproperty").equals("0")) {
                        mySpinner.setTag(TagAdapterId);
                    }

                    mySpinner.setAdapter(ad);

                    // The saved selection is set before the listener is attached.
                    mySpinner.setSelection(setItemPosition, false);



                    mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {



                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            try {

                                // Passes this property's rowid and the rowid that
                                // config.variantRowid returns for the picked position and this
                                // spinner's tag, so that spinners depending on this property
                                // reload their lists.
                                synkAdapter(titleproperty.getString("rowid"),config.variantRowid(variants, parent.getTag(), position));

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }


                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> arg0) {

                        }
                    });
                    frm.addView(mySpinner);
                    viewProductLayout.addView(frm);
                }


                if(jsonRealObject.getString("typeproperty").equals("3")) {

                    LinearLayout.LayoutParams LLparams_radio = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    LLparams_radio.topMargin = todp(3);
                    LLparams_radio.bottomMargin = todp(3);

                    JSONArray variants = jsonRealObject.getJSONArray("variants");

                    RadioGroup rgp = new RadioGroup(this);
                    allViewInstance.add( rgp);

                    RadioButton rbn;
                    int SetCheckID = 0;

                    for (int i=0; i < variants.length(); i++ ) {

                        rbn = new RadioButton(this);
                        // The button is added to the group before its id is read, because
                        // RadioGroup gives a child without an id a generated one when it is added.
                        // SetCheckID then names the button matching selectvalue.
                        rgp.addView(rbn, LLparams_radio);

                        if(jsonRealObject.getString("selectvalue").equals(variants.getJSONObject(i).getString("rowid"))){
                            SetCheckID = rbn.getId();
                        }

                        rbn.setLayoutParams(LLparams_radio);

                        rbn.setTypeface(fc);
                        rbn.setGravity(Gravity.RIGHT);
                        // The tag holds the variant rowid, which is the value later stored for
                        // this property.
                        rbn.setTag(variants.getJSONObject(i).getString("rowid"));
                        rbn.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        rbn.setText(variants.getJSONObject(i).getString("title"));


                        rgp.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            public void onCheckedChanged(RadioGroup group, int checkedId) {
                                // This will get the radiobutton that has changed in its check state
                                RadioButton checkedRadioButton = (RadioButton)group.findViewById(checkedId);
                                String tag = checkedRadioButton .getTag().toString();

                            }
                        });

                    }
                    rgp.check(SetCheckID);
                    frm.addView(rgp, LLparams_radio);
                    viewProductLayout.addView(frm);


                }

                if(jsonRealObject.getString("typeproperty").equals("2")) {

                    // A text field starts with the saved value itself rather than a variant.
                    EditText etvalue = new EditText(this);
                    etvalue.setTypeface(fc);
                    etvalue.setSingleLine();
                    etvalue.setText( jsonRealObject.getString("selectvalue"));

                    frm.addView(etvalue);
                    allViewInstance.add( etvalue );

                    viewProductLayout.addView(frm);

                }

            }


        } catch (JSONException e) {
            Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Refills every spinner whose property has parentproperty equal to IdParent with the variants
     * whose parentrowid equals TagAdapterId. The spinner is found at the same position r in
     * allViewInstance, so a child property must be of typeproperty "1". Any exception ends the
     * pass with a toast.
     */
    public void synkAdapter(String IdParent,String TagAdapterId) {


        try {

            JSONArray jsonResponse = new JSONArray(dynamicfilde);

            for (int r = 0; r < jsonResponse.length(); r++) {



                JSONObject jsonRealObject = jsonResponse.getJSONObject(r);


                if(jsonRealObject.getString("parentproperty").equals(IdParent)) {

                    ArrayList<String> list;
                    Spinner sp = (Spinner) allViewInstance.get(r);

                    JSONArray variants = jsonRealObject.getJSONArray("variants");

                    list = new ArrayList<String>();



                    for(int y = 0; y < variants.length(); y++){

                        if(variants.getJSONObject(y).getString("parentrowid").equals(TagAdapterId)){

                            list.add(variants.getJSONObject(y).getString("title"));

                        }

                    }

                    ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, R.layout.spiner_row, list);

                    // The tag records which group the list shows, and later readers use it to map
                    // positions back to rowids. Selection returns to position 0, without
                    // animation, in the new list.
                    sp.setTag(TagAdapterId);
                    sp.setAdapter(dataAdapter);
                    sp.setSelection(0,false);

                    allViewInstance.set(r,sp);

                }

            }

        } catch (Exception e) {
            Toast.makeText(this, "error_get", Toast.LENGTH_SHORT).show();
        }


    }

    /**
     * Runs all checks, and nothing is sent when validationform fails, since the failing fields are
     * already marked. Otherwise it builds the JSON object for the server from the form, the
     * category, the place, the map point and the images.
     */
    public void registerad(View v){

        // Resets the upload state for this submit; return_rowid gets its real value from the
        // server reply.
        inx_img_upload = 0;
        return_rowid = "0";
        EditText title = (EditText) findViewById(R.id.title);
        EditText mobile = (EditText) findViewById(R.id.mobile);


        CheckBox ischat = (CheckBox) findViewById(R.id.ischat);

        EditText description = (EditText) findViewById(R.id.description);



        if(validationform()){

            try {
                JSONObject data = new JSONObject();

                data.put("rowid", adrowid);

                data.put("categorirowid", category.rowid);
                data.put("typeadvertis", type_ad);
                data.put("cityrowid", place.parentrowid);
                data.put("title", title.getText());


                data.put("mobile", mobile.getText());

                data.put("ischat", (ischat.isChecked() ? "1" : "0" ));
                data.put("description",description.getText());
                data.put("user_rowid", config.user_rowid);
                data.put("user_mobile", config.user_moblie);
                data.put("placerowid",place.rowid);
                data.put("video_change",video_change.toString());

                if (is_map) {
                    data.put("is_map", "1");
                }else{
                    data.put("is_map", "0");
                }


                data.put("map_location",Lat + "," + Lng);



                // "oldimg" lists the ids of loaded images still in the grid. The loop stops before
                // the last entry, the add button, and entries with id "0" are left out because
                // GetImage sends them under "adimage".
                JSONArray old = new JSONArray();
                for (int i=0;i <(imagepost.size()-1);i++) {

                    JSONObject oj = new JSONObject();
                    if(!imagepost.get(i).id.equals("0")) {
                        oj.put("id", imagepost.get(i).id);
                        old.put(oj);
                    }
                }
                data.put("oldimg", old);
                data.put("adimage", GetImage());


                // The whole object is sent as one string in the "data" form field.
                new getsendadTask().execute(data.toString());
                Log.i("json", data.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Collects the url of each entry that is neither the add button nor loaded with a server id,
     * that is, each image with id "0". After a successful upload that url is the server's reply.
     * If building the array fails, it returns null.
     */
    public JSONArray GetImage(){
        try{
            JSONArray jar = new JSONArray();
            for (int i=0;i <imagepost.size();i++) {
                if(!imagepost.get(i).isbtnadd && imagepost.get(i).id.equals("0")) {
                    JSONObject oj = new JSONObject();
                    oj.put("img", imagepost.get(i).url);
                    jar.put(oj);
                }
            }
            return jar;
        }catch (Exception e){
            return null;
        }

    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields are marked
     * in one pass. A failing field's parent is tinted and its first child, the notice text, is
     * shown. The rules are a title of at least 4 characters, a description of at least 9 and a
     * mobile of exactly 11, plus the dynamic fields.
     */
    private boolean validationform(){
        boolean ischack = true;
        EditText title = (EditText) findViewById(R.id.title);
        EditText mobile = (EditText) findViewById(R.id.mobile);
        EditText description = (EditText) findViewById(R.id.description);


        if(title.getText().length()==0){
            ischack=false;
            ViewGroup vg ;
            vg = ((ViewGroup)title.getParent());
            vg.setBackgroundColor(Color.rgb(253, 225, 225));

            vg.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Lengths 1 to 3 replace the notice text with the too-short message, while an empty title
        // keeps the default notice.
        if(title.getText().length() <= 3 && title.getText().length() >= 1){

            ischack=false;
            ViewGroup vg ;
            vg = ((ViewGroup)title.getParent());
            vg.setBackgroundColor(Color.rgb(253, 225, 225));

            vg.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView)vg.getChildAt(0)).setText("طول متن کمتر از حد مجاز بوده و باید بیشتر از 3 کاراکتر باشد.");

        }



        if(description.getText().length()==0){
            ischack=false;
            ViewGroup vg ;
            vg = ((ViewGroup)description.getParent());
            vg.setBackgroundColor(Color.rgb(253, 225, 225));

            vg.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Same pattern for the description: lengths 1 to 8 get the too-short message.
        if(description.getText().length() <= 8 && description.getText().length() >= 1){

            ischack=false;
            ViewGroup vg ;
            vg = ((ViewGroup)description.getParent());
            vg.setBackgroundColor(Color.rgb(253, 225, 225));

            vg.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView)vg.getChildAt(0)).setText("طول متن کمتر از حد مجاز بوده و باید بیشتر از 8 کاراکتر باشد.");

        }

        if(mobile.getText().length()==0){
            ischack=false;
            ViewGroup vg ;
            vg = ((ViewGroup)mobile.getParent());
            vg.setBackgroundColor(Color.rgb(253, 225, 225));

            vg.getChildAt(0).setVisibility(View.VISIBLE);
        }

        // Example: 10 or 12 characters fail here. An empty field is handled only by the empty
        // check above.
        if(mobile.getText().length() != 11 && mobile.getText().length() != 0  ){
            ischack=false;
            ViewGroup vg ;
            vg = ((ViewGroup)mobile.getParent());
            vg.setBackgroundColor(Color.rgb(253, 225, 225));

            vg.getChildAt(0).setVisibility(View.VISIBLE);
            ((TextView)vg.getChildAt(0)).setText("شماره موبایل صحیح وارد نمایید.");
        }





        // The dynamic check runs even when the fixed fields have already failed, so its fields are
        // marked too.
        if(!vali_daynamicfrom()){
            ischack=false;
        }

        return ischack;
    }
    /**
     * Walks dynamicfilde alongside allViewInstance and rebuilds optionsObj keyed by property
     * title. A spinner at position 0 or an empty text box is marked as missing and makes the
     * result false.
     */
    public boolean vali_daynamicfrom(){
        try {


            JSONArray jsonResponse = new JSONArray(dynamicfilde);

            optionsObj = new JSONObject();
            boolean isrequared = true;

            for (int r = 0; r < jsonResponse.length(); r++) {

                JSONObject jsonRealObject = jsonResponse.getJSONObject(r);
                JSONObject ItemOption = new JSONObject();


                if(jsonRealObject.getString("typeproperty").equals("1")) {




                    Spinner mySpinner = (Spinner) allViewInstance.get(r);

                    if (mySpinner.getTag() != null ) {


                        JSONArray variants = jsonRealObject.getJSONArray("variants");

                        ArrayList<String> list1;
                        list1 = new ArrayList<String>();



                        for(int y = 0; y < variants.length(); y++){

                            if(variants.getJSONObject(y).getString("parentrowid").equals(mySpinner.getTag().toString()) ){

                                list1.add(variants.getJSONObject(y).getString("rowid"));


                            }

                        }


                    } else {

                        // An untagged spinner lists every variant, so its position indexes
                        // variants directly.
                        String variant = jsonRealObject.getJSONArray("variants").getJSONObject(mySpinner.getSelectedItemPosition()).getString("rowid");
                        Log.d("variant_name", "" + variant);
                        // A spinner without a tag is not a dependent field, so its position indexes
                        // variants directly. String concatenation turns the null tag into text:
                        // rowid "12" is stored as "12|null".
                        optionsObj.put(jsonRealObject.getString("title"), variant + "|" + mySpinner.getTag());

                    }

                    //----------------------
                    if( mySpinner.getSelectedItemPosition() == 0 ){

                        // Position 0 counts as not chosen. The block is tinted and its required
                        // notice, child 0, is shown.
                        ViewGroup vg ;
                        vg = ((ViewGroup)mySpinner .getParent());
                        vg.setBackgroundColor(Color.rgb(253, 225, 225));

                        vg.getChildAt(0).setVisibility(View.VISIBLE);
                        isrequared = false;

                    }
                    //----------------------

                }

                if(jsonRealObject.getString("typeproperty").equals("3")) {

                    RadioGroup rg = (RadioGroup)allViewInstance.get(r);

                    // The checked button's tag is the variant rowid set in CreateDynamicFilde, and
                    // that tag is stored under the property title.
                    RadioButton radioButton = (RadioButton) findViewById(rg.getCheckedRadioButtonId());

                    Log.d("variant_name", "" + radioButton.getTag().toString() );
                    optionsObj.put(jsonRealObject.getString("title"), ""+ radioButton.getTag().toString() );

                }
                if(jsonRealObject.getString("typeproperty").equals("2")){

                    // The typed text is stored under the property title whatever it holds; the
                    // emptiness check follows.
                    TextView textView = (TextView)allViewInstance.get(r);

                    if (!textView.getText().toString().equalsIgnoreCase("") ) {
                        optionsObj.put(jsonRealObject.getString("title"), textView.getText().toString());
                    }else{
                        optionsObj.put(jsonRealObject.getString("title"), textView.getText().toString());
                    }
                    Log.d("variant_name", "" + textView.getText().toString() );


                    //----------------------
                    if( textView.getText().length() == 0 ){

                        ViewGroup vg ;
                        vg = ((ViewGroup)textView .getParent());
                        vg.setBackgroundColor(Color.rgb(253, 225, 225));

                        vg.getChildAt(0).setVisibility(View.VISIBLE);
                        isrequared = false;

                    }
                    //----------------------


                }

            }


            return  isrequared;

        } catch (Exception e) {

            return true;
        }

    }


    /**
     * Turns the dynamic inputs into an array with one object per dynamicfilde entry, in the same
     * order. Each object holds idattri (the property rowid), typeattri ("1", "2" or "3") and
     * valattr (the chosen variant rowid or the typed text). It also refills optionsObj, and it
     * returns null on any exception.
     */
    public JSONArray getDataFromDynamicViews(View view) {
        try {


            JSONArray optionsArr = new JSONArray();

            JSONArray jsonResponseProperty = new JSONArray(dynamicfilde);


            optionsObj = new JSONObject();
            for (int r = 0; r < jsonResponseProperty.length(); r++) {


                JSONObject jsonRealObjectProperty = jsonResponseProperty.getJSONObject(r);
                JSONObject ItemOption = new JSONObject();


                if(jsonRealObjectProperty.getString("typeproperty").equals("1")) {




                    Spinner mySpinner = (Spinner) allViewInstance.get(r);

                    if (mySpinner.getTag() != null ) {


                        JSONArray variants = jsonRealObjectProperty.getJSONArray("variants");

                        ArrayList<String> list1;
                        list1 = new ArrayList<String>();



                        for(int y = 0; y < variants.length(); y++){

                            if(variants.getJSONObject(y).getString("parentrowid").equals(mySpinner.getTag().toString()) ){

                                list1.add(variants.getJSONObject(y).getString("rowid"));


                            }

                        }

                        // A dependent spinner lists only its group, so its position indexes that
                        // group's rowids. Example: tag "6" with group rowids [b, c] and position 1
                        // gives c.
                        String variant =  list1.get(mySpinner.getSelectedItemPosition());

                        optionsObj.put(jsonRealObjectProperty.getString("title"), variant + "|" + mySpinner.getTag());

                        ItemOption.put("idattri", jsonRealObjectProperty.getString("rowid"));
                        ItemOption.put("typeattri", "1");
                        ItemOption.put("valattr", variant);


                    } else {

                        // An untagged spinner lists every variant, so its position indexes the
                        // variants array directly.
                        String variant = jsonRealObjectProperty.getJSONArray("variants").getJSONObject(mySpinner.getSelectedItemPosition()).getString("rowid");
                        Log.d("variant_name", "" + variant);
                        optionsObj.put(jsonRealObjectProperty.getString("title"), variant + "|" + mySpinner.getTag());

                        ItemOption.put("idattri", jsonRealObjectProperty.getString("rowid"));
                        ItemOption.put("typeattri", "1");
                        ItemOption.put("valattr", variant );

                    }



                }

                if(jsonRealObjectProperty.getString("typeproperty").equals("3")) {

                    RadioGroup rg = (RadioGroup)allViewInstance.get(r);

                    RadioButton radioButton = (RadioButton) findViewById(rg.getCheckedRadioButtonId());

                    Log.d("variant_name", "" + radioButton.getTag().toString() );
                    optionsObj.put(jsonRealObjectProperty.getString("title"), ""+ radioButton.getTag().toString() );


                    ItemOption.put("idattri", jsonRealObjectProperty.getString("rowid"));
                    ItemOption.put("typeattri", "3");
                    ItemOption.put("valattr", radioButton.getTag().toString());


                }
                if(jsonRealObjectProperty.getString("typeproperty").equals("2")){

                    TextView textView = (TextView)allViewInstance.get(r);

                    if (!textView.getText().toString().equalsIgnoreCase("") ) {
                        optionsObj.put(jsonRealObjectProperty.getString("title"), textView.getText().toString());
                    }else{
                        optionsObj.put(jsonRealObjectProperty.getString("title"), textView.getText().toString());
                    }
                    ItemOption.put("idattri", jsonRealObjectProperty.getString("rowid"));
                    ItemOption.put("typeattri", "2");
                    ItemOption.put("valattr", textView.getText().toString());
                    Log.d("variant_name", "" + textView.getText().toString() );




                }

                // An entry of any other typeproperty adds an empty object, which keeps the
                // positions aligned.
                optionsArr.put(ItemOption);

            }






            return optionsArr;



        } catch (Exception e) {

            return null;
        }


    }



    /**
     * Final step of a submit, first called from getsendadTask with upload_finish false. With a
     * newly picked video (video_change 1) it uploads that file and returns, and the upload's
     * progress finish calls it again. upload_finish, now true, leads that second call to the
     * closing branch. Without such a video it closes at once. Closing sets RESULT_OK with "change"
     * "1".
     */
    private void upload_img(String rowid,String num){

        if(upload_finish) {
            Toast.makeText(this, "ارسال تکمیل شد", Toast.LENGTH_LONG).show();
            final Intent returnIntent = new Intent();
            returnIntent.putExtra("change", "1");
            setResult(RESULT_OK, returnIntent);

            finish();
        }else{
            /*---- upload video --------*/
            if(!video_filde.equals("") && video_change==1) {

                progressDialog = createDialog();
                // start file uploading
                progressDialog.setMessage("ارسال ویدئو");
                progressDialog.show();
                Current_f_up = video_filde;

                // Set before the thread starts so that the callback's second call closes the
                // screen.
                upload_finish = true;

                final String finalrowid = rowid;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Sent with type "2", and with num taken from the first call, which
                        // getsendadTask passes as "1".
                        multipartRequestVideoChange(num, Current_f_up, finalrowid, "2" );
                    }
                }).start();

            }else{
                Toast.makeText(this, "ارسال تکمیل شد", Toast.LENGTH_LONG).show();
                final Intent returnIntent = new Intent();
                returnIntent.putExtra("change", "1");
                setResult(RESULT_OK, returnIntent);
                finish();

            }
        }






    }

    /**
     * Builds a horizontal bar with the default maximum of 100 that the back key cannot dismiss.
     * Callers replace the message before showing it.
     */
    private ProgressDialog createDialog() {

        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Please wait.. Uploading File");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        return progressDialog;

    }

    /**
     * Returns whole kibibytes, truncated, so 1536 bytes gives 1. File.length() is 0 for a missing
     * file, which also yields 0.
     */
    private long getFileSize(String url){

        try {
            File file = new File(url);
            return file.length()/1024;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;

    }


    /**
     * Uploads one picked image right away; type is sent as the "type" form field. The grid entry
     * image gets the response body as its url, but only for a successful (2xx) reply; on a failure
     * it leaves the grid.
     */
    private void multipartRequestImageChange(final PostImage_Filde image,String url,String rowid,String type) {

        File file=new File(url);
        Log.i("file ,", "" + file.getName());


        // Nothing is sent unless the path names an existing regular file.
        if (file.isFile()) {

            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Authorization", "Token ");
            builder.url(config.path + "api/uploader.php?");

            MultipartBody.Builder mbody =new MultipartBody.Builder();

            mbody.setType(MultipartBody.FORM)
                    .addFormDataPart("id", rowid)
                    .addFormDataPart("type", type)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse(getMimeType(file)), file));

            RequestBody requestBody = mbody.build();


            // ProgressHelper wraps the body so that the listener hears upload progress as the
            // bytes are written.
            builder.post(ProgressHelper.withProgress(requestBody, new ProgressUIListener() {


                //if you don't need this method, don't override this method. It isn't an abstract method, just an empty method.
                @Override
                public void onUIProgressStart(long totalBytes) {
                    super.onUIProgressStart(totalBytes);
                    onPause();
                }

                @Override
                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                    // percent is a fraction, so 0.37 becomes 37 on the dialog's 0–100 bar.
                    progressDialog.setProgress((int) (100 * percent));
                    Log.i("SENDER", String.valueOf(percent));
                }




                //if you don't need this method, don't override this method. It isn't an abstract method, just an empty method.
                @Override
                public void onUIProgressFinish() {
                    super.onUIProgressFinish();
                    progressDialog.dismiss();

                    progressDialog.dismiss();

                    onResume();

                }

            }));



            // enqueue runs the call on OkHttp's own threads, so the callbacks below are not on the
            // UI thread. Changes to the list and the grid therefore go through runOnUiThread.
            client.newCall(builder.build()).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();

                    // The image leaves the grid, so its local path is never sent as its url, and
                    // the dialog shows the failure.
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
                public void onResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    if (response.isSuccessful()) {
                        String responseString = response.body().string();
                        parse(responseString);
                    } else {
                        // A non-2xx reply takes the failure path, so the image leaves the grid
                        // just as for a network error.
                        onFailure(call, new IOException(response.toString()));
                    }
                }

                private void parse(String responseString) {


                    // The reply body replaces the local path, and GetImage later sends this value
                    // as the image's url.
                    image.url=responseString;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refresh();// force UI thread to refresh
                        }
                    });
                    Log.i("MainActivity", responseString);



                }

            });
        }
    }

    /**
     * Redraws the grid after imagepost changes. Callers on other threads wrap this call in
     * runOnUiThread.
     */
    void refresh(){

        gridAdapter.notifyDataSetChanged();
    }

    /**
     * Uploads the changed video for the saved post: num goes as "num", rowid as "id" and type as
     * "type".
     */
    private void multipartRequestVideoChange(String num,String url,String rowid,String type) {

        File file=new File(url);

        Log.i("file ,", "" + file.getName());


        if (file.isFile() ) {

            OkHttpClient client = new OkHttpClient();
            Request.Builder builder = new Request.Builder();
            builder.addHeader("Authorization", "Token ");
            builder.url(config.path + "api/Image_Add_New_Advertis.php?");



            MultipartBody.Builder mbody =new MultipartBody.Builder();

            mbody.setType(MultipartBody.FORM)
                    .addFormDataPart("num", num)
                    .addFormDataPart("id", rowid)
                    .addFormDataPart("type", type)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse(getMimeType(file)), file));

            // Same multipart layout as the image upload, with the extra "num" field and a
            // different endpoint.
            RequestBody requestBody = mbody.build();


            builder.post(ProgressHelper.withProgress(requestBody, new ProgressUIListener() {


                //if you don't need this method, don't override this method. It isn't an abstract method, just an empty method.
                @Override
                public void onUIProgressStart(long totalBytes) {
                    super.onUIProgressStart(totalBytes);
                    onPause();
                }

                @Override
                public void onUIProgressChanged(long numBytes, long totalBytes, float percent, float speed) {
                    progressDialog.setProgress((int) (100 * percent));
                    Log.i("SENDER",String.valueOf(percent));
                }


                //if you don't need this method, don't override this method. It isn't an abstract method, just an empty method.
                @Override
                public void onUIProgressFinish() {
                    super.onUIProgressFinish();
                    progressDialog.dismiss();
                    progressDialog.dismiss();

                    // The end of the byte transfer, not the server reply, triggers the next step.
                    // upload_img, with upload_finish now true, sets the result and closes the
                    // screen.
                    inx_img_upload++;
                    upload_img(return_rowid, "0");

                    onResume();

                }

            }));





            // The reply only closes the dialog; the screen has already moved on when the progress
            // finished.
            client.newCall(builder.build()).enqueue(new Callback() {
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
                public void onResponse(Call call, Response response) throws IOException {

                    Log.i("MainActivity", call.toString());
                    progressDialog.dismiss();


                }

            });
        }
    }

    @NonNull
    static String getMimeType(@NonNull File file) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
        }
        if (type == null) {
            type = "image/*"; // fallback type
        }
        return type;
    }




    /**
     * Loads the post for editing. doInBackground posts rowid=<id> form-encoded and returns the
     * body, or "unsuccessful" for a non-200 status, or the exception text. onPostExecute parses
     * the result as JSON, so either fallback ends in the JSONException toast.
     */
    private class getadTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {


            try {
                url = new URL(config.path + "api/Get_post_info_Edit.php");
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

                // With an empty id no body is written, and getResponseCode below opens the
                // connection by itself.
                if (!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", params[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(
                            osr);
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




                if (response_code == HttpURLConnection.HTTP_OK) {

                    InputStream input = conn.getInputStream();
                    InputStreamReader in = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(in);
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line body arrives as one line; JSON
                    // parsing is unaffected.
                    while ((line = reader.readLine()) != null) {

                        result.append(line);

                    }


                    return(result.toString());


                } else {

                    return("unsuccessful");

                }

            } catch (IOException e){

                e.printStackTrace();
                return e.toString();

            } finally {

                // Runs after the return value has been computed, on success and on failure alike.
                conn.disconnect();

            }

        }

        @Override
        protected void onPostExecute(String result) {

            Log.i("MainActivity", result);
            try {
                JSONObject resp = new JSONObject(result);
                // "post" (and "pic" below) is read with getString and parsed again, which works
                // whether the server sends it as nested JSON or as JSON text.
                JSONObject post = new JSONObject(resp.getString("post"));

                // The image limit is fixed at 3 for editing, whatever the category would allow.
                category.countimg = "3";
                category.title = post.getString("category");
                category.rowid = post.getString("categorirowid");

                type_ad = post.getString("type_ad");

                // type_ad 1 to 3 picks the category button colour and whether the chat option
                // shows; other codes leave both unchanged.
                switch (Integer.parseInt(post.getString("type_ad"))) {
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
                }
                btncat.setText(post.getString("type_ad_title") + ", " + category.title);

                place.titleparent = post.getString("plcetitle");
                place.title = post.getString("citytitle");
                place.rowid = post.getString("placerowid");
                place.parentrowid = post.getString("cityrowid");

                btnlocation.setText(place.titleparent + " , " + place.title);

                Lat = post.getString("map_Lat");
                Lng = post.getString("map_Lng");


                if(resp.has("pic")) {

                    JSONArray pic = new JSONArray(resp.getString("pic"));

                    // Takes the add button off, appends the loaded images with their server rowid
                    // as id and newimage "0", and puts the button back last.
                    imagepost.remove(imagepost.size() - 1);
                    for (int i=0; i < pic.length(); i++ ) {
                        JSONObject f_imge_ = pic.getJSONObject(i);

                        PostImage_Filde _f_img = new PostImage_Filde();

                        _f_img.url = f_imge_.getString("img");
                        _f_img.newimage = "0";
                        _f_img.id = f_imge_.getString("rowid");

                        imagepost.add(_f_img);
                    }

                    PostImage_Filde _f_bt = new PostImage_Filde();
                    _f_bt.isbtnadd = true;
                    imagepost.add(_f_bt);
                    gridAdapter.notifyDataSetChanged();



                }

                EditText title = (EditText) findViewById(R.id.title);
                EditText email = (EditText) findViewById(R.id.email);
                EditText mobile = (EditText) findViewById(R.id.mobile);
                CheckBox ischat = (CheckBox) findViewById(R.id.ischat);
                EditText description = (EditText) findViewById(R.id.description);
                EditText price_two = (EditText) findViewById(R.id.price_two);

                title.setText(post.getString("title"));
                mobile.setText(post.getString("mobile"));

                // A showmobile of "0" unchecks the box and any other value checks it; registerad
                // sends the box as "ischat".
                if(post.getString("showmobile").equals("0")){
                    ischat.setChecked(false);
                }else{
                    ischat.setChecked(true);
                }
                description.setText(post.getString("description"));


                // Only a video value longer than 5 characters counts as present. video_change
                // stays 0, so upload_img does not upload the loaded value again.
                if(post.getString("video").length()>5){

                    btndeletevideo.setVisibility(View.VISIBLE);
                    btnplayvideo.setVisibility(View.VISIBLE);

                    video_filde = post.getString("video");

                }




            } catch (JSONException e) {

                Toast.makeText(EditPost.this, e.toString(),Toast.LENGTH_LONG).show();
            }



        }
    }



    /**
     * Sends the submit JSON in the form field "data" and handles the reply. The loading overlay
     * appears before the request. Any status other than "0" stores the returned rowid and moves on
     * to upload_img, while status "0" or a reply that does not parse hides the overlay and shows a
     * toast.
     */
    private class getsendadTask extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            loading_send.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {


            try {
                url = new URL(config.path + "api/Add_Edit_Advertis.php");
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
                if (!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("data", params[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osr = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(
                            osr);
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




                if (response_code == HttpURLConnection.HTTP_OK) {

                    InputStream input = conn.getInputStream();
                    InputStreamReader in = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(in);
                    StringBuilder result = new StringBuilder();
                    String line;

                    while ((line = reader.readLine()) != null) {

                        result.append(line);

                    }


                    return(result.toString());


                } else {

                    return("unsuccessful");

                }

            } catch (IOException e){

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
                JSONObject resp = new JSONObject(result);

                if (!resp.getString("status").equals("0")) {


                    return_rowid = resp.getString("rowid");


                    // upload_img does not hide the overlay; the success paths end by closing the
                    // screen.
                    upload_img(resp.getString("rowid"), "1");


                }else{
                    loading_send.setVisibility(View.GONE);
                    Toast.makeText(EditPost.this,"خطا در ارتباط به سرور",Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {

                // Also reached when doInBackground returned "unsuccessful" or exception text,
                // since neither parses as JSON.
                loading_send.setVisibility(View.GONE);
                Toast.makeText(EditPost.this, e.toString(),Toast.LENGTH_LONG).show();
            }



        }
    }

}
