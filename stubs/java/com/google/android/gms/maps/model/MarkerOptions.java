/*
 * Stand-in for com.google.android.gms.maps.model.MarkerOptions of Google Play services maps: the
 * position a marker is added with.
 */
package com.google.android.gms.maps.model;

public class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        // The title is dropped here; the library keeps it for the marker's info window.
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}
