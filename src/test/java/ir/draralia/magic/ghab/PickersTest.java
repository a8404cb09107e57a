package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import ir.draralia.magic.ghab.components.FillterPrice;
import ir.draralia.magic.ghab.components.PopupFillter;
import ir.draralia.magic.ghab.components.TypePost.TypePost;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.components.mapDialog.MapLocation;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** J7, J8, the ad-type and price pickers, and the filter screens' part of J4/J5. */
public class PickersTest extends AppTest {
    interface Use { void on(Activity a) throws Exception; }

    static Activity start(Class<? extends Activity> cls, String... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        return Robolectric.buildActivity(cls, i).setup().get();
    }

    /** Waits for a list row with this title (RecyclerView id recycler_view) and taps it. */
    static void clickRow(final Activity a, final String title) throws Exception {
        final View[] hit = new View[1];
        waitFor(() -> {
            RecyclerView rv = (RecyclerView) a.findViewById(R.id.recycler_view);
            rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            rv.layout(0, 0, 480, 4000);
            for (int i = 0; i < rv.getChildCount(); i++)
                if (title.equals(((TextView) rv.getChildAt(i).findViewById(R.id.title)).getText().toString())) hit[0] = rv.getChildAt(i);
            return hit[0] != null;
        });
        hit[0].performClick();
    }

