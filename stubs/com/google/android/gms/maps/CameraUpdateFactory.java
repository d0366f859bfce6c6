// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps needs the Play services app, which
// Robolectric lacks): camera changes in Web Mercator with 256 px tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    public static CameraUpdate zoomTo(float zoom) {
        return new CameraUpdate(map -> map.setCamera(map.target, zoom));
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate(map -> map.setCamera(latLng, map.zoom));
    }

    /** Centres the bounds and takes the largest zoom at which they fit in width x height less padding on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate(map -> {
            if (width <= 2 * padding || height <= 2 * padding) {
                throw new IllegalStateException("View size is too small after padding is applied.");
            }
            double spanX = GoogleMap.worldX(bounds.northeast) - GoogleMap.worldX(bounds.southwest);
            double spanY = GoogleMap.worldY(bounds.southwest) - GoogleMap.worldY(bounds.northeast);
            double zoomX = Math.log((width - 2.0 * padding) / (256 * spanX)) / Math.log(2);
            double zoomY = Math.log((height - 2.0 * padding) / (256 * spanY)) / Math.log(2);
            map.setCamera(bounds.getCenter(), (float) Math.min(zoomX, zoomY));
        });
    }
}
