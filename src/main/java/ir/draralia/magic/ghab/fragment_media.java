/*
 * Shows a server-hosted page in a WebView, addressed with the device serial, the current place and
 * the user's code, with pull-to-refresh, a spinner and an error panel. load_page configures the
 * WebView, exposes a JavaScriptReceiver to page scripts and loads the page when online. The
 * WebViewClient keeps links on the app server's scheme, host and port inside the view and opens
 * other links in another app. It reveals the content when a page finishes and shows the error
 * panel when the main page fails.
 */
package ir.draralia.magic.ghab;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import ir.draralia.magic.ghab.components.browser.JavaScriptReceiver;

public class fragment_media extends Fragment {
    private View rootView;
    private SwipeRefreshLayout swipeContainer;
    WebView webView;
    private TextView title_page;
    private FrameLayout frm_error_internet;
    private FrameLayout btn_reload_page;
    private ProgressBar progressBar;

    String embed_link;
    JavaScriptReceiver javaScriptReceiver;

    public static fragment_media newInstance() {
        return new fragment_media();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_media, container, false);



        load_page();
        return rootView;

    }



    private void load_page(){
        title_page = (TextView) rootView.findViewById(R.id.title_page);
        progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        swipeContainer = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeContainermain);

        frm_error_internet = (FrameLayout) rootView.findViewById(R.id.frm_error_internet);
        frm_error_internet.setVisibility(View.GONE);
        btn_reload_page = (FrameLayout) rootView.findViewById(R.id.btn_reload_page);
        Typeface typeFace = Typeface.createFromAsset(getContext().getAssets(),"fonts/sans_medium.ttf");
        title_page.setTypeface(typeFace);
        webView = (WebView) rootView.findViewById(R.id.webView);
        // The page address carries the device serial as S, config.place as C and config.user_gcode
        // as U.
        embed_link=config.path+"AppPages/index.php?S="+Build.SERIAL+"&C="+config.place+"&U="+config.user_gcode;

        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 5.1.1; Nexus 5 Build/LMY48B; wv) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) " +
                "Version/4.0 Chrome/43.0.2357.65 Mobile Safari/537.36");

        // Hardware layers from API 23 (M) upward, software layers on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
           webView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
        } else {
            webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        }
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // The content stays hidden behind the spinner until onPageFinished reveals it.
        swipeContainer.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        javaScriptReceiver = new JavaScriptReceiver(getContext());
        // Page scripts reach the receiver under the name JSReceiver; load_page adds it again each
        // time it runs.
        webView.addJavascriptInterface(javaScriptReceiver,"JSReceiver");

        if ( new config().isNetworkAvailable(getContext()) )
        webView.loadUrl(embed_link);
        else
            frm_error_internet.setVisibility(View.VISIBLE);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if ( new config().isNetworkAvailable(getContext()) ) {
                    webView.reload();
                    swipeContainer.setRefreshing(true);
                }
                else {

                    frm_error_internet.setVisibility(View.VISIBLE);
                    // When offline the spinner is stopped at once, since no page load will finish
                    // to clear it.
                    swipeContainer.setRefreshing(false);
                }

            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("load page loading", "" + url);

                // Every navigation is handled here and true is returned. Only app pages load in
                // this view; anything else goes to an ACTION_VIEW intent, and a link no installed
                // app can open is only logged.
                if (isAppPage(url)) {
                    view.loadUrl(url);
                } else {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Log.e("TAG", "No activity for: " + url);
                    }
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // The request-based form used on newer platforms forwards to the string form, so
                // both take the same path.
                shouldOverrideUrlLoading(view, request.getUrl()
                        .toString());
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url,
                                      Bitmap favicon) {
                Log.i("load page started", "" + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("load page finished", "" + url);
                // Runs for every finished load, including reloads, so both the first-load spinner
                // and the pull spinner are cleared.
                swipeContainer.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);

                swipeContainer.setRefreshing(false);



            }

            // Handles the older error callback; the newer overload below forwards only main-frame
            // failures here.
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                Log.e("TAG", "Error: " + description);
                frm_error_internet.setVisibility(View.VISIBLE);
                //show error page
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Only a failed page shows the panel; a failed image or script of a shown page does not.
                if (!req.isForMainFrame()) {
                    return;
                }
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());

                //show error page
                frm_error_internet.setVisibility(View.VISIBLE);

            }
        });




        // Reload reruns the whole setup, including the WebView settings and listeners, and loads
        // the page again when online.
        btn_reload_page.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                load_page();
            }
        });
    }

    /**
     * True only when the URL's scheme, host and port all match config.path, with scheme and host
     * compared ignoring case and the path not compared. Uri.getPort returns -1 when no port is
     * written, so a URL with the same scheme and host but an explicit port 443, against a base
     * that writes none, compares 443 with -1 and does not match.
     */
    private static boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri target = Uri.parse(url);
        Uri base = Uri.parse(config.path);
        return base.getHost() != null
                && base.getHost().equalsIgnoreCase(target.getHost())
                && base.getScheme() != null
                && base.getScheme().equalsIgnoreCase(target.getScheme())
                && base.getPort() == target.getPort();
    }



}
