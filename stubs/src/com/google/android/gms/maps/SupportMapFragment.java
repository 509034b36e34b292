/*
 * Stand-in for Google Maps' fragment (a renderer, not rebuilt): an empty view; it hands its
 * GoogleMap to getMapAsync callbacks and, as the real one does, reports the map loaded once the
 * tile under the camera has been fetched (from the stub backend's tile host).
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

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
                final String tile = map.tileUrl();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            InputStream in = new URL(tile).openStream();
                            while (in.read() >= 0)
                                ;
                            in.close();
                        } catch (IOException e) {
                            Log.w("SupportMapFragment", "tile " + tile + ": " + e);
                        }
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                map.loaded();
                            }
                        });
                    }
                }).start();
            }
        });
    }
}
