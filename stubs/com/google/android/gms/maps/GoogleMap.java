// Stand-in for Google Maps' GoogleMap (play-services-maps needs the Play services app, which Robolectric
// lacks): keeps the markers and the camera (target and zoom, 0 to 21) that its MapView draws.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final MapView view;
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    Marker infoWindowMarker;
    OnMarkerClickListener onMarkerClickListener;
    LatLng target = new LatLng(0, 0);
    float zoom;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, shown -> {
            infoWindowMarker = shown;
            view.invalidate();
        });
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    public void clear() {
        markers.clear();
        infoWindowMarker = null;
        view.invalidate();
    }

    public void moveCamera(CameraUpdate update) {
        update.change.accept(this);
    }

    /** The stand-in does not animate: the camera moves to the end at once. */
    public void animateCamera(CameraUpdate update) {
        update.change.accept(this);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    void setCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = Math.max(0, Math.min(21, zoom));
        view.invalidate();
    }

    /** Web Mercator x of a point, 0 to 1 from 180° west. */
    static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** Web Mercator y of a point, 0 at the north edge to 1 at the south edge. */
    static double worldY(LatLng point) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    /** Screen x of a point in the view, for the camera. */
    float screenX(LatLng point) {
        return (float) ((worldX(point) - worldX(target)) * 256 * Math.pow(2, zoom)) + view.getWidth() / 2f;
    }

    float screenY(LatLng point) {
        return (float) ((worldY(point) - worldY(target)) * 256 * Math.pow(2, zoom)) + view.getHeight() / 2f;
    }
}
