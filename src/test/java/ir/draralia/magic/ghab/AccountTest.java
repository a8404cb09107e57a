/*
 * Drives the log-in/register screen by filling its four fields and pressing the login button. It
 * then checks the stub server's users table, the config statics and the ghabper preferences. One
 * test registers a new mobile with an inviter's code and then logs in again with the same
 * credentials. The other checks that bad input is refused on the device, that a wrong password is
 * refused by the server, and that neither refusal stores a login.
 */
package ir.draralia.magic.ghab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.EditText;

import ir.draralia.magic.ghab.components.anynomuse.LoginAndRegister;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.server.StubServer;

/** J23 log in / register and its refusals. */
public class AccountTest extends AppTest {

    /**
     * Each call opens a fresh activity. An empty string stands for a field left blank, so logging
     * in and registering both go through the same button.
     */
    private static LoginAndRegister submit(String mobile, String password, String name, String invite) {
        LoginAndRegister a = open(LoginAndRegister.class);
        ((EditText) a.findViewById(R.id.mobile)).setText(mobile);
        ((EditText) a.findViewById(R.id.password)).setText(password);
        ((EditText) a.findViewById(R.id.namefamily)).setText(name);
        ((EditText) a.findViewById(R.id.invite_code)).setText(invite);
        a.findViewById(R.id.btn_login).performClick();
        return a;
    }

    @Test
    public void registerWithInviterThenLogInSetsConfigAndPrefs() throws Exception {
        JSONObject inviter = row(StubServer.db.users, "rowid", user("inviter"));
        String mobile = mobile();
        // The inviter's gcode is typed as the invite code, so the stored row must carry the
        // inviter's rowid in its inviter column.
        final LoginAndRegister a = submit(mobile, "secret", "Sara Ahmadi", inviter.getString("gcode"));
        waitFor(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());

        JSONObject stored = row(StubServer.db.users, "mobile", mobile);
        assertNotNull(stored);
        assertEquals(inviter.getString("rowid"), stored.getString("inviter"));
        assertEquals(stored.getString("rowid"), config.user_rowid);
        assertEquals("1", config.user_login);
        assertEquals(mobile, config.user_moblie);
        assertEquals("Sara Ahmadi", config.user_namefamily);
        assertEquals(stored.getString("gcode"), config.user_gcode);
        SharedPreferences prefs = a.getSharedPreferences("ghabper", 0);
        // Each preference user_<k> is compared, by reflection, with the static config field of the
        // same name, so the saved login must match the one in memory.
        for (String k : new String[]{"rowid", "login", "moblie", "username", "namefamily", "email", "gcode"})
            assertEquals(config.class.getField("user_" + k).get(null), prefs.getString("user_" + k, null));

        // The same mobile and password log the same member in again.
        config.user_rowid = "0";
        // config.user_rowid was set to "0" just before, so seeing the stored rowid again shows
        // that this second submit logged the member back in.
        final LoginAndRegister again = submit(mobile, "secret", "", "");
        waitFor(again::isFinishing);
        assertEquals(stored.getString("rowid"), config.user_rowid);
    }

    @Test
    public void refusesBadMobileEmptyPasswordAndWrongPassword() throws Exception {
        int users = StubServer.db.users.size();
        // Seven digits fail the mobile check and an empty password fails the password check. Each
        // shows a field error, and the unchanged user count shows that neither request reached the
        // server.
        LoginAndRegister shortMobile = submit("0912123", "pw", "", "");
        assertNotNull(((EditText) shortMobile.findViewById(R.id.mobile)).getError());
        LoginAndRegister noPassword = submit(mobile(), "", "", "");
        assertNotNull(((EditText) noPassword.findViewById(R.id.password)).getError());
        assertEquals(users, StubServer.db.users.size());

        String mobile = mobile();
        // Registers this mobile with password "right" straight through the stub server. That adds
        // one user, hence users + 1 at the end.
        post("Login_Register.php", "mobile", mobile, "password", "right");
        final LoginAndRegister wrong = submit(mobile, "wrong", "", "");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("رمز عبور اشتباه است.", ShadowToast.getTextOfLatestToast());
        // None of the three screens finishes, the result stays cancelled, and no rowid is kept in
        // either config or the preferences.
        assertFalse(wrong.isFinishing() || shortMobile.isFinishing() || noPassword.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(wrong).getResultCode());
        assertEquals("0", config.user_rowid);
        assertNull(wrong.getSharedPreferences("ghabper", 0).getString("user_rowid", null));
        assertEquals(users + 1, StubServer.db.users.size());
    }
}
