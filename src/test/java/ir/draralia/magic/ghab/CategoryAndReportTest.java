package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import ir.draralia.magic.ghab.components.Warnning_Form;
import ir.draralia.magic.ghab.components.category.CategoryReturn;
import ir.draralia.magic.ghab.components.category.Category_filde;
import stub.server.StubServer;

/** J6 (pick a category from the server's tree) and J13 (report an ad). */
public class CategoryAndReportTest extends AppTest {

    /** Waits until the visible category list shows a row with the title, then returns that row. */
    static View categoryRow(Activity activity, String title) throws Exception {
        final View[] row = new View[1];
        waitFor(() -> {
            RecyclerView rv = activity.findViewById(R.id.recycler_view);
            if (rv == null || rv.getVisibility() != View.VISIBLE) return false;
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 4000);
            for (int i = 0; i < rv.getChildCount(); i++) {
                TextView t = rv.getChildAt(i).findViewById(R.id.title);
                if (t.getText().toString().equals(title)) row[0] = rv.getChildAt(i);
            }
            return row[0] != null;
        });
        return row[0];
    }

    @Test
    public void categoryPickerOpensALevelAndReturnsTheLeaf() throws Exception {
        CategoryReturn picker = Robolectric.buildActivity(CategoryReturn.class).setup().get();
        ImageView icon = categoryRow(picker, "کتاب و لوازم التحریر").findViewById(R.id.img);
        waitFor(() -> icon.getDrawable() != null);
        categoryRow(picker, "پوشاک و وسایل شخصی").performClick();
        categoryRow(picker, "کیف و کفش").performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        Category_filde leaf = (Category_filde) shadowOf(picker).getResultIntent().getSerializableExtra("code");
        assertEquals("13", leaf.rowid);
        assertEquals("3", leaf.parentrowid);
    }

    static Warnning_Form reportForm(String ad) {
        return Robolectric.buildActivity(Warnning_Form.class, new Intent().putExtra("IdPost", ad)).setup().get();
    }

    static JSONObject report(String ad) {
        for (JSONObject r : StubServer.db.reports) if (r.optString("a").equals(ad)) return r;
        return null;
    }

    @Test
    public void presetAndTypedReportsReachTheServer() throws Exception {
        Warnning_Form form = reportForm("100901");
        RadioGroup group = form.findViewById(R.id.radioGroup);
        group.check(group.findViewWithTag("2").getId());
        waitFor(() -> report("100901") != null);
        assertEquals("2", report("100901").getString("typereport"));
        waitFor(form::isFinishing);

        Warnning_Form typed = reportForm("100902");
        group = typed.findViewById(R.id.radioGroup);
        group.check(group.findViewWithTag("7").getId());
        assertEquals(View.VISIBLE, typed.findViewById(R.id.frmform2).getVisibility());
        ((TextView) typed.findViewById(R.id.description)).setText("نامناسب");
        typed.regwarning(null);
        waitFor(() -> report("100902") != null);
        assertEquals("7", report("100902").getString("typereport"));
        assertEquals("نامناسب", report("100902").getString("description"));
    }

    @Test
    public void anEmptyTypedReportIsRefused() throws Exception {
        Warnning_Form form = reportForm("100903");
        form.regwarning(null);
        waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("خطا در ارتباط به سرور", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertEquals(null, report("100903"));
    }
}
