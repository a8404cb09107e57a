// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. The View a SupportMapFragment shows: a plain grid
// with a dot per marker, the camera target in the middle. A tap (or performClick, which taps the
// middle) becomes a LatLng around the camera target, Web-Mercator-like scale by zoom, and goes to
// GoogleMap's click listener.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

class MapStandInView extends View {
    private final GoogleMap mMap;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTapX = -1f;
    private float mTapY = -1f;

    MapStandInView(Context context, GoogleMap map) {
        super(context);
        mMap = map;
        setBackgroundColor(0xFFE8E4D8);
        setClickable(true);
    }

    /** Degrees of longitude per pixel at the camera's zoom (256 dp per world at zoom 0). */
    private double degreesPerPixel() {
        return 360.0 / (256.0 * getResources().getDisplayMetrics().density
                * Math.pow(2.0, mMap.getCameraPosition().zoom));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            mTapX = event.getX();
            mTapY = event.getY();
            performClick();
            return true;
        }
        return event.getAction() == MotionEvent.ACTION_DOWN || super.onTouchEvent(event);
    }

    @Override
    public boolean performClick() {
        super.performClick();
        float x = mTapX >= 0 ? mTapX : getWidth() / 2f;
        float y = mTapY >= 0 ? mTapY : getHeight() / 2f;
        mTapX = mTapY = -1f;
        LatLng target = mMap.getCameraPosition().target;
        double deg = degreesPerPixel();
        mMap.tap(new LatLng(target.latitude - (y - getHeight() / 2f) * deg,
                target.longitude + (x - getWidth() / 2f) * deg));
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        mPaint.setColor(Color.LTGRAY);
        float step = 32f * density;
        for (float x = 0; x < getWidth(); x += step) {
            canvas.drawLine(x, 0, x, getHeight(), mPaint);
        }
        for (float y = 0; y < getHeight(); y += step) {
            canvas.drawLine(0, y, getWidth(), y, mPaint);
        }
        CameraPosition camera = mMap.getCameraPosition();
        double deg = degreesPerPixel();
        mPaint.setColor(Color.RED);
        for (Marker m : mMap.markers()) {
            LatLng p = m.getPosition();
            if (p == null) {
                continue;
            }
            float px = (float) (getWidth() / 2f + (p.longitude - camera.target.longitude) / deg);
            float py = (float) (getHeight() / 2f - (p.latitude - camera.target.latitude) / deg);
            canvas.drawCircle(px, py, 8f * density, mPaint);
        }
    }
}
