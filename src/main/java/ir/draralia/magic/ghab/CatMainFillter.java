/*
 * Lets the user build a search filter for a listing screen and hands it back to the screen that
 * opened it. The filter lives in one JSONObject, jsonfilter. Toggle rows store a "1" under their
 * own key. The category, location and two price rows open picker activities with request codes 1
 * to 4 and merge the returned extras in onActivityResult. Choosing a category starts
 * getdaynamicfildeTask, which downloads that category's extra fields; CreateDynamicFilde then
 * draws one row per field and keeps a "FildeDynamic" array whose entry i matches row i in
 * allViewInstance and ballViewInstance. On confirm, create_filter copies the JSON into
 * config.C_mkey and config.C_mdf, and onCreate later calls LoadFiltter to redraw the screen from
 * those two strings.
 */
package ir.draralia.magic.ghab;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.components.FillterPrice;
import ir.draralia.magic.ghab.components.PopupFillter;
import ir.draralia.magic.ghab.components.category.CategoryReturn;
import ir.draralia.magic.ghab.components.category.Category_filde;
import ir.draralia.magic.ghab.components.location.LocationSelect;

import java.io.BufferedReader;
import java.io.BufferedWriter;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * All filter state sits in instance fields and in the static fields of config. The only way state
 * carries over to a later opening of this screen is through config.C_mkey and config.C_mdf, which
 * create_filter writes and LoadFiltter reads.
 */
public class CatMainFillter extends AppCompatActivity {

    /**
     * HttpURLConnection takes timeouts in milliseconds, so getdaynamicfildeTask gives up after 10
     * seconds when connecting and after 15 seconds when waiting for data.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    /**
     * Container for the dynamic field rows. CreateDynamicFilde and LoadFiltter append to it; the
     * category clear button and a new category pick empty it before new rows go in.
     */
    private LinearLayout viewProductLayout;
    /**
     * Tappable rows. Each one either flips a flag key in jsonfilter or opens a picker activity for
     * result.
     */
    private FrameLayout fbtncategory, fbtnshop, fbtnprice1, fbtnprice2, fbtnlocation, fbtnquickly, fbtnoffer, fbtnauction, fbtnimage,
            fbtnismony, fbtnischat, fbtnrequests, fbtngifts, fbtnhelps;
    /**
     * Row labels. Their colour mirrors the filter state: colorGreen while the matching key is set,
     * colorgraydark once it is removed.
     */
    private TextView flblcategory, flblshop, flblprice1, flblprice2, flbllocation, flblquickly, flbloffer, flblauction, flblimage,
            flblismony, flblischat, flblrequests, flblgifts, flblhelps;

    /**
     * Per-row clear buttons. Each one is VISIBLE only while its filter is set, and clicking it
     * removes the matching keys and lowers config.C_isflter by one.
     */
    private ImageButton catdelete, shopdelete, locationdelete, price1delete, price2delete, quicklydelete, offerdelete, auctiondelete, imagedelete,
            ismonydelete, ischatdelete, requestsdelete, giftsdelete, helpsdelete;

    /**
     * Confirm button; its listener calls create_filter.
     */
    private Button btnsetfillter;
    /**
     * Replaced by the Serializable extra "code" that comes back for request code 1; its rowid,
     * title, price labels and count_price are copied into jsonfilter.
     */
    private Category_filde category = new Category_filde();
    /**
     * Replaced by the Serializable extra "code" that comes back for request code 2; only rowid and
     * title are read.
     */
    private place_filde place = new place_filde();

    /**
     * Outer frame around viewProductLayout. It is shown once dynamic rows exist and hidden again
     * when the category is cleared.
     */
    private LinearLayout frmoptional_fildes;
    /**
     * Raw response text from getdaynamicfildeTask, expected to be a JSON object holding a "Fildes"
     * array. The empty string means no category fields are loaded. create_filter saves it to
     * config.C_mdf.
     */
    private String dynamicfilde = "";

    /**
     * Holds the parsed form of dynamicfilde; each row build reassigns it.
     */
    private JSONObject jsonObject = new JSONObject();
    /**
     * Title TextView of each dynamic row, in the same order as "Fildes" and "FildeDynamic". The
     * index carried by a row is used on this list, on ballViewInstance and on the JSON array
     * together, so the three must grow and shrink together.
     */
    private List<View> allViewInstance = new ArrayList<View>();
    /**
     * Clear button of each dynamic row, index-aligned with allViewInstance. VISIBLE marks a row
     * whose field has a value; the code counts these when it drops rows, to keep config.C_isflter
     * in step.
     */
    private List<View> ballViewInstance = new ArrayList<View>();

    /**
     * Copy of config.C_mkey that LoadFiltter parses into jsonfilter.
     */
    private String tmpfilter = "";
    /**
     * The filter being edited. Flag keys hold "1". "cat", "place" and the price keys hold picker
     * values. "FildeDynamic" holds one {rowid, from, to} object per dynamic field, with "-1"
     * meaning unset.
     */
    private JSONObject jsonfilter = new JSONObject();
    /**
     * Written when a row built by CreateDynamicFilde is tapped. The result handler for request
     * code 5 takes its position from the returned "index" extra instead.
     */
    private int indexselect = 0;

    /**
     * Points at the current "FildeDynamic" array. Row taps send it to PopupFillter as
     * "arrayfillter". It is reassigned every time that array is rebuilt or edited, so the popup
     * sees the latest values.
     */
    private JSONArray jsonsend;
    private JSONObject optionsObj;


