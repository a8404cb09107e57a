/*
 * Screen where the user sets up an alert for advertisements: they pick a category and a place in
 * two child screens, fill in price and contact fields, and answer extra fields whose layout the
 * server sends for each category. On start it opens the category picker. The chosen category's
 * rowid is posted by getdaynamicfildeTask, and CreateDynamicFilde turns the JSON reply into
 * spinners, radio groups and text boxes. Those views are kept in allViewInstance and
 * toallViewInstance at the same index as their entry in the parsed "Fildes" array, and
 * synkAdapter, vali_daynamicfrom and getDataFromDynamicViews all read them by that index. On
 * submit, registeralert runs validationform, gathers everything into one JSON object and posts it
 * through getsendalertTask, which closes the screen when the reply's status is not "0".
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.category.Category_filde;
import ir.draralia.magic.ghab.components.categoryalert.CategoryReturnAlert;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.place_filde;
import ir.draralia.magic.ghab.sql.SpinnerCustomAdapter;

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
 * onActivityResult must set both category and place before registeralert runs, because
 * validationform and registeralert read their fields directly. Every red error marker follows one
 * layout rule: the marked container's child at index 0 is a hidden error label, and marking a
 * field makes that label visible.
 */
public class AlertAdvertisRegister extends AppCompatActivity {


    /**
     * Limits in milliseconds for both HTTP tasks: 10 s to open the connection and 15 s to wait for
     * data.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    /**
     * Maps each dynamic field's title to its chosen value. vali_daynamicfrom rebuilds it from
     * scratch, and getDataFromDynamicViews rebuilds it again. It is not put into the posted data.
     */
    private JSONObject optionsObj;
    private ScrollView scrolling;
    private Spinner typeadvertis;
    private Spinner typeadvertis_two;
    private LinearLayout viewProductLayout;
    private LinearLayout frmprice;
    private LinearLayout frmprice_two;
    private LinearLayout boxprice;
    private LinearLayout boxprice_tow;
    private LinearLayout addotherfrom;
    private LinearLayout frmlocation;
    /**
     * Titles shown in both price-type spinners. typeadvertisId holds the id for the same position,
     * so position 0 (the prompt) maps to "0" and position 1 maps to "1". Id "1" is the only one
     * that shows a price box and makes validationform ask for a price.
     */
    private String[] typeadvertisTitle = {"لطفا انتخاب کنید.", "مقطوع (به تومان)", "مجانی", "توافقی", "معاوضه"};
    private String[] typeadvertisId = {"0", "1", "2", "3", "4"};
    private Button btncat;
    private Button btnlocation;
    private Category_filde category;
    private place_filde place;
    /**
     * Raw reply text of getdaynamicfildeTask; CreateDynamicFilde parses it.
     */
    private String dynamicfilde = "";
    /**
     * Field schema last parsed by CreateDynamicFilde. Until a reply has been parsed it has no
     * "Fildes" key, so every reader that calls getJSONArray("Fildes") throws a JSONException and
     * ends up in its catch block.
     */
    private JSONObject jsonObject = new JSONObject();
    /**
     * Holds one input view per field, at the field's index in "Fildes": a Spinner for type 1, a
     * RadioGroup for type 3 and an EditText for type 2. toallViewInstance holds the upper-bound
     * view at the same index. A field with no range still gets an unshown placeholder there, so
     * both lists stay the same length.
     */
    private List<View> allViewInstance = new ArrayList<View>();
    private List<View> toallViewInstance = new ArrayList<View>();

    private Integer inx_img_upload = 0;
    private String return_rowid = "";
    private String Current_f_up = "";
    private Boolean upload_finish = false;


    /**
     * Finds the fixed views and sets up the two price-type spinners. It then opens the category
     * picker at once, because the dynamic fields and the location step appear only after a
     * category is chosen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_alert_advertis_register);
        viewProductLayout = (LinearLayout) findViewById(R.id.optional_fildes);
        btncat = (Button) findViewById(R.id.btncategory);
        btnlocation = (Button) findViewById(R.id.btnlocation);
        frmprice_two = (LinearLayout) findViewById(R.id.frmprice_two);
        frmprice = (LinearLayout) findViewById(R.id.frmprice);
        boxprice_tow = (LinearLayout) findViewById(R.id.boxprice_tow);
        boxprice = (LinearLayout) findViewById(R.id.boxprice);
        addotherfrom = (LinearLayout) findViewById(R.id.addotherfrom);
        frmlocation = (LinearLayout) findViewById(R.id.frmlocation);
        scrolling = (ScrollView) findViewById(R.id.scrolling);

        typeadvertis = (Spinner) findViewById(R.id.typeadvertis);
        SpinnerCustomAdapter customAdapter = new SpinnerCustomAdapter(this.getApplicationContext(), typeadvertisTitle, typeadvertisId);
        typeadvertis.setAdapter(customAdapter);
        // Starts at position 1, whose id is "1", so the first price box is visible before the user
        // touches the spinner.
        typeadvertis.setSelection(1);
        typeadvertis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // The price box is shown only for id "1". The prompt and the other price types
                // hide it.
                if (typeadvertisId[position].equals("1")) {
                    boxprice.setVisibility(View.VISIBLE);
                } else {
                    boxprice.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Second price-type spinner, built the same way and driving boxprice_tow. validationform
        // checks it only when the category's count_price is "2".
        typeadvertis_two = (Spinner) findViewById(R.id.typeadvertis_two);
        SpinnerCustomAdapter customAdapter_two = new SpinnerCustomAdapter(this.getApplicationContext(), typeadvertisTitle, typeadvertisId);
        typeadvertis_two.setAdapter(customAdapter_two);
        typeadvertis_two.setSelection(1);
        typeadvertis_two.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                if (typeadvertisId[position].equals("1")) {
                    boxprice_tow.setVisibility(View.VISIBLE);
                } else {
                    boxprice_tow.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Request code 1 sends the result to the category branch of onActivityResult; showcatalert
        // uses the same code.
        Intent mainintent = new Intent(this, CategoryReturnAlert.class);
        startActivityForResult(mainintent, 1);
    }

    /**
     * Wraps the base context with Calligraphy so inflated views use its font handling, and
     * installs MultiDex for this context.
     */
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    /**
     * Click handler that reopens the category picker. A new choice clears and rebuilds every
     * dynamic field.
     */
    public void showcatalert(View v) {
        Intent mainintent = new Intent(this, CategoryReturnAlert.class);
        startActivityForResult(mainintent, 1);
    }

