/*
 * Stand-in for com.google.android.gms.maps.model.Marker of Google Play services maps: a marker
 * that keeps its position, title and visibility (visible from the start, as there).
 */
package com.google.android.gms.maps.model;

public class Marker {

    private LatLng position;
    private final String title;
    private boolean visible = true;

    public Marker(MarkerOptions options) {
        position = options.getPosition();
        title = options.getTitle();
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
