/*
 * Stand-in for com.google.android.gms.maps.MapFragment of Google Play services maps (a platform
 * Fragment): its view is a plain View, and a long click on it hands the camera target to the
 * map's long-click listener.
 */
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    /**
     * Never null here, unlike the library's getMap, which gives null until the map is ready.
     */
    public GoogleMap getMap() {
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = new View(inflater.getContext());
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return map.longClick(map.getCameraTarget());
            }
        });
        return v;
    }
}
