// Stand-in for Google Play Services' AutocompletePrediction (not served by Maven Central): one
// geocoder match for the typed text, with only the members an autocomplete adapter calls.
package com.google.android.gms.location.places;

public final class AutocompletePrediction {
    private final String mPlaceId;
    private final String mDescription;

    AutocompletePrediction(String placeId, String description) {
        mPlaceId = placeId;
        mDescription = description;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public String getDescription() {
        return mDescription;
    }
}
