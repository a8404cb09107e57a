/*
 * Drives the ad-alert form. Category and place are chosen through their pickers, the category's
 * fields appear in optional_fildes, and the last child of addotherfrom is pressed as the register
 * button. The first test checks that an invalid form and a form whose fields are reloading send
 * nothing, and that a valid one is stored with its values. The second test adds three chained
 * fields to the stub server's field list and checks that each lists the chosen parent's variants,
 * then removes them.
 */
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

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import stub.server.StubServer;

/** J34: an ad alert, through its category and place pickers, refused until valid, then stored. */
public class AlertTest extends AppTest {

    @Test
    public void alertIsValidatedThenStoredWithItsFields() throws Exception {
        // The new user's rowid is kept both in config and in me, and the stored alert must carry
        // it.
        final String me = config.user_rowid = user("J34");
        final AlertAdvertisRegister a = open(AlertAdvertisRegister.class);
        // The category picker opens at once; the user picks again through the category button.
        assertEquals(CategoryReturnAlert.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // The lambda clicks the group and then the item in the picker the button opens.
        pick(a, a.findViewById(R.id.btncategory), p -> { item(p, "پوشاک و وسایل شخصی").performClick(); item(p, "لباس").performClick(); });
        final LinearLayout fields = a.findViewById(R.id.optional_fildes);
        // Picking the category loads its fields; this category has exactly one.
        waitFor(() -> fields.getChildCount() == 1); // the category's "condition" field
        pick(a, a.findViewById(R.id.btnlocation), p -> { item(p, "تهران").performClick(); item(p, "ونک").performClick(); });
        // With both category and place chosen, the rest of the form is shown.
        assertEquals(View.VISIBLE, a.findViewById(R.id.addotherfrom).getVisibility());

        // Refused: the field is left on its prompt and the mobile is 10 digits; nothing is sent.
        int stored = StubServer.db.alerts.size();
        EditText mobile = a.findViewById(R.id.mobile);
        mobile.setText("0912123456");
        ViewGroup form = a.findViewById(R.id.addotherfrom);
        // The register button is taken to be the form's last child.
        View register = form.getChildAt(form.getChildCount() - 1);
        register.performClick();
        // The mobile's error label is the first child of the mobile field's parent.
        TextView mobileError = (TextView) ((ViewGroup) mobile.getParent()).getChildAt(0);
        assertEquals(View.VISIBLE, mobileError.getVisibility());
        assertEquals("شماره موبایل صحیح وارد نمایید.", mobileError.getText().toString());
        ViewGroup field = (ViewGroup) fields.getChildAt(0);
        // The field's own error label, its first child, shows because its spinner is still on the
        // prompt row.
        assertEquals(View.VISIBLE, field.getChildAt(0).getVisibility());
        waitFor(() -> true);
        assertEquals(stored, StubServer.db.alerts.size());
        assertFalse(a.isFinishing());

        // Valid, but the category is picked again and its fields are still loading: nothing is sent then.
        ((Spinner) field.getChildAt(2)).setSelection(1);
        mobile.setText("09121234567");
        ((EditText) a.findViewById(R.id.email)).setText("a@b.example");
        // Picking the category again reloads its fields, so register is pressed while the old
        // field list is being replaced.
        pick(a, a.findViewById(R.id.btncategory), p -> { item(p, "پوشاک و وسایل شخصی").performClick(); item(p, "لباس").performClick(); });
        register.performClick();
        // When the fields come back, the earlier choice is gone and has to be made again below.
        waitFor(() -> fields.getChildCount() == 1);

        // Valid: stored with the category, place, contact, price type and the chosen field value.
        ((Spinner) ((ViewGroup) fields.getChildAt(0)).getChildAt(2)).setSelection(1);
        register.performClick();
        waitFor(a::isFinishing);
        assertEquals(stored + 1, StubServer.db.alerts.size());
        JSONObject alert = StubServer.db.alerts.get(StubServer.db.alerts.size() - 1);
        // Checks the stored columns as one string: category 12, city 2, place 4, the typed mobile
        // and email, typeadvertis 1, and the user.
        assertEquals("12|2|4|09121234567|a@b.example|1|" + me, alert.getString("categorirowid") + "|" + alert.getString("cityrowid") + "|"
                + alert.getString("placerowid") + "|" + alert.getString("mobile") + "|" + alert.getString("email") + "|"
                + alert.getString("typeadvertis") + "|" + alert.getString("user_rowid"));
        JSONObject prop = alert.getJSONArray("property").getJSONObject(0);
        // The chosen value of the one field is stored as a property with idattri 21, typeattri 1,
        // from 31 and to 0.
        assertEquals("21|1|31|0", prop.getString("idattri") + "|" + prop.getString("typeattri") + "|" + prop.getString("fromvalattr") + "|" + prop.getString("tovalattr"));
    }

    /**
     * Collects every Spinner under v, depth first in child order, so the list indexes follow the
     * layout order of the fields.
     */
    static void spinners(View v, List<Spinner> found) {
        if (v instanceof Spinner) found.add((Spinner) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) spinners(((ViewGroup) v).getChildAt(i), found);
    }

    /** The alert form for category 12 and Vanak with a valid mobile; returns its spinners once its fields are shown. */
    static List<Spinner> alertForm(final AlertAdvertisRegister a, final int count) throws Exception {
        // Discards the category picker that the screen starts on opening.
        shadowOf(a).getNextStartedActivityForResult();
        pick(a, a.findViewById(R.id.btncategory), p -> { item(p, "پوشاک و وسایل شخصی").performClick(); item(p, "لباس").performClick(); });
        // count is the number of field rows expected for the category.
        waitFor(() -> ((ViewGroup) a.findViewById(R.id.optional_fildes)).getChildCount() == count);
        pick(a, a.findViewById(R.id.btnlocation), p -> { item(p, "تهران").performClick(); item(p, "ونک").performClick(); });
        ((EditText) a.findViewById(R.id.mobile)).setText("09121234567");
        List<Spinner> found = new ArrayList<>();
        spinners(a.findViewById(R.id.optional_fildes), found);
        return found;
    }

    @Test
    public void dependentFieldsListTheChosenVariantsChildrenAndAnUnreadableFieldSendsNothing() throws Exception {
        // The stub's field list is shared across tests. The finally block trims it back to its
        // first n entries so that later tests see it unchanged.
        JSONArray all = StubServer.db.fields;
        int n = all.length();
        // brand, then a model range listing the chosen brand's models, then a colour listing the chosen model's colours
        all.put(new JSONObject("{cats:['12'],rowid:'100',title:'برند',typeproperty:'1',isreng:'0',parentproperty:'0',variants:["
                + "{rowid:'0',title:'-',parentrowid:'0'},{rowid:'101',title:'A',parentrowid:'0'},{rowid:'105',title:'C',parentrowid:'0'}]}"));
        all.put(new JSONObject("{cats:['12'],rowid:'200',title:'مدل',typeproperty:'1',isreng:'1',parentproperty:'100',variants:["
                + "{rowid:'0',title:'-',parentrowid:'102'},{rowid:'203',title:'B1',parentrowid:'102'},"
                + "{rowid:'0',title:'-',parentrowid:'101'},{rowid:'201',title:'A1',parentrowid:'101'},{rowid:'202',title:'A2',parentrowid:'101'}]}"));
        all.put(new JSONObject("{cats:['12'],rowid:'300',title:'رنگ',typeproperty:'1',isreng:'0',parentproperty:'200',variants:["
                + "{rowid:'0',title:'-',parentrowid:'201'},{rowid:'301',title:'A1x',parentrowid:'201'},"
                + "{rowid:'0',title:'-',parentrowid:'203'},{rowid:'303',title:'B1x',parentrowid:'203'}]}"));
        try {
            final AlertAdvertisRegister a = open(AlertAdvertisRegister.class);
            // Four rows are expected: the category's own field and the three added ones. The range
            // field has two spinners, giving five spinners in all.
            final List<Spinner> s = alertForm(a, 4);
            // s0 is the category's own field; s1 picks brand A (101).
            s.get(0).setSelection(1);
            s.get(1).setSelection(1);
            // Both model spinners then list A's prompt, A1 and A2, three rows each.
            waitFor(() -> s.get(2).getCount() == 3 && s.get(3).getCount() == 3);
            // Sets to to A2 (202) and then from to A1 (201). The colour spinner follows the from
            // model, so it lists A1's prompt and A1x, two rows.
            s.get(3).setSelection(2);
            waitFor(() -> true);
            s.get(2).setSelection(1);
            waitFor(() -> s.get(4).getCount() == 2);
            s.get(4).setSelection(1);
            ViewGroup form = a.findViewById(R.id.addotherfrom);
            form.getChildAt(form.getChildCount() - 1).performClick();
            waitFor(a::isFinishing);
            JSONArray prop = StubServer.db.alerts.get(StubServer.db.alerts.size() - 1).getJSONArray("property");
            // Property 2 holds the model range 201 to 202, and property 3 holds the colour 301.
            assertEquals("201-202 301", prop.getJSONObject(2).getString("fromvalattr") + "-" + prop.getJSONObject(2).getString("tovalattr")
                    + " " + prop.getJSONObject(3).getString("fromvalattr"));

            // brand C has no models: the model cannot be read, and nothing is sent
            int stored = StubServer.db.alerts.size();
            final AlertAdvertisRegister b = open(AlertAdvertisRegister.class);
            final List<Spinner> t = alertForm(b, 4);
            t.get(0).setSelection(1);
            // Brand C (105) has no model variants at all, not even a prompt.
            t.get(1).setSelection(2);
            // Waits only until the model spinner has an adapter, which has no variant of C to
            // list.
            waitFor(() -> t.get(2).getAdapter() != null);
            form = b.findViewById(R.id.addotherfrom);
            form.getChildAt(form.getChildCount() - 1).performClick();
            // A full second plus a settling wait give any send time to arrive before the screen
            // and the alert count are checked.
            Thread.sleep(1000);
            waitFor(() -> true);
            assertFalse(b.isFinishing());
            assertEquals(stored, StubServer.db.alerts.size());
        } finally {
            while (all.length() > n) all.remove(n);
        }
    }
}
