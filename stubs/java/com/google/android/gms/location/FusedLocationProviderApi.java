// Stand-in for Google Play Services' FusedLocationProviderApi (not served by Maven Central); only
// the members this app calls. It hands on to Android's LocationManager: network fixes, and GPS
// fixes too for high accuracy requests.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public final class FusedLocationProviderApi {
    private final Map<LocationListener, Forwarder> mForwarders =
            new HashMap<LocationListener, Forwarder>();

    FusedLocationProviderApi() {
    }

    private static LocationManager getManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The freshest last known fix of the providers, or null when none has one.
     */
    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getManager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       LocationListener listener) {
        removeLocationUpdates(client, listener);
        // Here any priority other than high accuracy is served like balanced power, from the
        // network provider alone, unlike Google Play services, where a low-power or no-power
        // priority gets coarser or only passive fixes.
        boolean highAccuracy = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY;
        android.location.LocationRequest managerRequest =
                new android.location.LocationRequest.Builder(request.interval)
                        .setMinUpdateIntervalMillis(request.fastestInterval)
                        .setQuality(highAccuracy
                                ? android.location.LocationRequest.QUALITY_HIGH_ACCURACY
                                : android.location.LocationRequest.QUALITY_BALANCED_POWER_ACCURACY)
                        .build();
        Forwarder forwarder = new Forwarder(client, listener);
        mForwarders.put(listener, forwarder);
        LocationManager manager = getManager(client);
        for (String provider : manager.getAllProviders()) {
            if (LocationManager.NETWORK_PROVIDER.equals(provider)
                    || (highAccuracy && LocationManager.GPS_PROVIDER.equals(provider))) {
                manager.requestLocationUpdates(provider, managerRequest,
                        client.getContext().getMainExecutor(), forwarder);
            }
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Forwarder forwarder = mForwarders.remove(listener);
        if (forwarder != null) {
            getManager(client).removeUpdates(forwarder);
        }
    }

    /**
     * Passes the fixes of LocationManager on to a LocationListener while its client stays
     * connected.
     */
    private class Forwarder implements android.location.LocationListener {
        private final GoogleApiClient mClient;
        private final LocationListener mListener;

        Forwarder(GoogleApiClient client, LocationListener listener) {
            mClient = client;
            mListener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            if (mClient.isConnected()) {
                mListener.onLocationChanged(location);
            } else {
                // Updates end with the connection.
                if (mForwarders.get(mListener) == this) {
                    mForwarders.remove(mListener);
                }
                getManager(mClient).removeUpdates(this);
            }
        }
    }
}
