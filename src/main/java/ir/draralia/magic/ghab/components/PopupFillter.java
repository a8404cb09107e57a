/*
 * Edits one filter property in a popup and returns the chosen values to the caller as an activity
 * result. onCreate reads three things from the intent extras: the property descriptor (filde), its
 * current from/to values (fillter), and the list of other filters (arrayfillter).
 * CreateDynamicFilde then builds widgets by typeproperty: spinners over the variants for "1", a
 * radio group for "3", and text fields for "2". Each type becomes a from/to pair when isreng is
 * "1". Each input is appended to allViewInstance and its to-counterpart to toallViewInstance, and
 * getDataFromDynamicViews reads element 0 of each back. The save button turns that into rowid,
 * from, to and index extras, then finishes with RESULT_OK.
 */
package ir.draralia.magic.ghab.components;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class PopupFillter extends AppCompatActivity {
    /**
     * Descriptor of the property being edited. Its typeproperty, isreng, parentproperty, rowid and
     * variants keys drive both building and reading back the widgets.
     */
    private JSONObject eachData = new JSONObject();
    /**
     * Current values of this filter. "from" and "to" choose the starting spinner rows, radio
     * button or text, and "-1" leaves a text field empty.
     */
    private JSONObject Additional = new JSONObject();
    private String indexfilde;
    private TextView activitytitle;
    private LinearLayout viewProductLayout;
    /**
     * The other filters, searched by rowid to find the value chosen for this property's parent.
     */
    private JSONArray arrayfillter = new JSONArray();

    /**
     * Input views in build order. One property is built per activity, so getDataFromDynamicViews
     * reads element 0; views from a second CreateDynamicFilde call would sit after it and never be
     * read.
     */
    private List<View> allViewInstance = new ArrayList<View>();
    /**
     * Each type branch adds one entry here, even when the property is not a range, so index 0 of
     * both lists belongs to the same property.
     */
    private List<View> toallViewInstance = new ArrayList<View>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_popup_fillter);

        try {
            String title;

            // Absent extras or malformed JSON throw into the catch below, which shows the error.
            // The save button is still wired afterwards, and tapping it then fails inside its own
            // catch.
            Bundle extras = getIntent().getExtras();
            title = extras.getString("title");
            indexfilde = extras.getString("index");
            eachData = new JSONObject(extras.getString("filde"));
            Additional = new JSONObject(extras.getString("fillter"));
            arrayfillter = new JSONArray(extras.getString("arrayfillter"));

            activitytitle = (TextView) findViewById(R.id.activitytitle);

            activitytitle.setText(title);

            viewProductLayout = (LinearLayout) findViewById(R.id.viewProductLayout);

            CreateDynamicFilde();


        } catch (Exception e) {
            Toast.makeText(PopupFillter.this, e.toString(), Toast.LENGTH_SHORT).show();
        }


        Button save = (Button) findViewById(R.id.send);



        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {


                    // A null result, from any failure while reading the widgets, makes the
                    // getString below throw. The toast then shows and no result is set.
                    JSONObject values = getDataFromDynamicViews(v);

                    Intent output = new Intent();
                    output.putExtra("rowid", values.getString("idattri"));
                    // For spinner properties a value of "0" is sent as an empty string. A single
                    // spinner reports tovalattr "0", so its to becomes "". Radio and text values
                    // pass through unchanged, so a radio property sends to as "0".
                    if(values.get("typeattri").equals("1")&&values.getString("fromvalattr").equals("0"))
                    {
                        output.putExtra("from", "");
                    }else {
                        output.putExtra("from", values.getString("fromvalattr"));
                    }

                    if(values.get("typeattri").equals("1")&&values.getString("tovalattr").equals("0"))
                    {
                        output.putExtra("to", "");
                    }else {
                        output.putExtra("to", values.getString("tovalattr"));
                    }
                    // Echoed back unchanged from the index extra.
                    output.putExtra("index", indexfilde.toString());
                    setResult(RESULT_OK, output);
                    finish();


                } catch (Exception e) {
                    Toast.makeText(PopupFillter.this, e.toString(), Toast.LENGTH_SHORT).show();
                }
            }


        });


    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper applies its font handling to this activity's views, and MultiDex
        // is installed here, before onCreate runs.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);

    }

    /**
     * Converts dp to pixels by the display density and truncates. At density 2.75, todp(5) is 13
     * (from 13.75) and todp(100) is 275.
     */
    private int todp(Integer unite) {
        return (int) (unite*getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the input for the single property in eachData and adds it to viewProductLayout. Each
     * typeproperty check runs on its own, but a descriptor holds one value, so at most one branch
     * builds anything, and an unknown type adds nothing. A key absent from eachData or Additional
     * stops the build with a toast, leaving whatever was already added.
     */
    public void CreateDynamicFilde() {
        LinearLayout.LayoutParams Paramstext = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        LinearLayout.LayoutParams Paramsspin = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        Paramsspin.bottomMargin = todp(5);

        Typeface tf = Typeface.createFromAsset(getAssets(), "fonts/sans.ttf");


        // Labels sit in a 100 dp column on the right of each from/to frame. paramsleft keeps a 100
        // dp right margin, so the input fills the rest without covering the label.
        FrameLayout.LayoutParams paramsright = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        paramsright.gravity= Gravity.RIGHT;
        paramsright.width=todp(100);

        FrameLayout.LayoutParams paramsleft = new FrameLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsleft.setMargins(0,0,todp(100),0);

        try {

            LinearLayout linearLayout= new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(Paramstext);


            TextView errorRequest = new TextView(this);
            errorRequest.setText("وارد کردن این فیلد اجباری است.");
            errorRequest.setTypeface(tf);
            errorRequest.setTextColor(getResources().getColor(R.color.colorrednrmal));
            errorRequest.setVisibility(View.GONE);
            linearLayout.addView(errorRequest);

            FrameLayout fromlinear = new FrameLayout(this);
            FrameLayout tolinear = new FrameLayout(this);

            // Read as strings, so a numeric value in Additional still matches a string rowid in
            // the comparisons below.
            String fromvaldata = Additional.get("from").toString();
            String tovaldata = Additional.get("to").toString();


            // For a range, the from and to frames each start with their label and are stacked
            // vertically. The spinner and text branches below then add their inputs to these
            // frames.
            if (eachData.getString("isreng").equals("1")) {
                LinearLayout linearLayoutr= new LinearLayout(this);
                linearLayoutr.setOrientation(LinearLayout.VERTICAL);
                fromlinear.setLayoutParams(Paramstext);
                fromlinear.setForegroundGravity(Gravity.RIGHT);
                TextView rangefrom = new TextView(this);
                rangefrom.setText("حداقل");
                rangefrom.setLayoutParams(paramsright);
                rangefrom.setTypeface(tf);
                rangefrom.setGravity(Gravity.RIGHT);
                fromlinear.addView(rangefrom);


                fromlinear.setLayoutParams(Paramstext);
                fromlinear.setForegroundGravity(Gravity.RIGHT);
                TextView rangeto = new TextView(this);
                rangeto.setText("حداکثر");
                rangeto.setLayoutParams(paramsright);
                rangeto.setTypeface(tf);
                rangeto.setGravity(Gravity.RIGHT);
                tolinear.addView(rangeto);





                linearLayoutr.addView(fromlinear);
                linearLayoutr.addView(tolinear);
                linearLayout.addView(linearLayoutr);
            }



            if (eachData.getString("typeproperty").equals("1")) {
                String valfromfilletype="0";
                // Finds the parent property's entry among the other filters by rowid and takes its
                // from value. The last match wins, and without a match the value stays "0".
                // Example: parentproperty "7" with an entry {rowid "7", from "12"} gives "12", and
                // only variants whose parentrowid is "12" are listed.
                if(!eachData.getString("parentproperty").equals("0")) {
                    JSONArray farrayfillter = arrayfillter;
                    for (int i = 0; i < arrayfillter.length(); i++) {

                        if(eachData.getString("parentproperty").equals(farrayfillter.getJSONObject(i).getString("rowid")))
                        {
                            valfromfilletype=farrayfillter.getJSONObject(i).getString("from");
                        }
                    }
                }
                final Spinner fromspinner = new Spinner(this);
                final Spinner tospinner = new Spinner(this);

                if (eachData.getString("isreng").equals("1")) {
                    JSONArray eadata = eachData.getJSONArray("variants");
                    List<String> spinnerArray = new ArrayList<String>();
                    int frompostion = 0;
                    int topostion = 0;
                    // A stored value that matches no variant leaves the selection at position 0.
                    // With a parent property only the variants under the parent's value are listed,
                    // as getDataFromDynamicViews reads them back.
                    for (int i = 0; i < eadata.length(); i++) {
                        if (!eachData.getString("parentproperty").equals("0")
                                && !eadata.getJSONObject(i).getString("parentrowid").equals(valfromfilletype)) {
                            continue;
                        }

                        spinnerArray.add(eadata.getJSONObject(i).getString("title"));

                        if (fromvaldata.equals(eadata.getJSONObject(i).getString("rowid"))) {
                            // The index counts listed rows, not variants. With variants A (parent
                            // 12), B (parent 9) and C (parent 12) and a parent value of 12, C sits
                            // at position 1.
                            frompostion = spinnerArray.size() - 1;
                        }

                        if (tovaldata.equals(eadata.getJSONObject(i).getString("rowid"))) {
                            topostion = spinnerArray.size() - 1;
                        }

                    }
                    // Both spinners share one adapter, so from and to offer the same rows.
                    ArrayAdapter<String> variantsTypeAdapter = new ArrayAdapter<String>(PopupFillter.this, R.layout.spiner_row, spinnerArray);

                    fromspinner.setAdapter(variantsTypeAdapter);
                    fromspinner.setSelection(frompostion, false);

                    // The tag carries the parent value that getDataFromDynamicViews uses to
                    // rebuild the filtered rowid list.
                    fromspinner.setTag(valfromfilletype);

                    fromspinner.setLayoutParams(paramsleft);

                    fromspinner
                            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> arg0,
                                                           View arg1, final int pos1, long arg3) {




                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });



                    tospinner.setAdapter(variantsTypeAdapter);
                    tospinner.setSelection(topostion, false);

                    fromspinner.setTag(valfromfilletype);

                    tospinner.setLayoutParams(paramsleft);

                    tospinner
                            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> arg0,
                                                           View arg1, final int pos1, long arg3) {


                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });
                    fromlinear.addView(fromspinner);
                    tolinear.addView(tospinner);
                } else {

                    JSONArray eadata = eachData.getJSONArray("variants");



                    List<String> spinnerArray = new ArrayList<String>();
                    // posit counts rows added so far, so postion is the matching row's index in
                    // the spinner, not in variants.
                    int postion = 0;

                    int posit = 0;
                    for (int i = 0; i < eadata.length(); i++) {
                        // Without a parent every variant is listed in order, which lets
                        // getDataFromDynamicViews index variants directly by the selected
                        // position.
                        if (eachData.getString("parentproperty").equals("0")) {
                            spinnerArray.add(eadata.getJSONObject(i).getString(
                                    "title"));


                            if (Additional.get("from").equals(eadata.getJSONObject(i).getString("rowid"))) {
                                postion = posit;
                            }
                            posit++;
                        }else {
                            if(eadata.getJSONObject(i).getString("parentrowid").equals(valfromfilletype)) {
                                spinnerArray.add(eadata.getJSONObject(i).getString(
                                        "title"));


                                if (Additional.get("from").equals(eadata.getJSONObject(i).getString("rowid"))) {
                                    postion = posit;
                                }
                                posit++;
                            }
                        }
                    }
                    ArrayAdapter<String> variantsTypeAdapter = new ArrayAdapter<String>(
                            PopupFillter.this, R.layout.spiner_row,
                            spinnerArray);

                    fromspinner.setAdapter(variantsTypeAdapter);
                    fromspinner.setSelection(postion, false);

                    fromspinner.setTag(valfromfilletype);

                    fromspinner
                            .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                                @Override
                                public void onItemSelected(AdapterView<?> arg0,
                                                           View arg1, final int pos1, long arg3) {


                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> arg0) {
                                }
                            });

                    // A single spinner goes straight into the vertical layout, with no frame or
                    // label.
                    linearLayout.addView(fromspinner);

                }

                allViewInstance.add(fromspinner);
                toallViewInstance.add(tospinner);


                viewProductLayout.addView(linearLayout);
            }

            if (eachData.getString("typeproperty").equals("3")) {
                Paramsspin = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                Paramsspin.topMargin = todp( 3);
                Paramsspin.bottomMargin = todp( 3);
                JSONArray eadata = eachData.getJSONArray("variants");


                RadioGroup radioGroup = new RadioGroup(PopupFillter.this);
                RadioGroup toradioGroup = new RadioGroup(PopupFillter.this);

                allViewInstance.add(radioGroup);


                toallViewInstance.add(toradioGroup);

                boolean allreadyact = false;

                // Initializes the RadioButton
                RadioButton radioButtontmp;
                int radioButtontmppos = 0;

                for (int i = 0; i < eadata.length(); i++) {
                    radioButtontmp = new RadioButton(PopupFillter.this);

                    // The button is added to the group before its id is read. RadioGroup gives an
                    // added child without an id a generated one, and check() below needs that id.
                    radioGroup.addView(radioButtontmp, Paramsspin);

                    // The button whose rowid equals the stored from value is remembered by id.
                    // With duplicates the last one wins, and with none nothing is checked.
                    if( eadata.getJSONObject(i).getString("rowid").equals(fromvaldata)) {

                        radioButtontmppos = radioButtontmp.getId();
                        allreadyact = true;
                    }

                    radioButtontmp.setLayoutParams(Paramsspin);
                    radioButtontmp.setTypeface(tf);
                    radioButtontmp.setGravity(Gravity.RIGHT);
                    // This rowid is what gets returned as the from value when the button is
                    // checked.
                    radioButtontmp.setTag(eadata.getJSONObject(i).getString("rowid"));
                    radioButtontmp.setBackgroundColor(Color
                            .parseColor("#FFFFFF"));
                    radioButtontmp.setText(eadata.getJSONObject(i).getString(
                            "title"));



                    radioGroup
                            .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                @Override
                                public void onCheckedChanged(
                                        RadioGroup group, int checkedId) {

                                    RadioButton checkedRadioButton = (RadioButton) group
                                            .findViewById(checkedId);

                                    String msg =checkedRadioButton.getTag().toString();

                                }
                            });

                }
                // If nothing is checked, getDataFromDynamicViews finds no checked button and fails
                // reading its tag, so saving needs a choice first.
                if (allreadyact)
                    radioGroup.check(radioButtontmppos);


                linearLayout.addView(radioGroup, Paramsspin);

                viewProductLayout.addView(linearLayout);

            }
            if (eachData.getString("typeproperty").equals("2")) {
                final EditText txtView = new EditText(
                        this);

                EditText totxtView = new EditText(
                        this);



                if (eachData.getString("isreng").equals("1")) {

                        txtView.setTypeface(tf);
                    txtView.setSingleLine();
                    txtView.setLayoutParams(paramsleft);
                    txtView.setGravity(Gravity.RIGHT);
                    // A stored "-1" leaves the field blank.
                    if(!fromvaldata.equals("-1"))
                        txtView.setText(fromvaldata);

                    fromlinear.addView(txtView);

                    totxtView.setTypeface(tf);
                    totxtView.setSingleLine();
                    totxtView.setLayoutParams(paramsleft);
                    totxtView.setGravity(Gravity.RIGHT);
                    if(!tovaldata.equals("-1"))
                        totxtView.setText(tovaldata);

                    tolinear.addView(totxtView);

                }else {
                    if(!fromvaldata.equals("-1"))
                        txtView.setText(fromvaldata);
                    txtView.setTypeface(tf);
                    txtView.setSingleLine();
                    txtView.setGravity(Gravity.RIGHT);

                    linearLayout.addView(txtView);
                }

                allViewInstance.add(txtView);
                // For a single field, totxtView is never added to the layout and stays empty, so
                // its to value reads back as an empty string.
                toallViewInstance.add(totxtView);
                viewProductLayout.addView(linearLayout);
            }


        } catch (JSONException e) {
            Toast.makeText(PopupFillter.this, e.toString(), Toast.LENGTH_SHORT).show();
        }

    }
    /**
     * Reads the built widgets back into a JSON object with idattri (the property's rowid),
     * typeattri, fromvalattr and tovalattr. Spinner positions are mapped to variant rowids through
     * a parentrowid filter or directly by index. Radio buttons give their tagged rowid and text
     * fields give their text. Any exception, such as an absent key, an empty list or an
     * out-of-range position, makes it return null.
     */
    public JSONObject getDataFromDynamicViews(View view) {
        JSONObject output = null;
        try {
            output = new JSONObject();

            // Spinner values

            if (eachData.getString("typeproperty").equals("1")) {
                if (eachData.getString("isreng").equals("1")) {
                    Spinner frompriceSpinner = (Spinner) allViewInstance.get(0);
                    Spinner topriceSpinner = (Spinner) toallViewInstance.get(0);
                    // Rowids are rebuilt from the variants whose parentrowid equals the from
                    // spinner's tag, and both spinner positions index that list. A position past
                    // its end throws, and the method returns null.
                    if(!(frompriceSpinner.getTag()==null)){

                        JSONArray eadata = eachData.getJSONArray("variants");
                        List<String> variantsList = new ArrayList<String>();
                        for (int i = 0; i < eadata.length(); i++) {

                            if(eadata.getJSONObject(i).getString("parentrowid").equals(frompriceSpinner.getTag().toString())) {
                                variantsList.add(eadata.getJSONObject(i).getString("rowid"));

                            }
                        }
                        output.put("idattri", eachData.getString("rowid"));
                        output.put("typeattri", "1");
                        output.put("fromvalattr", variantsList.get(frompriceSpinner.getSelectedItemPosition()));
                        output.put("tovalattr",   variantsList.get(topriceSpinner.getSelectedItemPosition()));
                    }else{

                        JSONArray eadata = eachData.getJSONArray("variants");
                        // Positions index variants directly here, as for a spinner listing every
                        // variant.
                        String variants_name = eadata.getJSONObject(
                                frompriceSpinner.getSelectedItemPosition()).getString(
                                "rowid");
                        Log.d("variant_name", "" + variants_name);
                        output.put("idattri", eachData.getString("rowid"));
                        output.put("typeattri", "1");
                        output.put("fromvalattr", variants_name);
                        output.put("tovalattr", eadata.getJSONObject(
                                topriceSpinner.getSelectedItemPosition()).getString(
                                "rowid" ));

                    }
                } else {
                    Spinner priceSpinner = (Spinner) allViewInstance.get(0);
                    // The tag holds the parent's value, and the same parentrowid filter turns the
                    // position into a rowid. Example: rows listed for parent 12 were A and C, so
                    // position 1 gives C's rowid.
                    if(!eachData.getString("parentproperty").equals("0")){

                        JSONArray eadata = eachData.getJSONArray("variants");
                        List<String> variantsList = new ArrayList<String>();
                        for (int i = 0; i < eadata.length(); i++) {
                            if(eadata.getJSONObject(i).getString("parentrowid").equals(priceSpinner.getTag().toString())) {
                                variantsList.add(eadata.getJSONObject(i).getString("rowid"));

                            }
                        }
                        output.put("idattri", eachData.getString("rowid"));
                        output.put("typeattri", "1");
                        output.put("fromvalattr",
                                variantsList.get(priceSpinner.getSelectedItemPosition()));
                        // A single spinner has no upper bound; the save handler turns this "0"
                        // into an empty to.
                        output.put("tovalattr", "0");
                    }else {
                        JSONArray eadata = eachData.getJSONArray("variants");
                        String variants_name = eadata.getJSONObject(
                                priceSpinner.getSelectedItemPosition()).getString(
                                "rowid");
                        Log.d("variant_name", "" + variants_name);
                        output.put("idattri", eachData.getString("rowid"));
                        output.put("typeattri", "1");
                        output.put("fromvalattr",
                                eadata.getJSONObject(
                                        priceSpinner.getSelectedItemPosition()).getString(
                                        "rowid"));
                        output.put("tovalattr", "0");
                    }
                }
            }
            // Radio group value
             if (eachData.getString("typeproperty").equals("3")) {

                // Find the radiobutton by returned id
                RadioGroup radioGroup = (RadioGroup) allViewInstance.get(0);
                // The button is looked up by the group's checked id. With nothing checked that id
                // is -1, the lookup finds no view, and reading its tag throws.
                RadioButton radioButton = (RadioButton) findViewById(radioGroup
                        .getCheckedRadioButtonId());
                Log.d("variant_name", "" + radioButton.getTag().toString());
                output.put("idattri", eachData.getString("rowid"));
                output.put("typeattri", "3");
                output.put("fromvalattr", radioButton.getTag().toString());
                output.put("tovalattr", "0");

            }
            // Text is returned as typed, with no trimming or numeric check.
            if (eachData.getString("typeproperty").equals("2")) {
                EditText txtView =  (EditText) allViewInstance.get(0);

                EditText totxtView =  (EditText) toallViewInstance.get(0);
                Log.d("variant_name", "" + txtView.getText().toString());
                output.put("idattri", eachData.getString("rowid"));
                output.put("typeattri", "2");
                output.put("fromvalattr", txtView.getText().toString());
                output.put("tovalattr", totxtView.getText().toString());

            }

        } catch (Exception e) {

            // Every failure collapses to null, which the save handler turns into a toast without a
            // result.
            return null;
        }



        return output;
    }

}
