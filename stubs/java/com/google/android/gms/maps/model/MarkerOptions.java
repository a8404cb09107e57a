// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. What GoogleMap.addMarker needs for a marker: its
// position.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
