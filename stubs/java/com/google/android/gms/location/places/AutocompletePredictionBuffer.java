// Stand-in for Google Play Services' AutocompletePredictionBuffer (not served by Maven Central);
// only the members an autocomplete adapter calls.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public final class AutocompletePredictionBuffer extends AbstractDataBuffer<AutocompletePrediction> {
    private final Status mStatus;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        super(predictions);
        mStatus = status;
    }

    public Status getStatus() {
        return mStatus;
    }
}
