/*
 * Shows one user's profile. onCreate reads the "id" extra, shows a progress bar and starts a
 * background POST that sends the id as "userid" to the Get_user_info endpoint under config.path.
 * On the UI thread, onPostExecute parses the reply; each field fills its TextView or hides its
 * enclosing frame, and then the scroll view replaces the progress bar. When the reply holds both
 * coordinates, they are stored in map_Lat and map_Lng before the map is requested. onMapReady and
 * its click handler read those fields to place a marker and to open an external map app.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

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

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class ShowMyProfile extends AppCompatActivity implements OnMapReadyCallback {
    /**
     * Holds the user id sent to the server; onCreate overwrites the "0" default with the "id"
     * extra.
     */
    private String  userrowid="0";
    private TextView user_cash ,title_shop , firstname , lastname ,gcode ,email , telephone , moblie , placeandcity , address;
    private RoundedImageView avatar;
    private RelativeLayout frmmap;
    private ProgressBar bar;
    private ScrollView scroll_box;
    private FrameLayout frmtitle_shop,frmfirstname,frmgcode,frmemail,frmtelephone,frmmoblie,frmplaceandcity,frmaddress;
    /**
     * Both timeouts are in milliseconds: 10 s to connect and 15 s to read the reply.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    GoogleMap mMap ;
    Marker marker;
    SupportMapFragment mapFrag;
    /**
     * Kept as the raw JSON strings and parsed with Double.valueOf only in onMapReady; set only
     * when both are non-empty.
     */
    private String map_Lat , map_Lng;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_my_profile);
        Bundle extras = getIntent().getExtras();
        userrowid= extras.getString("id");
        user_cash = (TextView) findViewById(R.id.user_cash);
        title_shop = (TextView) findViewById(R.id.title_shop);
        firstname = (TextView) findViewById(R.id.firstname);
        lastname = (TextView) findViewById(R.id.lastname);
        gcode = (TextView) findViewById(R.id.gcode);
        email = (TextView) findViewById(R.id.email);
        telephone = (TextView) findViewById(R.id.telephone);
        moblie = (TextView) findViewById(R.id.moblie);
        placeandcity = (TextView) findViewById(R.id.placeandcity);
        address = (TextView) findViewById(R.id.address);
        frmmap = (RelativeLayout) findViewById(R.id.frmmap);
        avatar = (RoundedImageView) findViewById(R.id.avatar);
        frmtitle_shop = (FrameLayout) findViewById(R.id.frmtitle_shop);
        frmfirstname = (FrameLayout) findViewById(R.id.frmfirstname);
        frmgcode = (FrameLayout) findViewById(R.id.frmgcode);
        frmemail = (FrameLayout) findViewById(R.id.frmemail);
        frmtelephone = (FrameLayout) findViewById(R.id.frmtelephone);
        frmmoblie = (FrameLayout) findViewById(R.id.frmmoblie);
        frmplaceandcity = (FrameLayout) findViewById(R.id.frmplaceandcity);
        frmaddress = (FrameLayout) findViewById(R.id.frmaddress);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        // The progress bar shows and the content stays hidden until onPostExecute has filled every
        // field.
        bar.setVisibility(View.VISIBLE);
        scroll_box = (ScrollView) findViewById(R.id.scroll_box);
        scroll_box.setVisibility(View.GONE);
        // getMapAsync is called on this fragment only after coordinates arrive, so onMapReady
        // never runs before map_Lat and map_Lng are set.
        mapFrag = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        new getsendadTask().execute(userrowid);
        Button editprofile = (Button) findViewById(R.id.editprofile);
        Button deleteprofile = (Button) findViewById(R.id.deleteprofile);
        editprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the editor with no extras; no user id is passed along.
                Intent intent = new Intent(ShowMyProfile.this , EditProfile.class);
                ShowMyProfile.this.startActivity(intent);
            }
        });
        deleteprofile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

    }

    /**
     * Always returns a String to onPostExecute: the response body, "unsuccessful", or an
     * exception's text. Only the body can parse as JSON.
     */
    private class getsendadTask extends AsyncTask<String, String, String> {
        /**
         * Shared by the three try blocks in doInBackground; the final block disconnects conn.
         */
        URL url = null;
        HttpURLConnection conn;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... strings) {
            String myurl="";
            try {
                myurl = config.path + "api/Get_user_info.php";
                url = new URL( myurl );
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
                // When the id is empty, no body is written and conn.connect() is skipped;
                // getResponseCode below then opens the connection itself.
                if (!strings[0].isEmpty()) {
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("userid", strings[0]);
                    // Produces a form-encoded body such as userid=42, written as UTF-8.
                    String query = builder.build().getEncodedQuery();
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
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
                // Any status other than 200 returns "unsuccessful". That text is not JSON, so
                // onPostExecute falls into its error toast.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader inputReader = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(inputReader);
                    StringBuilder result = new StringBuilder();
                    String line;
                    // readLine drops the line breaks, so a multi-line body is joined into one
                    // line; this does not change how the JSON parses.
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
                // Runs after either return in the try block, so the connection is released on
                // success and on read failure.
                conn.disconnect();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            try {
                // Expects an object whose "user" value holds the profile. getString returns that
                // value's text, and the next line parses it again. Error strings from
                // doInBackground throw here and reach the toast.
                JSONObject jObject = new JSONObject(result);
                JSONObject responseuser = new JSONObject(jObject.getString("user"));
                // Each field follows the same rule: an empty string hides the field's frame. A
                // missing key throws JSONException and skips every later update, including hiding
                // the progress bar.
                if (!responseuser.getString("firstname").toString().equals("")) {
                    firstname.setText(responseuser.getString("firstname").toString());
                }else{
                    frmfirstname.setVisibility(View.GONE);
                }

                // An empty last name leaves the view as laid out, and no frame is hidden for it.
                if (!responseuser.getString("lastname").toString().equals("")) {
                    lastname.setText(responseuser.getString("lastname").toString());
                }
                if (!responseuser.getString("email").toString().equals("")) {
                    email.setText(responseuser.getString("email").toString());
                }else{
                    frmemail.setVisibility(View.GONE);
                }
                if (!responseuser.getString("telephone").toString().equals("")) {
                    telephone.setText(responseuser.getString("telephone").toString());
                }else{
                    frmtelephone.setVisibility(View.GONE);
                }
                // The mobile number is shown only when show_mobile is exactly "0". Any other
                // value, such as "1", hides its frame.
                if (responseuser.getString("show_mobile").toString().equals("0")) {
                    moblie.setText(responseuser.getString("moblie").toString());
                }else{
                    frmmoblie.setVisibility(View.GONE);
                }
                if (!responseuser.getString("address").toString().equals("")) {
                    address.setText(responseuser.getString("address").toString());
                }else{
                    frmaddress.setVisibility(View.GONE);
                }
                if (!responseuser.getString("placeandcity").toString().equals("")) {
                    placeandcity.setText(responseuser.getString("placeandcity").toString());
                }else{
                    frmplaceandcity.setVisibility(View.GONE);
                }
                // Set with no emptiness check, so its frame always stays visible.
                gcode.setText(responseuser.getString("gcode").toString());


                if (!responseuser.getString("title").toString().equals("")) {
                    title_shop.setText(responseuser.getString("title").toString());
                }else{
                    frmtitle_shop.setVisibility(View.GONE);
                }
                // Glide fetches the avatar URL asynchronously and fills the image view when it
                // arrives. The rest of the method does not wait for it.
                Glide
                        .with(ShowMyProfile.this)
                        .load(responseuser.getString("avatar").toString())
                        .into(avatar);

                // Both coordinates must be non-empty; if either is empty, the map frame keeps its
                // layout visibility and no map is requested.
                if (!responseuser.getString("map_Lat").equals("") && !responseuser.getString("map_Lng").equals("")) {
                    map_Lat = responseuser.getString("map_Lat");
                    map_Lng = responseuser.getString("map_Lng");
                    mapFrag.getMapAsync(ShowMyProfile.this);
                    frmmap.setVisibility(View.VISIBLE);
                }

                // Reached only when every getString above succeeded.
                bar.setVisibility(View.GONE);
                scroll_box.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                // On any parse failure, a long toast appears. The progress bar stays visible and
                // the content stays hidden.
                Toast.makeText(ShowMyProfile.this, "خطا در ارتباط با سرور.", Toast.LENGTH_LONG).show();
            }

        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context for Calligraphy's font injection, then installs MultiDex on the
        // activity before onCreate runs.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Removes any earlier marker so that repeated callbacks leave only one marker on the map.
        if (marker != null){
            marker.remove();
        }
        // Double.valueOf throws NumberFormatException if either stored string is not numeric.
        MarkerOptions marker_options = new MarkerOptions().title("").position(new LatLng(Double.valueOf(map_Lat), Double.valueOf(map_Lng)));
        marker = mMap.addMarker(marker_options);
        // Centres on the user's point at zoom 15, animated rather than jumped.
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(map_Lat), Double.valueOf(map_Lng)), 15.0F));
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // For coordinates 35.7 and 51.4, this builds
                // "geo:35.7,51.4?q=35.7,51.4(label)&z=16", where the label is the displayed first
                // name inserted without URL encoding.
                Uri gmmIntentUri = Uri.parse("geo:"+map_Lat+","+map_Lng+"?q="+map_Lat+","+map_Lng+"("+firstname.getText().toString()+")&z=16");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                // Restricts the intent to the Google Maps app. If resolveActivity finds no
                // handler, the tap does nothing.
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });
    }
}
