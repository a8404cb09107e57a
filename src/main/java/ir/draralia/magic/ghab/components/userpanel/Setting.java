/*
 * Builds a settings screen with four notification groups (chat, message, ticket, alarm), each a
 * master switch plus ring and vibrate switches, and saves every change at once as "1" or "0" in
 * the private prefs file "ghabmehrsetting". Turning a master off stores "0" and forces its
 * sub-switches off and disabled, while per-group flags keep those forced changes from overwriting
 * the saved sub values. The city button opens LocationSelect with request code 101, and
 * onActivityResult passes the choice to changeCity and restarts Main. The update button gets
 * storage permission through a callback map keyed by request code, then checkversion compares the
 * server's version with config.CurVersion and may queue a download.
 */
package ir.draralia.magic.ghab.components.userpanel;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.suke.widget.SwitchButton;

import ir.draralia.magic.ghab.Main;
import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.components.location.LocationSelect;
import ir.draralia.magic.ghab.config;
import ir.draralia.magic.ghab.place_filde;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The switch widgets hold no state of their own across launches; every listener commits its value
 * at once, so the prefs file is the only record, and onCreate rebuilds the screen from it.
 */
public class Setting extends AppCompatActivity {
    /**
     * Both timeouts are in milliseconds and only checkversion uses them: 10 s to connect and 15 s
     * to wait for data.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 15000;
    /**
     * Opened in onCreate and read both at startup and by the master listeners. The listeners write
     * through a fresh editor from the application context on the same file name, so these reads
     * see those writes.
     */
    private SharedPreferences sharedpreferences;
    SwitchButton chat_btn , message_btn , ticket_btn , alarm_btn;
    SwitchButton chat_ring , chat_vibre;
    SwitchButton message_ring , message_vibre;
    SwitchButton ticket_ring , ticket_vibre;
    SwitchButton alarm_ring , alarm_vibre;
    /**
     * One flag per sub-switch (ring and vibrate for each group). A master listener sets a flag to
     * the sub-switch's checked state just before forcing it off. The sub-switch listener then
     * treats one change as coming from the master, clears the flag and skips its write, so the
     * stored sub value survives.
     */
    boolean c_r_change=false , c_v_change=false;
    boolean m_r_change=false, m_v_change=false;
    boolean t_r_change=false, t_v_change=false;
    boolean a_r_change=false, a_v_change=false;
    /**
     * Shared by DownloadFile's hooks: it is created in onPreExecute, so onProgressUpdate and
     * onPostExecute rely on that method having run first.
     */
    private ProgressDialog progressDialog;
    private Button btn_update;
    /**
     * Holds the callback for each runtime permission request that is still open, keyed by its
     * request code, until onRequestPermissionsResult takes it out.
     */
    private HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();
    /**
     * Next free request code. It only counts up and is shared by both permission helpers, so codes
     * from the write and read requests never clash.
     */
    private int permissionRequestCodeSerial = 0;
    @Override
    protected void attachBaseContext(Context newBase) {
        // برای استفاده فونت راست به چپ
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        // Runs after super.attachBaseContext because MultiDex.install needs the activity's base
        // context to be set.
        MultiDex.install(this);

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which would otherwise find no views.
        setContentView(R.layout.activity_setting);
        Button btn_selectPalce = (Button) findViewById(R.id.btn_selectcity);
        // The label is set once from config.placeName. After a city change this activity finishes
        // and Main restarts, so the label never needs a refresh here.
        btn_selectPalce.setText("انتخاب شهر ( "+config.placeName+" )");
        chat_btn = (SwitchButton) findViewById(R.id.chat_btn);
        chat_ring = (SwitchButton) findViewById(R.id.chat_ring);
        chat_vibre = (SwitchButton) findViewById(R.id.chat_vibre);
        // The file name must match the one used by every listener below; a different name would
        // split reads and writes across two files.
        sharedpreferences = getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE);
        Button Btn_ExitSetting = (Button) findViewById(R.id.btnexit);
        Btn_ExitSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // On a fresh install the key is missing, so the switches keep their layout defaults and
        // nothing is written until the user touches one.
        if(sharedpreferences.contains("chat")) {
            // The stored values are the strings "1" and "0" written by the listeners, and anything
            // above zero counts as on. A value that is not a decimal integer would make
            // Integer.valueOf throw here.
            if (Integer.valueOf(sharedpreferences.getString("chat", "")) > 0) {
                chat_btn.setChecked(true);
                chat_ring.setEnabled(true);
                chat_vibre.setEnabled(true);
                // Sub-switch keys are read only while the master is on. A missing key leaves the
                // layout default in place.
                if (sharedpreferences.contains("chat_ring")) {
                    if (Integer.valueOf(sharedpreferences.getString("chat_ring", "")) > 0) {

                        chat_ring.setChecked(true);
                    } else {
                        chat_ring.setChecked(false);
                    }
                }

                if (sharedpreferences.contains("chat_vibre")) {
                    if (Integer.valueOf(sharedpreferences.getString("chat_vibre", "")) > 0)
                    {
                        chat_vibre.setChecked(true);
                    } else {
                        chat_vibre.setChecked(false);
                    }
                }
            } else {
                // No listener is attached yet at this point, so the setChecked calls below write
                // nothing to the prefs. The flags record what the sub-switches showed before they
                // were forced off.
                c_r_change = chat_ring.isChecked();
                c_v_change = chat_vibre.isChecked();
                chat_btn.setChecked(false);

                chat_ring.setChecked(false);
                chat_vibre.setChecked(false);
                chat_ring.setEnabled(false);
                chat_vibre.setEnabled(false);
            }
        }

