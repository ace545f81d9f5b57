// Stand-in for Google Play Services' PlaceBuffer (not served by Maven Central); only the members
// this app calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class PlaceBuffer extends AbstractDataBuffer<Place> {
    private final Status mStatus;

    PlaceBuffer(Status status, List<Place> places) {
        super(places);
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
