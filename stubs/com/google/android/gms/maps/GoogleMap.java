// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap,
// written for this project because Google Play services can't run here.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A map that draws nothing: it keeps the camera position, map type, markers, listeners and
 * info-window adapter the app sets. Camera changes are applied at once (no animation) and the
 * camera-change listener is told synchronously. A marker's showInfoWindow asks the adapter for
 * the window's view and puts it in the middle of the map fragment's view; a click on that view
 * goes to the info-window click listener, as a tap on a real info window does.
 */
public class GoogleMap {
    public static final int MAP_TYPE_HYBRID = 4;

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    // Package-visible state, for a test helper in this package.
    final List<Marker> markers = new ArrayList<>();
    CameraPosition cameraPosition =
            new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(2f).bearing(0f).build();
    int mapType = 1; // normal
    OnInfoWindowClickListener onInfoWindowClickListener;
    OnCameraChangeListener onCameraChangeListener;
    InfoWindowAdapter infoWindowAdapter;
    Marker infoWindowMarker;
    View infoWindowView;
    private FrameLayout container;

    GoogleMap(FrameLayout container) {
        this.container = container;
    }

    /** The fragment made a new view: later info windows go there. */
    void setContainer(FrameLayout container) {
        hideInfoWindow();
        this.container = container;
    }

    /** Package-visible: the markers now on the map, in the order they were added. */
    List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        cameraPosition = update.applyTo(cameraPosition);
        if (onCameraChangeListener != null) {
            onCameraChangeListener.onCameraChange(cameraPosition);
        }
    }

    public final void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        this.mapType = type;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::showInfoWindow);
        markers.add(marker);
        return marker;
    }

    /** Removes every marker (and the open info window). */
    public final void clear() {
        hideInfoWindow();
        markers.clear();
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        this.onInfoWindowClickListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.onCameraChangeListener = listener;
    }

    public final void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        this.infoWindowAdapter = adapter;
    }

    private void showInfoWindow(final Marker marker) {
        if (!markers.contains(marker)) {
            return; // a marker no longer on the map shows nothing
        }
        hideInfoWindow();
        View view = null;
        if (infoWindowAdapter != null) {
            view = infoWindowAdapter.getInfoWindow(marker);
            if (view == null) {
                view = infoWindowAdapter.getInfoContents(marker);
            }
        }
        if (view == null && marker.getTitle() != null && container != null) {
            // default window: title, and the snippet under it
            TextView text = new TextView(container.getContext());
            String snippet = marker.getSnippet();
            text.setText(snippet == null ? marker.getTitle() : marker.getTitle() + "\n" + snippet);
            view = text;
        }
        if (view == null) {
            return;
        }
        infoWindowMarker = marker;
        infoWindowView = view;
        view.setOnClickListener(v -> {
            if (onInfoWindowClickListener != null) {
                onInfoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        if (container != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            container.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER));
        }
    }

    private void hideInfoWindow() {
        if (infoWindowView != null && container != null && infoWindowView.getParent() == container) {
            container.removeView(infoWindowView);
        }
        infoWindowMarker = null;
        infoWindowView = null;
    }
}
