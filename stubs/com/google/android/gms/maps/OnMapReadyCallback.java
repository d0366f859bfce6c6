// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps needs the Play services app, which
// Robolectric lacks): told by MapView.getMapAsync when the map can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
