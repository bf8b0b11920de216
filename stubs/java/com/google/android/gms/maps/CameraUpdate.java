/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps: the camera
 * target and zoom a GoogleMap moves to.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;
    final float zoom;

    CameraUpdate(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
