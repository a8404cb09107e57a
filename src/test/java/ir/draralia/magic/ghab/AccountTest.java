package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static ir.draralia.magic.ghab.PickersTest.post;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import ir.draralia.magic.ghab.components.anynomuse.LoginAndRegister;

import java.util.Random;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J23 log in / register and its refusals; account helpers for the other tests. */
public class AccountTest extends AppTest {

    static String newMobile() { return String.format("0917%07d", new Random().nextInt(10000000)); }

    /** Registers a member on the stand-in and makes it the app's user; returns its rowid. */
    static String member() throws Exception {
        JSONObject u = new JSONObject(post("Login_Register.php", "mobile", newMobile(), "password", "pw", "namefamily", "Member")).getJSONObject("user");
        config.user_rowid = u.getString("rowid");
        config.user_login = "1";
        return config.user_rowid;
    }

    /** Posts an ad on the stand-in for owner ("0" = guest) and returns its rowid. */
    static String newAd(String owner, String title) throws Exception {
        JSONObject d = new JSONObject().put("typeadvertis", "1").put("categorirowid", "12").put("cityrowid", "2").put("placerowid", "4")
                .put("title", title).put("description", "d").put("mobile", "09120000000").put("user_rowid", owner).put("ischat", "1");
        return new JSONObject(post("Add_New_Advertis.php", "data", d.toString())).getString("rowid");
    }

    private static LoginAndRegister submit(String mobile, String password, String name, String invite) {
        LoginAndRegister a = Robolectric.setupActivity(LoginAndRegister.class);
        ((EditText) a.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.namefamily)).setText(name);
        ((EditText) a.findViewById(R.id.invite_code)).setText(invite);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void registerWithInviterThenLogInSetsConfigAndPrefs() throws Exception {
        JSONObject inviter = new JSONObject(post("Login_Register.php", "mobile", newMobile(), "password", "x")).getJSONObject("user");
        String mobile = newMobile();
        final LoginAndRegister a = submit(mobile, "secret", "Sara Ahmadi", inviter.getString("gcode"));
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        JSONObject stored = null;
        for (JSONObject u : StubServer.db.users) if (u.getString("mobile").equals(mobile)) stored = u;
        assertNotNull(stored);
        assertEquals(inviter.getString("rowid"), stored.getString("inviter"));
        assertEquals(stored.getString("rowid"), config.user_rowid);
        assertEquals("1", config.user_login);
        assertEquals(mobile, config.user_moblie);
        assertEquals("Sara Ahmadi", config.user_namefamily);
        assertEquals(stored.getString("gcode"), config.user_gcode);
        SharedPreferences prefs = a.getSharedPreferences("ghabper", 0);
        for (String k : new String[]{"rowid", "login", "moblie", "username", "namefamily", "email", "gcode"})
            assertEquals(config.class.getField("user_" + k).get(null), prefs.getString("user_" + k, null));

        // The same mobile and password log the same member in again.
        config.user_rowid = "0";
        final LoginAndRegister again = submit(mobile, "secret", "", "");
        waitFor(again::isFinishing);
        assertEquals(stored.getString("rowid"), config.user_rowid);
    }

    @Test
    public void refusesBadMobileEmptyPasswordAndWrongPassword() throws Exception {
        int users = StubServer.db.users.size();
        LoginAndRegister shortMobile = submit("0912123", "pw", "", "");
        assertNotNull(((EditText) shortMobile.findViewById(R.id.mobile)).getError());
        LoginAndRegister noPassword = submit(newMobile(), "", "", "");
        assertNotNull(((EditText) noPassword.findViewById(R.id.password)).getError());
        assertEquals(users, StubServer.db.users.size());

        String mobile = newMobile();
        post("Login_Register.php", "mobile", mobile, "password", "right");
        config.user_rowid = "0";
        config.user_login = "0";
        final LoginAndRegister wrong = submit(mobile, "wrong", "", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("رمز عبور اشتباه است.", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing() || shortMobile.isFinishing() || noPassword.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        assertEquals("0", config.user_rowid);
        assertNull(wrong.getSharedPreferences("ghabper", 0).getString("user_rowid", null));
        assertEquals(users + 1, StubServer.db.users.size());
    }
}
