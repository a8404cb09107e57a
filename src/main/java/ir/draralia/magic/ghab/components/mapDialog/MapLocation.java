/*
 * Shows a Google map in a SupportMapFragment and lets the user place or move one marker. The
 * starting point is read from the extras in onCreate but used only in onMapReady, which arrives
 * later through getMapAsync. The marker field stays null until a starting point or the first tap
 * creates it, and the confirm button will not return while it is null. The exit button finishes
 * without a result.
 */
package ir.draralia.magic.ghab.components.mapDialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ir.draralia.magic.ghab.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The map point picker: starts at the extras "Lat"/"Lng" (or the whole country when they are
 * empty), a tap puts the marker, and the button returns its point as "Lat"/"Lng".
 */
public class MapLocation extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    private Marker marker;
    /**
     * An empty string means no starting point; both coordinates must be non-empty for the first
     * marker to be placed.
     */
    private String Lat = "";
    private String Lng = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_location);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // getString with a default keeps "" when the key is missing or holds null.
            Lat = extras.getString("Lat", "");
            Lng = extras.getString("Lng", "");
        }

        SupportMapFragment mapFrag = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map is not ready yet; mMap stays null until onMapReady, and nothing before that
        // callback touches it.
        mapFrag.getMapAsync(this);

        Button btn_setlocation = (Button) findViewById(R.id.btn_setlocation);
        btn_setlocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Also null when the button is pressed before the map is ready, since the marker
                // is made only in onMapReady or on a tap.
                if (marker == null) {
                    Toast.makeText(MapLocation.this, "لطفا محل را روی نقشه انتخاب کنید.", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Plain '.' decimals: the callers parse them with Double.valueOf.
                Intent returnIntent = new Intent();
                returnIntent.putExtra("Lat", Double.toString(marker.getPosition().latitude));
                returnIntent.putExtra("Lng", Double.toString(marker.getPosition().longitude));
                setResult(Activity.RESULT_OK, returnIntent);
                finish();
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
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        if (Lat.isEmpty() || Lng.isEmpty()) {
            // With no starting point, no marker is placed and the camera uses a fixed centre at
            // zoom 5, wider than the zoom 14 used for a given point.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(32.4279, 53.6880), 5));
        } else {
            // Double.valueOf throws NumberFormatException on text that is not a number, so the
            // extras must be in the form this screen itself returns.
            LatLng start = new LatLng(Double.valueOf(Lat), Double.valueOf(Lng));
            // The preset marker lets the user confirm at once and get the same point back: "35.7"
            // and "51.4" come back as "35.7" and "51.4".
            marker = mMap.addMarker(new MarkerOptions().position(start));
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 14));
        }
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                // The first tap creates the marker and later taps move it, so there is never more
                // than one.
                if (marker == null) {
                    marker = mMap.addMarker(new MarkerOptions().position(latLng));
                } else {
                    marker.setPosition(latLng);
                }
            }
        });
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The font wrap has to be in place before any view is inflated; MultiDex.install runs
        // after super so the base context is already attached.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));

        MultiDex.install(this);
    }
}
