/*
 * Shows a payment page in a WebView for the amount in the "Price" extra and the current user's row
 * id, and closes when the page's script reports back. onCreate builds the URL from config, enables
 * JavaScript and DOM storage, installs the client that cancels SSL errors and the "Helper" bridge,
 * then loads the page. Page scripts end the flow through Helper.succ, Helper.alertmessage or
 * Helper.finishCurrentActivity, each of which finishes the activity.
 */
package ir.draralia.magic.ghab.components.userpanel.finance;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class FinancePayment extends AppCompatActivity {
    private String amount;
    private Context mContext;

    @SuppressLint({"NewApi", "JavascriptInterface", "SetJavaScriptEnabled"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_payment);


        Bundle b = getIntent().getExtras();
        mContext = this;
        // Precondition: the launching intent carries a "Price" string extra, as every path in
        // AddFinance provides.
        amount = b.getString("Price");

        try {
            config config = new config();
            // Both values are URL-encoded so that reserved characters cannot split the query; an
            // amount of "1500" yields Finance_Payment.php?mony-pay=1500&userid= followed by the
            // encoded row id.
            final String urlGetPackage = config.path + "api/Finance_Payment.php?mony-pay=" + Uri.encode(amount) + "&userid=" + Uri.encode(config.user_rowid) ;
            WebSettings settings;
            webViewpay = (WebView) this.findViewById(R.id.webViewpay);
            settings = webViewpay.getSettings();
            settings.setAppCacheEnabled(true);
            settings.setBuiltInZoomControls(true);
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            webViewpay.setWebViewClient(new MyWebViewClient());
            webViewpay.setWebChromeClient(new WebChromeClient());
            // Page scripts reach the inner class's @JavascriptInterface methods as window.Helper,
            // which works only because JavaScript was enabled above.
            webViewpay.addJavascriptInterface(new SampleJavaScriptInjections(), "Helper");


            runOnUiThread(new Runnable() {
                public void run() {
                    webViewpay.loadUrl(urlGetPackage);
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrapper lets its font handling apply to this activity's inflated views;
        // MultiDex.install runs after the base context is attached.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    WebView webViewpay;


    /**
     * Only SSL errors are overridden. With a WebViewClient set, links the page follows load inside
     * this WebView rather than in an outside browser.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Refuse pages whose certificate cannot be verified
            handler.cancel();
        }
    }

    /**
     * succ and alertmessage behave the same here: each shows the page's text as a long toast, then
     * finishes the activity and returns to the previous screen.
     */
    public class SampleJavaScriptInjections {

        @JavascriptInterface
        public void succ(String result) {
            Toast.makeText(FinancePayment.this, result, Toast.LENGTH_LONG).show();
                FinancePayment.this.finish();

        }

        @JavascriptInterface
        public void alertmessage(String result) {
            Toast.makeText(FinancePayment.this, result, Toast.LENGTH_LONG).show();
             FinancePayment.this.finish();


        }

        @JavascriptInterface
        public void finishCurrentActivity() {
            FinancePayment.this.finish();
        }
    }


}
