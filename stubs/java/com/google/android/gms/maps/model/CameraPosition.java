// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. Where the camera looks (target) and how close
// (zoom).
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
