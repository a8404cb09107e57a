/*
 * Lets the user build a set of ad-list filters and hands them back through the shared config
 * fields. onCreate binds the views, restores any saved filter with LoadFiltter, and wires toggles
 * and pickers that edit the jsonfilter object and the config.isflter count. Picker results come
 * back by request code in onActivityResult. Picking a category starts getdaynamicfildeTask, whose
 * response CreateDynamicFilde turns into one row per field; each row's value sits at the same
 * index in the FildeDynamic array and in the two view lists. create_filter saves jsonfilter and
 * the raw field list into config and returns "search" = "1".
 */
package ir.draralia.magic.ghab;

import android.app.Activity;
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
import android.view.ViewGroup;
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
 * Every handler runs on the main thread. Only the network read in getdaynamicfildeTask runs off
 * it, and its result is applied back on the main thread in onPostExecute.
 */
public class MainFillter extends AppCompatActivity {

    /**
     * Holds the rows made for the chosen category's fields. It is cleared before each rebuild so
     * its children stay in step with allViewInstance and ballViewInstance.
     */
    private LinearLayout viewProductLayout;
    /**
     * Wrapper around the field rows: shown once rows are built or restored, and hidden again when
     * the category is removed.
     */
    private LinearLayout frmoptional_fildes;
    private FrameLayout fbtncategory;
    private TextView flblcategory;
    private ImageButton catdelete;

    /**
     * Tap targets of the fixed filters. LoadFiltter shows or hides the two price rows according to
     * the saved category's price count; the other rows toggle a key in jsonfilter.
     */
    private FrameLayout fbtnprice1;
    private FrameLayout fbtnprice2;
    private FrameLayout fbtnshop;
    private FrameLayout fbtnlocation;
    private FrameLayout fbtnquickly;
    private FrameLayout fbtnoffer;
    private FrameLayout fbtnauction;
    private FrameLayout fbtnimage;
    private FrameLayout fbtnismony;
    private FrameLayout fbtnischat;
    private FrameLayout fbtnrequests;
    private FrameLayout fbtngifts;
    private FrameLayout fbtnhelps;

    /**
     * Labels of the fixed filters: green while the filter is set, dark gray once it is cleared.
     * LoadFiltter may replace the price labels' text with the category's own labels.
     */
    private TextView flblprice1;
    private TextView flblprice2;
    private TextView flblshop;
    private TextView flbllocation;
    private TextView flblquickly;
    private TextView flbloffer;
    private TextView flblauction;
    private TextView flblimage;
    private TextView flblismony;
    private TextView flblischat;
    private TextView flblrequests;
    private TextView flblgifts;
    private TextView flblhelps;

    /**
     * Each clear button is made visible when its filter is set and hidden when it is cleared. Its
     * handler removes the filter's keys and lowers config.isflter by one.
     */
    private ImageButton shopdelete;
    private ImageButton locationdelete;
    private ImageButton price1delete;
    private ImageButton price2delete;
    private ImageButton quicklydelete;
    private ImageButton offerdelete;
    private ImageButton auctiondelete;
    private ImageButton imagedelete;
    private ImageButton ismonydelete;
    private ImageButton ischatdelete;
    private ImageButton requestsdelete;
    private ImageButton giftsdelete;
    private ImageButton helpsdelete;

    private Button btnsetfillter;
    private Button btnclearfillter;
    /**
     * Last category returned by the picker (request code 1). Its fields are copied into
     * jsonfilter, so restoring a saved filter never needs this object.
     */
    private Category_filde category = new Category_filde();
    /**
     * Last place returned by the location picker (request code 2). Only its rowid and title are
     * copied into jsonfilter.
     */
    private place_filde place = new place_filde();
    /**
     * Raw response text describing the category's fields, or empty when none are loaded.
     * create_filter saves it to config.mdf and LoadFiltter parses it again, so it is kept exactly
     * as the server sent it.
     */
    private String dynamicfilde = "";

    /**
     * Parse of dynamicfilde, replaced each time rows are built; only its "Fildes" array is read.
     */
    private JSONObject jsonObject = new JSONObject();

    /**
     * Row labels in build order. Entry i belongs to element i of FildeDynamic and to entry i of
     * ballViewInstance, and onActivityResult and deleteitem reach rows only through that index.
     */
    private List<View> allViewInstance = new ArrayList<>();
    /**
     * Row clear buttons, indexed like allViewInstance. Their visibility doubles as each row's set
     * flag: handlers read it to decide whether config.isflter changes, for example when a category
     * change drops the rows.
     */
    private List<View> ballViewInstance = new ArrayList<>();

    /**
     * Copy of config.mkey that LoadFiltter takes before parsing it into jsonfilter.
     */
    private String tmpfilter = "";
    /**
     * Working filter that create_filter stores as text in config.mkey. A fixed filter is set while
     * its key exists, with value "1". Category, place and both price ranges keep their own keys.
     * "FildeDynamic" holds one {rowid, from, to} object per field row, where "-1" means unset.
     */
    private JSONObject jsonfilter = new JSONObject();

    /**
     * Index of the row last opened among the rows built by CreateDynamicFilde.
     */
    private int indexselect = 0;