    /**
     * Binds every view first, because LoadFiltter and the listeners write to those fields. It then
     * colours the status bar, restores a saved filter and wires each row and clear button.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cat_main_fillter);

        // The rows go into R.id.optional_fildes, and frmoptional_fildes, bound below, is the frame
        // that shows or hides them as a whole.
        viewProductLayout = (LinearLayout) findViewById(R.id.optional_fildes);

        fbtncategory = (FrameLayout) findViewById(R.id.fbtncategory);
        fbtnprice1 = (FrameLayout) findViewById(R.id.fbtnprice1);
        fbtnprice2 = (FrameLayout) findViewById(R.id.fbtnprice2);
        fbtnshop = (FrameLayout) findViewById(R.id.fbtnshop);
        fbtnlocation = (FrameLayout) findViewById(R.id.fbtnlocation);
        frmoptional_fildes = (LinearLayout) findViewById(R.id.frmoptional_fildes);

        fbtnquickly = (FrameLayout) findViewById(R.id.fbtnquickly);
        fbtnoffer = (FrameLayout) findViewById(R.id.fbtnoffer);
        fbtnauction = (FrameLayout) findViewById(R.id.fbtnauction);
        fbtnimage = (FrameLayout) findViewById(R.id.fbtnimage);
        fbtnismony = (FrameLayout) findViewById(R.id.fbtnismony);
        fbtnischat = (FrameLayout) findViewById(R.id.fbtnischat);
        fbtnrequests = (FrameLayout) findViewById(R.id.fbtnrequests);
        fbtngifts = (FrameLayout) findViewById(R.id.fbtngifts);
        fbtnhelps = (FrameLayout) findViewById(R.id.fbtnhelps);


        flblcategory = (TextView) findViewById(R.id.flblcategory);
        flblprice1 = (TextView) findViewById(R.id.flblprice1);
        flblprice2 = (TextView) findViewById(R.id.flblprice2);
        flblshop = (TextView) findViewById(R.id.flblshop);
        flbllocation = (TextView) findViewById(R.id.flbllocation);
        flblquickly = (TextView) findViewById(R.id.flblquickly);
        flbloffer = (TextView) findViewById(R.id.flbloffer);
        flblauction = (TextView) findViewById(R.id.flblauction);
        flblimage = (TextView) findViewById(R.id.flblimage);
        flblismony = (TextView) findViewById(R.id.flblismony);
        flblischat = (TextView) findViewById(R.id.flblischat);
        flblrequests = (TextView) findViewById(R.id.flblrequests);
        flblgifts = (TextView) findViewById(R.id.flblgifts);
        flblhelps = (TextView) findViewById(R.id.flblhelps);


        btnsetfillter = (Button) findViewById(R.id.btnsetfillter);


        catdelete = (ImageButton) findViewById(R.id.catdelete);
        shopdelete = (ImageButton) findViewById(R.id.shopdelete);
        locationdelete = (ImageButton) findViewById(R.id.locationdelete);
        price1delete = (ImageButton) findViewById(R.id.price1delete);
        price2delete = (ImageButton) findViewById(R.id.price2delete);
        quicklydelete = (ImageButton) findViewById(R.id.quicklydelete);
        offerdelete = (ImageButton) findViewById(R.id.offerdelete);
        auctiondelete = (ImageButton) findViewById(R.id.auctiondelete);
        imagedelete = (ImageButton) findViewById(R.id.imagedelete);
        ismonydelete = (ImageButton) findViewById(R.id.ismonydelete);
        ischatdelete = (ImageButton) findViewById(R.id.ischatdelete);
        requestsdelete = (ImageButton) findViewById(R.id.requestsdelete);
        giftsdelete = (ImageButton) findViewById(R.id.giftsdelete);
        helpsdelete = (ImageButton) findViewById(R.id.helpsdelete);


        // Window.setStatusBarColor exists from API 21. The bar only shows the colour once
        // translucent status is cleared and system bar backgrounds are drawn, so both flag changes
        // come first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGreen));
        }

        // A saved filter is restored only when config.C_mkey holds one. This call must follow the
        // findViewById calls above, since LoadFiltter sets the text, colour and visibility of
        // those views.
        if (!config.C_mkey.equals("")) {
            LoadFiltter();
        }


        // Leaves without calling setResult, so the caller gets the default RESULT_CANCELED and
        // config keeps its earlier filter strings.
        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Confirming is the only path that writes the edited filter back into config.
        btnsetfillter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                create_filter();

            }
        });


        // Request code 1. onActivityResult reads the chosen category from the "code" extra.
        fbtncategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CatMainFillter.this, CategoryReturn.class);
                startActivityForResult(intent, 1);

            }
        });

        // Dropping the category also drops its dynamic fields. The counter falls once for the
        // category itself and once more for each dynamic row whose clear button was showing, so a
        // category with two set fields lowers config.C_isflter by three.
        catdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    // Only "cat" and "FildeDynamic" are removed here. The "cat_name" and price
                    // label keys stay in jsonfilter, but LoadFiltter reads them only when "cat" is
                    // present.
                    jsonfilter.remove("cat");
                    jsonfilter.remove("FildeDynamic");
                    dynamicfilde = "";
                    // Emptying the layout and both view lists together keeps indexes aligned for
                    // the next CreateDynamicFilde.
                    viewProductLayout.removeAllViewsInLayout();
                    allViewInstance.clear();
                    // The fields set in the dropped rows no longer count as active filters.
                    for (View deleteoption : ballViewInstance) {
                        if (deleteoption.getVisibility() == View.VISIBLE) {
                            config.C_isflter = config.C_isflter - 1;
                        }
                    }
                    ballViewInstance.clear();
                    catdelete.setVisibility(View.GONE);
                    // The label goes back to its default text, and the shared list title
                    // config.C_titlehomelist is reset to its default string.
                    flblcategory.setText("انتخاب دسته بندی");
                    config.C_titlehomelist = "همه آگهی ها";
                    flblcategory.setTextColor(getResources().getColor(R.color.colorgraydark));
                    // The dynamic-field frame is hidden again until a new category loads its
                    // fields.
                    frmoptional_fildes.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Toggle row. Whether "requests" is present decides the direction: present means remove
        // it, grey the label, hide the clear button and lower config.C_isflter; absent means add
        // it as "1" and do the reverse.
        fbtnrequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (jsonfilter.has("requests")) {
                        jsonfilter.remove("requests");
                        flblrequests.setTextColor(getResources().getColor(R.color.colorgraydark));
                        requestsdelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("requests", "1");
                        flblrequests.setTextColor(getResources().getColor(R.color.colorGreen));
                        requestsdelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // The button is only visible while "requests" is set, so this decrement pairs with the
        // increment from the toggle or with a flag restored by LoadFiltter.
        requestsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("requests");
                    flblrequests.setTextColor(getResources().getColor(R.color.colorgraydark));
                    requestsdelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;


                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle pattern as "requests", keyed on "gifts".
        fbtngifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (jsonfilter.has("gifts")) {
                        jsonfilter.remove("gifts");
                        flblgifts.setTextColor(getResources().getColor(R.color.colorgraydark));
                        giftsdelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("gifts", "1");
                        flblgifts.setTextColor(getResources().getColor(R.color.colorGreen));
                        giftsdelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears only the "gifts" key and its row state; no other key changes.
        giftsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("gifts");
                    flblgifts.setTextColor(getResources().getColor(R.color.colorgraydark));
                    giftsdelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle pattern, keyed on "helps".
        fbtnhelps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (jsonfilter.has("helps")) {
                        jsonfilter.remove("helps");
                        flblhelps.setTextColor(getResources().getColor(R.color.colorgraydark));
                        helpsdelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;

                    } else {
                        jsonfilter.put("helps", "1");
                        flblhelps.setTextColor(getResources().getColor(R.color.colorGreen));
                        helpsdelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;

                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "helps" toggle from its set state.
        helpsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    jsonfilter.remove("helps");
                    flblhelps.setTextColor(getResources().getColor(R.color.colorgraydark));
                    helpsdelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Besides the "tpost" flag, this toggle switches config.C_titlehomelist between the
        // default list title and a second fixed title, so the caller's heading follows the flag.
        fbtnshop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (jsonfilter.has("tpost")) {
                        jsonfilter.remove("tpost");
                        flblshop.setTextColor(getResources().getColor(R.color.colorgraydark));
                        shopdelete.setVisibility(View.GONE);
                        config.C_titlehomelist = "همه آگهی ها";
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("tpost", "1");
                        flblshop.setTextColor(getResources().getColor(R.color.colorGreen));
                        shopdelete.setVisibility(View.VISIBLE);
                        config.C_titlehomelist = "صفحه قاب مهربانی";
                        config.C_isflter = config.C_isflter + 1;

                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Unlike the toggle, this clear path leaves config.C_titlehomelist as it is unless it is
        // empty. Whatever title a chosen category set stays in place.
        shopdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    jsonfilter.remove("tpost");
                    flblshop.setTextColor(getResources().getColor(R.color.colorgraydark));
                    shopdelete.setVisibility(View.GONE);
                    if (config.C_titlehomelist.equals("")) {
                        config.C_titlehomelist = "همه آگهی ها";
                    }
                    config.C_isflter = config.C_isflter - 1;

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Request code 2. onActivityResult stores the chosen place's rowid and title.
        fbtnlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(CatMainFillter.this, LocationSelect.class);
                startActivityForResult(intent, 2);

            }
        });

        // Removes "place" only. "place_title" stays in jsonfilter, but LoadFiltter reads it only
        // while "place" exists.
        locationdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("place");
                    flbllocation.setTextColor(getResources().getColor(R.color.colorgraydark));
                    locationdelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Opens FillterPrice filled with the current range so the user edits rather than retypes
        // it. Missing bounds go as empty strings, and a missing "typeadvertis" defaults to "1".
        // The row label is passed as the title, so a category-specific price label from
        // LoadFiltter appears in the picker. Request code 3.
        fbtnprice1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String _fromprice = "";
                    String _toprice = "";
                    String _typeadvertis = "";


                    if (jsonfilter.has("fromprice")) {
                        _fromprice = jsonfilter.getString("fromprice");
                    }
                    if (jsonfilter.has("toprice")) {
                        _toprice = jsonfilter.getString("toprice");
                    }
                    if (jsonfilter.has("typeadvertis")) {
                        _typeadvertis = jsonfilter.getString("typeadvertis");
                    }else{
                        _typeadvertis = "1";

                    }



                    final Intent intent = new Intent(CatMainFillter.this, FillterPrice.class);
                    intent.putExtra("fromprice", _fromprice);
                    intent.putExtra("toprice", _toprice);
                    intent.putExtra("typeadvertis", _typeadvertis);
                    intent.putExtra("title", flblprice1.getText().toString());
                    startActivityForResult(intent, 3);

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // All three keys of the first price range go together, so a later reopening of the picker
        // starts empty with type "1".
        price1delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("fromprice");
                    jsonfilter.remove("toprice");
                    jsonfilter.remove("typeadvertis");
                    flblprice1.setTextColor(getResources().getColor(R.color.colorgraydark));
                    price1delete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Second price range. It reuses FillterPrice with the same extra names, and only the
        // jsonfilter keys differ by the "_tow" suffix. Request code 4 tells onActivityResult to
        // write the result back under those suffixed keys.
        fbtnprice2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    String _fromprice = "";
                    String _toprice = "";
                    String _typeadvertis = "";


                    if (jsonfilter.has("fromprice_tow")) {
                        _fromprice = jsonfilter.getString("fromprice_tow");
                    }
                    if (jsonfilter.has("toprice_tow")) {
                        _toprice = jsonfilter.getString("toprice_tow");
                    }
                    if (jsonfilter.has("typeadvertis_tow")) {
                        _typeadvertis = jsonfilter.getString("typeadvertis_tow");
                    }else{
                        _typeadvertis = "1";

                    }


                    final Intent intent = new Intent(CatMainFillter.this, FillterPrice.class);
                    intent.putExtra("fromprice", _fromprice);
                    intent.putExtra("toprice", _toprice);
                    intent.putExtra("typeadvertis", _typeadvertis);
                    intent.putExtra("title", flblprice2.getText().toString());
                    startActivityForResult(intent, 4);

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Removes the suffixed keys that belong to the second range only; the first range is
        // untouched.
        price2delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("fromprice_tow");
                    jsonfilter.remove("toprice_tow");
                    jsonfilter.remove("typeadvertis_tow");
                    flblprice2.setTextColor(getResources().getColor(R.color.colorgraydark));
                    price2delete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Same toggle pattern, keyed on "quickly".
        fbtnquickly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (jsonfilter.has("quickly")) {
                        jsonfilter.remove("quickly");
                        flblquickly.setTextColor(getResources().getColor(R.color.colorgraydark));
                        quicklydelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("quickly", "1");
                        flblquickly.setTextColor(getResources().getColor(R.color.colorGreen));
                        quicklydelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "quickly" toggle from its set state.
        quicklydelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("quickly");
                    flblquickly.setTextColor(getResources().getColor(R.color.colorgraydark));
                    quicklydelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;

                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Same toggle pattern, keyed on "offer".
        fbtnoffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (jsonfilter.has("offer")) {
                        jsonfilter.remove("offer");
                        flbloffer.setTextColor(getResources().getColor(R.color.colorgraydark));
                        offerdelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("offer", "1");
                        flbloffer.setTextColor(getResources().getColor(R.color.colorGreen));
                        offerdelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "offer" toggle from its set state.
        offerdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("offer");
                    flbloffer.setTextColor(getResources().getColor(R.color.colorgraydark));
                    offerdelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle pattern, keyed on "auction".
        fbtnauction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (jsonfilter.has("auction")) {
                        jsonfilter.remove("auction");
                        flblauction.setTextColor(getResources().getColor(R.color.colorgraydark));
                        auctiondelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("auction", "1");
                        flblauction.setTextColor(getResources().getColor(R.color.colorGreen));
                        auctiondelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this,ex.toString(),Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "auction" toggle from its set state.
        auctiondelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("auction");
                    flblauction.setTextColor(getResources().getColor(R.color.colorgraydark));
                    auctiondelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                }catch (Exception ex){
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Same toggle pattern, keyed on "image".
        fbtnimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (jsonfilter.has("image")) {
                        jsonfilter.remove("image");
                        flblimage.setTextColor(getResources().getColor(R.color.colorgraydark));
                        imagedelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("image", "1");
                        flblimage.setTextColor(getResources().getColor(R.color.colorGreen));
                        imagedelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "image" toggle from its set state.
        imagedelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    jsonfilter.remove("image");
                    flblimage.setTextColor(getResources().getColor(R.color.colorgraydark));
                    imagedelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle pattern, keyed on "ismony".
        fbtnismony.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    if (jsonfilter.has("ismony")) {
                        jsonfilter.remove("ismony");
                        flblismony.setTextColor(getResources().getColor(R.color.colorgraydark));
                        ismonydelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("ismony", "1");
                        flblismony.setTextColor(getResources().getColor(R.color.colorGreen));
                        ismonydelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "ismony" toggle from its set state.
        ismonydelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    jsonfilter.remove("ismony");
                    flblismony.setTextColor(getResources().getColor(R.color.colorgraydark));
                    ismonydelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle pattern, keyed on "ischat".
        fbtnischat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    if (jsonfilter.has("ischat")) {
                        jsonfilter.remove("ischat");
                        flblischat.setTextColor(getResources().getColor(R.color.colorgraydark));
                        ischatdelete.setVisibility(View.GONE);
                        config.C_isflter = config.C_isflter - 1;
                    } else {
                        jsonfilter.put("ischat", "1");
                        flblischat.setTextColor(getResources().getColor(R.color.colorGreen));
                        ischatdelete.setVisibility(View.VISIBLE);
                        config.C_isflter = config.C_isflter + 1;
                    }
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reverses the "ischat" toggle from its set state.
        ischatdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {

                    jsonfilter.remove("ischat");
                    flblischat.setTextColor(getResources().getColor(R.color.colorgraydark));
                    ischatdelete.setVisibility(View.GONE);
                    config.C_isflter = config.C_isflter - 1;
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Each request code has its own branch, and every branch requires RESULT_OK. A picker closed
     * any other way changes neither jsonfilter nor the counter.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ((resultCode == RESULT_OK) && (requestCode == 1)) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                // The label, list title and clear button update right away. The price row labels
                // and price row visibility are only set by LoadFiltter from the cat_* keys stored
                // below.
                category = (Category_filde) extras.getSerializable("code");
                flblcategory.setText("دسته ی " + category.title);
                config.C_titlehomelist = category.title;
                flblcategory.setTextColor(getResources().getColor(R.color.colorGreen));
                catdelete.setVisibility(View.VISIBLE);
                // The counter rises only when no category was set before, so swapping one category
                // for another keeps the count the same.
                if (!jsonfilter.has("cat")) {
                    config.C_isflter = config.C_isflter + 1;
                }


                try {
                    // The category's price labels and price count are stored next to its id so
                    // that LoadFiltter can rebuild the price rows from the saved JSON alone.
                    jsonfilter.put("cat", category.rowid);
                    jsonfilter.put("cat_name", category.title);
                    jsonfilter.put("cat_labelprice_one", category.labelprice_one);
                    jsonfilter.put("cat_labelprice_two", category.labelprice_two);
                    jsonfilter.put("cat_count_price", category.count_price);
                    // Loads the category's fields (and PopupFillter behind them). Rows of an earlier pick go first.
                    viewProductLayout.removeAllViewsInLayout();
                    allViewInstance.clear();
                    // The fields set in the dropped rows no longer count as active filters.
                    for (View deleteoption : ballViewInstance) {
                        if (deleteoption.getVisibility() == View.VISIBLE) {
                            config.C_isflter = config.C_isflter - 1;
                        }
                    }
                    ballViewInstance.clear();
                    // The fetch runs in the background. The rows appear in onPostExecute, which
                    // also replaces "FildeDynamic" with fresh "-1" entries.
                    new getdaynamicfildeTask().execute(category.rowid);

                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }

        // Location result. "place_title" is stored next to "place" so that LoadFiltter can redraw
        // the label.
        if ((resultCode == RESULT_OK) && (requestCode == 2)) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                place = (place_filde) extras.getSerializable("code");
                flbllocation.setText("محله ی " + place.title);
                flbllocation.setTextColor(getResources().getColor(R.color.colorGreen));
                locationdelete.setVisibility(View.VISIBLE);
                // As with the category, the counter rises only on the first place chosen.
                if (!jsonfilter.has("place")) {
                    config.C_isflter = config.C_isflter + 1;
                }

                try {
                    jsonfilter.put("place", place.rowid);
                    jsonfilter.put("place_title", place.title);

                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }

        // The presence of "fromprice" marks the first range as set, so the counter rises only when
        // the range is new. The three returned extras then overwrite the stored values.
        if ((resultCode == RESULT_OK) && (requestCode == 3)) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                try {

                    if (!jsonfilter.has("fromprice")) {
                        config.C_isflter = config.C_isflter + 1;
                    }
                    jsonfilter.put("fromprice", extras.getString("fromprice"));
                    jsonfilter.put("toprice", extras.getString("toprice"));
                    jsonfilter.put("typeadvertis", extras.getString("typeadvertis"));

                    flblprice1.setTextColor(getResources().getColor(R.color.colorGreen));
                    price1delete.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        // The extras use the same names as for the first range and are saved under the "_tow"
        // keys.
        if ((resultCode == RESULT_OK) && (requestCode == 4)) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                try {

                    if (!jsonfilter.has("fromprice_tow")) {
                        config.C_isflter = config.C_isflter + 1;
                    }
                    jsonfilter.put("fromprice_tow", extras.getString("fromprice"));
                    jsonfilter.put("toprice_tow", extras.getString("toprice"));
                    jsonfilter.put("typeadvertis_tow", extras.getString("typeadvertis"));

                    flblprice2.setTextColor(getResources().getColor(R.color.colorGreen));
                    price2delete.setVisibility(View.VISIBLE);
                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();

                }
            }
        }

        // Result from PopupFillter for one dynamic field. Nothing changes unless at least one
        // bound is non-empty. An empty bound leaves the stored one as it was. For example, an
        // entry {"rowid":"7","from":"-1","to":"-1"} with from "100" and to "" becomes
        // {"rowid":"7","from":"100","to":"-1"}.
        if ((resultCode == RESULT_OK) && (requestCode == 5)) {
            Bundle extras = data.getExtras();

            if (extras != null) {
                try {

                    if (!extras.getString("from").equals("")
                            || !extras.getString("to").equals("")) {


                        JSONArray jsonarray = jsonfilter.getJSONArray("FildeDynamic");
                        // The "index" extra is the row position. It picks the matching entry in
                        // "FildeDynamic", the title in allViewInstance and the clear button in
                        // ballViewInstance.
                        int mindex = Integer.valueOf(extras.getString("index"));


                        JSONObject jsonobject = jsonarray.getJSONObject(Integer.valueOf(extras.getString("index")));
                        jsonobject.put("rowid", extras.getString("rowid"));
                        if (!extras.getString("from").equals("")) {
                            jsonobject.put("from", extras.getString("from"));
                        }
                        if (!extras.getString("to").equals("")) {
                            jsonobject.put("to", extras.getString("to"));
                        }
                        // getJSONObject handed back the stored object, which was changed in place.
                        // Putting it back at the same index keeps the array the same length.
                        jsonarray.put(Integer.valueOf(extras.getString("index")), jsonobject);

                        jsonfilter.put("FildeDynamic", jsonarray);
                        // Pointing jsonsend at the edited array means the next popup gets this
                        // value in "arrayfillter".
                        jsonsend = jsonarray;

                        // A hidden clear button means the row had no value yet, so only a first
                        // value raises the counter; editing an active row does not.
                        if (ballViewInstance.get(mindex).getVisibility() != View.VISIBLE) {
                            config.C_isflter = config.C_isflter + 1;
                        }
                        ((TextView) allViewInstance.get(mindex)).setTextColor(getResources().getColor(R.color.colorGreen));
                        ballViewInstance.get(mindex).setVisibility(View.VISIBLE);

                    }

                } catch (Exception ex) {
                    Toast.makeText(CatMainFillter.this, ex.toString() + "main", Toast.LENGTH_SHORT).show();

                }
            }
        }
    }

    /**
     * The Calligraphy wrapper is applied before the base context is attached so its font handling
     * covers this activity's views. MultiDex.install is called here too.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Converts dp to pixels by multiplying by the screen density and cutting off the fraction. At
     * density 2.75, 20 dp gives 55 px and 35 dp gives 96 px (96.25 cut off).
     */
    private int todp(Integer _value) {
        Float scale = getResources().getDisplayMetrics().density;
        return (int) (_value * scale);
    }

