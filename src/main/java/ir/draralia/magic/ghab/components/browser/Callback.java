/*
 * WebView client that lets the WebView itself load every URL it is asked to open.
 */
package ir.draralia.magic.ghab.components.browser;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class Callback extends WebViewClient {
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return (false);
    }
}
