/*
 * Shows one advertisement's summary to its owner. onCreate reads the row id from the launching
 * intent and starts a background POST that fetches the post's small info. onPostExecute then fills
 * the title, age text and status labels, and for a published post it also draws a bar chart of
 * daily visits. Every button handler sends the same row id, held in adrowid, as "IdPost" to the
 * preview, edit and delete screens. When the edit or delete screen returns RESULT_OK with extras,
 * this screen sends "change" = "1" back to its own caller and closes.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.LimitLine;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import ir.draralia.magic.ghab.EditPost;
import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.DeleteAdvertis;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.show_post;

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
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class Edit_advertis extends AppCompatActivity {
    private TextView ad_title;
    private TextView ad_timedate;
    private TextView titlestatus;
    private TextView descriptionstatus;
 private BarChart chart;
 /**
  * Row id of the ad being shown. onCreate replaces it with the "id" extra, and it goes both to the
  * server as rowid and to every child screen.
  */
 private String adrowid="0";
 /**
  * Loaded once in onCreate and reused for the bar value labels and both drawn axes.
  */
 private Typeface custom_font;
 private Button deletebtn;

    /**
     * Hidden as soon as the post info arrives, whatever the status turns out to be.
     */
    private Button  btnshowstatistic ;
    /**
     * Container for the visit chart; it is made visible only in the published case.
     */
    private LinearLayout chart_box;



     @Override protected void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         setContentView(R.layout.activity_edit_advertis);
         // The launching intent must carry extras with an "id" string; if getExtras() returns null
         // this line throws before the layout is bound.
         adrowid=getIntent().getExtras().getString("id");
         ad_title=(TextView)findViewById(R.id.ad_title);
         ad_timedate=(TextView)findViewById(R.id.ad_timedate);
         titlestatus=(TextView)findViewById(R.id.titlestatus);
         descriptionstatus=(TextView)findViewById(R.id.descriptionstatus);
         btnshowstatistic=(Button)findViewById(R.id.btnshowstatistic);
         deletebtn=(Button)findViewById(R.id.deletebtn);



         // The task starts before chart, custom_font and chart_box are assigned below.
         // onPostExecute runs on the main thread only after onCreate returns, so those fields are
         // already set when the result is bound.
         getsendadTask getpost_sm=new getsendadTask();
         getpost_sm.execute(adrowid);

         chart = (BarChart) findViewById(R.id.chart);
         custom_font=Typeface.createFromAsset(getAssets(),  "fonts/sans_light.ttf");
         chart_box=(LinearLayout)findViewById(R.id.chart_box);
     }

    @Override
    protected void attachBaseContext(Context base) {
        // Wrapping the base context lets Calligraphy apply its fonts to inflated views;
        // MultiDex.install is then given this activity as its context.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(base));
        MultiDex.install(this);
    }

     /**
      * Opens the preview of the same post and expects no result back.
      */
     public void showperview(View view){
         Intent intent=new Intent(this,show_post.class);
         intent.putExtra("IdPost",adrowid);
         startActivity(intent);
                }



     /**
      * Edit and delete both use request code 2, so onActivityResult handles a successful return
      * from either in the same way.
      */
     public void editpost(View view){
         Intent intent=new Intent(this,EditPost.class);
         intent.putExtra("IdPost",adrowid);
         startActivityForResult(intent,2);
     }


    public void deleteadvertis(View view){
        Intent intent=new Intent(this,DeleteAdvertis.class);
        intent.putExtra("IdPost",adrowid);
        startActivityForResult(intent,2);
    }

     /**
      * Propagation needs RESULT_OK, request code 2 and a non-null extras bundle. A canceled child
      * leaves this screen open. The child's "change" value is read but not compared, so any extras
      * are enough.
      */
     @Override protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
         if (resultCode == RESULT_OK)
         {
             if (requestCode == 2)  {
                 try {
                     Bundle extras = returnIntent.getExtras();
                     if (extras != null) {
                         extras.getString("change");
                         Intent intent_add = new Intent();
                         intent_add.putExtra("change", "1");
                         // Hands the change flag to whichever activity opened this one, then
                         // finishes so that caller sees it in its own onActivityResult.
                         setResult(RESULT_OK, intent_add);
                         finish();

                     }
                 }
                 catch (Exception ex) {
                     // Any exception while reading the returned extras is logged under the "Ghab"
                     // tag, and the screen stays open.
                     android.util.Log.i("Ghab", ex.toString());
                 }
             }
         }
     }

    /**
     * Background fetch of the post summary. doInBackground returns the raw response body, the word
     * "unsuccessful" for a non-200 status, or an exception's text. onPostExecute parses all three
     * as JSON, so the last two end in the JSONException toast.
     */
    private class getsendadTask extends AsyncTask <String ,String ,String> {
        HttpURLConnection conn;
        URL url = null;
        @Override protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override protected String doInBackground(String... params) {
            try {
                new config();
                // The endpoint is plain concatenation onto config.path, so it only resolves if
                // that path ends with a separator.
                String path=config.path;
                path=path+"api/Get_post_smallinfo.php";

                url = new URL(path);
            }
            catch(MalformedURLException error) {
                //Handles an incorrectly entered URL
                error.printStackTrace();
                return (error.toString());
            }
            //Setup HttpURLConnection class to send and receive data from php
            try {
                conn = (HttpURLConnection) url.openConnection();
                // Both timeouts come from the class constants: 15000 ms to read and 10000 ms to
                // connect.
                conn.setReadTimeout(READ_TIMEOUT);
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                // Build the POST parameters


                if(!params[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder().appendQueryParameter("rowid", params[0]).appendQueryParameter("userid", config.user_rowid).appendQueryParameter("type", "1");
                    String query = builder.build().getEncodedQuery();
                    // Open connection for sending data
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    // Closing the writer flushes the body. The stream was opened by
                    // getOutputStream, so the connect() call that follows has no further effect.
                    writer.close();
                    os.close();
                    conn.connect();
                }
            }catch(IOException error) {
                error.printStackTrace();
                // On an I/O failure the connection is released and the exception text becomes the
                // task result.
                if (conn != null) conn.disconnect();
                return (error.toString());
            }
            try {
                // getResponseCode sends the request if it has not gone yet, then blocks until the
                // status line is read.
                int response_code = conn.getResponseCode();
                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {
                    // Read data sent from server
                    InputStream input = conn.getInputStream();
                    InputStreamReader inputStreamReader = new InputStreamReader(input);
                    BufferedReader reader = new  BufferedReader(inputStreamReader);
                    // Lines are joined without their line breaks, which leaves a JSON body intact.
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
            } catch (IOException error) {
                error.printStackTrace();
                return (error.toString());
            } finally {
                // Runs after both the success return and the error returns of this try, so the
                // connection is always released here.
                conn.disconnect();
            }
        }

        @Override  protected void onPostExecute(String result) {
            // The raw result is logged before parsing, error texts included.
            Log.i("MainActivity",result);
            try
            {
                JSONObject json = new JSONObject(result);
                // Expected shape: {"post": {datediff, title, is_give, status, statistic}}. A
                // missing key throws JSONException and ends in the toast.
                JSONObject get_result= json.getJSONObject("post");
                ad_timedate.setText(get_result.getString("datediff"));
                ad_title.setText(get_result.getString("title"));
                btnshowstatistic.setVisibility(View.GONE);
                // An is_give of "1" hides the delete button; any other value shows it.
                if(get_result.getString("is_give").equals("1")){
                    deletebtn.setVisibility(View.GONE);
                }
                else{
                    deletebtn.setVisibility(View.VISIBLE);
                }
                // Status "1" is the only case that builds the chart. "-1", "-2" and "-4" show
                // rejection texts in red, "0" and "-50" show a pending text in orange, and any
                // other value leaves the status views unchanged.
                if(get_result.getString("status").equals("1")){
                    titlestatus.setText("منتشر شده");
                    titlestatus.setTextColor(getResources().getColor(R.color.coloroffgreen));
                    descriptionstatus.setText("آگهی شما با موفقیت منتشر گردید. جهت ارتقاء آگهی از بخش زیر اقدام نمایید.");
                    ArrayList<BarEntry> yVals =new ArrayList<>();
                    final ArrayList<String> xLabel=new ArrayList<>();
                    final TextView visit_label=(TextView)findViewById(R.id.visit_label);

                    Integer total_visit=0;
                     // statistic is read as text and parsed again as an array, so it can arrive
                     // either as a nested array or as a JSON string.
                     JSONArray  statstic=new JSONArray(get_result.getString("statistic"));
                    for(int i=0;i<statstic.length();i++ ){
                        JSONObject v=statstic.getJSONObject(i);
                        // Each "val" must be an integer string. Bar i gets that value and xLabel
                        // index i gets its date, which ties each bar to its label. For vals 3, 5
                        // and 2, total_visit ends at 10.
                        yVals.add(new BarEntry(i, Integer.valueOf(v.getString("val"))));
                        total_visit=total_visit+Integer.valueOf(v.getString("val"));
                    xLabel.add(v.getString("date"));

                    }

                    // The visit label shows the summed count in parentheses.
                    visit_label.setText("مجموع بازدید ("+total_visit+")");


                    // If the chart already holds a data set, only its values are swapped and the
                    // chart recomputes. Otherwise a new green data set is built with its own
                    // formatter.
                    if (chart.getData() != null &&
                            chart.getData().getDataSetCount() > 0) {
                        BarDataSet set1 = (BarDataSet) chart.getData().getDataSetByIndex(0);
                        set1.setValues(yVals);
                        chart.getData().notifyDataChanged();
                        chart.notifyDataSetChanged();
                    } else {
                        BarDataSet set = new BarDataSet(yVals, "The year 2017");
                        set.setDrawIcons(false);
                        set.setColor(ContextCompat.getColor(Edit_advertis.this, R.color.colorGreen));
                        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
                        dataSets.add(set);
                        BarData data = new BarData(dataSets);

                        data.setValueTextSize(10f);
                        data.setValueTypeface(custom_font);
                        data.setBarWidth(0.9f);
                        // Bar values print with grouping and no decimals in the default locale's
                        // symbols, e.g. 12345 shows as 12,345.
                        final DecimalFormat mFormat = new DecimalFormat("###,###,###");
                       data.setValueFormatter(new ValueFormatter() {
                            @Override
                            public String getFormattedValue(float value) {
                                return mFormat.format(value);
                            }
                        });

                        chart.setData(data);
                    }

                    LimitLine ll = new LimitLine(12f, "yes");
                    ll.setTextSize(12f);

                    ll.setLineWidth(4f);


                    XAxis xAxis = chart.getXAxis();
                    xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
                   xAxis.setTypeface(custom_font);
                    xAxis.setDrawGridLines(false);
                    // Granularity 1 keeps axis labels on whole steps, so the formatter below is
                    // asked only about bar indices.
                    xAxis.setGranularity(1f);
                    xAxis.setLabelCount(7);
                    // Map each bar index to its date label
                    xAxis.setValueFormatter(new ValueFormatter() {
                        @Override
                        public String getFormattedValue(float value) {
                            // The float position is truncated to an index into xLabel; e.g. 2.0
                            // returns the third entry's date.
                            return xLabel.get((int)value);
                        }
                    });

                    chart.getAxisLeft();


                    YAxis rightAxis = chart.getAxisRight();
                    // Only the left axis is drawn; it carries the custom font and has its grid
                    // lines turned off below.
                    rightAxis.setEnabled(false);
                    chart.getAxisLeft().setTypeface(custom_font);

                    chart.getDescription().setEnabled(false);
                    chart.getXAxis().setDrawGridLines(false);
                    chart.getAxisRight().setDrawLabels(false) ;
                    chart.getXAxis().setDrawLabels(true) ;
                    chart.setDrawBarShadow(false);
                    chart.getLegend().setEnabled(false);
                    chart.setDrawBorders(false );
                    chart.setDrawGridBackground(false);
                    // Bars grow from the baseline over 1000 ms when the chart first draws.
                    chart.animateY(1000);
                    chart.setDoubleTapToZoomEnabled(false);
                    chart.getAxisLeft().setDrawGridLines(false);

                    // The container is revealed only after data and styling are in place.
                    chart_box.setVisibility(View.VISIBLE);



                }
                else if(get_result.getString("status").equals("-1")){
                    titlestatus.setText("آگهی تکراری");
                    titlestatus.setTextColor(getResources().getColor(R.color.colorrednrmal));
                    descriptionstatus.setText("آگهی شما به دلیل تکراری بود رد گردید.");
                }
                else  if(get_result.getString("status").equals("-2")){
                    titlestatus.setText("دسته بندی نا مناسب");
                    titlestatus.setTextColor(getResources().getColor(R.color.colorrednrmal));
                    descriptionstatus.setText("آگهی شما به دلیل دسته بندی غیر موضویی رد گردید.");
                }
                else  if(get_result.getString("status").equals("-4")){
                    titlestatus.setText("رد آگهی");
                    titlestatus.setTextColor(getResources().getColor(R.color.colorrednrmal));
                    descriptionstatus.setText("آگهی شما به دلیل محتوای نامناسب رد گردید");
                }
                else if(get_result.getString("status").equals("0")||get_result.getString("status").equals("-50")){
                    titlestatus.setText("در انتظار تایید");
                    titlestatus.setTextColor(getResources().getColor(R.color.colororang));
                    descriptionstatus.setText("آگهی شما با موفقیت ثبت شده و حداکثر تا 24 ساعت آینده بعد از تایید در سایت نمایش داده می شود.");
                }
            }
            catch (JSONException error)
            {
                // Parse failures, including the error strings from doInBackground, show as a long
                // toast with the exception text.
                Toast.makeText(Edit_advertis.this, error.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Read timeout in milliseconds for the summary request; the connect limit below is shorter, at
     * 10000 ms.
     */
    public static final int READ_TIMEOUT = 15000;
    public static final int CONNECTION_TIMEOUT = 10000;
}
