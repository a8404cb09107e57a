/*
 * Displays one post fetched from the server and lets the user share, bookmark, report, chat about
 * or locate it. onCreate reads the post id from the "IdPost" extra, binds views and click
 * handlers, and starts getsendadTask. That task POSTs to Get_post_info.php, and its onPostExecute
 * fills the gallery, texts, badges, bookmark icon, map and chat data from the JSON reply. Fields
 * such as link_share, chatid, map_Lat, map_Lng and userrowidad start empty or "0" and are set by
 * that reply. The click handlers read them later, so pressing a button before the reply arrives
 * uses those starting values. Bookmarks are stored locally when config.user_rowid is "0" and
 * otherwise toggled through addbookmarkTask.
 */
package ir.draralia.magic.ghab;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.draralia.magic.ghab.components.AdvertisInformation;
import ir.draralia.magic.ghab.components.AuctionListAd;
import ir.draralia.magic.ghab.components.GalleryAdapter;
import ir.draralia.magic.ghab.components.Warnning_Form;
import ir.draralia.magic.ghab.components.chat.ChatScreen;
import ir.draralia.magic.ghab.components.userpanel.UserProfile;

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

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Implements OnMapReadyCallback so that getsendadTask can hand this activity to
 * mapFrag.getMapAsync once the reply carries coordinates; onMapReady then places the marker.
 */
public class show_post extends AppCompatActivity implements OnMapReadyCallback {

