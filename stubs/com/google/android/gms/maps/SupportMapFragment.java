// Stand-in for the Google Play services class com.google.android.gms.maps.SupportMapFragment,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A map fragment (usable from a layout's fragment tag) whose view is an empty FrameLayout.
 * getMapAsync hands the fragment's GoogleMap to the callback in a message posted on the main
 * looper, once the fragment's view exists, so onMapReady never runs inside getMapAsync.
 */
public class SupportMapFragment extends Fragment {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        if (map == null) {
            map = new GoogleMap(layout);
        } else {
            map.setContainer(layout);
        }
        return layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        deliverWhenReady();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        deliverWhenReady();
    }

    private void deliverWhenReady() {
        if (map == null || pending.isEmpty()) {
            return;
        }
        mainHandler.post(() -> {
            if (getActivity() == null) {
                return; // fragment gone
            }
            List<OnMapReadyCallback> callbacks = new ArrayList<>(pending);
            pending.clear();
            for (OnMapReadyCallback callback : callbacks) {
                callback.onMapReady(map);
            }
        });
    }
}
