// Stand-in for Google Play Services' Place (not served by Maven Central); only the members this
// app calls. A place is an Address that the geocoder found.
package com.google.android.gms.location.places;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    // Same value as the literal type that NewClientFragment filters by.
    public static final int TYPE_GEOCODE = 1007;

    private final String mId;
    private final Address mAddress;

    Place(String id, Address address) {
        mId = id;
        mAddress = address;
    }

    public String getId() {
        return mId;
    }

    public CharSequence getName() {
        String feature = mAddress.getFeatureName();
        return feature != null ? feature : getAddress();
    }

    /**
     * The address lines joined with ", ".
     */
    public CharSequence getAddress() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(mAddress.getAddressLine(i));
        }
        return sb.toString();
    }

    public LatLng getLatLng() {
        return new LatLng(mAddress.getLatitude(), mAddress.getLongitude());
    }
}
