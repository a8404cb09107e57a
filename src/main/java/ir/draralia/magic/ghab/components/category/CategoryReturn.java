/*
 * Activity that lets the user drill down a category tree and returns the chosen leaf to its
 * caller. It starts with a ListOfCategory for parent id "0". Each tap on a parent category
 * replaces the list in frame_category with a child list and pushes it on the back stack, so Back
 * returns up one level. ReturnFinish puts the picked Category_filde into the extra code and
 * finishes with RESULT_OK.
 */
package ir.draralia.magic.ghab.components.category;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;

import ir.draralia.magic.ghab.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class CategoryReturn extends AppCompatActivity {
    private FragmentManager manager;
    private FragmentTransaction ft;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_return);
        manager = getSupportFragmentManager();
        ft = manager.beginTransaction();

        // The root list is not added to the back stack, so pressing Back on it leaves the
        // activity.
        addFragment(new ListOfCategory(), false, "two2", "0");

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    public void addFragment(Fragment fragment, boolean addToBackStack, String transactionTag,String param1) {

        String backStateName = fragment.getClass().getSimpleName();
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        Bundle args = new Bundle();
        // param1 carries the parent rowid, which ListOfCategory reads in onCreate and sends to the
        // server.
        args.putString("param1", param1);
        fragment.setArguments(args);
        ft.replace(R.id.frame_category, fragment, backStateName);

        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // This commit is allowed even after the activity state is saved, but such a change is lost
        // if the activity is later restored.
        ft.commitAllowingStateLoss();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        MultiDex.install(this);
    }

    public void ReturnFinish(Category_filde item){
        Intent returnIntent = new Intent();
        returnIntent.putExtra("code",item);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }
}
