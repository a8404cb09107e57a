/*
 * Shows a "hi" toast, starts Message_User in a fresh task that replaces the current one, finishes
 * itself and cancels notification 2.
 */
package ir.draralia.magic.ghab;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import ir.draralia.magic.ghab.components.userpanel.Message_User;

public class MainEmptyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainemptyactivity);
        Toast.makeText(this, "hi", Toast.LENGTH_LONG).show();

        Intent intent = new Intent(this, Message_User.class);
        // CLEAR_TASK together with NEW_TASK clears the existing task, so Message_User becomes its
        // root and Back does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();

        // finish only marks the activity to close, so the code after it still runs and the
        // notification is cancelled.
        NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        nMgr.cancel(2);
        finish();



    }
}
