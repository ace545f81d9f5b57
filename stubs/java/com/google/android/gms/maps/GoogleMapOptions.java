// Stand-in for Google Play Services' GoogleMapOptions (not served by Maven Central); only the
// members this app calls. Kept in the map fragment's arguments, so it is serializable.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.io.Serializable;

public final class GoogleMapOptions implements Serializable {
    boolean useViewLifecycle;
    CameraPosition camera;

    public GoogleMapOptions useViewLifecycleInFragment(boolean useViewLifecycle) {
        this.useViewLifecycle = useViewLifecycle;
        return this;
    }

    public GoogleMapOptions camera(CameraPosition camera) {
        this.camera = camera;
        return this;
    }

    // The plain map view has no gestures or controls, so these switches keep nothing.

    public GoogleMapOptions rotateGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions scrollGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions tiltGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomGesturesEnabled(boolean enabled) {
        return this;
    }

    public GoogleMapOptions zoomControlsEnabled(boolean enabled) {
        return this;
    }
}
