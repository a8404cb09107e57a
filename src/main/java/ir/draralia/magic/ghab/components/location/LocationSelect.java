package ir.draralia.magic.ghab.components.location;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.place_filde;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The place picker: walks the place tree (cities, then a city's neighbourhoods) from the extra
 * "param1" ("0" = the root) and returns the chosen place_filde as "code".
 */
public class LocationSelect extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_select);

        String param1 = getIntent().getStringExtra("param1");
        addFragment(new ListOfLocation(), false, param1 == null ? "0" : param1, null);

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /** Shows the children of param1; parent is the tapped node, offered first as a whole. */
    public void addFragment(Fragment fragment, boolean addToBackStack, String param1, place_filde parent) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putSerializable("parent", parent);
        fragment.setArguments(args);
        ft.replace(R.id.frame_location, fragment, fragment.getClass().getSimpleName());

        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        MultiDex.install(this);
    }

    public void ReturnFinish(place_filde item) {
        // A city (child of the root "1") stands for itself: it is its own parent.
        if (item.parentrowid.equals("1")) {
            item.parentrowid = item.rowid;
            item.titleparent = item.title;
        }
        Intent returnIntent = new Intent();
        returnIntent.putExtra("code", item);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();
    }
}
