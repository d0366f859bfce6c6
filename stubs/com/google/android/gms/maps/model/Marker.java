// Stand-in for Google Maps' Marker (play-services-maps needs the Play services app, which Robolectric lacks):
// a marker on the stand-in GoogleMap with its position, title, tag and info window.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;

public final class Marker {
    private final LatLng position;
    private final String title;
    private final Consumer<Marker> infoWindowShower;
    private Object tag;

    /** infoWindowShower: how the map shows this marker's info window (one at a time). */
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower) {
        this.position = options.getPosition();
        this.title = options.getTitle();
        this.infoWindowShower = infoWindowShower;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
