// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. A camera move made by CameraUpdateFactory: a new
// target and a new zoom.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
