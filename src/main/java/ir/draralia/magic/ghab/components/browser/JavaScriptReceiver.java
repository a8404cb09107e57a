/*
 * Bridge object that page JavaScript calls to open native screens from web content; browser
 * registers it under the name JSReceiver. Each annotated method builds an Intent and starts it
 * from the stored context. showActivityByTitle opens another browser screen, using the same title
 * and address extras that browser reads when it starts.
 */
package ir.draralia.magic.ghab.components.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import ir.draralia.magic.ghab.InvateFirend;
import ir.draralia.magic.ghab.components.MainBillboard;

public class JavaScriptReceiver {
    Context mContext;
    Activity act;

    /** Instantiate the interface and set the context */
    public JavaScriptReceiver(Context c) {
        mContext = c;
        // The context must be an Activity, otherwise this cast throws ClassCastException.
        act = (Activity) mContext;
    }

    @JavascriptInterface
    public void showAlert(){
        Intent intent1 = new Intent(mContext, MainBillboard.class);
        mContext.startActivity(intent1);
    }

    @JavascriptInterface
    public void showInvateFirend(){
        Intent intent1 = new Intent(mContext, InvateFirend.class);
        mContext.startActivity(intent1);
    }

    @JavascriptInterface
    public void showActivityByTitle(String href, String title){
        Intent intent = new Intent(mContext, browser.class);
        intent.putExtra("title", title);
        intent.putExtra("address", href);
        mContext.startActivity(intent);
    }

    @JavascriptInterface
    public void showShare(String txt){
        // No explicit target is set, so the system picks an app that accepts plain-text
        // ACTION_SEND.
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, txt);
        sendIntent.setType("text/plain");
        mContext.startActivity(sendIntent);
    }

}
