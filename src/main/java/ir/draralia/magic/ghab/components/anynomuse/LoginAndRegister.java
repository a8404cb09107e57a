/*
 * Checks the form, posts it in the background through config.post, and on a success reply copies
 * the returned user fields into config's static fields and into the "ghabper" prefs. The result is
 * set to RESULT_CANCELED in onCreate and becomes RESULT_OK only after the user is stored, so any
 * other way out reports a cancel. A reply with status "0" shows the server's message and leaves
 * the form open for another try.
 */
package ir.draralia.magic.ghab.components.anynomuse;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.config;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Mobile-based login: a known mobile needs its password, an unknown one is registered (with an
 * optional name and inviter code). On success the user is kept in config and in prefs "ghabper"
 * and the screen returns RESULT_OK to its starter (Main, request 1).
 */
public class LoginAndRegister extends AppCompatActivity {
    /**
     * namefamily and invite_code are optional: they are sent as typed, even when empty.
     */
    private EditText mobile, password, namefamily, invite_code;
    private ProgressBar bar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_and_register);
        mobile = (EditText) findViewById(R.id.mobile);
        password = (EditText) findViewById(R.id.password);
        namefamily = (EditText) findViewById(R.id.namefamily);
        invite_code = (EditText) findViewById(R.id.invite_code);
        bar = (ProgressBar) findViewById(R.id.progressBar);
        bar.setVisibility(View.GONE);
        // Set up front so the back button or the exit button gives an explicit cancel.
        setResult(RESULT_CANCELED);

        Button btn_login = (Button) findViewById(R.id.btn_login);
        btn_login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the length of the trimmed text is checked: any 11 characters pass, digits
                // or not, so " 09123456789 " passes after trimming.
                if (mobile.getText().toString().trim().length() != 11) {
                    mobile.setError("شماره موبایل صحیح وارد نمایید.");
                } else if (password.getText().toString().isEmpty()) {
                    password.setError("رمز عبور را وارد نمایید.");
                } else {
                    // The bar is shown before the task starts; onPostExecute hides it on every
                    // path, including a parse error.
                    bar.setVisibility(View.VISIBLE);
                    // The argument order must match doInBackground's params[0] to params[3]:
                    // mobile, password, name, invite code.
                    new loginTask().execute(mobile.getText().toString().trim(), password.getText().toString(),
                            namefamily.getText().toString(), invite_code.getText().toString().trim());
                }
            }
        });

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }

    private class loginTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            // The invite code goes to the server under the key "p".
            return config.post("Login_Register.php", new Uri.Builder()
                    .appendQueryParameter("mobile", params[0])
                    .appendQueryParameter("password", params[1])
                    .appendQueryParameter("namefamily", params[2])
                    .appendQueryParameter("p", params[3]));
        }

        @Override
        protected void onPostExecute(String result) {
            bar.setVisibility(View.GONE);
            try {
                // A body that is not a JSON object, or lacks a field read below, throws
                // JSONException and ends in a toast. If a later field such as "gcode" is missing,
                // the earlier config fields are already set, but user_login is not set to "1" and
                // the prefs are not written.
                JSONObject res = new JSONObject(result);
                // Only "0" means failure; any other status value is read as success.
                if (res.getString("status").equals("0")) {
                    Toast.makeText(LoginAndRegister.this, res.getString("message"), Toast.LENGTH_LONG).show();
                    return;
                }
                JSONObject user = res.getJSONObject("user");
                config.user_rowid = user.getString("rowid");
                config.user_username = user.getString("username");
                config.user_namefamily = user.getString("namefamily");
                config.user_email = user.getString("email");
                // The key "moblie" is read as written, and the same spelling is used for the
                // config field and the prefs key, so readers of either must use it too.
                config.user_moblie = user.getString("moblie");
                config.user_gcode = user.getString("gcode");
                // Set last, after every field was read without error.
                config.user_login = "1";

                SharedPreferences.Editor editor = getSharedPreferences("ghabper", MODE_PRIVATE).edit();
                editor.putString("user_rowid", config.user_rowid);
                editor.putString("user_username", config.user_username);
                editor.putString("user_namefamily", config.user_namefamily);
                editor.putString("user_email", config.user_email);
                editor.putString("user_moblie", config.user_moblie);
                editor.putString("user_gcode", config.user_gcode);
                editor.putString("user_login", config.user_login);
                // commit writes synchronously, so the prefs are stored before finish hands control
                // back to the starter.
                editor.commit();

                setResult(RESULT_OK);
                finish();
            } catch (JSONException e) {
                Toast.makeText(LoginAndRegister.this, e.toString(), Toast.LENGTH_LONG).show();
            }
        }
    }
}
