// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. The map a SupportMapFragment hands out: it keeps
// the markers and the camera position, redraws its stand-in View when they change, and passes a
// tap on that View to the OnMapClickListener. Camera changes take effect at once (no animation).
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    private final List<Marker> mMarkers = new ArrayList<>();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2f);
    private OnMapClickListener mClickListener;
    private View mView;

    private final Marker.Owner mOwner = new Marker.Owner() {
        @Override
        public void onMarkerChanged(Marker marker, boolean removed) {
            if (removed) {
                mMarkers.remove(marker);
            }
            redraw();
        }
    };

    GoogleMap() {
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(mOwner, options);
        mMarkers.add(marker);
        redraw();
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
        mCamera = new CameraPosition(update.target, update.zoom);
        redraw();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mClickListener = listener;
    }

    List<Marker> markers() {
        return mMarkers;
    }

    void setView(View view) {
        mView = view;
    }

    /** A tap on the stand-in View, already turned into a map point. */
    void tap(LatLng point) {
        if (mClickListener != null) {
            mClickListener.onMapClick(point);
        }
    }

    private void redraw() {
        if (mView != null) {
            mView.invalidate();
        }
    }
}
