/*
 * Stand-in for com.google.android.gms.maps.GoogleMap of Google Play services maps, without a map
 * renderer: it keeps the camera target and zoom, the markers and the my-location flag, and
 * longClick(LatLng) hands a point to the long-click listener as a long press on the map would.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 0;
    private boolean myLocationEnabled = false;
    private final List<Marker> markers = new ArrayList<Marker>();
    private OnMapLongClickListener longClickListener;

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        cameraZoom = update.zoom;
    }

    public LatLng getCameraTarget() {
        return cameraTarget;
    }

    public float getCameraZoom() {
        return cameraZoom;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker m = new Marker(options);
        markers.add(m);
        return m;
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * A long press on the map at point: the listener, if any, gets it. Returns whether one did.
     */
    public boolean longClick(LatLng point) {
        if (longClickListener == null) {
            return false;
        }
        longClickListener.onMapLongClick(point);
        return true;
    }
}
