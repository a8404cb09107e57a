// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. A marker on a GoogleMap; moving or removing it
// redraws the map.
package com.google.android.gms.maps.model;

public final class Marker {
    /** Told when the marker changes or is removed; set by GoogleMap. */
    public interface Owner {
        void onMarkerChanged(Marker marker, boolean removed);
    }

    private final Owner mOwner;
    private LatLng mPosition;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.getPosition();
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mOwner.onMarkerChanged(this, false);
    }

    public void remove() {
        mOwner.onMarkerChanged(this, true);
    }
}
