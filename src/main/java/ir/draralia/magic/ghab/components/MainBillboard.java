/*
 * Shows a full-screen pager of billboard images fetched from the server, and closes itself once
 * the user drags past the last page. onCreate binds the pager to an adapter built over the allPic
 * list and starts getboardTask, which POSTs the place and the device serial and returns either the
 * response body or an error string. onPostExecute parses that text as a JSON array into allPic and
 * refreshes the adapter. When items arrived, sincgallery builds one indicator bar per page and
 * installs the listener that recolours the bars and calls finish(). The adapter must be set before
 * the task runs, because onPostExecute notifies it.
 */
package ir.draralia.magic.ghab.components;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ToxicBakery.viewpager.transforms.CubeOutTransformer;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.post_pic;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainBillboard extends AppCompatActivity {

    ViewPager viewPager;
    /**
     * Timeouts in milliseconds: 10 s to open the connection and 15 s for each read.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    private BillboarAdapter viewPagerAdapter;
    /**
     * Filled on the UI thread by onPostExecute. This same list object goes to the adapter's
     * constructor in onCreate, so after filling it the code calls notifyDataSetChanged rather than
     * building a new adapter.
     */
    public ArrayList<post_pic> allPic = new ArrayList<post_pic>();
    private int dotscount;
    private ImageView[] dots;
    LinearLayout sliderDotspanel;
    /**
     * Written by both page callbacks: it holds the previous scroll callback's offset in pixels, or
     * the selected position after onPageSelected. The finish test reads a 0 here as "the last
     * callback was at rest".
     */
    private int selectp = 0;

    @Override
    @SuppressLint("HardwareIds")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main_billboard);
        viewPager = (ViewPager) findViewById(R.id.billboardviewer);
        sliderDotspanel = (LinearLayout) findViewById(R.id.billSliderDots);
        viewPagerAdapter = new BillboarAdapter(MainBillboard.this, allPic);
        viewPager.setAdapter(viewPagerAdapter);
        viewPager.setPageTransformer(true, new CubeOutTransformer());

        // place is sent as rowid and the hardware serial as S. The task runs off the UI thread and
        // hands its string to onPostExecute.
        new getboardTask().execute(config.place,Build.SERIAL);

        viewPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("MainActivity", "PageIndicatorActivity");
            }
        });



        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears this app's notification with id 3 each time the billboard opens.
        notificationManager.cancel(3);
    }

    /**
     * Every path through doInBackground returns a non-null string: the body on HTTP 200,
     * "unsuccessful" on any other status, or the exception text. onPostExecute tells them apart
     * only by whether the text parses as a JSON array.
     */
    private class getboardTask extends AsyncTask<String,String, String> {
        HttpURLConnection conn;
        URL url = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected String doInBackground(String... params) {
            try {



                String urlserver=config.path+"api/Get_Billboard.php";

                url = new URL(urlserver);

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
                // With an empty place no body is written and connect() is not called here;
                // getResponseCode below still makes the connection.
                if (!params[0].isEmpty()) {

                    Uri.Builder builder=new Uri.Builder().appendQueryParameter("rowid", params[0]).appendQueryParameter("S", params[1]);



                    // Yields a form body of the shape rowid=<place>&S=<serial>, with both values
                    // percent-encoded by the builder.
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
                String result;
                int response_code = conn.getResponseCode();

                // Check if successful connection made
                if (response_code == HttpURLConnection.HTTP_OK) {

                    InputStream in = conn.getInputStream();

                    // Get the result from InputStream
                    InputStreamReader reader = new InputStreamReader(in);
                    BufferedReader buff = new BufferedReader(reader);
                    StringBuilder sb = new StringBuilder();
                    String line = "";
                    // readLine drops line terminators, so a multi-line body arrives joined into
                    // one line, which JSON parsing does not need anyway.
                    while ((line = buff.readLine())!= null)
                    {
                        sb.append(line);
                    }

                    result = sb.toString();


                    // Pass data to onPostExecute method
                    return (result);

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
                 // The result must be an array of objects with string "img" and "link". A missing
                 // key throws, and the items already added are dropped again.
                 JSONArray jsonResponse = new JSONArray(result);
                  for (int i=0;i<jsonResponse.length();i++)
                  {
                      JSONObject object=jsonResponse.getJSONObject(i);
                      post_pic model = new post_pic();
                      model.img=object.getString("img");
                      model.link=object.getString("link");
                      allPic.add(model);
                  }



                // Only a non-empty list builds the bars, since sincgallery divides the screen
                // width by the adapter's page count.
                if (allPic.size()>0) {
                    viewPagerAdapter.notifyDataSetChanged();
                    sincgallery();
                }

                } catch (JSONException e) {

                    // The error strings from doInBackground, such as "unsuccessful", fail to parse
                    // as an array and end here, so the user sees them in this toast.
                    allPic.clear();
                    Toast.makeText(MainBillboard.this, e.toString(), Toast.LENGTH_LONG).show();

                }


        }
    }


    /**
     * Called once per task result. A second call would add a second row of bars to sliderDotspanel
     * and a second page listener.
     */
    private void sincgallery(){
        // Add Pagination Dots
        dotscount = viewPagerAdapter.getCount();

        dots = new ImageView[dotscount];

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int widthscreen = metrics.widthPixels;

        // Each bar gets an equal share of the screen after its 2 px left and right margins. On a
        // 1080 px screen with 5 pages, (1080 - 5*4) / 5 = 212, and 5 * (212 + 4) fills exactly
        // 1080 px; integer division drops any remainder.
        int width=(widthscreen-dotscount*4)/dotscount;

        for (int i = 0; i < dotscount; i++) {

            dots[i] = new ImageView(MainBillboard.this);
            dots[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
            dots[i].setPadding(2, 4, 2, 4);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(2, 0, 2, 0);

            sliderDotspanel.addView(dots[i], params);

        }

        dots[0].setBackgroundColor( ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                Log.i("Mainactivity", String.valueOf(position));
                Log.i("Mainactivity", String.valueOf(positionOffset));
                Log.i("Mainactivity", String.valueOf(positionOffsetPixels));



                // Reaching the last page sets selectp to that page's index through onPageSelected.
                // The first at-rest callback there only resets selectp to 0, and a further one,
                // such as from dragging past the end, closes the billboard. With a single page,
                // index 0 already equals selectp's starting value.
                if (position==(dotscount-1)&&positionOffsetPixels==0&&selectp==0)
                {
                    finish();
                }

                selectp=positionOffsetPixels;

            }

            @Override
            public void onPageSelected(int position) {

                // All bars are reset first, so exactly one stays green.
                for (int i = 0; i < dotscount; i++) {
                    dots[i].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                }
                dots[position].setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.colorGreen));

                // Any page but the first makes selectp nonzero, which holds off the finish test
                // for one scroll callback.
                selectp=position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });


    }

}
