// Stand-in for Google Play Services' AutocompleteFilter (not served by Maven Central); only the
// members this app calls. The geocoder's results are all addresses (Place.TYPE_GEOCODE), so the
// filter lets every prediction through.
package com.google.android.gms.location.places;

import java.util.Collection;

public final class AutocompleteFilter {

    private AutocompleteFilter() {
    }

    public static AutocompleteFilter create(Collection<Integer> placeTypes) {
        return new AutocompleteFilter();
    }
}