    /**
     * The current FildeDynamic array, sent whole to each field popup as "arrayfillter". It is
     * reassigned whenever rows are built or a row's value changes.
     */
    private JSONArray jsonsend;
    private JSONObject optionsObj;

    /**
     * Timeouts in milliseconds for the field-list request: 10 s to connect and 15 s between reads.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    /**
     * Binds every view before LoadFiltter runs, because restoring a saved filter writes into these
     * labels and buttons. Listeners are attached afterwards and need no saved state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_fillter);

        // optional_fildes receives the generated rows. frmoptional_fildes, bound below, is the
        // container whose visibility shows or hides them.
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

        // setStatusBarColor exists only from API 21. The translucent flag is cleared and bar
        // backgrounds are enabled so that the green color is actually drawn.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorGreen));

        }

        // A non-empty config.mkey means an earlier create_filter saved a filter, so the screen is
        // redrawn from it. The text must carry the keys LoadFiltter reads, or parsing stops with a
        // toast.
        if(!config.mkey.equals(""))
        {
            LoadFiltter();
        }

        Button btnexit = (Button) findViewById(R.id.btnexit);

        // Closes without calling setResult, so the caller gets a cancelled result and config.mkey
        // keeps its earlier value. Changes already made to config.isflter and config.titlehomelist
        // on this screen stay in place.
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Besides the clear button, only this path writes config.mkey. Leaving the screen any
        // other way keeps the earlier saved filter.
        btnsetfillter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create_filter();
            }
        });

        // Request code 1. The chosen category comes back in onActivityResult as a serialized
        // Category_filde under "code".
        fbtncategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainFillter.this, CategoryReturn.class);
                startActivityForResult(intent, 1);
            }
        });

        // Removes the category and everything derived from it. The cat_name and price-label keys
        // stay in jsonfilter, but LoadFiltter reads them only while "cat" exists.
        catdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // FildeDynamic belongs to the category's field list. Keeping it would save row
                    // values with no rows left to show them.
                    jsonfilter.remove("cat");
                    jsonfilter.remove("FildeDynamic");
                    // An empty dynamicfilde makes create_filter store an empty config.mdf, so
                    // LoadFiltter skips rebuilding rows next time.
                    dynamicfilde = "";
                    viewProductLayout.removeAllViewsInLayout();
                    allViewInstance.clear();
                    // The fields set in the dropped rows no longer count as active filters.
                    for (View deleteoption : ballViewInstance) {
                        if (deleteoption.getVisibility() == View.VISIBLE) {
                            config.isflter -= 1;
                        }
                    }
                    ballViewInstance.clear();

                    catdelete.setVisibility(View.GONE);
                    // Returns the label to its placeholder text and the list title to its default,
                    // the same default the shop toggle and the clear button use.
                    flblcategory.setText("انتخاب دسته بندی");
                    config.titlehomelist = "همه آگهی ها";
                    flblcategory.setTextColor(getResources().getColor(R.color.colorgraydark));

                    // Hides the field section until another category is picked and its rows
                    // arrive.
                    frmoptional_fildes.setVisibility(View.GONE);
                    // config.isflter counts active filters. A filter adds one when it becomes set
                    // (setting it again adds none), each removal subtracts one, and the clear button
                    // is shown only when the count is non-zero.
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        });

        // Toggle in which the presence of "requests" marks the filter as set. Example: with the
        // filter unset and a count of 0, one tap puts "1" and the count becomes 1. A second tap
        // removes the key and returns the count to 0.
        fbtnrequests.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("requests"))
                    {
                        jsonfilter.remove("requests");

                        flblrequests.setTextColor(getResources().getColor(R.color.colorgraydark));
                        requestsdelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("requests", "1");

                        flblrequests.setTextColor(getResources().getColor(R.color.colorGreen));
                        requestsdelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Reachable only while the button is visible, that is while "requests" is set, so the
        // unconditional decrement matches the earlier increment.
        requestsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("requests");

                    flblrequests.setTextColor(getResources().getColor(R.color.colorgraydark));
                    requestsdelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle scheme as requests, for the "gifts" key.
        fbtngifts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("gifts"))
                    {
                        jsonfilter.remove("gifts");

                        flblgifts.setTextColor(getResources().getColor(R.color.colorgraydark));
                        giftsdelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("gifts", "1");

                        flblgifts.setTextColor(getResources().getColor(R.color.colorGreen));
                        giftsdelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "gifts". The button is visible only while the key is set.
        giftsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("gifts");

                    flblgifts.setTextColor(getResources().getColor(R.color.colorgraydark));
                    giftsdelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle scheme, for the "helps" key.
        fbtnhelps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("helps"))
                    {
                        jsonfilter.remove("helps");

                        flblhelps.setTextColor(getResources().getColor(R.color.colorgraydark));
                        helpsdelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("helps", "1");

                        flblhelps.setTextColor(getResources().getColor(R.color.colorGreen));
                        helpsdelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "helps". The button is visible only while the key is set.
        helpsdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("helps");

                    flblhelps.setTextColor(getResources().getColor(R.color.colorgraydark));
                    helpsdelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Toggles "tpost" and also switches config.titlehomelist between the default list title
        // and a shop title.
        fbtnshop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("tpost"))
                    {
                        jsonfilter.remove("tpost");

                        flblshop.setTextColor(getResources().getColor(R.color.colorgraydark));
                        shopdelete.setVisibility(View.GONE);
                        config.titlehomelist = "همه آگهی ها";
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("tpost", "1");

                        flblshop.setTextColor(getResources().getColor(R.color.colorGreen));
                        shopdelete.setVisibility(View.VISIBLE);
                        config.titlehomelist = "صفحه قاب مهربانی";
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "tpost" and restores the default list title with it.
        shopdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("tpost");

                    flblshop.setTextColor(getResources().getColor(R.color.colorgraydark));
                    shopdelete.setVisibility(View.GONE);
                    config.titlehomelist = "همه آگهی ها";
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Request code 2. The three string extras are passed as given, and the choice comes back
        // as a serialized place_filde under "code".
        fbtnlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainFillter.this, LocationSelect.class);
                intent.putExtra("param1","0");
                intent.putExtra("param2","0");
                intent.putExtra("param3","1");
                startActivityForResult(intent, 2);
            }
        });

        // Removes only "place". "place_title" stays, but LoadFiltter reads it only when "place"
        // exists.
        locationdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("place");

                    flbllocation.setTextColor(getResources().getColor(R.color.colorgraydark));
                    locationdelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Opens the price popup pre-filled with the current range, or with empty bounds and type
        // "1" when no range is set. The title passed is whatever the label shows, which
        // LoadFiltter may have taken from the category. The result returns with request code 3.
        fbtnprice1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    String fromprice = "";
                    if(jsonfilter.has("fromprice")){
                        fromprice = jsonfilter.getString("fromprice");

                    }

                    String toprice = "";
                    if(jsonfilter.has("toprice")){
                        toprice = jsonfilter.getString("toprice");
                    }

                    String typeadvertis = "1";
                    if(jsonfilter.has("typeadvertis")){
                        typeadvertis = jsonfilter.getString("typeadvertis");
                    }

                    Intent popup = new Intent(MainFillter.this,FillterPrice.class);

                    popup.putExtra("fromprice",fromprice);
                    popup.putExtra("toprice",toprice);
                    popup.putExtra("typeadvertis",typeadvertis);
                    popup.putExtra("title",flblprice1.getText().toString());

                    startActivityForResult(popup,3);

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // All three keys are removed together, because "fromprice" alone is what onActivityResult
        // and LoadFiltter test to decide whether the first range is set.
        price1delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("fromprice");
                    jsonfilter.remove("toprice");
                    jsonfilter.remove("typeadvertis");

                    flblprice1.setTextColor(getResources().getColor(R.color.colorgraydark));
                    price1delete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same popup as the first range, but backed by the _tow keys and request code 4. The
        // extras keep their unsuffixed names, so one popup serves both ranges.
        fbtnprice2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {

                    String fromprice = "";
                    if(jsonfilter.has("fromprice_tow")){
                        fromprice = jsonfilter.getString("fromprice_tow");

                    }

                    String toprice = "";
                    if(jsonfilter.has("toprice_tow")){
                        toprice = jsonfilter.getString("toprice_tow");
                    }

                    String typeadvertis = "1";
                    if(jsonfilter.has("typeadvertis_tow")){
                        typeadvertis = jsonfilter.getString("typeadvertis_tow");
                    }

                    Intent popup = new Intent(MainFillter.this,FillterPrice.class);

                    popup.putExtra("fromprice",fromprice);
                    popup.putExtra("toprice",toprice);
                    popup.putExtra("typeadvertis",typeadvertis);
                    popup.putExtra("title",flblprice2.getText().toString());

                    startActivityForResult(popup,4);

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears the second range's three keys; "fromprice_tow" is the key that marks this range
        // as set.
        price2delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("fromprice_tow");
                    jsonfilter.remove("toprice_tow");
                    jsonfilter.remove("typeadvertis_tow");

                    flblprice2.setTextColor(getResources().getColor(R.color.colorgraydark));
                    price2delete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Same toggle scheme, for the "quickly" key.
        fbtnquickly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("quickly"))
                    {
                        jsonfilter.remove("quickly");

                        flblquickly.setTextColor(getResources().getColor(R.color.colorgraydark));
                        quicklydelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("quickly", "1");

                        flblquickly.setTextColor(getResources().getColor(R.color.colorGreen));
                        quicklydelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "quickly". The button is visible only while the key is set.
        quicklydelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("quickly");

                    flblquickly.setTextColor(getResources().getColor(R.color.colorgraydark));
                    quicklydelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle scheme, for the "offer" key.
        fbtnoffer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("offer"))
                    {
                        jsonfilter.remove("offer");

                        flbloffer.setTextColor(getResources().getColor(R.color.colorgraydark));
                        offerdelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("offer", "1");

                        flbloffer.setTextColor(getResources().getColor(R.color.colorGreen));
                        offerdelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "offer". The button is visible only while the key is set.
        offerdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("offer");

                    flbloffer.setTextColor(getResources().getColor(R.color.colorgraydark));
                    offerdelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle scheme, for the "auction" key.
        fbtnauction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("auction"))
                    {
                        jsonfilter.remove("auction");

                        flblauction.setTextColor(getResources().getColor(R.color.colorgraydark));
                        auctiondelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("auction", "1");

                        flblauction.setTextColor(getResources().getColor(R.color.colorGreen));
                        auctiondelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "auction". The button is visible only while the key is set.
        auctiondelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("auction");

                    flblauction.setTextColor(getResources().getColor(R.color.colorgraydark));
                    auctiondelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle scheme, for the "image" key.
        fbtnimage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("image"))
                    {
                        jsonfilter.remove("image");

                        flblimage.setTextColor(getResources().getColor(R.color.colorgraydark));
                        imagedelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("image", "1");

                        flblimage.setTextColor(getResources().getColor(R.color.colorGreen));
                        imagedelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "image". The button is visible only while the key is set.
        imagedelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("image");

                    flblimage.setTextColor(getResources().getColor(R.color.colorgraydark));
                    imagedelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Same toggle scheme, for the "ismony" key.
        fbtnismony.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("ismony"))
                    {
                        jsonfilter.remove("ismony");

                        flblismony.setTextColor(getResources().getColor(R.color.colorgraydark));
                        ismonydelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("ismony", "1");

                        flblismony.setTextColor(getResources().getColor(R.color.colorGreen));
                        ismonydelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "ismony". The button is visible only while the key is set.
        ismonydelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("ismony");

                    flblismony.setTextColor(getResources().getColor(R.color.colorgraydark));
                    ismonydelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Same toggle scheme, for the "ischat" key.
        fbtnischat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    if(jsonfilter.has("ischat"))
                    {
                        jsonfilter.remove("ischat");

                        flblischat.setTextColor(getResources().getColor(R.color.colorgraydark));
                        ischatdelete.setVisibility(View.GONE);
                        config.isflter -= 1;
                    }
                    else
                    {
                        jsonfilter.put("ischat", "1");

                        flblischat.setTextColor(getResources().getColor(R.color.colorGreen));
                        ischatdelete.setVisibility(View.VISIBLE);
                        config.isflter += 1;
                    }

                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Clears "ischat". The button is visible only while the key is set.
        ischatdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try
                {
                    jsonfilter.remove("ischat");

                    flblischat.setTextColor(getResources().getColor(R.color.colorgraydark));
                    ischatdelete.setVisibility(View.GONE);
                    config.isflter -= 1;
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


        // Visibility is decided once, from the count as it stands when the screen opens. Toggling
        // filters afterwards does not show or hide this button.
        btnclearfillter = (Button) findViewById(R.id.btnclearfillter);

        if(config.isflter != 0){
            btnclearfillter.setVisibility(View.VISIBLE);
        }else{
            btnclearfillter.setVisibility(View.GONE);
        }

        btnclearfillter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try
                {
                    // Clearing empties the saved filter and the saved field description and resets
                    // the count and the list's title. The caller still gets "search" = "1", so it reloads without
                    // filters.
                    config.mkey = "";
                    config.mdf = "";
                    config.isflter = 0;
                    config.titlehomelist = "همه آگهی ها";

                    Intent intent = new Intent();
                    intent.putExtra("search", "1");
                    // This is the same reply create_filter sends, but it is sent with the saved
                    // filter already emptied.
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        });


    }

    /**
     * Each block handles one request code and acts only on RESULT_OK with extras present. data is
     * used before any null check, so an OK result must always carry an Intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == Activity.RESULT_OK && requestCode == 1) {

            Bundle extras = data.getExtras();
            if (extras != null) {
                category = (Category_filde) extras.getSerializable("code");

                flblcategory.setText("دسته ی " + category.title);
                config.titlehomelist = category.title;
                flblcategory.setTextColor(getResources().getColor(R.color.colorGreen));

                catdelete.setVisibility(View.VISIBLE);
                // Counts the category only when none was set before, so replacing one category
                // with another leaves the count unchanged. Example: a count of 2 becomes 3 on the
                // first pick and stays 3 on a second pick.
                if (!jsonfilter.has("cat")) {
                    config.isflter += 1;
                }

                try
                {
                    // The category's name, price labels and price count are copied so LoadFiltter
                    // can redraw the screen from jsonfilter alone on the next visit.
                    jsonfilter.put("cat",category.rowid);
                    jsonfilter.put("cat_name",category.title);
                    jsonfilter.put("cat_labelprice_one",category.labelprice_one);
                    jsonfilter.put("cat_labelprice_two",category.labelprice_two);
                    jsonfilter.put("cat_count_price",category.count_price);
                    // Loads the category's fields (and PopupFillter behind them). Rows of an earlier pick go first.
                    viewProductLayout.removeAllViewsInLayout();
                    allViewInstance.clear();
                    // The fields set in the dropped rows no longer count as active filters.
                    for (View deleteoption : ballViewInstance) {
                        if (deleteoption.getVisibility() == View.VISIBLE) {
                            config.isflter -= 1;
                        }
                    }
                    ballViewInstance.clear();
                    // The task posts the category's rowid. Its onPostExecute builds the new rows
                    // and a fresh FildeDynamic, which drops values chosen for any earlier
                    // category.
                    new getdaynamicfildeTask().execute(category.rowid);
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 2) {

            Bundle extras = data.getExtras();
            if (extras != null) {
                place = (place_filde) extras.getSerializable("code");

                flbllocation.setText("محله ی " + place.title);
                flbllocation.setTextColor(getResources().getColor(R.color.colorGreen));
                locationdelete.setVisibility(View.VISIBLE);
                // Like the category, the place adds to the count only when none was set before.
                if (!jsonfilter.has("place")) {
                    config.isflter += 1;
                }

                try
                {
                    // The title is kept next to the rowid so LoadFiltter can redraw the label
                    // without the place_filde object.
                    jsonfilter.put("place",place.rowid);
                    jsonfilter.put("place_title",place.title);
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }
        if (resultCode == Activity.RESULT_OK && requestCode == 3) {

            Bundle extras = data.getExtras();
            if (extras != null) {

                try
                {
                    // A range counts once, so a later edit of an existing range only overwrites
                    // its three values.
                    if (!jsonfilter.has("fromprice")) {
                        config.isflter += 1;
                    }
                    // Stores the strings the popup returned under the unsuffixed keys of the first
                    // range.
                    jsonfilter.put("fromprice",extras.getString("fromprice"));
                    jsonfilter.put("toprice",extras.getString("toprice"));
                    jsonfilter.put("typeadvertis",extras.getString("typeadvertis"));

                    flblprice1.setTextColor(getResources().getColor(R.color.colorGreen));
                    price1delete.setVisibility(View.VISIBLE);
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }
            }
        }

        if (resultCode == Activity.RESULT_OK && requestCode == 4) {

            Bundle extras = data.getExtras();
            if (extras != null) {

                try
                {
                    if (!jsonfilter.has("fromprice_tow")) {
                        config.isflter += 1;
                    }
                    // The popup answers with unsuffixed names, and these lines store them under
                    // the _tow keys of the second range.
                    jsonfilter.put("fromprice_tow",extras.getString("fromprice"));
                    jsonfilter.put("toprice_tow",extras.getString("toprice"));
                    jsonfilter.put("typeadvertis_tow",extras.getString("typeadvertis"));

                    flblprice2.setTextColor(getResources().getColor(R.color.colorGreen));
                    price2delete.setVisibility(View.VISIBLE);
                }
                catch (Exception ex)
                {
                    Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                }

            }
        }

        // Result of a field popup. Nothing changes unless at least one bound is non-empty; each
        // non-empty bound replaces the stored one and an empty bound keeps it. Example: row 2
        // holds from "-1" and to "-1", and a return of from "100", to "" leaves from "100", to
        // "-1".
        if (resultCode == Activity.RESULT_OK && requestCode == 5) {

            Bundle extras = data.getExtras();
            if (extras != null) {

                try
                {

                    if(!extras.getString("from").equals("") || !extras.getString("to").equals("")){

                        JSONArray mjsonarray3 = jsonfilter.getJSONArray("FildeDynamic");

                        // The index is the string that the row put into the popup's "index" extra,
                        // returned unchanged. It selects the same element in FildeDynamic and in
                        // both view lists; a non-numeric value throws and is caught below.
                        int itemindex = Integer.valueOf(extras.getString("index"));

                        JSONObject objToReplace = mjsonarray3.getJSONObject(Integer.valueOf(extras.getString("index")));
                        objToReplace.put("rowid", extras.getString("rowid"));

                        if(!extras.getString("from").equals("")) {
                            objToReplace.put("from", extras.getString("from"));
                        }
                        if(!extras.getString("to").equals(""))
                        {
                            objToReplace.put("to", extras.getString("to"));
                        }

                        mjsonarray3.put(Integer.valueOf(extras.getString("index")), objToReplace);

                        // Writing the array back, and into jsonsend, keeps the next popup's
                        // "arrayfillter" and create_filter's output in step with this change.
                        jsonfilter.put("FildeDynamic", mjsonarray3);

                        jsonsend = mjsonarray3;

                        // The clear button's visibility tells whether the row was already set, so
                        // editing a row that is already set does not count it twice.
                        if (ballViewInstance.get(itemindex).getVisibility() != View.VISIBLE) {
                            config.isflter += 1;
                        }
                        ((TextView)allViewInstance.get(itemindex)).setTextColor(getResources().getColor(R.color.colorGreen));
                        ballViewInstance.get(itemindex).setVisibility(View.VISIBLE);

                    }

                }
                catch (Exception ex)
                {
                    // The "main" suffix separates these failures from the row-click toasts, which
                    // show the bare exception text.
                    Toast.makeText(MainFillter.this,ex.toString() + "main", Toast.LENGTH_SHORT).show();
                }
            }
        }

    }

    /**
     * Wraps the context so Calligraphy can apply fonts to inflated views, then installs MultiDex
     * for this context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Converts dp to pixels by the display density and drops the fraction. Example: at density
     * 2.75, 20 dp gives 55 px and 35 dp gives 96 px (96.25 truncated).
     */
    private int todp(Integer dp) {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (dp * scale);
    }

