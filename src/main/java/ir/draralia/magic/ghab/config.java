/*
 * Holds app-wide state as static fields that screens read and write directly: the server base
 * address, the chosen place, the signed-in user's details, the home list's and the category page's
 * filter and title, the selected category and two WebSocket clients. For example,
 * fragment_categorys writes the C_ values that fragment_cate_show later reads when it builds its
 * request and title. readLogin refills the user fields from shared preferences, and post sends a
 * form to a server script and returns the reply as text. variantRowid maps a spinner position back
 * to a variant rowid, and isNetworkAvailable reports whether any network is connected.
 */
package ir.draralia.magic.ghab;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import ir.draralia.magic.ghab.components.category.Category_filde;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONException;

public class config {
    /**
     * Base address that every request URL is built on; the system property ghab.path can override
     * it, and it must end with a slash because "api/..." is appended straight after it.
     */
    public static  String path = System.getProperty("ghab.path", "http://www.classifieds.example/");
    public static String path_server_ip = System.getProperty("ghab.ip", "203.0.113.40");
    /**
     * Sent as the place query parameter of the post list request in fragment_cate_show.
     */
    public static String place = "1";
    public static String placeName = "\u0647\u0645\u0647 \u0627\u0633\u062a\u0627\u0646 \u0647\u0627";
    /**
     * "0" means no user is signed in; fragment_anyuser shows the anonymous desk on that value, and
     * readLogin overwrites it with the saved value when there is one.
     */
    public static String user_login = "0";
    public static String first_login = "1";
    public static String user_username = "";
    public static String user_namefamily = "";
    public static String user_email = "";
    public static String user_moblie = "";
    public static String user_gcode = "";
    public static String user_rowid = "0";
    public static String curnetchatad = "0";
    public static int loadmain = 0;

    public static Integer CurVersion = 1;
    public static String mkey="";
    public static int isflter=0;
    public static String mdf = "";
    public static String titlehomelist = "\u0647\u0645\u0647 \u0622\u06af\u0647\u06cc \u0647\u0627";
    public static String bookmarks = "[\"0\"]";
    public static String lastVisit = "[\"0\"]";

    /**
     * Category page counterparts of the fields above: fragment_categorys.ShowResult writes them,
     * and fragment_cate_show sends C_mkey as its filter, shows C_titlehomelist as its title and
     * picks the selected filter icon when C_isflter is above zero.
     */
    public static String  C_mkey="";
    public static int C_isflter=0;
    public static String C_mdf = "";
    public static String C_titlehomelist = "\u0647\u0645\u0647 \u0622\u06af\u0647\u06cc \u0647\u0627";

    public static Boolean new_massage = false;
    public static Boolean new_tickect = false;

    //Category
    public static Category_filde C_cat= new Category_filde();

    public static WebSocketClient servicWebSocketClient;
    public static WebSocketClient mWebSocketClient;
    /**
     * Returns true as soon as any network the system reports is in the CONNECTED state, and false
     * when there is no ConnectivityManager, no network info, or no connected entry.
     */
    public  boolean isNetworkAvailable(Context contex) {
        ConnectivityManager cManager = (ConnectivityManager) contex.getSystemService(contex.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo[] netInfo = cManager.getAllNetworkInfo();
            if (netInfo != null) {
                for (int i = 0; i < netInfo.length; i++)
                    if (netInfo[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
            }
        }
        return false;
    }


    /** Reads back the login that LoginAndRegister keeps in prefs "ghabper"; keys not saved leave config as it is. */
    public static void readLogin(SharedPreferences sharedpreferences) {
        // Each key is copied only if present, so with nothing saved the defaults stay, e.g.
        // user_login and user_rowid both remain "0".
        if(sharedpreferences.contains("user_rowid"))
            config.user_rowid=sharedpreferences.getString("user_rowid","");
        if(sharedpreferences.contains("user_email"))
            config.user_email=sharedpreferences.getString("user_email","");
        if(sharedpreferences.contains("user_moblie"))
            config.user_moblie=sharedpreferences.getString("user_moblie","");
        if(sharedpreferences.contains("user_namefamily"))
            config.user_namefamily=sharedpreferences.getString("user_namefamily","");
        if(sharedpreferences.contains("user_gcode"))
            config.user_gcode=sharedpreferences.getString("user_gcode","");
        if(sharedpreferences.contains("user_username"))
            config.user_username=sharedpreferences.getString("user_username","");
        if(sharedpreferences.contains("user_login"))
            config.user_login=sharedpreferences.getString("user_login","");
    }

    /**
     * The rowid of the variant at a spinner position. A tagged spinner lists only the variants
     * whose parentrowid is its tag, as synkAdapter fills it.
     */
    public static String variantRowid(JSONArray options, Object tag, int position) throws JSONException {
        // position counts down only on entries that pass the tag test, because && skips the
        // decrement otherwise: with parents [A, B, A], tag A and position 1, entry 0 takes
        // position to 0, entry 1 is skipped, and entry 2 meets 0 so its rowid is returned. A null
        // tag counts every entry.
        for (int p = 0; p < options.length(); p++) {
            if ((tag == null || options.getJSONObject(p).getString("parentrowid").equals(tag.toString())) && position-- == 0) {
                return options.getJSONObject(p).getString("rowid");
            }
        }
        // Reached when position is negative or not below the number of matching entries.
        throw new JSONException("No variant at this position");
    }

    /**
     * Timeouts in milliseconds for post: 10 s to connect, 15 s between reads.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;

    /** POSTs the form to path + "api/" + php; the body, or "unsuccessful" / the exception text. */
    public static String post(String php, Uri.Builder builder) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(path + "api/" + php).openConnection();
            conn.setReadTimeout(READ_TIMEOUT);
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            // The form parameters go in the request body as URL-encoded key=value pairs joined by
            // &, written as UTF-8.
            writer.write(builder.build().getEncodedQuery());
            writer.flush();
            writer.close();
            os.close();
            // Any status other than 200 yields "unsuccessful" without reading the body, so callers
            // must check for that text and for exception text before parsing the result.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return "unsuccessful";
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder result = new StringBuilder();
            String line;
            // Lines are joined without separators, so a multi-line reply arrives as a single line.
            while ((line = reader.readLine()) != null)
                result.append(line);
            return result.toString();
        } catch (IOException e) {
            // Failures come back as the exception's text instead of being thrown.
            return e.toString();
        } finally {
            // Runs on every exit path, including the early "unsuccessful" return.
            if (conn != null)
                conn.disconnect();
        }
    }
}
