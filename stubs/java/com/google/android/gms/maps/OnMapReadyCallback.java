// Stand-in for Google Play services Maps (com.google.android.gms.maps), which is served here only
// AndroidX-based. Receives the GoogleMap from
// SupportMapFragment.getMapAsync, on the main thread.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
