// Stand-in for Google Play Services' GeoDataApi (not served by Maven Central); only the members
// this app calls and those its PlaceAutocompleteAdapter needs. It hands on to
// android.location.Geocoder: predictions are the addresses found for the typed text, and a
// prediction's place id gives back the Address found.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GeoDataApi {
    private static final Status SUCCESS = new Status(0, null);
    private static final int NETWORK_ERROR = 7;
    private static final int MAX_PREDICTIONS = 5;

    // Addresses found so far, by place id.
    private final Map<String, Address> mAddresses = new ConcurrentHashMap<String, Address>();

    GeoDataApi() {
    }

    /**
     * Addresses inside bounds come first; when there are none, the search is made without them.
     */
    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            final GoogleApiClient client, final String query, final LatLngBounds bounds,
            AutocompleteFilter filter) {
        return new PendingResult<AutocompletePredictionBuffer>() {
            @Override
            protected AutocompletePredictionBuffer compute() {
                List<AutocompletePrediction> predictions = new ArrayList<AutocompletePrediction>();
                Geocoder geocoder = new Geocoder(client.getContext());
                try {
                    List<Address> found = null;
                    if (bounds != null) {
                        found = geocoder.getFromLocationName(query, MAX_PREDICTIONS,
                                bounds.southwest.latitude, bounds.southwest.longitude,
                                bounds.northeast.latitude, bounds.northeast.longitude);
                    }
                    if (found == null || found.isEmpty()) {
                        found = geocoder.getFromLocationName(query, MAX_PREDICTIONS);
                    }
                    for (Address address : found) {
                        String placeId = address.getLatitude() + "," + address.getLongitude();
                        mAddresses.put(placeId, address);
                        Place place = new Place(placeId, address);
                        predictions.add(new AutocompletePrediction(placeId,
                                place.getAddress().toString()));
                    }
                } catch (IOException e) {
                    return new AutocompletePredictionBuffer(
                            new Status(NETWORK_ERROR, e.getMessage()), predictions);
                }
                return new AutocompletePredictionBuffer(SUCCESS, predictions);
            }
        };
    }

    /**
     * Ids that no prediction gave are left out of the buffer.
     */
    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client,
                                                   final String... placeIds) {
        return new PendingResult<PlaceBuffer>() {
            @Override
            protected PlaceBuffer compute() {
                List<Place> places = new ArrayList<Place>();
                for (String placeId : placeIds) {
                    Address address = mAddresses.get(placeId);
                    if (address != null) {
                        places.add(new Place(placeId, address));
                    }
                }
                return new PlaceBuffer(SUCCESS, places);
            }
        };
    }
}
