/*
 * Stand-in for Google Maps' fragment (a renderer, not rebuilt): an empty view; it hands its
 * GoogleMap to getMapAsync callbacks and then reports the map loaded, as the real one does.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        map.loaded();
                    }
                });
            }
        });
    }
}
