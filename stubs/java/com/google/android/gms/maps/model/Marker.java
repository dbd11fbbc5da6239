// Stand-in for Google Maps' Marker: position, title and snippet kept as state.
package com.google.android.gms.maps.model;

/**
 * Only stores fields; Google Maps markers come from GoogleMap.addMarker and are drawn.
 */
public final class Marker {
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;

    public Marker(MarkerOptions options) {
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }
}
