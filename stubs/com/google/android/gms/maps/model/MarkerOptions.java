// Stand-in for Google Play services' maps (MarkerOptions), which no package registry serves.
package com.google.android.gms.maps.model;

/**
 * A marker's title, snippet and position, set in a chain.
 */
public class MarkerOptions {

    private String mTitle;
    private String mSnippet;
    private LatLng mPosition;

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        mSnippet = snippet;
        return this;
    }

    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public LatLng getPosition() {
        return mPosition;
    }
}
