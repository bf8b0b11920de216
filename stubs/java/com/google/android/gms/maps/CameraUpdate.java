/*
 * Stand-in for com.google.android.gms.maps.CameraUpdate of Google Play services maps: the camera
 * target a GoogleMap moves to (there is no renderer, so no zoom is kept).
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {

    final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
