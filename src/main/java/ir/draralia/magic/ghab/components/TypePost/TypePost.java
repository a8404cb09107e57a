/*
 * Offers three ad types as buttons and returns the chosen one to its starter. setType binds each
 * button to a fixed code, so the code and the label shown on that button always travel together.
 * The exit button finishes without setResult, which gives the caller RESULT_CANCELED.
 */
package ir.draralia.magic.ghab.components.TypePost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import ir.draralia.magic.ghab.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The ad-type picker: returns "rowid" ("1" gift, "2" request, "3" help) and its "title".
 */
public class TypePost extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_type_post);

        setType((Button) findViewById(R.id.btn_type1), "1");
        setType((Button) findViewById(R.id.btn_type2), "2");
        setType((Button) findViewById(R.id.btn_type3), "3");

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * The title is read from the button when it is clicked, so the returned title is whatever text
     * the layout gives that button, not a fixed string kept here.
     */
    private void setType(final Button btn, final String rowid) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent returnIntent = new Intent();
                returnIntent.putExtra("rowid", rowid);
                returnIntent.putExtra("title", btn.getText().toString());
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The Calligraphy wrap has to happen here, before any view is inflated, so the activity's
        // views pick up the custom font; MultiDex.install runs after super so the base context is
        // already attached.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        MultiDex.install(this);
    }
}
