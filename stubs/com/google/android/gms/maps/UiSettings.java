// Stand-in for Google Maps' UiSettings (play-services-maps needs the Play services app, which Robolectric
// lacks): the map's controls. The stand-in map has no location layer, so the button is never drawn.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