    /**
     * Click handler for the place picker; request code 2 sends its result to the place branch of
     * onActivityResult.
     */
    public void showlocationalert(View v) {
        Intent mainintent = new Intent(this, LocationSelect.class);
        startActivityForResult(mainintent, 2);
    }

    /**
     * Both pickers return their choice as a Serializable under the extra "code". A result other
     * than RESULT_OK, or an intent without extras, changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && requestCode == 1) {
            Bundle Bun = data.getExtras();
            if (Bun != null) {
                category = (Category_filde) Bun.getSerializable("code");
                btncat.setText(category.title);

                TextView labelprice_one = (TextView) findViewById(R.id.labelprice_one);
                TextView labelprice_two = (TextView) findViewById(R.id.labelprice_two);
                // An empty label from the category falls back to the default price caption; the
                // second label follows the same rule.
                if (!category.labelprice_one.equals("")) {
                    labelprice_one.setText(category.labelprice_one);
                } else {
                    labelprice_one.setText("قیمت");
                }

                if (!category.labelprice_two.equals("")) {
                    labelprice_two.setText(category.labelprice_two);
                } else {
                    labelprice_two.setText("قیمت");
                }

                // count_price says how many price blocks the category uses: "0" hides both, "1"
                // shows the first and "2" shows both. Any other value leaves the blocks as they
                // were.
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
                // The old field views and both index lists are emptied before the new request.
                // This way the views that CreateDynamicFilde adds start again at index 0 and line
                // up with the new "Fildes" array.
                viewProductLayout.removeAllViewsInLayout();
                allViewInstance.clear();
                toallViewInstance.clear();
                // The fields arrive asynchronously. Until onPostExecute builds them, jsonObject
                // still holds whatever schema was parsed before, while the view lists are already
                // empty.
                new getdaynamicfildeTask().execute(category.rowid);
                // The location step becomes visible only after a category is chosen; addotherfrom
                // is shown only after a place is chosen.
                frmlocation.setVisibility(View.VISIBLE);
            }
        }

        if (resultCode == RESULT_OK && requestCode == 2) {
            Bundle Bun = data.getExtras();
            if (Bun != null) {
                place = (place_filde) Bun.getSerializable("code");
                // The button shows the place's parent title and its own title, separated by a
                // comma.
                btnlocation.setText(place.titleparent + " , " + place.title);
                addotherfrom.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * Converts dp to pixels by multiplying by the screen density and truncating. At density 1.5,
     * todp(15) gives 22.5, which is returned as 22.
     */
    private int todp(Integer n) {
        return (int) (n * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds one block for each entry of "Fildes": a hidden required-field label at child 0, a
     * title at child 1, then the inputs. A field with "isreng" "1" gets a from input and a to
     * input, each in its own FrameLayout beside a caption; any other field gets one input placed
     * directly in the block. Types 1, 2 and 3 add the block to viewProductLayout and add their
     * views to both index lists. A field of another type adds nothing, so later indexes would no
     * longer match. A JSONException stops the loop and shows its message as a toast; blocks
     * already added stay on screen.
     */
    public void CreateDynamicFilde() {
        LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        llparams.rightMargin = todp(15);
        llparams.leftMargin = todp(15);

        LinearLayout.LayoutParams tv_titeparms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        tv_titeparms.bottomMargin = todp(5);

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");

        // Caption params make the caption 100 dp wide and right-aligned. prm reserves a 100 dp
        // right margin, so an input placed with it sits beside the caption rather than over it.
        FrameLayout.LayoutParams prm_txt = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        prm_txt.gravity = Gravity.RIGHT;
        prm_txt.width = todp(100);

        FrameLayout.LayoutParams prm = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        prm.setMargins(0, 0, todp(100), 0);


        // The reply is parsed into the jsonObject field, which is the schema that synkAdapter and
        // the validators read later.
        String response = this.dynamicfilde;
        try {
            jsonObject = new JSONObject(response);
            JSONArray partickle = jsonObject.getJSONArray("Fildes");
            for (int i = 0; i < partickle.length(); i++) {
                final JSONObject ojb = partickle.getJSONObject(i);


                // Each field block spans the width minus 15 dp on each side and has a
                // bottom-border background.
                LinearLayout parentLinearLayput = new LinearLayout(this);
                parentLinearLayput.setOrientation(LinearLayout.VERTICAL);
                parentLinearLayput.setBackgroundResource(R.drawable.border_bottom);
                parentLinearLayput.setLayoutParams(llparams);
                parentLinearLayput.setPadding(todp(8), todp(20), todp(8), todp(20));


                // Must stay the block's first child, because the validators show vg.getChildAt(0)
                // as this block's error message.
                TextView required = new TextView(this);
                required.setText("وارد کردن این فیلد اجباری است.");
                required.setTypeface(font);
                required.setTextColor(getResources().getColor(R.color.colorrednrmal));
                required.setVisibility(View.GONE);


                parentLinearLayput.addView(required);


                TextView title = new TextView(this);
                title.setText(ojb.getString("title"));
                title.setLayoutParams(tv_titeparms);
                title.setTypeface(font);
                parentLinearLayput.addView(title);


                FrameLayout fvatt_btn_from = new FrameLayout(this);
                FrameLayout fvatt_btn_to = new FrameLayout(this);

                // Range layout: frm_parent stacks the from frame and the to frame. An input inside
                // one of them is therefore three parents below the block, which is the depth the
                // validators climb with getParent() three times.
                if (ojb.getString("isreng").equals("1")) {
                    LinearLayout frm_parent = new LinearLayout(this);
                    frm_parent.setOrientation(LinearLayout.VERTICAL);

                    fvatt_btn_from.setLayoutParams(llparams);
                    fvatt_btn_from.setForegroundGravity(Gravity.RIGHT);
                    TextView tv_from = new TextView(this);
                    tv_from.setText("حداقل");
                    tv_from.setLayoutParams(prm_txt);
                    tv_from.setTypeface(font);
                    tv_from.setGravity(Gravity.RIGHT);
                    fvatt_btn_from.addView(tv_from);

                    fvatt_btn_from.setLayoutParams(llparams);
                    fvatt_btn_from.setForegroundGravity(Gravity.RIGHT);
                    TextView tv_to = new TextView(this);
                    tv_to.setText("حداکثر");
                    tv_to.setLayoutParams(prm_txt);
                    tv_to.setTypeface(font);
                    tv_to.setGravity(Gravity.RIGHT);
                    fvatt_btn_to.addView(tv_to);

                    frm_parent.addView(fvatt_btn_from);
                    frm_parent.addView(fvatt_btn_to);

                    parentLinearLayput.addView(frm_parent);
                }


                // Type 1 is a choice from "variants". Both spinners are created even without a
                // range, so that toallViewInstance gets an entry at this index.
                if (ojb.getString("typeproperty").equals("1")) {
                    final Spinner btnsrc_from = new Spinner(this);
                    final Spinner btnsrc_to = new Spinner(this);

                    if (ojb.getString("isreng").equals("1")) {
                        final JSONArray options = ojb.getJSONArray("variants");
                        ArrayList<String> array = new ArrayList<>();
                        for (int w = 0; w < options.length(); w++) {
                            JSONObject jsonObjectdaynamic = options.getJSONObject(w);
                            array.add(jsonObjectdaynamic.getString("title"));
                        }

                        ArrayAdapter<String> adapter = null;
                        // Only a field with "parentproperty" "0" gets its list now. A dependent
                        // field starts with no adapter, and synkAdapter fills it when the field it
                        // depends on is chosen.
                        if (ojb.getString("parentproperty").equals("0")) {
                            adapter = new ArrayAdapter<String>(this, R.layout.spiner_row, array);
                        }
                        btnsrc_from.setAdapter(adapter);
                        btnsrc_from.setSelection(0, false);
                        btnsrc_from.setLayoutParams(prm);
                        btnsrc_from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                       long id) {
                                try {
                                    // Choosing an entry makes synkAdapter refresh every field
                                    // whose parentproperty equals this field's rowid. The value
                                    // returned by config.variantRowid becomes the key those fields
                                    // match against their variants' parentrowid.
                                    synkAdapter(ojb.getString("rowid"), config.variantRowid(options, parent.getTag(), position));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });


                        // The to spinner shares the from spinner's adapter, so both list the same
                        // titles in the same order.
                        btnsrc_to.setAdapter(adapter);
                        btnsrc_to.setSelection(0, false);
                        btnsrc_to.setLayoutParams(prm);
                        btnsrc_to.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                       long id) {
                                try {
                                    synkAdapter(ojb.getString("rowid"), config.variantRowid(options, parent.getTag(), position));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });

                        fvatt_btn_from.addView(btnsrc_from);
                        fvatt_btn_to.addView(btnsrc_to);


                    } else {
                        final JSONArray options = ojb.getJSONArray("variants");
                        ArrayList<String> array = new ArrayList<>();
                        for (int w = 0; w < options.length(); w++) {
                            JSONObject jsonObjectdaynamic = options.getJSONObject(w);
                            array.add(jsonObjectdaynamic.getString("title"));
                        }
                        ArrayAdapter<String> adapter = null;
                        if (ojb.getString("parentproperty").equals("0")) {
                            adapter = new ArrayAdapter<String>(this, R.layout.spiner_row, array);
                        }
                        btnsrc_from.setAdapter(adapter);
                        btnsrc_from.setSelection(0, false);
                        btnsrc_from.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                                       long id) {
                                try {
                                    synkAdapter(ojb.getString("rowid"), config.variantRowid(options, parent.getTag(), position));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {
                            }
                        });
                        parentLinearLayput.addView(btnsrc_from);
                    }
                    // Stored at this field's index in "Fildes". In the single-value case btnsrc_to
                    // is never shown and only keeps the two lists aligned.
                    allViewInstance.add(btnsrc_from);
                    toallViewInstance.add(btnsrc_to);
                    viewProductLayout.addView(parentLinearLayput);
                }


                // Type 3 is a radio choice with one button per variant. Each button's tag is the
                // variant's rowid, which vali_daynamicfrom and getDataFromDynamicViews read back.
                if (ojb.getString("typeproperty").equals("3")) {
                    LinearLayout.LayoutParams rdbparms = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    rdbparms.topMargin = todp(3);
                    rdbparms.bottomMargin = todp(3);

                    RadioButton rdb1;
                    final JSONArray options = ojb.getJSONArray("variants");
                    RadioGroup rdg = new RadioGroup(this);
                    // An empty group that is never shown; it only keeps toallViewInstance aligned
                    // with allViewInstance.
                    final RadioGroup rdg_to = new RadioGroup(this);


                    allViewInstance.add(rdg);
                    toallViewInstance.add(rdg_to);

                    for (int v = 0; v < options.length(); v++) {
                        rdb1 = new RadioButton(this);
                        rdg.addView(rdb1, rdbparms);
                        // The first option starts checked, so a group with at least one variant
                        // always has a checked button to read on submit.
                        if (v == 0) {
                            rdb1.setChecked(true);
                        }

                        rdb1.setLayoutParams(rdbparms);
                        rdb1.setTypeface(font);
                        rdb1.setGravity(Gravity.RIGHT);
                        // The tag, not the button's position, is what identifies the chosen
                        // variant later.
                        rdb1.setTag(options.getJSONObject(v).getString("rowid"));
                        rdb1.setBackgroundColor(Color.parseColor("#FFFFFF"));
                        rdb1.setText(options.getJSONObject(v).getString("title"));

                        rdg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(RadioGroup rdg, int id) {
                                View rb = rdg.findViewById(id);
                                String id_variant = rb.getTag().toString();
                            }
                        });
                    }
                    parentLinearLayput.addView(rdg, rdbparms);
                    viewProductLayout.addView(parentLinearLayput);
                }