        // On: stores "1", enables the sub-switches and reapplies their saved values. Off: stores
        // "0", saves the sub-switch states in the flags, then unchecks and disables the
        // sub-switches.
        chat_btn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked)
                {
                    // commit() writes synchronously, so the prefs reads just below already see
                    // "chat" as "1".
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("chat" ,"1");
                    editor.commit();
                    chat_ring.setEnabled(true);
                    chat_vibre.setEnabled(true);
                    // If reapplying a value through setChecked reaches the ring listener, that
                    // listener only writes back the value just read.
                    if(sharedpreferences.contains("chat_ring"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("chat_ring",""))>0)
                        {

                            chat_ring.setChecked(true);
                        }
                        else
                        {
                            chat_ring.setChecked(false);
                        }
                    }
                    if(sharedpreferences.contains("chat_vibre"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("chat_vibre",""))>0)
                        {
                            chat_vibre.setChecked(true);
                        }
                        else
                        {
                            chat_vibre.setChecked(false);
                        }
                    }
                }
                else
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("chat" ,"0");
                    editor.commit();
                    // These must be read before the setChecked(false) calls, which would make both
                    // read false. Example: ring on and vibrate off gives c_r_change true and
                    // c_v_change false. Unchecking ring reaches its listener, which clears the
                    // flag and keeps chat_ring at "1". Vibrate was already off, so nothing changes
                    // for it.
                    c_r_change=chat_ring.isChecked();
                    c_v_change=chat_vibre.isChecked();

                    chat_ring.setChecked(false);
                    chat_vibre.setChecked(false);
                    // Disabled after being unchecked, so the user cannot set ring or vibrate while
                    // chat is off.
                    chat_ring.setEnabled(false);
                    chat_vibre.setEnabled(false);

                }
            }
        });

        chat_ring.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // A set flag means this change came from the master being turned off. It is used
                // once and cleared, and the stored chat_ring value is not touched.
                if (!c_r_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("chat_ring" ,"1");
                        editor.commit();

                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("chat_ring" ,"0");
                        editor.commit();

                    }
                } else {
                    // Cleared so the next change the user makes is saved again.
                    c_r_change = false;
                }
            }
        });

        chat_vibre.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                // Same pattern as the ring listener, using c_v_change and the key "chat_vibre".
                if (!c_v_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("chat_vibre" ,"1");
                        editor.commit();
                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("chat_vibre" ,"0");
                        editor.commit();
                    }
                } else {
                    c_v_change = false;
                }
            }
        });




        // The message group repeats the chat logic with the keys "message", "message_ring" and
        // "message_vibre" and the m_ flags.
        message_btn = (SwitchButton) findViewById(R.id.message_btn);
        message_ring = (SwitchButton) findViewById(R.id.message_ring);
        message_vibre = (SwitchButton) findViewById(R.id.message_vibre);
        if(sharedpreferences.contains("message")) {
            if (Integer.valueOf(sharedpreferences.getString("message", "")) > 0) {
                message_btn.setChecked(true);
                message_ring.setEnabled(true);
                message_vibre.setEnabled(true);
                if (sharedpreferences.contains("message_ring")) {
                    if (Integer.valueOf(sharedpreferences.getString("message_ring", "")) > 0) {

                        message_ring.setChecked(true);
                    } else {
                        message_ring.setChecked(false);
                    }
                }

                if (sharedpreferences.contains("message_vibre")) {
                    if (Integer.valueOf(sharedpreferences.getString("message_vibre", "")) > 0) {
                        message_vibre.setChecked(true);
                    } else {
                        message_vibre.setChecked(false);
                    }
                }
            } else {
                // Listeners are not attached yet here either, so no prefs are written while
                // message is shown as off.
                m_r_change = message_ring.isChecked();
                m_v_change = message_vibre.isChecked();
                message_btn.setChecked(false);

                message_ring.setChecked(false);
                message_vibre.setChecked(false);
                message_ring.setEnabled(false);
                message_vibre.setEnabled(false);
            }
        }

        // Same on/off pattern as the chat master, for the message keys.
        message_btn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked)
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("message" ,"1");
                    editor.commit();
                    message_ring.setEnabled(true);
                    message_vibre.setEnabled(true);
                    if(sharedpreferences.contains("message_ring"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("message_ring",""))>0)
                        {

                            message_ring.setChecked(true);
                        }
                        else
                        {
                            message_ring.setChecked(false);
                        }
                    }
                    if(sharedpreferences.contains("message_vibre"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("message_vibre",""))>0)
                        {
                            message_vibre.setChecked(true);
                        }
                        else
                        {
                            message_vibre.setChecked(false);
                        }
                    }
                }
                else
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("message" ,"0");
                    editor.commit();
                    // Read before forcing the switches off, so message_ring and message_vibre keep
                    // their stored values.
                    m_r_change=message_ring.isChecked();
                    m_v_change=message_vibre.isChecked();

                    message_ring.setChecked(false);
                    message_vibre.setChecked(false);
                    message_ring.setEnabled(false);
                    message_vibre.setEnabled(false);

                }
            }
        });

        // A set m_r_change means this change came from the master turning off: clear it and skip
        // the write.
        message_ring.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!m_r_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("message_ring" ,"1");
                        editor.commit();

                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("message_ring" ,"0");
                        editor.commit();

                    }
                } else {
                    m_r_change = false;
                }
            }
        });

        // Vibrate counterpart, guarded by m_v_change.
        message_vibre.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!m_v_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("message_vibre" ,"1");
                        editor.commit();
                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("message_vibre" ,"0");
                        editor.commit();
                    }
                } else {
                    m_v_change = false;
                }
            }
        });



        // The ticket group repeats the same logic with the "ticket" keys and the t_ flags.
        ticket_btn = (SwitchButton) findViewById(R.id.ticket_btn);
        ticket_ring = (SwitchButton) findViewById(R.id.ticket_ring);
        ticket_vibre = (SwitchButton) findViewById(R.id.ticket_vibre);
        if(sharedpreferences.contains("ticket")) {
            if (Integer.valueOf(sharedpreferences.getString("ticket", "")) > 0) {
                ticket_btn.setChecked(true);
                ticket_ring.setEnabled(true);
                ticket_vibre.setEnabled(true);
                if (sharedpreferences.contains("ticket_ring")) {
                    if (Integer.valueOf(sharedpreferences.getString("ticket_ring", "")) > 0) {

                        ticket_ring.setChecked(true);
                    } else {
                        ticket_ring.setChecked(false);
                    }
                }

                if (sharedpreferences.contains("ticket_vibre")) {
                    if (Integer.valueOf(sharedpreferences.getString("ticket_vibre", "")) > 0) {
                        ticket_vibre.setChecked(true);
                    } else {
                        ticket_vibre.setChecked(false);
                    }
                }
            } else {
                // Startup off-branch for ticket, before any listener exists, so nothing is
                // written.
                t_r_change = ticket_ring.isChecked();
                t_v_change = ticket_vibre.isChecked();
                ticket_btn.setChecked(false);
                ticket_ring.setChecked(false);
                ticket_vibre.setChecked(false);
                ticket_ring.setEnabled(false);
                ticket_vibre.setEnabled(false);
            }
        }

        // Master listener for ticket: on restores the saved sub values, off forces them off and
        // disables them.
        ticket_btn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked)
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("ticket" ,"1");
                    editor.commit();
                    ticket_ring.setEnabled(true);
                    ticket_vibre.setEnabled(true);
                    if(sharedpreferences.contains("ticket_ring"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("ticket_ring",""))>0)
                        {

                            ticket_ring.setChecked(true);
                        }
                        else
                        {
                            ticket_ring.setChecked(false);
                        }
                    }
                    if(sharedpreferences.contains("ticket_vibre"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("ticket_vibre",""))>0)
                        {
                            ticket_vibre.setChecked(true);
                        }
                        else
                        {
                            ticket_vibre.setChecked(false);
                        }
                    }
                }
                else
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("ticket" ,"0");
                    editor.commit();
                    // Order matters: read the states first, then uncheck.
                    t_r_change=ticket_ring.isChecked();
                    t_v_change=ticket_vibre.isChecked();

                    ticket_ring.setChecked(false);
                    ticket_vibre.setChecked(false);
                    ticket_ring.setEnabled(false);
                    ticket_vibre.setEnabled(false);

                }
            }
        });

        // A set t_r_change skips one write, which preserves "ticket_ring" when the master turns
        // off.
        ticket_ring.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!t_r_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("ticket_ring" ,"1");
                        editor.commit();

                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("ticket_ring" ,"0");
                        editor.commit();

                    }
                } else {
                    t_r_change = false;
                }
            }
        });

        // Vibrate listener for ticket, guarded by t_v_change.
        ticket_vibre.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!t_v_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("ticket_vibre" ,"1");
                        editor.commit();
                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("ticket_vibre" ,"0");
                        editor.commit();
                    }
                } else {
                    t_v_change = false;
                }
            }
        });



        // The alarm group repeats the same logic with the "alarm" keys and the a_ flags.
        alarm_btn = (SwitchButton) findViewById(R.id.alarm_btn);
        alarm_ring = (SwitchButton) findViewById(R.id.alarm_ring);
        alarm_vibre = (SwitchButton) findViewById(R.id.alarm_vibre);
        if(sharedpreferences.contains("alarm")) {
            if (Integer.valueOf(sharedpreferences.getString("alarm", "")) > 0) {
                alarm_btn.setChecked(true);
                alarm_ring.setEnabled(true);
                alarm_vibre.setEnabled(true);
                if (sharedpreferences.contains("alarm_ring")) {
                    if (Integer.valueOf(sharedpreferences.getString("alarm_ring", "")) > 0) {

                        alarm_ring.setChecked(true);
                    } else {
                        alarm_ring.setChecked(false);
                    }
                }

                if (sharedpreferences.contains("alarm_vibre")) {
                    if (Integer.valueOf(sharedpreferences.getString("alarm_vibre", "")) > 0) {
                        alarm_vibre.setChecked(true);
                    } else {
                        alarm_vibre.setChecked(false);
                    }
                }
            } else {
                // Startup off-branch for alarm, before any listener exists.
                a_r_change = alarm_ring.isChecked();
                a_v_change = alarm_vibre.isChecked();
                alarm_btn.setChecked(false);

                alarm_ring.setChecked(false);
                alarm_vibre.setChecked(false);
                alarm_ring.setEnabled(false);
                alarm_vibre.setEnabled(false);
            }
        }

        // Master listener for alarm, the same as the other three groups.
        alarm_btn.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (isChecked)
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("alarm" ,"1");
                    editor.commit();
                    alarm_ring.setEnabled(true);
                    alarm_vibre.setEnabled(true);
                    if(sharedpreferences.contains("alarm_ring"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("alarm_ring",""))>0)
                        {

                            alarm_ring.setChecked(true);
                        }
                        else
                        {
                            alarm_ring.setChecked(false);
                        }
                    }
                    if(sharedpreferences.contains("alarm_vibre"))
                    {
                        if(Integer.valueOf(sharedpreferences.getString("alarm_vibre",""))>0)
                        {
                            alarm_vibre.setChecked(true);
                        }
                        else
                        {
                            alarm_vibre.setChecked(false);
                        }
                    }
                }
                else
                {
                    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                    editor.putString("alarm" ,"0");
                    editor.commit();
                    // Captured before the forced uncheck so alarm_ring and alarm_vibre keep their
                    // stored values.
                    a_r_change=alarm_ring.isChecked();
                    a_v_change=alarm_vibre.isChecked();

                    alarm_ring.setChecked(false);
                    alarm_vibre.setChecked(false);
                    alarm_ring.setEnabled(false);
                    alarm_vibre.setEnabled(false);

                }
            }
        });

        // A set a_r_change means the change came from the master: clear it and skip the write.
        alarm_ring.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!a_r_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("alarm_ring" ,"1");
                        editor.commit();

                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("alarm_ring" ,"0");
                        editor.commit();

                    }
                } else {
                    a_r_change = false;
                }
            }
        });

        // Vibrate listener for alarm, guarded by a_v_change.
        alarm_vibre.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                if (!a_v_change) {
                    if (isChecked)
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("alarm_vibre" ,"1");
                        editor.commit();
                    }
                    else
                    {
                        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences("ghabmehrsetting", Context.MODE_PRIVATE).edit();
                        editor.putString("alarm_vibre" ,"0");
                        editor.commit();
                    }
                } else {
                    a_v_change = false;
                }
            }
        });



        // تنظیمرات انتخاب و تغییر شهر
        btn_selectPalce.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent locationSelect = new Intent( Setting.this , LocationSelect.class);
                // The code 101 is what onActivityResult checks; changing it here means changing it
                // there too.
                startActivityForResult(locationSelect, 101);
            }
        });
        //شروع بارگزاری پیکربندی به روز رسانی برنامه
            btn_update=(Button)findViewById(R.id.btn_update);
            btn_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // onSuccess runs right away when the permission is already held or the device
                    // is below API 23. Otherwise it runs later from onRequestPermissionsResult.
                    requestStorgPermission(new PermissionCallback() {
                        @Override
                        public void onSuccess() {

                          // AsyncTask.execute must be called on the main thread; this callback
                          // runs on it, either from the click or from the permission result.
                          new checkversion().execute("0");
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(Setting.this,"اجازه دسترسی به فایل داده نشد.",Toast.LENGTH_SHORT).show();
                            // A denial closes the whole settings screen, not just the update step.
                            finish();
                        }
                    });


                }
            });
    }
    /**
     * Asks for external storage write access. On API 23 and above, when the permission is not
     * held, it stores the callback under a new request code and lets onRequestPermissionsResult
     * finish the job; otherwise it calls onSuccess synchronously.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStorgPermission(PermissionCallback callback) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Example: the first request gets code 0 and the next gets 1, so each open request
                // has its own map entry.
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial += 1;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            } else {
                callback.onSuccess();
            }
        } else {
            // Below API 23 the permission is granted at install time, so there is nothing to ask.
            callback.onSuccess();
        }
    }
    /**
     * Same flow as requestStorgPermission but for READ_EXTERNAL_STORAGE. It shares the serial and
     * the map, so its results go through the same handler.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestStorgReadPermission(PermissionCallback callback) {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial += 1;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, requestCode);
            } else {
                callback.onSuccess();
            }
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Lets a permission request carry what to do next: onSuccess when granted, onFailure when
     * denied or cancelled.
     */
    private interface PermissionCallback {
        void onSuccess();
        void onFailure();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Codes not in the map are ignored. The entry is removed before the callback runs, so a
        // repeated result for the same code does nothing.
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionCallback callback = permissionCallbacks.get(requestCode);
            permissionCallbacks.remove(requestCode);

            boolean granted = grantResults.length > 0;   // empty when the request was cancelled
            if (!granted)
                callback.onFailure();
            // Each request here asks for one permission, so grantResults has zero or one entry,
            // and exactly one of onFailure or onSuccess runs per result.
            for (int flag : grantResults) {
                if (flag != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    callback.onFailure();
                }
            }

            if (granted) {
                callback.onSuccess();
            }
        }

    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or any result other than RESULT_OK, leaves the city unchanged.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode==101)
            {
                // With RESULT_OK the picker is expected to return a data Intent. The city travels
                // as a Serializable place_filde under the "code" extra.
                Bundle extras = data.getExtras();
                if (extras != null) {

                    place_filde rp = (place_filde) extras.getSerializable("code");
                    // The city is stored and reported before Main restarts, so Main starts with
                    // the new config values.
                    changeCity(Setting.this, rp);

                    // CLEAR_TASK with NEW_TASK removes the existing task, including this activity,
                    // so Main starts fresh for the new city.
                    Intent ip = new Intent(Setting.this, Main.class);
                    ip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    ip.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    ip.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(ip);
                    finish();
                }
            }
        }
    }

    /** Keeps the chosen city in config and prefs "ghabper" and tells the server ("chnagecity"); Main's guest desk uses it too. */
    public static void changeCity(Context context, place_filde rp) {
        // config is updated first, so code reading config in this process sees the new city even
        // before the prefs commit.
        config.place = rp.rowid;
        config.placeName = rp.title;
        SharedPreferences.Editor editor = context.getApplicationContext().getSharedPreferences("ghabper", Context.MODE_PRIVATE).edit();
        editor.putString("app_config_place",config.place);
        editor.putString("app_config_placeName",config.placeName);
        // Setting this to "0" is part of every city change made through this method.
        editor.putString("app_config_FirstLogin","0");
        editor.commit();
        try {
            // The JSON fields are the user row id, the device model, the city row id under "C",
            // and the type string "chnagecity".
            JSONObject ReportObj = new JSONObject();
            ReportObj.put("uid", config.user_rowid);
            ReportObj.put("model", android.os.Build.MODEL);
            ReportObj.put("C", config.place);
            ReportObj.put("type", "chnagecity");
            // The message is sent only while the socket is open. If it is not open, nothing is
            // queued and the server is not told of this change.
            if (config.servicWebSocketClient != null)
                if (config.servicWebSocketClient.getReadyState() == WebSocket.READYSTATE.OPEN) {
                    config.servicWebSocketClient.send(ReportObj.toString());
                }
        } catch (JSONException e) {
            // Only JSONObject.put can throw here, and the error text is shown as a toast.
            Toast.makeText(context, e.toString(), Toast.LENGTH_SHORT).show();
        }
    }

   /**
    * Fetches the server's version document with a GET, then on the main thread decides whether to
    * download the newer package.
    */
   private class checkversion extends AsyncTask<String, String, String> {
        URL url = null;
        HttpURLConnection conn;
        /**
         * Set from params[0], which is "0" in the single call shown.
         */
        String TypeCall="";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... params) {
            try {
                TypeCall=params[0];
                // The path is appended directly, so config.path is expected to end with a slash.
                String send_url = config.path+"api/Check_Version.php";
                url = new URL(send_url);

            } catch (MalformedURLException e) {

                e.printStackTrace();
                // Any error string returned from here reaches onPostExecute, fails to parse as
                // JSON and is shown as a JSONException toast.
                return e.toString();
            }

            try {
                conn = (HttpURLConnection) url.openConnection();
                conn.setReadTimeout(READ_TIMEOUT);
                // Ten seconds to connect, then fifteen seconds per read.
                conn.setConnectTimeout(CONNECTION_TIMEOUT);
                conn.setRequestMethod("GET");
                conn.setDoInput(true);
            } catch (IOException e1) {
                e1.printStackTrace();
                return e1.toString();
            }

            try {
                // getResponseCode performs the request. Only 200 reads the body.
                int response_code = conn.getResponseCode();
                if (response_code == HttpURLConnection.HTTP_OK) {
                    InputStream input = conn.getInputStream();
                    InputStreamReader isw = new InputStreamReader(input);
                    BufferedReader in = new BufferedReader(isw);
                    String inputLine;
                    StringBuilder result = new StringBuilder();
                    // readLine drops the line breaks, so a multi-line JSON body is joined into one
                    // string. JSON parsing does not need them.
                    while ((inputLine = in.readLine()) != null) {
                        result.append(inputLine);
                    }
                    return(result.toString());

                } else {
                    // This marker is not JSON, so it ends in the JSONException toast.
                    return("unsuccessful");
                }
            } catch (IOException e) {
                e.printStackTrace();
                return e.toString();
            } finally {
                // Runs after the return value has been built, on every path past the connection
                // setup.
                conn.disconnect();
            }
        }
        @Override
        protected void onPostExecute(String result) {
            try {
                Log.i("MainActivity", result);
                JSONObject jObj = new JSONObject(result);
              // A missing or non-numeric "version" key also throws JSONException and lands in the
              // catch below.
              int version=jObj.getInt("version");

                // Example: with CurVersion 12, a server value of 13 starts the download, while 12
                // or lower shows the up-to-date toast.
                if(version>config.CurVersion) {
                    Uri myUri = Uri.parse(config.path + "/App/");
                    // DownloadManager does the transfer in the system service, so it continues
                    // after this activity closes and shows its own notification with the title and
                    // description set below.
                    DownloadManager mgr = (DownloadManager) Setting.this.getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(myUri);
                    request.setDescription("دانلود آخرین نسخه قاب مهربانی");
                    // Roaming is excluded, and both Wi-Fi and mobile networks are allowed.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE)
                            .setAllowedOverRoaming(false).setTitle("قاب مهربانی")
                            .setDescription("دانلود آخرین نسخه قاب مهربانی")
                            .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "ghabmehr.apk");
                    // The returned download id is not kept, so this class does not track whether
                    // the download finished.
                    mgr.enqueue(request);
                }
                else
                {
                    Toast.makeText(Setting.this,"آخرین نسخه اپلیکیشن قاب مهربانی روی دستگاه شما نصب می باشد.",Toast.LENGTH_SHORT).show();
                }
            }
            catch (JSONException e)
            {
                Toast.makeText(Setting.this,e.toString(),Toast.LENGTH_LONG).show();
            }

        }
    }
    /**
     * Streams a file from f_url[0] into "download/ghabmehr.apk" on external storage, showing a
     * horizontal progress dialog, then asks for read permission and opens the file with the
     * package installer.
     */
    private class DownloadFile extends AsyncTask<String, String, String> {
        private String fileName;
        private String folder;
        private boolean isDownloaded;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is made for each run and stored in the activity field. Because it
            // cannot be cancelled, it stays on screen until onPostExecute dismisses it.
            progressDialog=new ProgressDialog(Setting.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setTitle("دریافت آخرین نسخه قاب مهربانی");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... f_url) {
            int count;
            try {
                URL url = new URL(f_url[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setDoOutput(true);
                connection.connect();

                // The size in bytes as reported by the server. It is the divisor in the percentage
                // below.
                int lengthOfFile = connection.getContentLength();

                // download the file
                fileName="ghabmehr.apk";
                // Built under the external storage root. onPostExecute later opens the same path,
                // so both must stay in step.
                folder = Environment.getExternalStorageDirectory() + File.separator + "download/";

                //create directory if it is not created
                Log.d("MainActivity", folder+fileName);
                File directory = new File(folder);
                // mkdirs creates any missing parent folders too.
                if (!directory.exists()){
                    directory.mkdirs();
                }
                // FileOutputStream replaces an existing ghabmehr.apk rather than adding to it.
                OutputStream output = new FileOutputStream(folder+fileName);

                InputStream input = connection.getInputStream();
                // Reads in 1 KB chunks. read returns -1 at the end of the stream, which ends the
                // loop.
                byte data[] = new byte[1024];
                long total = 0;

                // total is a long, so total * 100 cannot overflow an int for large files. Example:
                // after 786,432 of 3,145,728 bytes, the percentage is 78,643,200 / 3,145,728 = 25.
                while ((count = input.read(data)) != -1) {
                    total += count;
                    // publishing the progress....
                    // After this onProgressUpdate will be called
                    publishProgress("" + (int) ((total * 100) / lengthOfFile));
                    Log.d("MainActivity", "Progress: " + (int) ((total * 100) / lengthOfFile));

                    // writing data to file
                    output.write(data, 0, count);
                }

                // flushing output
                output.flush();

                // closing streams
                output.close();
                input.close();

                // The return value is passed to onPostExecute as message.
                return "Downloaded at: "+folder+fileName;
            } catch (Exception e) {
                // Any failure on the way, from the URL to the stream, ends here and returns the
                // generic message below.
                Log.e("Error: ", e.getMessage());
            }
            return "Something went wrong";
        }

        /**
         * Runs on the main thread with the string sent by publishProgress, which is parsed back to
         * an int for the dialog.
         */
        @Override
        protected void onProgressUpdate(String... progress) {
            // setting progress percentage
            progressDialog.setProgress(Integer.parseInt(progress[0]));
        }
        /**
         * Runs on the main thread after doInBackground, whichever message it returned.
         */
        @Override
        protected void onPostExecute(String message) {
            // dismiss the dialog after the file was downloaded
            progressDialog.dismiss();
            // open the downloaded package for installation
            requestStorgReadPermission(new PermissionCallback() {
                @Override
                public void onSuccess() {
                    // ACTION_VIEW with the package-archive MIME type hands the file to the system
                    // installer.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // This path repeats folder + fileName from doInBackground and must match it.
                    intent.setDataAndType(Uri.fromFile(new File(Environment.getExternalStorageDirectory()+"/download/ghabmehr.apk")), "application/vnd.android.package-archive");
                    // NEW_TASK starts the installer in its own task.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }

                @Override
                public void onFailure() {
                    Toast.makeText(Setting.this,"اجازه دسترسی به فایل داده نشد.",Toast.LENGTH_SHORT).show();
                    // Like the update button's failure branch, a denial closes the settings
                    // screen.
                    finish();
                }
            });



        }
    }
}