    /**
     * Unsets dynamic field _index by writing "-1" into both bounds, the value LoadFiltter reads as
     * unset, then greys its title, hides its clear button and lowers the counter. A missing array
     * or entry throws JSONException and shows "NONE". A bad list index throws an unchecked
     * exception, which the calling click listener catches and shows.
     */
    private void deleteitem(int _index) {
        try {

            JSONArray jsonarray = jsonfilter.getJSONArray("FildeDynamic");
            JSONObject jsonobject = jsonarray.getJSONObject(_index);
            jsonobject.put("from", "-1");
            jsonobject.put("to", "-1");
            jsonarray.put(_index, jsonobject);

            jsonfilter.put("FildeDynamic", jsonarray);
            jsonsend = jsonarray;

            ((TextView) allViewInstance.get(_index)).setTextColor(getResources().getColor(R.color.colorgraydark));
            ballViewInstance.get(_index).setVisibility(View.GONE);
            config.C_isflter = config.C_isflter - 1;
        } catch (JSONException e) {
            Toast.makeText(this, "NONE", Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Parses dynamicfilde and appends one row per entry in its "Fildes" array. It also builds a
     * matching "FildeDynamic" entry of {rowid, from "-1", to "-1"} for each row. It only appends,
     * so the caller must empty viewProductLayout and both view lists first. Text that is not a
     * JSON object with "Fildes", such as the task's "unsuccessful" result, ends in the
     * JSONException handler with a "NONE" toast.
     */
    public void CreateDynamicFilde() {

        // Each of these LayoutParams objects is shared by the matching view of every row, instead
        // of building new ones per row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(todp(20), todp(20));
        lp.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams lpdlt = new LinearLayout.LayoutParams(todp(30), todp(30));
        lpdlt.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams iv_opt_upted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iv_opt_upted.leftMargin = todp(35);
        iv_opt_upted.rightMargin = todp(35);


        // The font is loaded from assets once per build and shared by every row title.
        final Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");


        try {


            JSONArray jsonArray1 = new JSONArray();

            // Parsing happens inside the try block, so a bad response reaches the JSONException
            // handler and not the listener that called this method.
            jsonObject = new JSONObject(dynamicfilde);
            JSONArray jsonObj1 = jsonObject.getJSONArray("Fildes");
            for (int i = 0; i < jsonObj1.length(); i++) {

                final JSONObject JOBdata = jsonObj1.getJSONObject(i);
                // This object is placed in jsonArray1, which becomes "FildeDynamic". Later edits
                // made through that array change this same object, so the row's popup gets the
                // current bounds in "fillter".
                final JSONObject Additional = new JSONObject();
                Additional.put("rowid", JOBdata.getString("rowid"));
                Additional.put("from", "-1");
                Additional.put("to", "-1");
                jsonArray1.put(Additional);


                // Each row is a FrameLayout holding a spacer ImageView, a clear button and a
                // title. Because the children overlap in the frame, the title gets 35 dp side
                // margins so it does not cover the 30 dp clear button.
                FrameLayout FrameSub = new FrameLayout(this);
                FrameSub.setBackgroundResource(R.drawable.border_bottom);
                FrameSub.setPadding(0, todp(15), 0, todp(15));


                ImageView foption = new ImageView(this);
                foption.setLayoutParams(lp);

                FrameSub.addView(foption);

                final ImageButton deleteoption = new ImageButton(this);
                deleteoption.setLayoutParams(lpdlt);
                deleteoption.setVisibility(View.GONE);
                deleteoption.setBackgroundResource(R.drawable.ic_clear_black_24dp1);

                // A final copy of the loop index, so each listener keeps its own row position and
                // does not see the last value of i.
                final int indexobj = i;

                deleteoption.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {

                            deleteitem(indexobj);
                        } catch (Exception ex) {
                            Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                FrameSub.addView(deleteoption);


                TextView ioptions = new TextView(this);
                ioptions.setTypeface(custom_font);
                ioptions.setLayoutParams(iv_opt_upted);

                ioptions.setText(JOBdata.getString("title"));
                ioptions.setTextColor(getResources().getColor(R.color.colorgraydark));


                FrameSub.addView(ioptions);


                // Opens PopupFillter with request code 5 and sends the row's filter entry, its
                // field definition, the whole "FildeDynamic" array, the title and the position.
                // onActivityResult reads the position from the "index" extra in the result.
                FrameSub.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        try {
                            Intent intent = new Intent(CatMainFillter.this, PopupFillter.class);
                            intent.putExtra("fillter", Additional.toString());
                            intent.putExtra("filde", JOBdata.toString());
                            intent.putExtra("arrayfillter", jsonsend.toString());
                            intent.putExtra("title", JOBdata.getString("title"));
                            intent.putExtra("index", String.valueOf(indexobj));
                            indexselect = indexobj;
                            startActivityForResult(intent, 5);

                        } catch (Exception ex) {
                            Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
                // add views to option instance collector
                allViewInstance.add(ioptions);
                // Both adds happen in the same pass as jsonArray1.put, which keeps list index i
                // and array index i on the same field.
                ballViewInstance.add(deleteoption);

                viewProductLayout.addView(FrameSub);

            }
            // Replaces any earlier "FildeDynamic" with the all-"-1" entries, so the values of a
            // previous category do not carry over.
            jsonfilter.put("FildeDynamic", jsonArray1);
            jsonsend = jsonArray1;

        } catch (JSONException e) {
            Toast.makeText(this, "NONE", Toast.LENGTH_SHORT).show();

        }


    }

    /**
     * Copies the edited filter JSON and the current field definitions into config so that the next
     * opening can restore them. The caller gets RESULT_OK with the extra "search" set to "1".
     */
    private void create_filter() {

        try {

            config.C_mkey = jsonfilter.toString();
            config.C_mdf = dynamicfilde;

            Intent intent = new Intent();
            intent.putExtra("search", "1");
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            Toast.makeText(CatMainFillter.this, e.toString(), Toast.LENGTH_SHORT).show();

        }

    }

    /**
     * Rebuilds the screen from config.C_mkey and config.C_mdf. Each present key turns its label
     * green and shows its clear button. If field definitions were saved, the dynamic rows are
     * rebuilt with their stored bounds. config.C_isflter is left unchanged here. Invalid JSON in
     * C_mkey ends in the outer handler with a "NONE" toast.
     */
    private void LoadFiltter() {


        dynamicfilde = config.C_mdf;

        tmpfilter = config.C_mkey;


        try {

            jsonfilter = new JSONObject(tmpfilter);

            // The category keys come from onActivityResult, so cat_name, both price labels and
            // cat_count_price are all expected once "cat" exists; a missing one throws
            // JSONException.
            if (jsonfilter.has("cat")) {
                flblcategory.setText("دسته ی " + jsonfilter.getString("cat_name"));
                flblcategory.setTextColor(getResources().getColor(R.color.colorGreen));
                catdelete.setVisibility(View.VISIBLE);
                config.C_titlehomelist = jsonfilter.getString("cat_name");

                // A non-empty category label replaces the default price label, with the prefix
                // kept. An empty one falls back to the default text.
                if (!jsonfilter.getString("cat_labelprice_one").equals("")) {
                    flblprice1.setText("تعیین " + jsonfilter.getString("cat_labelprice_one"));
                } else {
                    flblprice1.setText("تعیین قیمت");
                }

                if (!jsonfilter.getString("cat_labelprice_two").equals("")) {
                    flblprice2.setText("تعیین " + jsonfilter.getString("cat_labelprice_two"));
                } else {
                    flblprice2.setText("تعیین قیمت");
                }

                // The category's price count sets how many price rows show: "0" hides both, "1"
                // shows only the first and "2" shows both. Any other value leaves both rows as the
                // layout set them.
                switch (jsonfilter.getString("cat_count_price")) {
                    case "0":
                        fbtnprice1.setVisibility(View.GONE);
                        fbtnprice2.setVisibility(View.GONE);
                        break;
                    case "1":
                        fbtnprice1.setVisibility(View.VISIBLE);
                        fbtnprice2.setVisibility(View.GONE);
                        break;
                    case "2":
                        fbtnprice1.setVisibility(View.VISIBLE);
                        fbtnprice2.setVisibility(View.VISIBLE);
                        break;
                }
            }

            if (jsonfilter.has("tpost")) {

                // Writes the same "1" over the existing value; only the key's presence matters to
                // the toggles.
                jsonfilter.put("tpost", "1");
                flblshop.setTextColor(getResources().getColor(R.color.colorGreen));
                shopdelete.setVisibility(View.VISIBLE);
            }

            // "place_title" is read alongside "place", as stored by the request code 2 branch.
            if (jsonfilter.has("place")) {
                flbllocation.setText("محله ی " + jsonfilter.getString("place_title"));
                flbllocation.setTextColor(getResources().getColor(R.color.colorGreen));
                locationdelete.setVisibility(View.VISIBLE);
            }
            // Only the presence of "fromprice" is checked; the stored bounds are not shown on the
            // label.
            if (jsonfilter.has("fromprice")) {
                flblprice1.setTextColor(getResources().getColor(R.color.colorGreen));
                price1delete.setVisibility(View.VISIBLE);
            }
            if (jsonfilter.has("fromprice_tow")) {
                flblprice2.setTextColor(getResources().getColor(R.color.colorGreen));
                price2delete.setVisibility(View.VISIBLE);
            }


            // This block and those below restore the flag rows one by one, each rewriting "1" and
            // marking its row active.
            if (jsonfilter.has("quickly")) {
                jsonfilter.put("quickly", "1");
                flblquickly.setTextColor(getResources().getColor(R.color.colorGreen));
                quicklydelete.setVisibility(View.VISIBLE);
            }

            if (jsonfilter.has("requests")) {
                jsonfilter.put("requests", "1");
                flblrequests.setTextColor(getResources().getColor(R.color.colorGreen));
                requestsdelete.setVisibility(View.VISIBLE);
            }

            if (jsonfilter.has("gifts")) {
                jsonfilter.put("gifts", "1");
                flblgifts.setTextColor(getResources().getColor(R.color.colorGreen));
                giftsdelete.setVisibility(View.VISIBLE);
            }

            if (jsonfilter.has("helps")) {
                jsonfilter.put("helps", "1");
                flblhelps.setTextColor(getResources().getColor(R.color.colorGreen));
                helpsdelete.setVisibility(View.VISIBLE);
            }
            if (jsonfilter.has("offer")) {
                jsonfilter.put("offer", "1");
                flbloffer.setTextColor(getResources().getColor(R.color.colorGreen));
                offerdelete.setVisibility(View.VISIBLE);
            }
            if (jsonfilter.has("auction")) {
                jsonfilter.put("auction", "1");
                flblauction.setTextColor(getResources().getColor(R.color.colorGreen));
                auctiondelete.setVisibility(View.VISIBLE);
            }
            if (jsonfilter.has("image")) {
                jsonfilter.put("image", "1");
                flblimage.setTextColor(getResources().getColor(R.color.colorGreen));
                imagedelete.setVisibility(View.VISIBLE);
            }
            if (jsonfilter.has("ismony")) {
                jsonfilter.put("ismony", "1");
                flblismony.setTextColor(getResources().getColor(R.color.colorGreen));
                ismonydelete.setVisibility(View.VISIBLE);
            }
            if (jsonfilter.has("ischat")) {
                jsonfilter.put("ischat", "1");
                flblischat.setTextColor(getResources().getColor(R.color.colorGreen));
                ischatdelete.setVisibility(View.VISIBLE);
            }


            // Rows are rebuilt only when field definitions were saved; otherwise the frame keeps
            // its layout visibility.
            if (!dynamicfilde.equals("")) {
                viewProductLayout.removeAllViewsInLayout();
                allViewInstance.clear();
                frmoptional_fildes.setVisibility(View.VISIBLE);
                //--------create view-----------//
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(todp(20), todp(20));
                lp.gravity = Gravity.CENTER_VERTICAL;

                LinearLayout.LayoutParams lpdlt = new LinearLayout.LayoutParams(todp(30), todp(30));
                lpdlt.gravity = Gravity.CENTER_VERTICAL;

                LinearLayout.LayoutParams iv_opt_upted = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                iv_opt_upted.leftMargin = todp(35);
                iv_opt_upted.rightMargin = todp(35);


                final Typeface custom_font = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");


                try {

                    JSONArray jsonArray1 = new JSONArray();

                    // The same "Fildes" array that CreateDynamicFilde reads. Here each definition
                    // is paired with the saved entry at the same index.
                    jsonObject = new JSONObject(dynamicfilde);
                    JSONArray jsonObj1 = jsonObject.getJSONArray("Fildes");

                    // Entry i of the saved array must belong to field i of the definitions. If the
                    // saved array is shorter, getJSONObject throws partway through and the
                    // JSONException handler below runs with only some rows added.
                    JSONArray jsonArray2 = jsonfilter.getJSONArray("FildeDynamic");


                    for (int i = 0; i < jsonObj1.length(); i++) {
                        final JSONObject JOBdata = jsonObj1.getJSONObject(i);
                        final JSONObject JOBgetfillter = jsonArray2.getJSONObject(i);

                        final JSONObject Additional = new JSONObject();
                        Additional.put("rowid", JOBdata.getString("rowid"));
                        // Copies the stored from/to into a fresh object rather than reusing
                        // JOBgetfillter. "FildeDynamic" is then replaced with these new objects.
                        Additional.put("from", JOBgetfillter.getString("from"));
                        Additional.put("to", JOBgetfillter.getString("to"));
                        jsonArray1.put(Additional);


                        FrameLayout FrameSub = new FrameLayout(this);
                        FrameSub.setBackgroundResource(R.drawable.border_bottom);
                        FrameSub.setPadding(0, todp(15), 0, todp(15));


                        ImageView foption = new ImageView(this);
                        foption.setLayoutParams(lp);

                        FrameSub.addView(foption);

                        final ImageButton deleteoption = new ImageButton(this);
                        deleteoption.setLayoutParams(lpdlt);
                        deleteoption.setVisibility(View.GONE);
                        deleteoption.setBackgroundResource(R.drawable.ic_clear_black_24dp1);
                        // Same index capture as in CreateDynamicFilde, so deleteitem and the popup
                        // get this row's position.
                        final int indexobj = i;

                        deleteoption.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                try {

                                    deleteitem(indexobj);
                                } catch (Exception ex) {
                                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        FrameSub.addView(deleteoption);


                        TextView ioptions = new TextView(this);
                        ioptions.setTypeface(custom_font);
                        ioptions.setLayoutParams(iv_opt_upted);

                        ioptions.setText(JOBdata.getString("title"));
                        ioptions.setTextColor(getResources().getColor(R.color.colorgraydark));


                        FrameSub.addView(ioptions);

                        // a stored "from" other than -1 means this field is already filtered
                        if (!JOBgetfillter.getString("from").equals("-1")) {
                            ioptions.setTextColor(getResources().getColor(R.color.colorGreen));
                            deleteoption.setVisibility(View.VISIBLE);

                        }


                        // Same launch as in CreateDynamicFilde, with request code 5 and this row's
                        // position in the "index" extra.
                        FrameSub.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                try {
                                    Intent intent = new Intent(CatMainFillter.this, PopupFillter.class);
                                    intent.putExtra("fillter", Additional.toString());
                                    intent.putExtra("filde", JOBdata.toString());
                                    intent.putExtra("arrayfillter", jsonsend.toString());
                                    intent.putExtra("title", JOBdata.getString("title"));
                                    intent.putExtra("index", String.valueOf(indexobj));
                                    startActivityForResult(intent, 5);

                                } catch (Exception ex) {
                                    Toast.makeText(CatMainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        // add views to option instance collector
                        allViewInstance.add(ioptions);
                        // Built in step with jsonArray1, so restored rows keep the index alignment
                        // that onActivityResult and deleteitem rely on.
                        ballViewInstance.add(deleteoption);

                        viewProductLayout.addView(FrameSub);

                    }
                    // The rebuilt entries replace the saved ones, and jsonsend points at them for
                    // the first popup.
                    jsonfilter.put("FildeDynamic", jsonArray1);
                    jsonsend = jsonArray1;

                } catch (JSONException e) {
                    Toast.makeText(this, "NONE", Toast.LENGTH_SHORT).show();

                }
            }


        } catch (JSONException e) {
            Toast.makeText(CatMainFillter.this, "NONE", Toast.LENGTH_SHORT).show();
        }
    }


    /// get dynamic fildes from the server
    private class getdaynamicfildeTask extends AsyncTask<String, String, String> {
        /**
         * Held on the task instance so that the finally block in doInBackground can disconnect the
         * connection opened earlier.
         */
        URL url = null;
        HttpURLConnection conn;


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                final String strurl = config.path + "api/Get_DaynamicFilde_Fillter.php";
                url = new URL(strurl);
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
                return ex.toString();
            }
            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                conn.setDoInput(true);
                conn.setDoOutput(true);

                // The body is written only for a non-empty id. Uri.Builder form-encodes it, so a
                // rowid of "12" is sent as "cat=12".
                if (!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("cat", params[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();
                    // The writer and stream are closed after the body is written. Reading the
                    // response code below completes the exchange.
                    conn.connect();
                }

            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {

                // Any status other than 200 returns the literal text "unsuccessful", which
                // CreateDynamicFilde will fail to parse.
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader readJson = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(readJson);
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the body is joined into one line. That is
                    // harmless for JSON, whose line breaks carry no meaning.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    return (result.toString());
                } else {
                    return "unsuccessful";
                }

            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs on both the success path and the IOException path of this block, releasing
                // the connection after the body is read or the read fails.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Every result, including the error texts, is logged and stored in dynamicfilde before
            // the rows are built. The frame is shown whether or not parsing succeeds.
            Log.i("MainActivity", result);
            dynamicfilde = result;
            CreateDynamicFilde();
            frmoptional_fildes.setVisibility(View.VISIBLE);
        }
    }


}
