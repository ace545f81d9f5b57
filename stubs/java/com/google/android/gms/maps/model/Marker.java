// Stand-in for Google Play Services' Marker (not served by Maven Central); only the members this
// app calls. It keeps the options it was added with; the map that adds it says what removing it
// and showing its info window do.
package com.google.android.gms.maps.model;

public abstract class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final String mSnippet;
    private final BitmapDescriptor mIcon;

    protected Marker(MarkerOptions options) {
        mPosition = options.position;
        mTitle = options.title;
        mSnippet = options.snippet;
        mIcon = options.icon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public abstract void remove();

    public abstract void showInfoWindow();
}
