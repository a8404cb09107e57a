package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ir.draralia.magic.ghab.components.AlertAdvertisRegister;
import ir.draralia.magic.ghab.components.categoryalert.CategoryReturnAlert;

import org.json.JSONObject;
import org.junit.Test;

import stub.server.StubServer;

/** J34: an ad alert, through its category and place pickers, refused until valid, then stored. */
public class AlertTest extends AppTest {

    @Test
    public void alertIsValidatedThenStoredWithItsFields() throws Exception {
        final String me = config.user_rowid = user("J34");
        final AlertAdvertisRegister a = open(AlertAdvertisRegister.class);
        // The category picker opens at once; the user picks again through the category button.
        assertEquals(CategoryReturnAlert.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        pick(a, a.findViewById(R.id.btncategory), p -> { item(p, "پوشاک و وسایل شخصی").performClick(); item(p, "لباس").performClick(); });
        final LinearLayout fields = a.findViewById(R.id.optional_fildes);
        waitFor(() -> fields.getChildCount() == 1); // the category's "condition" field
        pick(a, a.findViewById(R.id.btnlocation), p -> { item(p, "تهران").performClick(); item(p, "ونک").performClick(); });
        assertEquals(View.VISIBLE, a.findViewById(R.id.addotherfrom).getVisibility());

        // Refused: the field is left on its prompt and the mobile is 10 digits; nothing is sent.
        int stored = StubServer.db.alerts.size();
        EditText mobile = a.findViewById(R.id.mobile);
        mobile.setText("0912123456");
        ViewGroup form = a.findViewById(R.id.addotherfrom);
        View register = form.getChildAt(form.getChildCount() - 1);
        register.performClick();
        TextView mobileError = (TextView) ((ViewGroup) mobile.getParent()).getChildAt(0);
        assertEquals(View.VISIBLE, mobileError.getVisibility());
        assertEquals("شماره موبایل صحیح وارد نمایید.", mobileError.getText().toString());
        ViewGroup field = (ViewGroup) fields.getChildAt(0);
        assertEquals(View.VISIBLE, field.getChildAt(0).getVisibility());
        waitFor(() -> true);
        assertEquals(stored, StubServer.db.alerts.size());
        assertFalse(a.isFinishing());

        // Valid: stored with the category, place, contact, price type and the chosen field value.
        ((Spinner) field.getChildAt(2)).setSelection(1);
        mobile.setText("09121234567");
        ((EditText) a.findViewById(R.id.email)).setText("a@b.example");
        register.performClick();
        waitFor(a::isFinishing);
        assertEquals(stored + 1, StubServer.db.alerts.size());
        JSONObject alert = StubServer.db.alerts.get(StubServer.db.alerts.size() - 1);
        assertEquals("12|2|4|09121234567|a@b.example|1|" + me, alert.getString("categorirowid") + "|" + alert.getString("cityrowid") + "|"
                + alert.getString("placerowid") + "|" + alert.getString("mobile") + "|" + alert.getString("email") + "|"
                + alert.getString("typeadvertis") + "|" + alert.getString("user_rowid"));
        JSONObject prop = alert.getJSONArray("property").getJSONObject(0);
        assertEquals("21|1|31|0", prop.getString("idattri") + "|" + prop.getString("typeattri") + "|" + prop.getString("fromvalattr") + "|" + prop.getString("tovalattr"));
    }
}
