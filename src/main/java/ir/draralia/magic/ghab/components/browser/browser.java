/*
 * Activity that shows one web page, with pull-to-refresh, an offline panel and in-page Back
 * navigation; the URL and heading arrive as the Intent extras address and title. onCreate calls
 * load_page, which binds the views, configures the WebView, registers JavaScriptReceiver as
 * JSReceiver, loads the URL only when the network check passes and then installs the listeners.
 * The WebViewClient keeps links that match the host, scheme and port of config.path inside this
 * view and hands all others to outside apps. Finished loads swap the progress bar for the swipe
 * container, and the reload button reruns load_page in full.
 */
package ir.draralia.magic.ghab.components.browser;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class browser extends AppCompatActivity {

    private TextView title_page;
    private String title;
    private String address;
    private WebView view;
    private FrameLayout frm_error_internet;
    private FrameLayout btn_reload_page;
    private FrameLayout title_frm;
    private SwipeRefreshLayout swipeContainer;
    private ProgressBar progressBar;
    JavaScriptReceiver javaScriptReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser);
        load_page();
    }

    private void load_page() {

        // Both extras are required, because title is dereferenced below and a missing title makes
        // that call throw NullPointerException.
        Bundle extras = getIntent().getExtras();
        title = extras.getString("title");
        address = extras.getString("address");

        view = (WebView) findViewById(R.id.myWebView);
        title_page = (TextView)findViewById(R.id.title_page);
        frm_error_internet = (FrameLayout)findViewById(R.id.frm_error_internet);
        // Hidden first so that a reload after an offline start clears the error panel before the
        // network is checked again.
        frm_error_internet.setVisibility(View.GONE);

        btn_reload_page = (FrameLayout)findViewById(R.id.btn_reload_page);
        title_frm = (FrameLayout)findViewById(R.id.title_frm);
        swipeContainer = (SwipeRefreshLayout)findViewById(R.id.swipeContainermain);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        Typeface sans_medium = Typeface.createFromAsset(getAssets(), "fonts/sans_medium.ttf");
        title_page.setTypeface(sans_medium);
        title_page.setText(title);
        // An empty title hides the whole heading bar instead of showing a blank one.
        if(title.equals("")){
            title_frm.setVisibility(View.GONE);
        }

        WebSettings webSettings = view.getSettings();

        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAppCacheEnabled(true);
        view.setWebViewClient(new Callback());


        //Cache
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        view.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) AppleWebKit/537.36 (KHTML, like Gecko) Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");
        // Hardware layers are used on Android M (API 23) and later, software rendering on older
        // versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            view.setLayerType(View.LAYER_TYPE_HARDWARE, null);}else
        {
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        // Status bar colouring needs Lollipop (API 21), and translucency must be cleared and
        // system bar backgrounds enabled for setStatusBarColor to take effect.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

            window.setStatusBarColor(ContextCompat.getColor(this,R.color.colorGreen));
        }

        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        javaScriptReceiver = new JavaScriptReceiver(this);
        // Page scripts reach the receiver's annotated methods through the global object
        // JSReceiver.
        view.addJavascriptInterface(javaScriptReceiver, "JSReceiver");

        // Content stays hidden behind the progress bar until onPageFinished runs. When offline
        // nothing is loaded, so that callback does not run and the error panel is shown instead.
        swipeContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        config config = new config();
        if (config.isNetworkAvailable(this)) {
            view.loadUrl(address);
        }else{
            frm_error_internet.setVisibility(View.VISIBLE);
        }

        // Pull-to-refresh reloads the current page rather than address, so the page the user
        // navigated to is kept. When offline it shows the error panel and stops the spinner at
        // once.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                config config = new config();
                if (config.isNetworkAvailable(browser.this)) {
                    view.reload();
                    // The spinner keeps running until onPageFinished turns it off.
                    swipeContainer.setRefreshing(true);
                }else{
                    frm_error_internet.setVisibility(View.VISIBLE);
                    swipeContainer.setRefreshing(false);
                }
            }
        });

        view.setWebViewClient(new WebViewClient() {
            //Specify the view which is to be used to draw the URLs rather than using default mechanism of the device
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("load page loading", "" + url);
                // Only the app's own server pages stay here, where JSReceiver is reachable; others go to an outside app.
                Uri target = Uri.parse(url);
                Uri base = Uri.parse(config.path);
                if (base.getHost() != null && base.getHost().equalsIgnoreCase(target.getHost())
                        && base.getScheme().equalsIgnoreCase(target.getScheme()) && base.getPort() == target.getPort()) {
                    // Loading the URL here and returning true keeps the navigation in this
                    // WebView.
                    view.loadUrl(url);
                } else {
                    try {
                        // ACTION_VIEW lets the system choose an app for the link. If no app can
                        // handle it, the link is only logged and the page stays where it is.
                        startActivity(new Intent(Intent.ACTION_VIEW, target));
                    } catch (ActivityNotFoundException e) {
                        Log.e("TAG", "No activity for: " + url);
                    }
                }
                // Every case has been handled above, so the WebView is never left to load the URL
                // on its own.
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                // This overload delegates to the String version so both paths share one host rule;
                // its result is not needed because that version returns true.
                shouldOverrideUrlLoading(view, req.getUrl().toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap facIcon) {
                Log.i("load page started", "" + url);

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("load page finished", "" + url);
                // Each finished load, including reloads, reveals the content, hides the progress
                // bar and ends any pull-to-refresh spinner.
                swipeContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                swipeContainer.setRefreshing(false);

            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Load errors are only logged; the offline panel depends only on the connectivity
                // check, not on these callbacks.
                Log.e("TAG", "Error: " + description);
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        btn_reload_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reruns the whole setup: it rereads the extras, re-registers the listeners and
                // the JS interface, and loads address again if the network is now available.
                load_page();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if the key event was the Back button and if there's history
        if ((keyCode == KeyEvent.KEYCODE_BACK) && view.canGoBack()) {
            view.goBack();
            return true;
        }
        // If it wasn't the Back key or there's no web page history, bubble up to the default
        // system behavior (probably exit the activity)
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to inflated views, and
        // MultiDex is installed once the base context is attached.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }
}
