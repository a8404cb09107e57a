/*
 * Tests for the picker activities that hand a result back to their caller: location, map point, ad
 * type, price, a dependent dynamic field, and the category filter screen that combines them.
 * result asserts that a picker finished with the expected code before returning its intent. first
 * searches a view tree depth-first, and place unwraps the serializable place_filde from the "code"
 * extra. buildFilter runs each picker from a filter screen through AppTest's pick and item, ends
 * on the screen's set button, and catMainFillter then reads the saved filter back from
 * config.C_mkey.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import ir.draralia.magic.ghab.components.FillterPrice;
import ir.draralia.magic.ghab.components.PopupFillter;
import ir.draralia.magic.ghab.components.TypePost.TypePost;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.components.mapDialog.MapLocation;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** J7, J8, the ad-type, price and field pickers, and CatMainFillter building its filter (J5). */
public class PickersTest extends AppTest {
    /**
     * Finishing and the result code are asserted first, so a picker that did not close fails here
     * rather than later on a null intent.
     */
    static Intent result(Activity a, int code) {
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(code, s.getResultCode());
        return s.getResultIntent();
    }

    static void click(Activity a, int id) { a.findViewById(id).performClick(); }

    /**
     * The search is pre-order depth-first: it returns v itself when it matches, the first match
     * among the children in index order otherwise, and null when the subtree has none.
     */
    static <T extends View> T first(View v, Class<T> cls) {
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            T t = first(((ViewGroup) v).getChildAt(i), cls);
            if (t != null) return t;
        }
        return null;
    }

    static place_filde place(Activity a) {
        // The picker's answer travels as a serializable place_filde under the "code" extra.
        return (place_filde) result(a, Activity.RESULT_OK).getSerializableExtra("code");
    }

    @Test
    public void locationSelectReturnsNeighbourhoodOrWholeCity() throws Exception {
        // Tapping a province and then a neighbourhood returns rowid 4 under parent 2, with both
        // titles and the neighbourhood's coordinates. The fields are joined with '|' so a single
        // assertion shows all of them.
        Activity a = open(LocationSelect.class, "param1", "0", "param2", "0", "param3", "0");
        item(a, "تهران").performClick();
        item(a, "ونک").performClick();
        place_filde p = place(a);
        assertEquals("4|2|ونک|تهران|35.7575|51.4100", p.rowid + "|" + p.parentrowid + "|" + p.title + "|" + p.titleparent + "|" + p.Lat + "|" + p.Lng);

        a = open(LocationSelect.class); // Setting and the filters' alert pass no extras
        item(a, "تهران").performClick();
        // The second tap on the city's own title returns the city itself, so rowid and parentrowid
        // are both 2 and the coordinates are the city's.
        item(a, "تهران").performClick(); // the city itself heads its neighbourhoods
        p = place(a);
        assertEquals("2|2|تهران|تهران|35.6892|51.3890", p.rowid + "|" + p.parentrowid + "|" + p.title + "|" + p.titleparent + "|" + p.Lat + "|" + p.Lng);

        a = open(LocationSelect.class);
        item(a, "همه استان ها").performClick(); // "all provinces" heads the cities
        // Choosing the "all provinces" head entry returns rowid 1 straight away, with no
        // neighbourhood step.
        assertEquals("1", place(a).rowid);
    }

    @Test
    public void mapLocationReturnsTappedPointAsPlainDecimals() throws Exception {
        Locale old = Locale.getDefault();
        // A Persian default locale would render locale-formatted numbers with non-Latin digits, so
        // the ASCII decimals asserted below prove the coordinates are written without the locale.
        // The old locale is restored in finally.
        Locale.setDefault(new Locale("fa"));
        try {
            Activity a = open(MapLocation.class, "Lat", "", "Lng", "");
            waitFor(() -> true);
            // With empty Lat and Lng there is no marker yet, so the confirm button refuses and the
            // activity stays open.
            click(a, R.id.btn_setlocation); // no point yet: refused
            assertFalse(a.isFinishing());
            ((MapLocation) a).getSupportFragmentManager().findFragmentById(R.id.map).getView().performClick();
            click(a, R.id.btn_setlocation);
            Intent r = result(a, Activity.RESULT_OK);
            assertEquals("32.4279,53.688", r.getStringExtra("Lat") + "," + r.getStringExtra("Lng"));

            // Given coordinates become the starting marker, so confirming at once returns them
            // unchanged.
            a = open(MapLocation.class, "Lat", "35.6892", "Lng", "51.389"); // a given start is the marker
            waitFor(() -> true);
            click(a, R.id.btn_setlocation);
            assertEquals("35.6892", result(a, Activity.RESULT_OK).getStringExtra("Lat"));
        } finally {
            Locale.setDefault(old);
        }
    }

    @Test
    public void typePostReturnsRowidAndTitle() {
        Activity a = open(TypePost.class);
        click(a, R.id.btn_type2);
        Intent r = result(a, Activity.RESULT_OK);
        // The second type button returns rowid "2" together with its title.
        assertEquals("2 درخواست", r.getStringExtra("rowid") + " " + r.getStringExtra("title"));
    }

    @Test
    public void fillterPriceReturnsItsThreeValues() {
        Activity a = open(FillterPrice.class, "fromprice", "", "toprice", "", "typeadvertis", "1", "title", "تعیین قیمت");
        Spinner type = (Spinner) a.findViewById(R.id.typeadvertis);
        // Position 0 is the "choose" entry, which the send button refuses.
        type.setSelection(0);
        // The main looper is idled so the spinner's selection listener runs before the next click
        // or visibility check.
        shadowOf(a.getMainLooper()).idle();
        click(a, R.id.send); // "choose" is refused
        assertFalse(a.isFinishing());
        // Position 3 hides the amount box and position 1 shows it; only then are the from and to
        // amounts entered.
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
        // The three extras come back as the typed strings and the chosen type's value "1".
        assertEquals("1000 5000 1", r.getStringExtra("fromprice") + " " + r.getStringExtra("toprice") + " " + r.getStringExtra("typeadvertis"));
    }

    /** Builds a filter on a filter screen: category (through its path), place, price, gifts, and field 21 = variant 31. */
    static void buildFilter(final Activity f, final String[] cats, final String hood) throws Exception {
        // Each pick clicks a button on the filter screen and runs the lambda on the picker it
        // opens; here the category path is tapped entry by entry.
        pick(f, f.findViewById(R.id.fbtncategory), a -> { for (String c : cats) item(a, c).performClick(); });
        pick(f, f.findViewById(R.id.fbtnlocation), a -> { item(a, "تهران").performClick(); item(a, hood).performClick(); });
        pick(f, f.findViewById(R.id.fbtnprice1), a -> {
            ((EditText) a.findViewById(R.id.fromprice)).setText("100");
            ((EditText) a.findViewById(R.id.toprice)).setText("900");
            click(a, R.id.send);
        });
        // The gifts toggle is a plain click on the screen itself; the saved filter later holds "1"
        // for it.
        click(f, R.id.fbtngifts);
        final ViewGroup rows = (ViewGroup) f.findViewById(R.id.optional_fildes);
        // The optional field rows load only after a category is set, so the test waits for the one
        // row before opening its picker.
        waitFor(() -> rows.getChildCount() == 1); // the category's fields arrived
        pick(f, rows.getChildAt(0), a -> {
            // Selection 1 is the first variant after the placeholder, which the saved filter
            // reports as 31 in the field's "from".
            first(a.findViewById(R.id.viewProductLayout), Spinner.class).setSelection(1);
            click(a, R.id.send);
        });
        click(f, R.id.btnsetfillter);
        // The screen closes with RESULT_OK and "search" = "1".
        assertEquals("1", result(f, Activity.RESULT_OK).getStringExtra("search"));
    }

    @Test
    public void catMainFillterBuildsTheCategoryFilter() throws Exception {
        buildFilter(open(CatMainFillter.class), new String[]{"پوشاک و وسایل شخصی", "لباس"}, "ونک");
        JSONObject f = new JSONObject(config.C_mkey);
        // Category 12, place 4 (the neighbourhood), fromprice 100, gifts 1 and the field value 31
        // are read from the saved JSON filter and joined for one assertion.
        assertEquals("12|4|100|1|31", f.getString("cat") + "|" + f.getString("place") + "|" + f.getString("fromprice") + "|"
                + f.getString("gifts") + "|" + f.getJSONArray("FildeDynamic").getJSONObject(0).getString("from"));
    }

    @Test
    public void popupFillterDependentSpinnerListsOnlyTheParentsVariants() throws Exception {
        // Field 41 depends on parent property 40, and its variants are tagged with parentrowid 7
        // or 8; the variant with rowid 0 is the placeholder.
        JSONObject model = new JSONObject("{\"rowid\":\"41\",\"title\":\"مدل\",\"typeproperty\":\"1\",\"isreng\":\"0\",\"parentproperty\":\"40\",\"variants\":["
                + "{\"rowid\":\"0\",\"title\":\"انتخاب کنید\",\"parentrowid\":\"7\"},{\"rowid\":\"71\",\"title\":\"الف\",\"parentrowid\":\"7\"},"
                + "{\"rowid\":\"81\",\"title\":\"ب\",\"parentrowid\":\"8\"},{\"rowid\":\"72\",\"title\":\"ج\",\"parentrowid\":\"7\"}]}");
        // arrayfillter holds every field's current value, and field 40's "from" is 7. The spinner
        // therefore keeps only variants whose parentrowid is 7: the placeholder, 71 and 72. That
        // makes 3 entries, with 81 left out.
        String all = "[{\"rowid\":\"40\",\"from\":\"7\",\"to\":\"-1\"},{\"rowid\":\"41\",\"from\":\"-1\",\"to\":\"-1\"}]";
        Activity a = open(PopupFillter.class, "title", "مدل", "index", "1", "filde", model.toString(),
                "fillter", "{\"rowid\":\"41\",\"from\":\"-1\",\"to\":\"-1\"}", "arrayfillter", all);
        Spinner s = first(a.findViewById(R.id.viewProductLayout), Spinner.class);
        assertEquals(3, s.getCount()); // parent variant 7: placeholder, الف, ج
        assertEquals("ج", s.getAdapter().getItem(2));
        s.setSelection(2);
        click(a, R.id.send);
        Intent r = result(a, Activity.RESULT_OK);
        // "to" comes back empty, which gives the double space in "41 72  1"; the index "1" is
        // echoed from the extra.
        assertEquals("41 72  1", r.getStringExtra("rowid") + " " + r.getStringExtra("from") + " " + r.getStringExtra("to") + " " + r.getStringExtra("index"));

        a = open(PopupFillter.class, "title", "مدل", "index", "1", "filde", model.toString(),
                "fillter", "{\"rowid\":\"41\",\"from\":\"-1\",\"to\":\"-1\"}", "arrayfillter", all);
        // Sending with the placeholder still selected returns an empty "from" rather than its
        // rowid "0".
        click(a, R.id.send); // the placeholder comes back as unset
        assertEquals("", result(a, Activity.RESULT_OK).getStringExtra("from"));
    }
}
