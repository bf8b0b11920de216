/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps: a marker
 * that keeps its position (nothing is drawn, so title and visibility are not kept).
 */
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    /**
     * Ignored here; the library's marker hides or shows itself.
     */
    public void setVisible(boolean visible) {
    }
}
