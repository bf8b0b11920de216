/*
 * Stand-in for com.google.android.gms.maps.CameraUpdateFactory of Google Play services maps.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        // Zoom is ignored here; the library's update also sets the zoom level.
        return new CameraUpdate(latLng);
    }
}