                // Type 2 is free text. As with spinners, both boxes are created and listed, but
                // the to box is shown only for a range.
                if (ojb.getString("typeproperty").equals("2")) {
                    final EditText btntxt_from = new EditText(this);
                    final EditText btntxt_to = new EditText(this);

                    if (ojb.getString("isreng").equals("1")) {
                        btntxt_from.setTypeface(font);
                        btntxt_from.setSingleLine();
                        btntxt_from.setLayoutParams(prm);
                        btntxt_from.setGravity(Gravity.RIGHT);

                        fvatt_btn_from.addView(btntxt_from);


                        btntxt_to.setTypeface(font);
                        btntxt_to.setSingleLine();
                        btntxt_to.setLayoutParams(prm);
                        btntxt_to.setGravity(Gravity.RIGHT);


                        fvatt_btn_to.addView(btntxt_to);

                    } else {
                        btntxt_from.setTypeface(font);
                        btntxt_from.setSingleLine();
                        btntxt_from.setGravity(Gravity.RIGHT);
                        parentLinearLayput.addView(btntxt_from);
                    }

                    allViewInstance.add(btntxt_from);
                    toallViewInstance.add(btntxt_to);
                    viewProductLayout.addView(parentLinearLayput);
                }
            }
        } catch (JSONException e) {
            // Shows the parse error's own text as a toast; this is also where the "unsuccessful"
            // text or an exception text from getdaynamicfildeTask ends up, since neither is JSON.
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Rebuilds the choices of every field that depends on the field with this rowid. For each
     * entry in "Fildes" whose parentproperty equals rowid, it keeps only the variants whose
     * parentrowid equals Tag. It then sets that list on the field's spinners and stores Tag on
     * both. Example: variants with parentrowids 4, 5 and 4 and Tag "4" give a two-entry list made
     * of the first and third titles. Any choice the user then makes in that field repeats this for
     * the fields that depend on it.
     */
    public void synkAdapter(String rowid, String Tag) {
        try {
            JSONArray ol = jsonObject.getJSONArray("Fildes");
            for (int v = 0; v < ol.length(); v++) {
                JSONObject c = ol.getJSONObject(v);
                // The dependent field's views are looked up by its index in "Fildes", so the lists
                // must still line up. If a dependent field is not a spinner, the cast throws and
                // the method ends in the error toast.
                if (c.getString("parentproperty").equals(rowid)) {
                    Spinner sourceSpinner = (Spinner) allViewInstance.get(v);

                    JSONArray options = c.getJSONArray("variants");
                    ArrayList<String> array = new ArrayList<>();
                    for (int p = 0; p < options.length(); p++) {
                        // Titles are collected in variants order; getDataFromDynamicViews relies
                        // on this order to map a position back to a rowid.
                        if (options.getJSONObject(p).getString("parentrowid").equals(Tag)) {
                            JSONObject jsonObjectdaynamic = options.getJSONObject(p);
                            array.add(jsonObjectdaynamic.getString("title"));
                        }
                    }
                    ArrayAdapter<String> adapter_ns = new ArrayAdapter<String>(this, R.layout.spiner_row, array);
                    // The tag is the key that getDataFromDynamicViews uses to run the same filter
                    // again and turn a selected position into a variant rowid.
                    sourceSpinner.setTag(Tag);
                    sourceSpinner.setAdapter(adapter_ns);
                    sourceSpinner.setSelection(0, false);
                    // A range's "to" spinner lists the same variants.
                    Spinner toSpinner = (Spinner) toallViewInstance.get(v);
                    toSpinner.setTag(Tag);
                    toSpinner.setAdapter(adapter_ns);
                    toSpinner.setSelection(0, false);

                    allViewInstance.set(v, sourceSpinner);
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing "Fildes" array before the fields load, ends the
            // whole refresh with one short toast. Spinners already updated keep their new lists.
            Toast.makeText(this, "error_get", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Submit handler. Nothing is sent unless validationform passes and every dynamic field can be
     * read; the post itself runs on getsendalertTask.
     */
    public void registeralert(View V) {
        inx_img_upload = 0;
        return_rowid = "0";

        EditText email = (EditText) findViewById(R.id.email);
        EditText fromprice = (EditText) findViewById(R.id.fromprice);
        EditText toprice = (EditText) findViewById(R.id.toprice);

        EditText mobile = (EditText) findViewById(R.id.mobile);
        EditText fromprice_two = (EditText) findViewById(R.id.fromprice_two);
        EditText toprice_two = (EditText) findViewById(R.id.toprice_two);

        if (validationform()) {
            try {
                JSONObject dataforpost = new JSONObject();
                dataforpost.put("categorirowid", category.rowid);


                // The spinner's position is turned into its id through typeadvertisId, which has
                // the same order as the titles.
                dataforpost.put("typeadvertis", typeadvertisId[typeadvertis.getSelectedItemPosition()]);
                dataforpost.put("count_price", category.count_price);
                dataforpost.put("fromprice", fromprice.getText());
                dataforpost.put("toprice", toprice.getText());

                // cityrowid takes the place's parentrowid, while placerowid takes the place's own
                // rowid.
                dataforpost.put("cityrowid", place.parentrowid);
                dataforpost.put("email", email.getText());
                dataforpost.put("mobile", mobile.getText());
                dataforpost.put("user_rowid", config.user_rowid);
                dataforpost.put("placerowid", place.rowid);


                // The second price block is always included, even when count_price keeps it
                // hidden.
                dataforpost.put("fromprice_two", fromprice_two.getText());
                dataforpost.put("toprice_two", toprice_two.getText());
                dataforpost.put("typeadvertis_two", typeadvertisId[typeadvertis_two.getSelectedItemPosition()]);

                JSONArray property = getDataFromDynamicViews(V);
                // A field that cannot be read gives null, and then nothing is sent.
                if (property == null) {
                    return;
                }
                dataforpost.put("property", property);


                // The whole object is sent as one string, which getsendalertTask posts as the form
                // value "data".
                new getsendalertTask().execute(dataforpost.toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Checks every rule instead of stopping at the first failure, so all failing inputs get their
     * light-red background and label in one pass. It returns true only if no rule failed.
     */
    private boolean validationform() {
        boolean retrn = true;

        EditText fromprice = (EditText) findViewById(R.id.fromprice);
        EditText toprice = (EditText) findViewById(R.id.toprice);
        EditText mobile = (EditText) findViewById(R.id.mobile);


        EditText fromprice_two = (EditText) findViewById(R.id.fromprice_two);
        EditText toprice_two = (EditText) findViewById(R.id.toprice_two);

        // A category rowid of "0" counts as no category chosen and shows addotherfrom.
        if (category.rowid.equals("0")) {
            retrn = false;
            addotherfrom.setVisibility(View.VISIBLE);
        }


        // Price rules follow count_price: "0" checks nothing, "1" checks the first block, and "2"
        // checks both blocks with the same rules.
        switch (category.count_price) {
            case "0":

                break;
            case "1":
                // Id "0" is the prompt entry, which means no price type has been chosen.
                if (typeadvertisId[typeadvertis.getSelectedItemPosition()].equals("0")) {
                    ViewGroup vg = (ViewGroup) typeadvertis.getParent();
                    vg.setBackgroundColor(Color.rgb(253, 225, 225));
                    vg.getChildAt(0).setVisibility(View.VISIBLE);
                    retrn = false;
                }
                if (typeadvertisId[typeadvertis.getSelectedItemPosition()].equals("1")) {

                    // A fixed price needs at least one bound. An empty from with a filled to
                    // passes; only both empty fails.
                    if (fromprice.getText().length() > 0 || toprice.getText().length() > 0) {
                    } else {
                        ViewGroup vg = (ViewGroup) typeadvertis.getParent();
                        vg.setBackgroundColor(Color.rgb(253, 225, 225));
                        vg.getChildAt(0).setVisibility(View.VISIBLE);
                        retrn = false;
                    }
                }


                break;

            case "2":
                if (typeadvertisId[typeadvertis.getSelectedItemPosition()].equals("0")) {
                    ViewGroup vg = (ViewGroup) typeadvertis.getParent();
                    vg.setBackgroundColor(Color.rgb(253, 225, 225));
                    vg.getChildAt(0).setVisibility(View.VISIBLE);
                    retrn = false;
                }
                if (typeadvertisId[typeadvertis.getSelectedItemPosition()].equals("1")) {

                    if (fromprice.getText().length() > 0 || toprice.getText().length() > 0) {
                    } else {
                        ViewGroup vg = (ViewGroup) typeadvertis.getParent();
                        vg.setBackgroundColor(Color.rgb(253, 225, 225));
                        vg.getChildAt(0).setVisibility(View.VISIBLE);
                        retrn = false;
                    }
                }


                // Same two checks for the second price-type spinner and its from and to boxes.
                if (typeadvertisId[typeadvertis_two.getSelectedItemPosition()].equals("0")) {
                    ViewGroup vg = (ViewGroup) typeadvertis_two.getParent();
                    vg.setBackgroundColor(Color.rgb(253, 225, 225));
                    vg.getChildAt(0).setVisibility(View.VISIBLE);
                    retrn = false;
                }

                if (typeadvertisId[typeadvertis_two.getSelectedItemPosition()].equals("1")) {

                    if (fromprice_two.getText().length() > 0 || toprice_two.getText().length() > 0) {
                    } else {
                        ViewGroup vg = (ViewGroup) typeadvertis_two.getParent();
                        vg.setBackgroundColor(Color.rgb(253, 225, 225));
                        vg.getChildAt(0).setVisibility(View.VISIBLE);
                        retrn = false;
                    }
                }

                break;


        }


        // An empty number and a number of the wrong length are separate rules; only the
        // wrong-length rule rewrites the error label's text.
        if (mobile.getText().length() == 0) {
            ViewGroup vg = (ViewGroup) mobile.getParent();
            vg.setBackgroundColor(Color.rgb(253, 225, 225));
            vg.getChildAt(0).setVisibility(View.VISIBLE);
            retrn = false;
        }

        // The number must be exactly 11 characters, so 10 or 12 fail. Length 0 is excluded here
        // because the rule above already covers it.
        if (mobile.getText().length() != 11 && mobile.getText().length() != 0) {
            ViewGroup vg = (ViewGroup) mobile.getParent();
            vg.setBackgroundColor(Color.rgb(253, 225, 225));
            vg.getChildAt(0).setVisibility(View.VISIBLE);
            TextView error = (TextView) vg.getChildAt(0);
            error.setText("شماره موبایل صحیح وارد نمایید.");
            retrn = false;
        }


        // Dynamic fields are checked even when fixed fields have already failed, so their markers
        // appear in the same pass.
        if (!vali_daynamicfrom()) {
            retrn = false;

        }

        return retrn;
    }


    /**
     * Walks "Fildes" and the two view lists in step and marks each empty input. For spinners,
     * position 0 counts as nothing chosen, so a selection at the first entry of a list does not
     * pass. Text boxes fail when empty. Radio groups are not checked; they are only recorded in
     * optionsObj. Any exception, such as lists that no longer line up or a missing schema, makes
     * the whole check return false without setting a marker.
     */
    public boolean vali_daynamicfrom() {
        try {
            boolean retrn = true;

            JSONArray partickle = jsonObject.getJSONArray("Fildes");
            optionsObj = new JSONObject();

            for (int i = 0; i < partickle.length(); i++) {
                JSONObject obj = partickle.getJSONObject(i);


                if (obj.getString("typeproperty").equals("1")) {
                    Spinner elementView = (Spinner) allViewInstance.get(i);
                    Spinner toelementView = (Spinner) toallViewInstance.get(i);
                    if (obj.getString("isreng").equals("1")) {
                        if (elementView.getSelectedItemPosition() == 0) {
                            // A range spinner sits in its FrameLayout, inside frm_parent, inside
                            // the field's block. Three getParent calls reach the block, whose
                            // child 0 is the error label.
                            ViewGroup vg = (ViewGroup) elementView.getParent().getParent().getParent();
                            vg.setBackgroundColor(Color.rgb(253, 225, 225));
                            vg.getChildAt(0).setVisibility(View.VISIBLE);
                            retrn = false;
                        }
                        if (toelementView.getSelectedItemPosition() == 0) {
                            ViewGroup vg = (ViewGroup) toelementView.getParent().getParent().getParent();
                            vg.setBackgroundColor(Color.rgb(253, 225, 225));
                            vg.getChildAt(0).setVisibility(View.VISIBLE);
                            retrn = false;
                        }
                    } else {
                        if (elementView.getSelectedItemPosition() == 0) {
                            // A single spinner is a direct child of its block.
                            ViewGroup vg = (ViewGroup) elementView.getParent();
                            vg.setBackgroundColor(Color.rgb(253, 225, 225));
                            vg.getChildAt(0).setVisibility(View.VISIBLE);
                            retrn = false;
                        }
                    }
                }

                if (obj.getString("typeproperty").equals("3")) {
                    RadioGroup rg = (RadioGroup) allViewInstance.get(i);
                    // The checked button is found in the activity's view tree by the id that the
                    // group reports.
                    RadioButton radioButton = (RadioButton) findViewById(rg.getCheckedRadioButtonId());
                    Log.d("variant_name", "" + radioButton.getTag().toString());
                    optionsObj.put(obj.getString("title"), "" + radioButton.getTag().toString());
                }

                if (obj.getString("typeproperty").equals("2")) {
                    TextView elementView = (TextView) allViewInstance.get(i);
                    TextView toelementView = (TextView) toallViewInstance.get(i);

                    if (obj.getString("isreng").equals("1")) {

                        // Range text boxes use the same three-level climb to the block as range
                        // spinners.
                        if (elementView.getText().length() == 0) {
                            ViewGroup vg = (ViewGroup) elementView.getParent().getParent().getParent();
                            vg.setBackgroundColor(Color.rgb(253, 225, 225));
                            vg.getChildAt(0).setVisibility(View.VISIBLE);
                            retrn = false;
                        }
                        if (toelementView.getText().length() == 0) {
                            ViewGroup vg = (ViewGroup) toelementView.getParent().getParent().getParent();
                            vg.setBackgroundColor(Color.rgb(253, 225, 225));
                            vg.getChildAt(0).setVisibility(View.VISIBLE);
                            retrn = false;
                        }
                    } else {

                        if (elementView.getText().length() == 0) {
                            ViewGroup vg = (ViewGroup) elementView.getParent();
                            vg.setBackgroundColor(Color.rgb(253, 225, 225));
                            vg.getChildAt(0).setVisibility(View.VISIBLE);
                            retrn = false;
                        }
                    }
                }
            }
            return retrn;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * Turns each field into an object with idattri (the field's rowid), typeattri ("1", "2" or
     * "3"), fromvalattr and tovalattr, in "Fildes" order. Spinner positions become variant rowids.
     * Without a range, a choice field sends tovalattr "0" and a text field sends the unshown to
     * box's text. A field of another type adds an empty object. Any exception shows a toast and
     * returns null, and registeralert then sends nothing.
     */
    public JSONArray getDataFromDynamicViews(View sbumitform) {
        try {
            JSONArray valid_field = new JSONArray();
            JSONArray partickle = jsonObject.getJSONArray("Fildes");
            optionsObj = new JSONObject();

            for (int i = 0; i < partickle.length(); i++) {
                JSONObject obj = partickle.getJSONObject(i);
                JSONObject data = new JSONObject();
                if (obj.getString("typeproperty").equals("1")) {
                    if (obj.getString("isreng").equals("1")) {
                        Spinner elementView = (Spinner) allViewInstance.get(i);
                        Spinner toelementView = (Spinner) toallViewInstance.get(i);

                        // A tag means synkAdapter filled this spinner with a filtered list, so the
                        // same filter is run again to map the position to a rowid.
                        if (elementView.getTag() != null) {
                            JSONArray options = obj.getJSONArray("variants");
                            ArrayList<String> array = new ArrayList<>();
                            // Same filter and order as in synkAdapter. Example: variants with
                            // rowids 5, 6 and 7, parentrowids 1, 2 and 1, and tag "1" give [5, 7];
                            // position 1 then gives "7".
                            for (int p = 0; p < options.length(); p++) {
                                if (options.getJSONObject(p).getString("parentrowid").equals(elementView.getTag().toString())) {
                                    JSONObject jsonObjectdaynamic = options.getJSONObject(p);
                                    array.add(jsonObjectdaynamic.getString("rowid"));
                                }
                            }
                            String fromattri = array.get(elementView.getSelectedItemPosition());
                            optionsObj.put(obj.getString("title"), fromattri + "|" + elementView.getTag());

                            data.put("idattri", obj.getString("rowid"));
                            data.put("typeattri", "1");
                            data.put("fromvalattr", fromattri);
                            data.put("tovalattr", array.get(toelementView.getSelectedItemPosition()));
                        } else {
                            // No tag means the spinner still lists every variant, so its position
                            // indexes "variants" directly. In the optionsObj value the null tag is
                            // appended as the text "null".
                            JSONArray options = obj.getJSONArray("variants");
                            String variant_id = options.getJSONObject(elementView.getSelectedItemPosition()).getString("rowid");
                            Log.d("variant_name", "" + variant_id);

                            optionsObj.put(obj.getString("title"), variant_id + "|" + elementView.getTag());
                            data.put("idattri", obj.getString("rowid"));
                            data.put("typeattri", "1");
                            data.put("fromvalattr", variant_id);
                            data.put("tovalattr", options.getJSONObject(toelementView.getSelectedItemPosition()).getString("rowid"));
                        }
                    } else {
                        Spinner elementView = (Spinner) allViewInstance.get(i);
                        if (elementView.getTag() != null) {
                            JSONArray options = obj.getJSONArray("variants");
                            ArrayList<String> array = new ArrayList<String>();
                            for (int p = 0; p < options.length(); p++) {
                                if (options.getJSONObject(p).getString("parentrowid").equals(elementView.getTag().toString())) {
                                    JSONObject jsonObjectdaynamic = options.getJSONObject(p);
                                    array.add(jsonObjectdaynamic.getString("rowid"));
                                }
                            }

                            String fromattri = array.get(elementView.getSelectedItemPosition());
                            optionsObj.put(obj.getString("title"), fromattri + "|" + elementView.getTag());


                            data.put("idattri", obj.getString("rowid"));
                            data.put("typeattri", "1");
                            data.put("fromvalattr", fromattri);
                            // A choice field without a range always sends "0" as its upper value.
                            data.put("tovalattr", "0");
                        } else {
                            JSONArray options = obj.getJSONArray("variants");
                            String variant_id = options.getJSONObject(elementView.getSelectedItemPosition()).getString("rowid");
                            Log.d("variant_name", "" + variant_id);
                            optionsObj.put(obj.getString("title"), variant_id + "|" + elementView.getTag());

                            data.put("idattri", obj.getString("rowid"));
                            data.put("typeattri", "1");
                            data.put("fromvalattr", variant_id);
                            data.put("tovalattr", "0");
                        }
                    }
                }

                // The checked button's tag holds its variant rowid, set in CreateDynamicFilde.
                if (obj.getString("typeproperty").equals("3")) {
                    RadioGroup rg = (RadioGroup) allViewInstance.get(i);
                    RadioButton radioButton = (RadioButton) findViewById(rg.getCheckedRadioButtonId());

                    Log.d("variant_name", "" + radioButton.getTag().toString());
                    optionsObj.put(obj.getString("title"), "" + radioButton.getTag().toString());
                    data.put("idattri", obj.getString("rowid"));
                    data.put("typeattri", "3");
                    data.put("fromvalattr", radioButton.getTag().toString());
                    data.put("tovalattr", "0");
                }

                // Text values are sent as typed. Without a range, the to value comes from the box
                // that was never added to the screen.
                if (obj.getString("typeproperty").equals("2")) {
                    TextView elementView = (TextView) allViewInstance.get(i);
                    TextView toelementView = (TextView) toallViewInstance.get(i);

                    if (!elementView.getText().toString().equalsIgnoreCase("")) {
                        optionsObj.put(obj.getString("title"), elementView.getText().toString());
                    } else {
                        optionsObj.put(obj.getString("title"), elementView.getText().toString());
                    }
                    Log.d("variant_name", "" + elementView.getText().toString());
                    data.put("idattri", obj.getString("rowid"));
                    data.put("typeattri", "2");
                    data.put("fromvalattr", elementView.getText().toString());
                    data.put("tovalattr", toelementView.getText().toString());
                }

                // Each field in "Fildes" adds one object, so the array keeps the order and count
                // of "Fildes".
                valid_field.put(data);
            }

            return valid_field;


        } catch (Exception e) {
            Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
            return null;
        }
    }

    /**
     * Posts the category rowid as the form value "cat" and returns either the reply body or a
     * short error text. onPostExecute builds the fields from whatever comes back.
     */
    private class getdaynamicfildeTask extends AsyncTask<String, String, String> {

        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // The endpoint path is appended to config.path.
                String path = config.path + "api/Get_DaynamicFilde_Alert.php";
                url = new URL(path);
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

                // With an empty rowid no body is written; getResponseCode below still opens the
                // connection.
                if (!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("cat", params[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(osw);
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
                // Any status other than 200 gives the text "unsuccessful" instead of the body.
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isr);

                    StringBuilder result = new StringBuilder();
                    String line;

                    // readLine drops the line breaks, so the body is joined into a single line
                    // before parsing.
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
                // Closes the connection whether reading the reply succeeded or failed.
                conn.disconnect();
            }
        }

        /**
         * Runs on the main thread, so it can build views. An error text or "unsuccessful" is not
         * JSON, so CreateDynamicFilde shows the parse error as a toast.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            dynamicfilde = result;
            CreateDynamicFilde();
        }

    }

    /**
     * Uses the same request steps as getdaynamicfildeTask, but posts the alert as the form value
     * "data" to the add endpoint.
     */
    private class getsendalertTask extends AsyncTask<String, String, String> {

        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                String path = config.path + "api/Add_New_Alert.php";
                url = new URL(path);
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
                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("data", params[0]);
                    String query = builder.build().getEncodedQuery();

                    OutputStream os = conn.getOutputStream();
                    OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");
                    BufferedWriter writer = new BufferedWriter(osw);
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
                int response_code = conn.getResponseCode();

                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isr = new InputStreamReader(input);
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

            try {

                JSONObject res = new JSONObject(result);
                String success = res.getString("status");
                // Any status except "0" counts as success and closes the screen. "0" keeps the
                // form open with a connection-error toast, so the user can submit again.
                if (!success.equals("0")) {
                    Toast.makeText(AlertAdvertisRegister.this, "درخواست شما با موفقیت ثبت گردید.", Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    Toast.makeText(AlertAdvertisRegister.this, "خطا در ارتباط به سرور", Toast.LENGTH_LONG).show();
                }

            } catch (JSONException e) {
                // A reply that is not JSON, such as "unsuccessful" or an exception text, is shown
                // as its parse error.
                Toast.makeText(AlertAdvertisRegister.this, e.toString(), Toast.LENGTH_LONG).show();
            }

        }

    }

}