    /**
     * Fetches the field list for one category. doInBackground posts "cat" and returns the response
     * body, or on failure an exception text or "unsuccessful". onPostExecute stores whatever it
     * got in dynamicfilde and builds rows from it, so a failure shows up as CreateDynamicFilde's
     * "NONE" toast.
     */
    private class getdaynamicfildeTask extends AsyncTask<String, String, String> {

        /**
         * Connection state for a single task instance, which AsyncTask allows to execute only
         * once.
         */
        URL url = null;
        HttpURLConnection conn;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... query) {
            try {

                // config.path is the server base to which the endpoint path is appended.
                String urlserver = config.path + "api/Get_DaynamicFilde_Fillter.php";
                url = new URL(urlserver);

            } catch (MalformedURLException e) {
                e.printStackTrace();
                return e.toString();
            }
            try {
                // Setup HttpURLConnection to send and receive data
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");

                // setDoInput and setDoOutput to true as we send and recieve data
                conn.setDoInput(true);
                conn.setDoOutput(true);

                // With an empty category id, no body is written and connect is not called here.
                // getResponseCode below then opens the connection itself, and the POST goes out
                // without a cat parameter.
                if(query[0].isEmpty()) {
                }
                else {

                    // Builds a form-encoded body. For rowid "12" it is cat=12, with any special
                    // characters percent-encoded.
                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("cat", query[0]);
                    String query_to_php = builder.build().getEncodedQuery();
                    // Write parameters to the request body
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

                    writer.write(query_to_php);
                    writer.flush();
                    writer.close();
                    os.close();
                    // Connect to the server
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
                    BufferedReader reader = new BufferedReader(new InputStreamReader(input));
                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops line breaks, so a multi-line body is joined without them; the
                    // later JSON parse does not need them.
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    // Pass data to onPostExecute method
                    return (result.toString());
                } else {
                    // Any status other than 200 yields "unsuccessful", which later fails to parse
                    // as a field list.
                    return ("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs once the response has been read or has failed. Earlier returns in the setup
                // steps skip it.
                conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Logs the raw result, including failure texts.
            Log.i("MainActivity", result);

            // Assigned before CreateDynamicFilde runs, because that method parses this field
            // rather than taking an argument. The container is shown even when the parse fails.
            dynamicfilde = result;
            CreateDynamicFilde();
            frmoptional_fildes.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears one field row: from and to go back to "-1", the unset marker LoadFiltter tests, and
     * the label and clear button return to the unset look. It is called only from that row's clear
     * button, which is visible only while the row is set, so each decrement pairs with an earlier
     * increment.
     */
    private void deleteitem(int itemindex){
        try
        {
            JSONArray mjsonarray3 = jsonfilter.getJSONArray("FildeDynamic");

            JSONObject objToReplace = mjsonarray3.getJSONObject(itemindex);

            objToReplace.put("from", "-1");
            objToReplace.put("to", "-1");

            mjsonarray3.put(itemindex, objToReplace);

            jsonfilter.put("FildeDynamic", mjsonarray3);

            jsonsend = mjsonarray3;

            ((TextView) allViewInstance.get(itemindex)).setTextColor(getResources().getColor(R.color.colorgraydark));
            ballViewInstance.get(itemindex).setVisibility(View.GONE);
            config.isflter -= 1;

        }
        catch (JSONException ex)
        {
            // A missing FildeDynamic or a bad index ends up here, and the row is left as it was.
            Toast.makeText(MainFillter.this,"NONE", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Expects dynamicfilde to hold an object whose "Fildes" array lists fields with "rowid" and
     * "title". Rows and list entries are appended, so callers clear viewProductLayout and both
     * view lists first, as onActivityResult does. A fresh FildeDynamic with every bound at "-1"
     * then replaces any earlier one.
     */
    public void CreateDynamicFilde() {

        // Layout objects shared by every row: a 20 dp image slot, a 30 dp clear button, and a
        // full-width label with 35 dp margins on each side, all stacked inside the row's
        // FrameLayout.
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(todp(20),todp(20));
        lp2.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(todp(30),todp(30));
        lp3.gravity = Gravity.CENTER_VERTICAL;

        LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp5.leftMargin = todp(35);
        lp5.rightMargin = todp(35);

        // The label font is read from assets once per call and shared by all rows.
        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");

        try {

            JSONArray jsonsend2 = new JSONArray();

            jsonObject = new JSONObject(dynamicfilde);
            JSONArray jsonArray = jsonObject.getJSONArray("Fildes");

            for(int i=0;i<jsonArray.length();i++){

                final JSONObject eachData = jsonArray.getJSONObject(i);
                // The same object goes into the new array below, so later edits through
                // FildeDynamic in onActivityResult also appear in the "fillter" extra this row
                // sends.
                final JSONObject Additional = new JSONObject();

                Additional.put("rowid", eachData.getString("rowid"));
                Additional.put("from", "-1");
                Additional.put("to", "-1");

                jsonsend2.put(Additional);

                FrameLayout mframe = new FrameLayout(this);
                mframe.setBackgroundResource(R.drawable.border_bottom);
                mframe.setPadding(0,todp(15),0,todp(15));

                ImageView mimageview = new ImageView(this);
                mimageview.setLayoutParams(lp2);
                mframe.addView(mimageview);

                // Starts hidden. Its visibility is what marks the row as set for onActivityResult
                // and deleteitem.
                final ImageButton mButtonClear = new ImageButton(this);
                mButtonClear.setLayoutParams(lp3);
                mButtonClear.setVisibility(View.GONE);
                mButtonClear.setBackgroundResource(R.drawable.ic_clear_black_24dp1);

                // Captured by both listeners; it is the row's position in FildeDynamic and in the
                // two view lists.
                final int indexobj = i;

                mButtonClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try
                        {
                            deleteitem(indexobj);
                        }
                        catch (Exception ex)
                        {
                            Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                mframe.addView(mButtonClear);

                final TextView mlbl = new TextView(this);
                mlbl.setTypeface(tf);
                mlbl.setLayoutParams(lp5);
                mlbl.setText(eachData.getString("title"));
                mlbl.setTextColor(getResources().getColor(R.color.colorgraydark));

                mframe.addView(mlbl);

                mframe.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try
                        {

                            // Sends the row's current values, its field definition, the whole
                            // value array and the index as a string. The popup's reply arrives as
                            // request code 5.
                            Intent popup = new Intent(MainFillter.this,PopupFillter.class);
                            popup.putExtra("fillter",Additional.toString());
                            popup.putExtra("filde",eachData.toString());
                            popup.putExtra("arrayfillter",jsonsend.toString());
                            popup.putExtra("title",eachData.getString("title"));
                            popup.putExtra("index",String.valueOf(indexobj));

                            indexselect = indexobj;

                            startActivityForResult(popup,5);

                        }
                        catch (Exception ex)
                        {
                            Toast.makeText(MainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                // Added in the same order as jsonsend2, so index i points at the same row
                // everywhere.
                allViewInstance.add(mlbl);
                ballViewInstance.add(mButtonClear);

                viewProductLayout.addView(mframe);

            }

            // Replaces any earlier FildeDynamic, so values set for a previous category's fields
            // are dropped.
            jsonfilter.put("FildeDynamic", jsonsend2);

            jsonsend = jsonsend2;

        } catch (JSONException e) {
            // On a parse failure, rows built before the bad element stay on screen, but
            // FildeDynamic and jsonsend are not updated.
            Toast.makeText(MainFillter.this,"NONE", Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Saves the filter as JSON text with the raw field list beside it. Both are needed, because
     * LoadFiltter pairs element i of FildeDynamic with element i of the field list.
     */
    private void create_filter(){

        try
        {

            config.mkey = jsonfilter.toString();
            config.mdf = dynamicfilde;


            Intent intent = new Intent();
            intent.putExtra("search", "1");
            setResult(Activity.RESULT_OK, intent);
            finish();

        }
        catch (Exception ex)
        {
            Toast.makeText(MainFillter.this,ex.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Redraws the screen from config.mkey and config.mdf, setting labels, clear buttons and rows.
     * It leaves config.isflter alone, since that count already includes these filters from when
     * they were set.
     */
    private void LoadFiltter(){

        dynamicfilde = config.mdf;
        tmpfilter = config.mkey;

        try
        {

            // Any JSON failure from here on stops the restore at that point and shows "NONE".
            // Views updated before the failure keep their new state.
            jsonfilter = new JSONObject(tmpfilter);

            if(jsonfilter.has("cat"))
            {
                flblcategory.setText("دسته ی " + jsonfilter.getString("cat_name"));
                flblcategory.setTextColor(getResources().getColor(R.color.colorGreen));
                catdelete.setVisibility(View.VISIBLE);

                config.titlehomelist = jsonfilter.getString("cat_name");

                // An empty label from the category falls back to the generic price text; otherwise
                // the label gets a prefix.
                if(jsonfilter.getString("cat_labelprice_one").equals(""))
                {
                    flblprice1.setText("تعیین قیمت");

                }else{
                    flblprice1.setText("تعیین " + jsonfilter.getString("cat_labelprice_one"));
                }

                if(jsonfilter.getString("cat_labelprice_two").equals(""))
                {
                    flblprice2.setText("تعیین قیمت");

                }else{
                    flblprice2.setText("تعیین " + jsonfilter.getString("cat_labelprice_two"));
                }

                // cat_count_price decides how many price rows show: "0" shows none, "1" only the
                // first, "2" both. Any other value leaves the layout's own visibility.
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

            if(jsonfilter.has("tpost"))
            {
                // Putting "1" again normalises whatever value the saved key held; the toggles
                // depend only on the key being present.
                jsonfilter.put("tpost","1");
                flblshop.setTextColor(getResources().getColor(R.color.colorGreen));
                shopdelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("place"))
            {
                flbllocation.setText("محله ی " + jsonfilter.getString("place_title"));
                flbllocation.setTextColor(getResources().getColor(R.color.colorGreen));
                locationdelete.setVisibility(View.VISIBLE);
            }

            // Each price range is drawn as set based only on its "fromprice" or "fromprice_tow"
            // key.
            if(jsonfilter.has("fromprice"))
            {
                flblprice1.setTextColor(getResources().getColor(R.color.colorGreen));
                price1delete.setVisibility(View.VISIBLE);
            }
            if(jsonfilter.has("fromprice_tow"))
            {
                flblprice2.setTextColor(getResources().getColor(R.color.colorGreen));
                price2delete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("quickly"))
            {
                jsonfilter.put("quickly","1");
                flblquickly.setTextColor(getResources().getColor(R.color.colorGreen));
                quicklydelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("requests"))
            {
                jsonfilter.put("requests","1");
                flblrequests.setTextColor(getResources().getColor(R.color.colorGreen));
                requestsdelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("gifts"))
            {
                jsonfilter.put("gifts","1");
                flblgifts.setTextColor(getResources().getColor(R.color.colorGreen));
                giftsdelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("helps"))
            {
                jsonfilter.put("helps","1");
                flblhelps.setTextColor(getResources().getColor(R.color.colorGreen));
                helpsdelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("offer"))
            {
                jsonfilter.put("offer","1");
                flbloffer.setTextColor(getResources().getColor(R.color.colorGreen));
                offerdelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("auction"))
            {
                jsonfilter.put("auction","1");
                flblauction.setTextColor(getResources().getColor(R.color.colorGreen));
                auctiondelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("image"))
            {
                jsonfilter.put("image","1");
                flblimage.setTextColor(getResources().getColor(R.color.colorGreen));
                imagedelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("ismony"))
            {
                jsonfilter.put("ismony","1");
                flblismony.setTextColor(getResources().getColor(R.color.colorGreen));
                ismonydelete.setVisibility(View.VISIBLE);
            }

            if(jsonfilter.has("ischat"))
            {
                jsonfilter.put("ischat","1");
                flblischat.setTextColor(getResources().getColor(R.color.colorGreen));
                ischatdelete.setVisibility(View.VISIBLE);
            }

            // Rows are rebuilt only when a field list was saved. Element i of "Fildes" is paired
            // with element i of FildeDynamic, so the saved array must be present and at least as
            // long, or a JSONException stops the rebuild.
            if (!dynamicfilde.equals("")) {

                viewProductLayout.removeAllViewsInLayout();
                allViewInstance.clear();

                frmoptional_fildes.setVisibility(View.VISIBLE);

                LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(todp(20),todp(20));
                lp2.gravity = Gravity.CENTER_VERTICAL;

                LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(todp(30),todp(30));
                lp3.gravity = Gravity.CENTER_VERTICAL;

                LinearLayout.LayoutParams lp5 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lp5.leftMargin = todp(35);
                lp5.rightMargin = todp(35);

                Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");

                JSONArray jsonsend2 = new JSONArray();

                jsonObject = new JSONObject(dynamicfilde);
                JSONArray jsonArray = jsonObject.getJSONArray("Fildes");
                JSONArray jsonArray2 = jsonfilter.getJSONArray("FildeDynamic");

                for (int i = 0; i < jsonArray.length(); i++) {

                    final JSONObject eachData = jsonArray.getJSONObject(i);
                    JSONObject eachData2 = jsonArray2.getJSONObject(i);

                    final JSONObject Additional = new JSONObject();
                    Additional.put("rowid", eachData.getString("rowid"));
                    // Restores the saved bounds in place of the "-1" defaults that
                    // CreateDynamicFilde uses.
                    Additional.put("from", eachData2.getString("from"));
                    Additional.put("to", eachData2.getString("to"));

                    jsonsend2.put(Additional);

                    FrameLayout mframe = new FrameLayout(this);
                    mframe.setBackgroundResource(R.drawable.border_bottom);
                    mframe.setPadding(0, todp(15), 0, todp(15));

                    ImageView mimageview = new ImageView(this);
                    mimageview.setLayoutParams(lp2);
                    mframe.addView(mimageview);

                    final ImageButton mButtonClear = new ImageButton(this);
                    mButtonClear.setLayoutParams(lp3);
                    mButtonClear.setVisibility(View.GONE);
                    mButtonClear.setBackgroundResource(R.drawable.ic_clear_black_24dp1);

                    final int indexobj = i;

                    mButtonClear.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                deleteitem(indexobj);
                            } catch (Exception ex) {
                                Toast.makeText(MainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    mframe.addView(mButtonClear);

                    final TextView mlbl = new TextView(this);
                    mlbl.setTypeface(tf);
                    mlbl.setLayoutParams(lp5);
                    mlbl.setText(eachData.getString("title"));
                    mlbl.setTextColor(getResources().getColor(R.color.colorgraydark));

                    mframe.addView(mlbl);

                    // A row whose saved from differs from "-1" gets the set look. The clear
                    // button's visibility set here is what onActivityResult and deleteitem later
                    // read as the row's set flag.
                    if (!eachData2.getString("from").equals("-1")) {
                        mlbl.setTextColor(getResources().getColor(R.color.colorGreen));
                        mButtonClear.setVisibility(View.VISIBLE);
                    }

                    // Same index as indexobj; this listener does not update indexselect.
                    final int indexfilde = i;

                    mframe.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {

                                Intent popup = new Intent(MainFillter.this, PopupFillter.class);
                                popup.putExtra("fillter", Additional.toString());
                                popup.putExtra("filde", eachData.toString());
                                popup.putExtra("arrayfillter", jsonsend.toString());
                                popup.putExtra("title", eachData.getString("title"));

                                popup.putExtra("index", String.valueOf(indexfilde));

                                startActivityForResult(popup, 5);

                            } catch (Exception ex) {
                                Toast.makeText(MainFillter.this, ex.toString(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                    allViewInstance.add(mlbl);
                    ballViewInstance.add(mButtonClear);

                    viewProductLayout.addView(mframe);
                }

                // The rebuilt array replaces the saved one, so it holds the same objects that the
                // row listeners captured.
                jsonfilter.put("FildeDynamic", jsonsend2);
                jsonsend = jsonsend2;


            }

        }
        catch (JSONException e) {
            Toast.makeText(MainFillter.this,"NONE", Toast.LENGTH_SHORT).show();
        }

    }

}
