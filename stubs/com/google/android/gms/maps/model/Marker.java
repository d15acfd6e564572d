/* Stand-in for Google Maps' Marker (not served; a renderer): a marker kept by GoogleMap. */
package com.google.android.gms.maps.model;

public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void hideInfoWindow() {
        // no info window is drawn
    }
}
