/*
 * Stand-in for Google Maps' GoogleMap (not served by any registry here; a renderer). It draws
 * nothing: it keeps the markers, the camera and the marker click listener it is given.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera;
    private OnMarkerClickListener markerClickListener;

    public final void clear() {
        markers.clear();
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public final void animateCamera(CameraUpdate update) {
        camera = update.position;
    }

    public final void moveCamera(CameraUpdate update) {
        camera = update.position;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }
}
