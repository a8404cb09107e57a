// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. Makes CameraUpdates for GoogleMap.moveCamera and
// animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
