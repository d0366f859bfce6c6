// Stand-in for Google Maps' CameraUpdate (play-services-maps needs the Play services app, which Robolectric
// lacks): a change of the map camera, made by CameraUpdateFactory.
package com.google.android.gms.maps;

import java.util.function.Consumer;

public final class CameraUpdate {
    final Consumer<GoogleMap> change;

    CameraUpdate(Consumer<GoogleMap> change) {
        this.change = change;
    }
}
