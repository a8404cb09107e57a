/*
 * Robolectric tests that drive the in-app browser, the billboard slider and the SMS invite screen.
 * Each test opens its activity through AppTest's open, then sets up or moves the world around it
 * through shadows: connectivity, the WebView and its client, permission grants, a registered SMS
 * service and contacts providers. It then checks the views, the intents the screen starts, or the
 * SMS it sends. The two nested providers are registered under the contacts authority, so the
 * invite screen reads a fixed phone book. Results that arrive later, such as slides or contact
 * rows, are awaited with waitFor before any assertion.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.telephony.ISms;

import ir.draralia.magic.ghab.components.MainBillboard;
import ir.draralia.magic.ghab.components.browser.browser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowWebView;

/** J36 in-app browser, J37 billboard, J38 invite by SMS. */
public class PagesTest extends AppTest {

    @Test
    public void browserOfflineShowsThePanelThenReloadLoadsItsAddressAndBackWalksHistory() {
        // The address is built on config.path, so the client check further down treats it as a
        // link to the app's own server.
        String address = config.path + "AppPages/index.php?C=1";
        Intent i = new Intent(RuntimeEnvironment.getApplication(), browser.class).putExtra("title", "قوانین").putExtra("address", address);
        // The network is marked inactive before the activity opens, so browser shows its error
        // panel instead of loading; the null last-loaded URL at the next step confirms nothing was
        // requested.
        ShadowConnectivityManager net = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        net.setDefaultNetworkActive(false);
        browser b = open(browser.class, i);
        WebView web = b.findViewById(R.id.myWebView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(View.VISIBLE, b.findViewById(R.id.frm_error_internet).getVisibility());
        assertNull(shadow.getLastLoadedUrl());
        // The connection is restored before the reload click, so the click finds a network and
        // loads the address passed in the extra, hiding the panel again.
        net.setDefaultNetworkActive(true);
        b.findViewById(R.id.btn_reload_page).performClick();
        assertEquals(View.GONE, b.findViewById(R.id.frm_error_internet).getVisibility());
        assertEquals(address, shadow.getLastLoadedUrl());
        assertEquals("قوانین", ((TextView) b.findViewById(R.id.title_page)).getText().toString());
        // a link to the app's server opens here; a link to another site goes to an outside app
        WebViewClient client = shadow.getWebViewClient();
        // Calling the client directly acts as a tapped link; a URL under config.path is loaded in
        // the same WebView and becomes the last loaded URL.
        client.shouldOverrideUrlLoading(web, config.path + "AppPages/index.php?C=2");
        assertEquals(config.path + "AppPages/index.php?C=2", shadow.getLastLoadedUrl());
        // A link to another host leaves the last loaded URL unchanged, and the page is handed out
        // as an ACTION_VIEW intent instead, read back with next(b).
        client.shouldOverrideUrlLoading(web, "http://elsewhere.example/page");
        assertEquals(config.path + "AppPages/index.php?C=2", shadow.getLastLoadedUrl());
        Intent out = next(b);
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("http://elsewhere.example/page", out.getDataString());

        // canGoBack is forced true, so the back key is expected to step through history: onKeyDown
        // must consume the event and call goBack exactly once.
        shadow.setCanGoBack(true);
        assertTrue(b.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(1, shadow.getGoBackInvocations());
    }

    @Test
    public void billboardShowsTheServersSlides() throws Exception {
        // config.place picks the city, and the server answers with two slides for it: the city's
        // own and the general one.
        config.place = "2";
        final MainBillboard m = open(MainBillboard.class);
        final ViewPager pager = m.findViewById(R.id.billboardviewer);
        // The pager's adapter is filled only once the slides arrive, so the test polls until it
        // reports two pages.
        waitFor(() -> pager.getAdapter().getCount() == 2);
        // Newest first: the city's slide, then the one for everywhere; one bar per page.
        assertTrue(m.allPic.get(0).img.endsWith("files/billboard2.png"));
        assertEquals(config.path + "AppPages/index.php?C=2", m.allPic.get(0).link);
        assertTrue(m.allPic.get(1).img.endsWith("files/billboard1.png"));
        // The dot strip gets one child per slide, so two slides give two dots.
        assertEquals(2, ((LinearLayout) m.findViewById(R.id.billSliderDots)).getChildCount());
    }

    /** The phone book the invite screen reads: mobiles in both forms, a landline and a repeated number. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The columns follow the Phone table's display name, number and thumbnail URI. The
            // uri, projection, selection and sort order are ignored, so every query returns the
            // same rows.
            MatrixCursor c = new MatrixCursor(new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_THUMBNAIL_URI});
            // Each entry is "name:number", split on ':'. The five rows hold a local 09 mobile, a
            // 021 landline, another mobile, and one +98 mobile twice. The screen is expected to
            // keep 3 of them, dropping the landline and the repeat.
            for (String r : "Ali Rezaei:09121111111,Khalil Home:02188888888,Khalil:09123333333,Sara Ali:+989122222222,Sara Ali:+989122222222".split(","))
                c.addRow(new Object[]{r.split(":")[0], r.split(":")[1], null});
            return c;
        }
        /**
         * The provider only answers reads; type, insert, delete and update return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** A phone book whose reading breaks off at a row with no number, after the others were read. */
    public static class BrokenContacts extends Contacts {
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // The cast holds because Contacts.query always builds a MatrixCursor.
            MatrixCursor c = (MatrixCursor) super.query(uri, p, s, a, o);
            // The row with a null number is appended after the five good rows, so the failure
            // comes only once those were read; the screen is then expected to show its alarm box
            // and no list.
            c.addRow(new Object[]{"No number", null, null});
            return c;
        }
    }

    @Test
    public void inviteSendsSmsToTheChosenContacts() throws Exception {
        // The provider is bound to "com.android.contacts", the ContactsContract authority, so the
        // screen's phone-number queries reach Contacts.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        // A phone's SMS service, which SmsManager.divideMessage asks for the subscription.
        ShadowServiceManager.addBinderService("isms", ISms.class, new ISms.Default() {
            @Override public IBinder asBinder() { return new Binder(); }
        });
        // READ_CONTACTS is granted before the screen opens, so it reads the phone book at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        final InvateFirend inv = open(InvateFirend.class);
        final ListView list = inv.findViewById(R.id.postslist_recycler_view);
        // Of the five rows, three reach the list: the landline and the repeated +98 entry do not.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        // Search by word start: "ali" finds Ali Rezaei and Sara Ali, not Khalil.
        ((EditText) inv.findViewById(R.id.search)).setText("ali");
        assertEquals(2, list.getAdapter().getCount());
        // getView with a null convertView inflates a new row bound to position 1, the second match
        // for "ali".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sara Ali", ((TextView) row.findViewById(R.id.name)).getText().toString());
        ((CheckBox) row.findViewById(R.id.checkbox)).performClick();
        ((CheckBox) list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox)).performClick();
        // Two contacts, SEND_SMS not yet granted: one request (InvateFirend numbers them from 0), answered, then the SMS go out.
        inv.findViewById(R.id.btn_sendallmsg).performClick();
        // Two contacts are chosen and SEND_SMS is not yet held, so one permission request is made,
        // with request code 0.
        assertEquals(0, shadowOf(inv).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.SEND_SMS);
        // Robolectric does not answer permission requests by itself, so the grant is recorded
        // first and the result is then delivered by hand with the same code 0.
        inv.onRequestPermissionsResult(0, new String[]{Manifest.permission.SEND_SMS}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowSmsManager sms = shadowOf(android.telephony.SmsManager.getDefault());
        // The shadow exposes only the last multipart send. Its destination is Sara Ali's number,
        // kept in the +98 form it had in the phone book.
        ShadowSmsManager.TextMultipartParams sent = sms.getLastSentMultipartTextMessageParams();
        assertEquals("+989122222222", sent.getDestinationAddress());
        // The parts are joined before the search, because divideMessage may split the invite link
        // across parts.
        assertTrue(String.join("", sent.getParts()).contains("http://www.invite-link.example/app"));
    }

    @Test
    public void inviteWhoseContactsFailedToLoadTakesSearchAndSelectAllAndACancelledSmsRequestSendsNothing() throws Exception {
        // BrokenContacts fails partway through the read, so the list adapter is never set.
        Robolectric.setupContentProvider(BrokenContacts.class, "com.android.contacts");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        final InvateFirend inv = open(InvateFirend.class);
        // The alarm box shows once the failed load has been handled.
        waitFor(() -> inv.findViewById(R.id.alarm_box).getVisibility() == View.VISIBLE);
        ((EditText) inv.findViewById(R.id.search)).setText("ali");
        // Searching and select-all must still work with no adapter: neither throws, and the
        // adapter stays null.
        inv.findViewById(R.id.selectall).performClick();
        assertNull(((ListView) inv.findViewById(R.id.postslist_recycler_view)).getAdapter());

        // A typed number; the SEND_SMS request is cancelled (no results): no SMS, the screen closes as on a refusal.
        ((EditText) inv.findViewById(R.id.phonenumber)).setText("09121111111");
        // The single-number send path also asks for SEND_SMS, because it was never granted in this
        // test.
        inv.findViewById(R.id.btn_sendmsg).performClick();
        // The request code is read from the last request rather than written in; empty permission
        // and result arrays are what a cancelled request delivers.
        inv.onRequestPermissionsResult(shadowOf(inv).getLastRequestedPermission().requestCode, new String[0], new int[0]);
        assertTrue(inv.isFinishing());
        assertNull(shadowOf(android.telephony.SmsManager.getDefault()).getLastSentMultipartTextMessageParams());
    }
}
