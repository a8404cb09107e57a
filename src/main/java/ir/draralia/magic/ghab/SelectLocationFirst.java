/*
 * Shows the activity_select_location_first layout and nothing more; it adds no listeners or state
 * of its own.
 */
package ir.draralia.magic.ghab;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class SelectLocationFirst extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_location_first);
    }
}
