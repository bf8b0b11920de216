/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps, without a map
 * renderer: it keeps the camera target and hands out the markers it adds, and longClick(LatLng)
 * hands a point to the long-click listener as a long press on the map would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private LatLng cameraTarget = new LatLng(0, 0);
    private OnMapLongClickListener longClickListener;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    /** No location layer is drawn here. */
    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * A long press on the map at point: the listener, if any, gets it. Returns whether one did.
     */
    public boolean longClick(LatLng point) {
        // The library has no such method. There, only a press on the map reaches this listener.
        if (longClickListener == null) {
            return false;
        }
        longClickListener.onMapLongClick(point);
        return true;
    }
}