    ViewPager viewPager;
    LinearLayout sliderDotspanel;
    private int dotscount;
    private ImageView[] dots;
    private GalleryAdapter viewPagerAdapter;
    /**
     * Timeouts in milliseconds shared by both network tasks: 10 seconds to connect and 15 seconds
     * to read.
     */
    public static final int CONNECTION_TIMEOUT=10000;
    public static final int READ_TIMEOUT=15000;
    private TextView rowid;
    private TextView title;
    private TextView datediff;
    private LinearLayout frmmaplocation;
    private TextView categorytitle;
    private TextView place;
    private TextView description;
    private ProgressBar progressBar;
    private FrameLayout frm_top;
    private FrameLayout frm_content;
    private Button btngetpostcall;
    private RelativeLayout frm_postcall;
    /**
     * Replaced in onCreate by the "IdPost" extra. It is then the rowid sent to both tasks, the key
     * stored in the local bookmark array, and the id passed to the report, auction and contact
     * screens.
     */
    private String adrowid="0";
    private LinearLayout additional;
    /**
     * The same list object is handed to GalleryAdapter in onCreate. getsendadTask appends to it
     * and then calls notifyDataSetChanged, so the adapter sees the new items without being
     * rebuilt.
     */
    public ArrayList<post_pic> allPic=new ArrayList<post_pic>();
    private LinearLayout frmsiler;
    private long Steper=0;
    private FrameLayout frmauctionbtn;
    private LinearLayout frmwaitaut;
    /**
     * Stays "0" unless the reply carries a userrowid other than "0"; openuserpage forwards it as
     * "IdPost".
     */
    private String userrowidad="0";
    private Button btngetshop;
    private Toolbar headerpage;
    private Context mContext;
    private Button btncaht;
    private TextView textheader;
    private NestedScrollView myappbar;
    /**
     * Screen x and y of the rowid view. Index 1 is the scroll distance at which the top bar is
     * fully opaque and the header shows the title.
     */
    private int[] titlepos=new int[2];
    private FrameLayout shadow_top;
    private  FrameLayout top_bg;
    /**
     * Empty until the post reply supplies "link", so sharing earlier sends empty text.
     */
    private String link_share="";
    /**
     * An empty string means no "chat" object has arrived, and the chat button treats that the same
     * as a guest user.
     */
    private String chatid="";
    private  String chatislock;
    private String chattitle;
    private String namefamily;
    private String myad;
    private String avatar;
    private String adpic;
    private String rowid_;
    private String count_recipt;
    private String is_give;
    private LinearLayout post_content;
    private Button btnshare;
    private Button btnbookmar;
    private Button button1;
    private TextView auction_newer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_post);
        // The extras must hold "IdPost"; it is read as a String, so the caller has to put it as a
        // String.
        Bundle b = getIntent().getExtras();
        mContext=this;
        adrowid=b.getString("IdPost");
        viewPager =  findViewById(R.id.galleryview);
        sliderDotspanel =  findViewById(R.id.SliderDots);
        rowid=findViewById(R.id.rowid);
        title=findViewById(R.id.title);
        datediff=findViewById(R.id.datediff);
        categorytitle=findViewById(R.id.categorytitle);
        place=findViewById(R.id.place);
        progressBar=findViewById(R.id.progressBar);
        frm_top=findViewById(R.id.frm_top);
        frm_content = findViewById(R.id.frm_content);
        btngetpostcall=findViewById(R.id.btngetpostcall);
        frm_postcall=findViewById(R.id.frm_postcall);
        description=findViewById(R.id.description);
        frmmaplocation=findViewById(R.id.frmmaplocation);
        additional=findViewById(R.id.additional);
        frmsiler=findViewById((R.id.frmsiler));
        // Views usually report a location of 0 before the first layout pass, which is why the
        // scroll listener re-reads this while titlepos[1] is still 0.
        rowid.getLocationOnScreen(titlepos);
        post_content=findViewById(R.id.post_content);

        shadow_top=findViewById(R.id.shadow_top);
        top_bg=findViewById(R.id.top_bg);
        btncaht=findViewById(R.id.btncaht);

        // onPostExecute runs on the main thread after onCreate returns, so the adapter assigned
        // just below is always in place before the reply touches allPic.
        new getsendadTask().execute(adrowid);

        viewPagerAdapter = new GalleryAdapter(this, allPic);
        viewPager.setAdapter(viewPagerAdapter);
        // setStatusBarColor exists only from API 21. The translucent flag must be cleared and the
        // draws-system-bar flag set for the colour to show.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorGreen));
        }

        // Only looked up here. The map is requested through getMapAsync only after the reply
        // contains both coordinates.
        mapFrag = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        frmauctionbtn=findViewById(R.id.frmauctionbtn);
        frmwaitaut=findViewById(R.id.frmwaitaut);
        btngetshop=findViewById(R.id.btngetshop);
        btnshare=findViewById(R.id.btnshare);
        btnbookmar=findViewById(R.id.btnbookmar);
        btnshare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plain-text share intent carrying link_share; the system chooser decides which
                // app receives it.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, link_share);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
            }
        });
        ((Button) findViewById(R.id.btnexit)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // Guests (user_rowid "0") toggle the bookmark in the local JSON array, while signed-in
        // users let the server decide through addbookmarkTask.
        btnbookmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(Integer.valueOf(config.user_rowid) == 0) {
                    try {
                        JSONArray bookmarks=new JSONArray(config.bookmarks);

                        // Membership is tested on the serialized array including quotes. With
                        // adrowid "15" and bookmarks ["15","7"], the text contains "\"15\"", so
                        // the else branch removes it; "150" would not match "15".
                        if(!bookmarks.toString().contains("\"" + adrowid + "\"")) {
                            bookmarks.put(adrowid);
                            btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_black_24dp));
                        }else{
                            // Rebuilds the array from every entry not equal to adrowid, so
                            // duplicate copies of the id are dropped as well.
                            JSONArray kept=new JSONArray();
                            for(int i=0;i<=bookmarks.length()-1;i++){
                                if(!bookmarks.get(i).equals(adrowid)){
                                    kept.put(bookmarks.get(i));
                                }
                            }
                            bookmarks=kept;
                            btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp));
                        }
                        // The in-memory copy is updated first so that this screen's own check at
                        // load time stays consistent with it. commit then writes synchronously
                        // under "BookmarkAny" in the "ghabper" preferences.
                        config.bookmarks = bookmarks.toString();
                        Log.i("Mainactivity", config.bookmarks);
                        SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences("ghabper",MODE_PRIVATE).edit();
                        String json = bookmarks.toString();
                        prefsEditor.putString("BookmarkAny", json);
                        prefsEditor.commit();
                    }catch (JSONException ex){
                        Toast.makeText(show_post.this,ex.toString(),Toast.LENGTH_LONG).show();
                    }
                }else{
                    // The icon is not changed here; addbookmarkTask sets it from the server's
                    // reply status.
                    new addbookmarkTask().execute(adrowid);
                }
            }
        });
        textheader=findViewById(R.id.textheader);
        myappbar=findViewById(R.id.myappbar);
        // Fades the top bar in as content scrolls. Alpha is scrollY divided by the title's screen
        // y; with titlepos[1] at 400, a scroll of 200 gives 0.5.
        myappbar.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // Retries the position read, because the one taken in onCreate may have happened
                // before layout.
                if(titlepos[1]==0){
                    rowid.getLocationOnScreen(titlepos);
                }
                Log.i("Main", "title=" + String.valueOf(title.getTop() + title.getHeight()));
                if (scrollY > oldScrollY) {
                    Log.i("Main", "Scroll DOWN");
                }
                if (scrollY < oldScrollY) {
                    Log.i("Main", "Scroll UP");
                }

                if (scrollY == 0) {
                    Log.i("Main", "TOP SCROLL");
                }

                // The largest scroll offset equals the child's measured height minus the viewport
                // height, so equality marks the bottom.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    Log.i("Main", "BOTTOM SCROLL");
                }

                Log.i("Main","Y="+String.valueOf(scrollY));

                Log.i("Main",String.valueOf((float)scrollY/titlepos[1]));
                shadow_top.setAlpha((float)scrollY/titlepos[1]);
                top_bg.setAlpha((float)scrollY/titlepos[1]);

               // With titlepos[1] at 400, the header shows the post title from scrollY 400 onward
               // and is cleared above that.
               if (scrollY >= (titlepos[1])){
                   textheader.setText(title.getText());
                }else{
                    textheader.setText("");
                }
            }
        });

        // Only the toolbar header gets this font; other bold texts are handled by findViews.
        Typeface headerFont = Typeface.createFromAsset(getAssets(),  "fonts/iran_sans_medium.ttf");
        textheader.setTypeface(headerFont);
        btncaht.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens ChatScreen only for a signed-in user whose post reply included a "chat"
                // object. Both failing cases show the same membership message.
                if(!config.user_rowid.equals("0")) {
                    if (!chatid.equals("")) {
                        Log.i("Chat", chatid);
                        Log.i("Chat", chattitle);
                        Log.i("Chat", chatislock);
                        // Every extra comes from the reply's "chat" object, so this depends on
                        // getsendadTask having finished.
                        Intent i = new Intent(show_post.this, ChatScreen.class);
                        i.putExtra("id", chatid);
                        i.putExtra("title", namefamily);
                        i.putExtra("adtitle", chattitle);
                        i.putExtra("myad", myad);
                        i.putExtra("isblock", chatislock);
                        i.putExtra("adrowid", rowid_);
                        i.putExtra("avatar", avatar);
                        i.putExtra("adpic", adpic);
                        i.putExtra("is_give", is_give);

                        i.putExtra("count_recipt", count_recipt);


                        startActivity(i);
                    } else {
                        Toast.makeText(show_post.this, "جت استفاده از سیستم چت شما باید عضو قاب مهربانی شوید.", Toast.LENGTH_LONG).show();
                    }
                }else{
                    Toast.makeText(show_post.this, "جت استفاده از سیستم چت شما باید عضو قاب مهربانی شوید.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Applies the bold font to tagged texts inside the user panel.
        findViews((RelativeLayout) findViewById(R.id.frmparentuser));
    }
    /**
     * Recursively walks a view tree and gives every TextView tagged "bold" the sans_medium font.
     * Buttons count too, since they extend TextView. Each call has its own try, so an exception on
     * one view, such as a TextView with no tag, skips only that view and not its siblings. A
     * typeface is created for each TextView visited.
     */
    public void findViews(View view) {
        try {
            if (view instanceof ViewGroup) {
                ViewGroup viewGroup = (ViewGroup) view;

                for (int i = 0; i < viewGroup.getChildCount(); i++) {

                    final View child = viewGroup.getChildAt(i);
                    findViews(child);

                }
            } else if (view instanceof TextView) {
                Typeface boldFont = Typeface.createFromAsset(mContext.getAssets(),  "fonts/sans_medium.ttf");
                if(((TextView) view).getTag().equals("bold")){
                    ((TextView) view).setTypeface(boldFont);
                }
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Converts density-independent pixels to whole pixels for this display; at density 2.0, 8 dp
     * becomes 16 px.
     */
    private int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics));
    }

    /**
     * Inverse conversion without rounding; 300 px at density 2.0 gives 150.0.
     */
    public float convertPxToDp(Context context, int px) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (px / displayMetrics.density);
    }

    /**
     * The single View parameter matches the signature Android requires for android:onClick
     * handlers declared in a layout. Opens the report form for this post.
     */
    public void warnnig(View v){
        Intent intent = new Intent(v.getContext(), Warnning_Form.class);
        intent.putExtra("IdPost", adrowid);
        startActivity(intent);
    }
    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy's wrapper lets layout-declared fonts apply, and MultiDex.install loads
        // secondary dex files before the activity uses classes from them.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }
    GoogleMap mMap;
    SupportMapFragment mapFrag;
    Marker marker;
    /**
     * Raw coordinate strings from the reply, set just before getMapAsync, so they are non-empty
     * whenever onMapReady runs.
     */
    private String map_Lat;
    private String map_Lng;




    /**
     * Removes any earlier marker so that a repeated callback leaves one pin. It then drops a pin
     * at the parsed coordinates and animates to zoom level 12.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if(marker!=null){
            marker.remove();
        }
        MarkerOptions options=new MarkerOptions().title("")
                .position(new LatLng(Double.valueOf(map_Lat), Double.valueOf(map_Lng)));
        marker =  mMap.addMarker(options);
        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(map_Lat), Double.valueOf(map_Lng)), 12));
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // Builds a geo URI with a labelled query. With lat 35.7, lng 51.4 and title T, it
                // becomes geo:35.7,51.4?q=35.7,51.4(T)&z=16. The intent is limited to the Google
                // Maps package and started only if an activity resolves it.
                Uri gmmIntentUri = Uri.parse("geo:"+ map_Lat + "," + map_Lng + "?q=" + map_Lat + "," + map_Lng + "("+title.getText().toString()+")&z=16");
                Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
                mapIntent.setPackage("com.google.android.apps.maps");
                if (mapIntent.resolveActivity(getPackageManager()) != null) {
                    startActivity(mapIntent);
                }
            }
        });
    }
    // adding bottom dots
    private void sincgallery() {
        dotscount = viewPagerAdapter.getCount();
        dots = new ImageView[dotscount];
        for (int i = 0; i < dotscount; i++) {
            dots[i] = new ImageView(this);
            dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(8, 0, 8, 0);
            sliderDotspanel.addView(dots[i], params);
        }
        dots[0].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),   R.drawable.active_dot));
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {

                for (int i = 0; i < dotscount; i++) {
                    dots[i].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.non_active_dot));
                }
                dots[position].setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.active_dot));
            }
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }
    /**
     * Opens the poster's profile, passing userrowidad under the key "IdPost".
     */
    public void openuserpage(View v){
        Intent intent = new Intent(v.getContext(), UserProfile.class);
        intent.putExtra("IdPost", userrowidad);
        startActivity(intent);
    }
    /**
     * Opens the auction list for this post.
     */
    public  void auctionlist(View v){
        Intent intent = new Intent(show_post.this, AuctionListAd.class);
        intent.putExtra("IdPost", adrowid);
        startActivity(intent);
    }
    /**
     * Opens the screen with the post's contact information.
     */
    public void getpostcall(View v){
        Intent intent = new Intent(show_post.this, AdvertisInformation.class);
        intent.putExtra("IdPost", adrowid);
        startActivity(intent);
    }

    /**
     * Loads the post. doInBackground returns either the response body or a non-JSON string:
     * "unsuccessful" for a non-200 status, or the exception text. onPostExecute then parses the
     * body on the main thread. A non-JSON result makes the first parse throw, so the catch leaves
     * the progress bar shown and the content hidden.
     */
    private class getsendadTask extends AsyncTask<String, String, String>
    {
        HttpURLConnection conn;
        URL url = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // Enter URL address where your php file resides
            try {
                url = new URL(config.path + "api/Get_post_info.php");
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
                // Sends a form-encoded body such as rowid=15&userid=0&type=1. With an empty id no
                // body is written, yet getResponseCode below still issues the request.
                if (!params[0].isEmpty()) {
                    // Appending parameters to URL
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", params[0])
                            .appendQueryParameter("userid", config.user_rowid)
                            .appendQueryParameter("type", "1");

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
                    InputStreamReader isr = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isr);

                    // Lines are joined without separators, which keeps JSON intact but drops line
                    // breaks inside the text.
                    final StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    // Pass data to onPostExecute method
                    return (result.toString());

                }else{

                    return("unsuccessful");
                }

            } catch (IOException ed) {
                ed.printStackTrace();
                return ed.toString();
            }finally {
                // Runs on both success and failure paths to release the connection.
                conn.disconnect();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity",result);

            try {
                JSONObject myjson = null;
                JSONObject jsonpost = null;
                myjson = new JSONObject(result);
                // Uses getString and reparses the result, which accepts "post" whether it arrives
                // as a nested object or as a JSON-encoded string.
                jsonpost=new JSONObject(myjson.getString("post"));
                if(myjson.has("pic")){
                    // Each image becomes one gallery page, in reply order.
                    JSONArray pic=new JSONArray(myjson.getString("pic"));
                    for(int i=0;i<=pic.length()-1;i++){
                        JSONObject post=pic.getJSONObject(i);
                        post_pic postPic=new post_pic();
                        postPic.img=post.getString("img");
                        allPic.add(postPic);
                    }
                }
                // A video is appended after the images as a page of type "1", with its poster as
                // the image.
                if(!jsonpost.getString("video").equals("")){
                    post_pic postPic=new post_pic();
                    postPic.img=jsonpost.getString("video_poster");
                    postPic.vsrc=jsonpost.getString("video");
                    postPic.type="1";
                    allPic.add(postPic);
                }
                // With no media, the slider is removed and the content is padded down by 110 px to
                // clear the top bar.
                if(allPic.size()>0){
                    viewPagerAdapter.notifyDataSetChanged();
                    sincgallery();
                }else{
                    frmsiler.setVisibility(View.GONE);
                    post_content.setPadding(10,110,10,10);
                }
                rowid.setText(jsonpost.getString("rowid"));
                link_share=jsonpost.getString("link");
                title.setText(jsonpost.getString("title"));
                datediff.setText(jsonpost.getString("datediff"));
                categorytitle.setText(jsonpost.getString("categorytitle"));
                // is_give 0 shows button1 and any other number hides it. A non-numeric value
                // throws NumberFormatException, which this catch does not handle.
                if(Integer.parseInt(jsonpost.getString("is_give"))==0){
                    ((Button)findViewById(R.id.button1)).setVisibility(View.VISIBLE);
                }else{
                    ((Button)findViewById(R.id.button1)).setVisibility(View.GONE);
                }

                // type_ad 1, 2 and 3 each show exactly one of the auction, offer and quickly
                // badges. Any other value leaves the badges as the layout set them.
                if(Integer.parseInt(jsonpost.getString("type_ad"))==1){
                    ((TextView)findViewById(R.id.auction)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.offer)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.quickly)).setVisibility(View.GONE);
                }
                if(Integer.parseInt(jsonpost.getString("type_ad"))==2){
                    ((TextView)findViewById(R.id.offer)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.auction)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.quickly)).setVisibility(View.GONE);
                }
                if(Integer.parseInt(jsonpost.getString("type_ad"))==3){
                    ((TextView)findViewById(R.id.quickly)).setVisibility(View.VISIBLE);
                    ((TextView)findViewById(R.id.offer)).setVisibility(View.GONE);
                    ((TextView)findViewById(R.id.auction)).setVisibility(View.GONE);
                }

                // Guests see the icon from the local bookmark array, using the same quoted-text
                // check as the toggle. Signed-in users see it from the server's isbookmark flag.
                if(Integer.valueOf(config.user_rowid) == 0) {
                    JSONArray bookmarks=new JSONArray(config.bookmarks);
                    if(bookmarks.toString().contains("\"" + adrowid + "\"")){
                        btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_black_24dp));
                    }else{
                        btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp));
                    }
                }else{
                    if(jsonpost.getString("isbookmark").equals("0")){
                        btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp));
                    }else{
                        btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_black_24dp));
                    }
                }
                if(jsonpost.getString("userrowid").equals("0")){
                    btngetshop.setVisibility(View.GONE);
                }
                else{
                    btngetshop.setVisibility(View.VISIBLE);
                    userrowidad=jsonpost.getString("userrowid");
                }
                // Prefixes the city only when placerowid is neither "1" nor the city's own rowid.
                // For example, placerowid "12" with cityrowid "5" shows "city,place", while "5"
                // and "5" shows place alone.
                if(!(jsonpost.getString("placerowid").equals("1")) && !(jsonpost.getString("placerowid").equals(jsonpost.getString("cityrowid")))){
                    place.setText(jsonpost.getString("city")+","+jsonpost.getString("place"));
                }else{
                    place.setText(jsonpost.getString("place"));
                }
                description.setText(jsonpost.getString("description"));
                // Both coordinates must be non-empty before the map frame is shown and requested.
                if(!jsonpost.getString("map_Lat").equals("") && !jsonpost.getString("map_Lng").equals("")){
                    map_Lat=jsonpost.getString("map_Lat");
                    map_Lng=jsonpost.getString("map_Lng");
                    mapFrag.getMapAsync(show_post.this);
                    frmmaplocation.setVisibility(View.VISIBLE);
                }
                // Records this post id once in the recently visited list, using the quoted-text
                // membership test, and commits it under "lastVisit".
                JSONArray temp_lastVisit=new JSONArray(config.lastVisit);
                if(!temp_lastVisit.toString().contains("\"" + jsonpost.getString("rowid") + "\"")){
                    temp_lastVisit.put(jsonpost.getString("rowid"));
                    config.lastVisit = temp_lastVisit.toString();
                    Log.i("Mainactivity", config.lastVisit);
                    SharedPreferences.Editor prefsEditor = getApplicationContext().getSharedPreferences("ghabper",MODE_PRIVATE).edit();
                    String json = temp_lastVisit.toString();
                    prefsEditor.putString("lastVisit", json);
                    prefsEditor.commit();
                }

                // The content is revealed only here, and only for a rowid other than "0". A JSON
                // error on any earlier line jumps to the catch, so the progress bar stays.
                if(!jsonpost.getString("rowid").equals("0")){
                    myappbar.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    frm_top.setVisibility(View.VISIBLE);
                    frm_content.setVisibility(View.VISIBLE);
                    btngetpostcall.setVisibility(View.VISIBLE);
                }


                // Filling chatid here is what enables the chat button. A count_give of 0 hides
                // that button even when chat data is present.
                if(myjson.has("chat")){
                    JSONObject chat=null;
                    chat=myjson.getJSONObject("chat");
                    chatid=chat.getString("to");
                    chattitle=chat.getString("title");
                    chatislock=chat.getString("isblock");
                    namefamily=chat.getString("namefamily");
                    myad=chat.getString("myad");
                    rowid_=chat.getString("rowid");
                    avatar=chat.getString("avatar");
                    adpic=chat.getString("adpic");
                    is_give=chat.getString("is_give");
                    count_recipt=chat.getString("count_recipt");
                    if(Integer.valueOf(jsonpost.getString("count_give"))==0){
                        btncaht.setVisibility(View.GONE);
                    }
                }

                // The contact frame is hidden when the item is already given, when its status is
                // not 1, or when the current user posted it.
                if(Integer.valueOf(jsonpost.getString("is_give"))==1 || Integer.valueOf(jsonpost.getString("status"))!=1 || jsonpost.getString("userrowid").equals(config.user_rowid)){
                    frm_postcall.setVisibility(View.GONE);
                }else{
                    frm_postcall.setVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
            }
        }
    }
    /**
     * Toggles the bookmark on the server for signed-in users. It uses the same request pattern as
     * getsendadTask, without the type parameter.
     */
    private class addbookmarkTask extends AsyncTask<String, String, String>
    {
        HttpURLConnection conn;
        URL url = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            // Enter URL address where your php file resides
            try {
                url = new URL(config.path + "api/Add_Bookmark.php");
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
                    // Appending parameters to URL
                    Uri.Builder builder = new Uri.Builder()
                            .appendQueryParameter("rowid", params[0])
                            .appendQueryParameter("userid", config.user_rowid);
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
                    InputStreamReader isr = new InputStreamReader(input);
                    BufferedReader reader = new BufferedReader(isr);

                    final StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) {
                        result.append(line);
                    }
                    // Pass data to onPostExecute method
                    return (result.toString());

                }else{

                    return("unsuccessful");
                }

            } catch (IOException ed) {
                ed.printStackTrace();
                return ed.toString();
            }finally {
                conn.disconnect();
            }

        }

        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity",result);

            try {
                JSONObject myjson = null;
                JSONObject jsonpost = null;
                myjson = new JSONObject(result);
                // getJSONObject requires "post" to be a nested object here, unlike the string
                // reparse in getsendadTask.
                jsonpost=myjson.getJSONObject("post");
                // The reply's status alone decides the message and icon: "0" means removed and
                // anything else means added, so the screen keeps no bookmark state of its own.
                if(jsonpost.getString("status").equals("0")){
                    Toast.makeText(show_post.this,"از لیست علاقمندیها حذف گردید.",Toast.LENGTH_LONG).show();
                    btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_border_black_24dp));
                }else{
                    Toast.makeText(show_post.this,"به لیست علاقمندیها اضافه گردید.",Toast.LENGTH_LONG).show();
                    btnbookmar.setBackground(getResources().getDrawable(R.drawable.ic_bookmark_black_24dp));

                }
            } catch (JSONException e) {
            }
        }
    }
}