    static Intent result(Activity a, int code) {
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(code, s.getResultCode());
        return s.getResultIntent();
    }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    /** Taps the starter, runs the picker it started through use, and hands the picker's result back. */
    static void pick(Activity caller, View starter, Use use) throws Exception {
        starter.performClick();
        Intent req = shadowOf(caller).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(Class.forName(req.getComponent().getClassName()).asSubclass(Activity.class), req).setup().get();
        use.on(picker);
        shadowOf(caller).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    static place_filde place(Activity a) {
        return (place_filde) result(a, Activity.RESULT_OK).getSerializableExtra("code");
    }

    @Test
    public void locationSelectReturnsNeighbourhoodOrWholeCity() throws Exception {
        Activity a = start(LocationSelect.class, "param1", "0", "param2", "0", "param3", "0");
        clickRow(a, "تهران");
        clickRow(a, "ونک");
        place_filde p = place(a);
        assertEquals("4|2|ونک|تهران|35.7575|51.4100", p.rowid + "|" + p.parentrowid + "|" + p.title + "|" + p.titleparent + "|" + p.Lat + "|" + p.Lng);

        a = start(LocationSelect.class); // Setting and the filters' alert pass no extras
        clickRow(a, "تهران");
        clickRow(a, "تهران"); // the city itself heads its neighbourhoods
        p = place(a);
        assertEquals("2|2|تهران|تهران|35.6892|51.3890", p.rowid + "|" + p.parentrowid + "|" + p.title + "|" + p.titleparent + "|" + p.Lat + "|" + p.Lng);

        a = start(LocationSelect.class);
        clickRow(a, "همه استان ها"); // "all provinces" heads the cities
        assertEquals("1", place(a).rowid);
    }

    @Test
    public void mapLocationReturnsTappedPointAsPlainDecimals() throws Exception {
        Locale old = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            Activity a = start(MapLocation.class, "Lat", "", "Lng", "");
            waitFor(() -> true);
            click(a, R.id.btn_setlocation); // no point yet: refused
            assertFalse(a.isFinishing());
            ((MapLocation) a).getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
            click(a, R.id.btn_setlocation);
            Intent r = result(a, Activity.RESULT_OK);
            assertEquals("32.4279,53.688", r.getStringExtra("Lat") + "," + r.getStringExtra("Lng"));

            a = start(MapLocation.class, "Lat", "35.6892", "Lng", "51.389"); // a given start is the marker
            waitFor(() -> true);
            click(a, R.id.btn_setlocation);
            assertEquals("35.6892", result(a, Activity.RESULT_OK).getStringExtra("Lat"));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void typePostReturnsRowidAndTitle() {
        Activity a = start(TypePost.class);
        click(a, R.id.btn_type2);
        Intent r = result(a, Activity.RESULT_OK);
        assertEquals("2 درخواست", r.getStringExtra("rowid") + " " + r.getStringExtra("title"));
    }

    @Test
    public void fillterPriceReturnsItsThreeValues() {
        Activity a = start(FillterPrice.class, "fromprice", "", "toprice", "", "typeadvertis", "1", "title", "تعیین قیمت");
        Spinner type = (Spinner) a.findViewById(R.id.typeadvertis);
        type.setSelection(0);
        shadowOf(a.getMainLooper()).idle();
        click(a, R.id.send); // "choose" is refused
        assertFalse(a.isFinishing());
        type.setSelection(3);
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.boxprice).getVisibility()); // amounts only for a fixed price
        type.setSelection(1);
        shadowOf(a.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.boxprice).getVisibility());
        ((EditText) a.findViewById(R.id.fromprice)).setText("1000");
        ((EditText) a.findViewById(R.id.toprice)).setText("5000");
        click(a, R.id.send);
        Intent r = result(a, Activity.RESULT_OK);
        assertEquals("1000 5000 1", r.getStringExtra("fromprice") + " " + r.getStringExtra("toprice") + " " + r.getStringExtra("typeadvertis"));
    }

    /** Builds a filter on a filter screen: category (through its path), place, price, gifts, and field 21 = variant 31. */
    static void buildFilter(final Activity f, final String[] cats, final String hood) throws Exception {
        pick(f, f.findViewById(R.id.fbtncategory), a -> { for (String c : cats) clickRow(a, c); });
        pick(f, f.findViewById(R.id.fbtnlocation), a -> { clickRow(a, "تهران"); clickRow(a, hood); });
        pick(f, f.findViewById(R.id.fbtnprice1), a -> {
            ((EditText) a.findViewById(R.id.fromprice)).setText("100");
            ((EditText) a.findViewById(R.id.toprice)).setText("900");
            click(a, R.id.send);
        });
        click(f, R.id.fbtngifts);
        final ViewGroup rows = (ViewGroup) f.findViewById(R.id.optional_fildes);
        waitFor(() -> rows.getChildCount() == 1); // the category's fields arrived
        pick(f, rows.getChildAt(0), a -> {
            first(a.findViewById(R.id.viewProductLayout), Spinner.class).setSelection(1);
            click(a, R.id.send);
        });
        click(f, R.id.btnsetfillter);
        assertEquals("1", result(f, Activity.RESULT_OK).getStringExtra("search"));
    }

    static String post(String api, String... kv) throws Exception {
        StringBuilder b = new StringBuilder();
        for (int k = 0; k < kv.length; k += 2) b.append(k == 0 ? "" : "&").append(kv[k]).append('=').append(URLEncoder.encode(kv[k + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(new config().path + "api/" + api).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) { o.write(b.toString().getBytes("UTF-8")); }
        try (Scanner s = new Scanner(c.getInputStream(), "UTF-8")) { return s.useDelimiter("\\A").next(); }
    }

    static String newAd(String cat, String title, String variant) throws Exception {
        JSONObject d = new JSONObject().put("categorirowid", cat).put("typeadvertis", "1").put("cityrowid", "2").put("placerowid", "5")
                .put("title", title).put("description", "توضیح آگهی آزمایشی").put("mobile", "09120000000").put("ischat", "0")
                .put("user_rowid", "0").put("is_map", "0").put("map_location", ",").put("adimage", new JSONArray())
                .put("property", new JSONArray().put(new JSONObject().put("idattri", "21").put("typeattri", "1").put("valattr", variant)));
        return new JSONObject(post("Add_New_Advertis.php", "data", d.toString())).getString("rowid");
    }

    @Test
    public void mainFillterBuildsTheFilterAndClearAllEmptiesIt() throws Exception {
        config.mkey = "";
        config.isflter = 0;
        buildFilter(start(MainFillter.class), new String[]{"ورزشی، اسباب بازی و حیوانات"}, "تجریش");
        JSONObject f = new JSONObject(config.mkey);
        assertEquals("6|5|100|900|1|1", f.getString("cat") + "|" + f.getString("place") + "|" + f.getString("fromprice") + "|"
                + f.getString("toprice") + "|" + f.getString("typeadvertis") + "|" + f.getString("gifts"));
        assertEquals("[{\"rowid\":\"21\",\"from\":\"31\",\"to\":\"-1\"}]", f.getJSONArray("FildeDynamic").toString());
        assertFalse(config.mdf.isEmpty());

        // The home list with this filter keeps only the ad whose field 21 is variant 31.
        String wanted = newAd("6", "توپ نو", "31");
        newAd("6", "توپ کهنه", "32");
        JSONArray posts = new JSONObject(post("Get_post.php?place=1", "query", "توپ", "istype", "0", "filter", config.mkey)).getJSONArray("post");
        assertEquals(1, posts.length());
        assertEquals(wanted, posts.getJSONObject(0).getString("rowid"));

        Activity again = start(MainFillter.class);
        click(again, R.id.btnclearfillter);
        assertEquals("1", result(again, Activity.RESULT_OK).getStringExtra("search"));
        assertEquals("|0", config.mkey + "|" + config.isflter);
    }

    @Test
    public void catMainFillterBuildsTheCategoryFilter() throws Exception {
        config.C_mkey = "";
        buildFilter(start(CatMainFillter.class), new String[]{"پوشاک و وسایل شخصی", "لباس"}, "ونک");
        JSONObject f = new JSONObject(config.C_mkey);
        assertEquals("12|4|100|1|31", f.getString("cat") + "|" + f.getString("place") + "|" + f.getString("fromprice") + "|"
                + f.getString("gifts") + "|" + f.getJSONArray("FildeDynamic").getJSONObject(0).getString("from"));
    }

    @Test
    public void popupFillterDependentSpinnerListsOnlyTheParentsVariants() throws Exception {
        JSONObject model = new JSONObject("{\"rowid\":\"41\",\"title\":\"مدل\",\"typeproperty\":\"1\",\"isreng\":\"0\",\"parentproperty\":\"40\",\"variants\":["
                + "{\"rowid\":\"0\",\"title\":\"انتخاب کنید\",\"parentrowid\":\"7\"},{\"rowid\":\"71\",\"title\":\"الف\",\"parentrowid\":\"7\"},"
                + "{\"rowid\":\"81\",\"title\":\"ب\",\"parentrowid\":\"8\"},{\"rowid\":\"72\",\"title\":\"ج\",\"parentrowid\":\"7\"}]}");
        String all = "[{\"rowid\":\"40\",\"from\":\"7\",\"to\":\"-1\"},{\"rowid\":\"41\",\"from\":\"-1\",\"to\":\"-1\"}]";
        Activity a = start(PopupFillter.class, "title", "مدل", "index", "1", "filde", model.toString(),
                "fillter", "{\"rowid\":\"41\",\"from\":\"-1\",\"to\":\"-1\"}", "arrayfillter", all);
        Spinner s = first(a.findViewById(R.id.viewProductLayout), Spinner.class);
        assertEquals(3, s.getCount()); // parent variant 7: placeholder, الف, ج
        assertEquals("ج", s.getAdapter().getItem(2));
        s.setSelection(2);
        click(a, R.id.send);
        Intent r = result(a, Activity.RESULT_OK);
        assertEquals("41 72  1", r.getStringExtra("rowid") + " " + r.getStringExtra("from") + " " + r.getStringExtra("to") + " " + r.getStringExtra("index"));

        a = start(PopupFillter.class, "title", "مدل", "index", "1", "filde", model.toString(),
                "fillter", "{\"rowid\":\"41\",\"from\":\"-1\",\"to\":\"-1\"}", "arrayfillter", all);
        click(a, R.id.send); // the placeholder comes back as unset
        assertEquals("", result(a, Activity.RESULT_OK).getStringExtra("from"));
    }
}
