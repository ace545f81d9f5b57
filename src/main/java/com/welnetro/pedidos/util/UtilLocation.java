package com.welnetro.pedidos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.data.Client;

import java.util.Collection;

public class UtilLocation {

    /**
     * Función útil para obtener la última posición registrada en memoria por el sistema de
     * ubicación.
     * @return Objeto LatLng representando la última ubicación, o null si no existe ninguna.
     */
    @Nullable
    public static LatLng getLastPosition(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        double lat, lon;
        // Coordinates are stored as raw long bits, because SharedPreferences has no double type.
        lat = Double.longBitsToDouble(sp.getLong("last_map_latitude", Double.doubleToLongBits(0)));
        lon = Double.longBitsToDouble(sp.getLong("last_map_longitude", Double.doubleToLongBits(0)));
        // A stored 0 in either coordinate counts as no position, so real points on the equator or
        // the prime meridian are also dropped.
        if (lat != 0 && lon != 0)
            return new LatLng(lat, lon);
        return null;
    }

    /**
     * Obtiene el cliente más cercano a una ubicación de referencia.
     * Si no hay clientes, no se devuelve nada (null).
     * @param clients La lista de clientes para buscar.
     * @param latLng La ubicación de referencia.
     * @return El cliente más cercano a latLng si existe.
     */
    public static Client getNearestClient(
            Collection<Client> clients, LatLng latLng) {
        // -1 marks that no distance has been taken yet; real distances are never negative.
        float minDist = -1;
        Client nearClient = null;
        float dist;
        if (clients.size() == 0)
            return null;
        for (Client c : clients) {
            dist = getDistanceToClient(c, latLng);
            if (minDist < 0 || dist < minDist) {
                minDist = dist;
                nearClient = c;
            }
        }
        return nearClient;
    }

    /**
     * Obtiene la distancia en metros hasta un cliente, desde un punto especificado.
     * @param client El cliente hasta el cual medir la distancia.
     * @param srcPos La posición desde donde empezar a medir.
     * @return La distancia en metros.
     */
    public static float getDistanceToClient(Client client, LatLng srcPos) {
        Address dstPos = client.getAddress();
        // distanceBetween writes the distance in meters into results[0].
        float[] results = {0};
        Location.distanceBetween(dstPos.getLatitude(), dstPos.getLongitude(),
                srcPos.latitude, srcPos.longitude, results);
        return results[0];
    }

    public static GoogleApiClient getDummyLocationClient(Context context) {
        DummyLocationCallbacks callbacks = new DummyLocationCallbacks();
        GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(callbacks)
                .addOnConnectionFailedListener(callbacks)
                .addApi(LocationServices.API)
                .build();
        // The callbacks need the client to request updates from onConnected; it can only be set
        // after build().
        callbacks.setApi(mGoogleApiClient);
        return mGoogleApiClient;
    }

    private static class DummyLocationCallbacks implements GoogleApiClient.OnConnectionFailedListener,
            GoogleApiClient.ConnectionCallbacks, LocationListener {

        GoogleApiClient mGoogleApiClient;

        public void setApi(GoogleApiClient api) {
            mGoogleApiClient = api;
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

        }

        @Override
        public void onConnected(Bundle bundle) {
            QLog.v("LocationClient connected");
            // Asks for high accuracy updates every 10000 ms (10 s). The fastest interval is the
            // same, so faster updates are not accepted.
            LocationRequest mLocationRequest = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(10000)
                    .setFastestInterval(10000);
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                    mLocationRequest, this);
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        @Override
        public void onLocationChanged(Location location) {

        }
    }

}
