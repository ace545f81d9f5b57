// Stand-in for Google Play Services' Polyline (not served by Maven Central); only the members this
// app calls. It keeps the points it was added with; the map that adds it says what removing it
// does.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polyline {
    private final List<LatLng> mPoints;

    protected Polyline(PolylineOptions options) {
        mPoints = new ArrayList<LatLng>(options.points);
    }

    public abstract void remove();
}
