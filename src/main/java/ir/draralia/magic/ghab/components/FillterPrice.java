/*
 * The spinner uses two parallel arrays to map each position to a price-type id, with position 0 a
 * placeholder whose id "0" the send button rejects. The incoming type id picks the starting
 * position, and each selection shows the price fields only for fixed price. Send returns both
 * fields' raw text with the chosen id and finishes. Exit finishes with no result.
 */
package ir.draralia.magic.ghab.components;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.R;
import ir.draralia.magic.ghab.sql.SpinnerCustomAdapter;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import java.util.Arrays;

/**
 * The price-range popup: pre-filled from the extras "fromprice", "toprice", "typeadvertis" and
 * "title", it returns the three values as Strings.
 */
public class FillterPrice extends AppCompatActivity {
    /**
     * Titles and ids line up by index, and the selected position indexes typeadvertisId, so both
     * arrays must keep the same length and order.
     */
    private String[] typeadvertisTitle = { "لطفا انتخاب کنید." , "مقطوع (به تومان)"  , "مجانی" , "توافقی" , "معاوضه" }  ;
    private String[] typeadvertisId = { "0" , "1" , "2" , "3" , "4" }  ;
    private Spinner typeadvertis;
    private LinearLayout boxprice;
    private EditText fromprice;
    private EditText toprice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fillter_price);

        TextView activitytitle = (TextView) findViewById(R.id.activitytitle);
        typeadvertis = (Spinner) findViewById(R.id.typeadvertis);
        boxprice = (LinearLayout) findViewById(R.id.boxprice);
        fromprice = (EditText) findViewById(R.id.fromprice);
        toprice = (EditText) findViewById(R.id.toprice);

        Bundle extras = getIntent().getExtras();
        activitytitle.setText(extras.getString("title", ""));
        fromprice.setText(extras.getString("fromprice", ""));
        toprice.setText(extras.getString("toprice", ""));

        typeadvertis.setAdapter(new SpinnerCustomAdapter(getApplicationContext(), typeadvertisTitle, typeadvertisId));
        // A missing extra defaults to "1" (fixed price). An unknown id gives indexOf -1, which
        // Math.max turns into 0, the placeholder. For example "3" selects position 3 and "9"
        // selects 0.
        typeadvertis.setSelection(Math.max(0, Arrays.asList(typeadvertisId).indexOf(extras.getString("typeadvertis", "1"))));
        // Spinner also reports its starting selection once laid out, so boxprice matches the
        // pre-selected type with no separate setup.
        typeadvertis.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Only fixed price (id "1") has an amount.
                boxprice.setVisibility(typeadvertisId[i].equals("1") ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        Button send = (Button) findViewById(R.id.send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String type = typeadvertisId[typeadvertis.getSelectedItemPosition()];
                // The placeholder gets a toast and the screen stays open with nothing returned.
                if (type.equals("0")) {
                    Toast.makeText(FillterPrice.this, "لطفا نوع قیمت را انتخاب کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent returnIntent = new Intent();
                // Both texts go back as typed, with no number check, whether or not the price box
                // is visible.
                returnIntent.putExtra("fromprice", fromprice.getText().toString());
                returnIntent.putExtra("toprice", toprice.getText().toString());
                returnIntent.putExtra("typeadvertis", type);
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
            }
        });

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                finish();
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        MultiDex.install(this);
    }
}
