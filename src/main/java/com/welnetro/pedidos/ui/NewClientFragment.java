/*
 * Screen for creating a client from a name and a Places-autocompleted address, shown with a static
 * map and a marker. onActivityCreated builds the Google API client, then the autocomplete adapter
 * that uses it, then the listeners and the map; the client connects in onStart and disconnects in
 * onStop. Typing a name sets both the client's code and name. Choosing a suggestion fetches the
 * place details, which move the map, reposition the marker and fill the client's address. The save
 * action checks both fields, rejects a code already in the database and otherwise stores the
 * client.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.OnBackPressedListener;
import com.welnetro.pedidos.PlaceAutocompleteAdapter;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;
import com.welnetro.pedidos.util.UtilLocation;

import java.util.ArrayList;
import java.util.List;

public class NewClientFragment extends Fragment implements OnBackPressedListener{

    private Client mClient;

    private SupportMapFragment mMapFragment;
    private GoogleMap mMap;
    protected GoogleApiClient mGoogleApiClient;

    private View mView;
    private Context context;
    private FragmentActivity mActivity;

    private EditText mClientName;
    private AutoCompleteTextView mClientAddress;
    private PlaceAutocompleteAdapter mAutocompleteAdapter;
    private Toast myToast;
    private Marker clientMarker;
    private MarkerOptions clientMarkerOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_new_client, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        // The retained instance outlives its first activity, so the context follows the current one.
        this.context = getActivity();
        mView = getView();

        // A retained instance keeps its half-filled client across activity recreation, so a new
        // one is made only the first time.
        if (mClient == null){
            mClient = new Client();
        }

        mActivity.setTitle(getString(R.string.desc_new_client));
        // Keeps this fragment object and its fields across activity recreation; onActivityCreated
        // still runs again and rebuilds the views, API client, adapter and listeners.
        setRetainInstance(true);

        mClientName = (EditText) mView.findViewById(R.id.client_name);
        mClientAddress = (AutoCompleteTextView) mView.findViewById(R.id.client_address);
        // One toast is reused for all save messages, so each message replaces the previous one's
        // text.
        myToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);


        LocationCallbacks locationCallbacks = new LocationCallbacks();

        // Built before initAutocomplete, whose adapter is handed this client; it is connected only
        // later, in onStart.
        mGoogleApiClient = new GoogleApiClient.Builder(mActivity)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .addConnectionCallbacks(locationCallbacks)
                .addOnConnectionFailedListener(locationCallbacks)
                .build();

        initAutocomplete();

        initListeners();

        // initMap also creates clientMarkerOptions, which the place-details callback needs before
        // any suggestion can be picked.
        initMap();
    }

    @Override
    public void onResume() {
        super.onResume();
        // getMap can return null while a new map fragment is still being attached, and initMap
        // skips the lookup when a map fragment already exists, so the map is fetched again here.
        if(mMapFragment != null) mMap = mMapFragment.getMap();
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onStop() {
        // Disconnecting before super.onStop pairs with the connect in onStart, so the client is
        // connected only while the fragment is started.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        mGoogleApiClient.connect();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.fragment_new_client, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handled actions report true; other items fall through to the default handling and return
        // its result.
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.action_save_client:
                saveClient();
                break;
            case R.id.action_cancel:
                UtilFunctions.hideKeyboard(mActivity);
                // Pops at once so the previous screen returns immediately; nothing is saved on
                // cancel.
                getFragmentManager().popBackStackImmediate();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    private void initListeners() {
        mClientAddress.setOnItemClickListener(mAutocompleteClickListener);
        mClientName.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // The typed text becomes both code and name: typing ACME gives code ACME and name
            // ACME. This is why saveClient can look up duplicates by code using the name.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String clientCode = s.toString();
                mClient.setCode(clientCode);
                mClient.setName(clientCode);
            }

            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Listener that handles selections from suggestions from the AutoCompleteTextView that
     * displays Place suggestions.
     * Gets the place id of the selected item and issues a request to the Places Geo Data API
     * to retrieve more details about the place.
     *
     * @see com.google.android.gms.location.places.GeoDataApi#getPlaceById(com.google.android.gms.common.api.GoogleApiClient,
     * String...)
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            /*
             Retrieve the place ID of the selected item from the Adapter.
              */
            UtilFunctions.hideKeyboard(mActivity);
            // The position indexes the adapter's current suggestions. The place id is turned into
            // a String because getPlaceById takes string ids.
            final PlaceAutocompleteAdapter.PlaceAutocomplete item = mAutocompleteAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            QLog.d("Autocomplete item selected: " + item.description);



            /*
             Issue a request to the Places Geo Data API to retrieve a Place object with additional
             details about the place.
              */
            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                            .getPlaceById(mGoogleApiClient, placeId);
            // The details arrive asynchronously in mUpdatePlaceDetailsCallback; the toast tells
            // the user to wait for them.
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);
            Toast.makeText(context, R.string.waiting_response, Toast.LENGTH_SHORT).show();
            QLog.d("Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Callback for results from a Places Geo Data API query that moves the map and the client
     * marker to the first place result and stores it as the client's address.
     */
    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback
            = new ResultCallback<PlaceBuffer>() {
        @Override
        public void onResult(PlaceBuffer places) {
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                QLog.e("Place query did not complete. Error: " + places.getStatus().toString());
                // The buffer is released on every return path, including both error exits.
                places.release();
                return;
            }
            // Get the Place object from the buffer.
            if (places.getCount() == 0) {
                QLog.e("Place query returned 0.");
                places.release();
                return;
            }

            // Only the first place in the buffer is used.
            final Place place = places.get(0);

            //Go to selected place on the map
            LatLng latLng = place.getLatLng();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            // mMap is taken from the map fragment and may not be set if the map was not ready yet;
            // then only the address is kept.
            if (mMap != null) mMap.moveCamera(cameraUpdate);

            //save new values in mClient
            Address address = mClient.getAddress();
            address.setAddressLine(0, place.getAddress().toString());
            address.setLatitude(latLng.latitude);
            address.setLongitude(latLng.longitude);
            mClient.setAddress(address);

            //update marker on map
            clientMarkerOptions.position(latLng);
            // The old marker is removed before a new one is added, so at most one client marker is
            // on the map.
            if(clientMarker != null)
                clientMarker.remove();
            if (mMap != null) clientMarker = mMap.addMarker(clientMarkerOptions);

            QLog.d("Place details received: " + place.getName());
            places.release();
        }
    };

    public void initAutocomplete(){

        // Suggestions are biased to the area around the last map position and limited to geocode
        // results.
        LatLngBounds autoCompleteBounds = getAutoCompleteBounds();
        List<Integer> filterTypes = new ArrayList<>();
        filterTypes.add(Place.TYPE_GEOCODE);
        AutocompleteFilter autocompleteFilter = AutocompleteFilter.create(filterTypes);
        mAutocompleteAdapter = new PlaceAutocompleteAdapter(context, android.R.layout.simple_list_item_1, mGoogleApiClient,
                autoCompleteBounds, autocompleteFilter);
        mClientAddress.setAdapter(mAutocompleteAdapter);
    }

    private void initMap() {
        // Anchor (0.5, 1) pins the icon's bottom centre to the client's position.
        clientMarkerOptions = new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_visita_g)).anchor(0.5f, 1);
        mMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map_container);
        // A map fragment restored by the child fragment manager is reused; a new one is created
        // only when none exists.
        if (mMapFragment == null) {
            // The new map starts at the last known position at zoom 14, with every gesture and the
            // zoom controls off, so it moves only when a place is chosen.
            LatLng latLng = UtilLocation.getLastPosition(context);
            GoogleMapOptions options = new GoogleMapOptions();
            options.useViewLifecycleInFragment(true);
            options.rotateGesturesEnabled(false);
            options.scrollGesturesEnabled(false);
            options.zoomGesturesEnabled(false);
            options.tiltGesturesEnabled(false);
            options.zoomControlsEnabled(false);
            options.camera(new CameraPosition(latLng, 14, 0, 0));
            mMapFragment = SupportMapFragment.newInstance(options);
            getChildFragmentManager()
                    .beginTransaction()
                    .replace(R.id.map_container, mMapFragment)
                    .commit();
            // The fragment is added only when the asynchronous commit runs, so this may still be
            // null; onResume tries again.
            mMap = mMapFragment.getMap();
        }
    }

    private void saveClient() {
        DatabaseHandler db = DatabaseHandler.getInstance(mActivity);

        if(mClient.getName() == null || mClient.getName().isEmpty()){
            myToast.setText(R.string.error_name_mandatory);
            myToast.show();
            return;
        }

        Address address = mClient.getAddress();
        // A zero latitude or longitude is treated as no place chosen yet, so a place lying exactly
        // on the equator or the prime meridian is rejected too.
        if(address == null || address.getLatitude() == 0 || address.getLongitude() == 0){
            myToast.setText(R.string.error_address_mandatory);
            myToast.show();
            return;
        }

        // Name and code are kept equal, so looking up the name as a code finds any client with the
        // same code. When one exists, nothing is saved and the form stays as it is.
        Client duplicateClient = db.getClientByCode(mClient.getName());
        if(duplicateClient != null){
            myToast.setText(R.string.error_client_exists);
            myToast.show();
        }else{
            // After saving, the fragment stays open; only the toast confirms the save.
            UtilData.saveClient(mClient, context);
            myToast.setText(R.string.new_client_saved);
            myToast.show();
        }
    }

    private LatLngBounds getAutoCompleteBounds(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Coordinates are stored as the raw bits of a double in a long preference. The default
        // decodes to 0.0, so with nothing saved the bounds are centred on 0,0.
        double mapLatitude = Double.longBitsToDouble(prefs.getLong("last_map_latitude",Double.doubleToLongBits(0.0)));
        double mapLongitude = Double.longBitsToDouble(prefs.getLong("last_map_longitude",Double.doubleToLongBits(0.0)));
        // The bounds reach one degree each way: a stored 40.4, -3.7 gives 39.4, -4.7 to 41.4,
        // -2.7.
        LatLng southwest = new LatLng(mapLatitude - 1, mapLongitude - 1);
        LatLng northeast = new LatLng(mapLatitude + 1, mapLongitude + 1);
        return new LatLngBounds(southwest, northeast);
    }

    //Connection callbacks for the Google API client
    private class LocationCallbacks implements GoogleApiClient.OnConnectionFailedListener,
            GoogleApiClient.ConnectionCallbacks, LocationListener {
        @Override
        public void onConnectionSuspended(int i) { }

        @Override
        public void onConnected(Bundle bundle) { }

        @Override
        public void onLocationChanged(Location location) { }

        /**
         * Of these callbacks, only a connection failure does anything: it logs the error code and
         * shows it in a toast.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            QLog.e("onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
            Toast.makeText(context, "Could not connect to Google API Client: Error " + connectionResult.getErrorCode(), Toast.LENGTH_SHORT ).show();
        }
    }

    /**
     * Called only for configuration changes the activity handles itself; it toasts whether a
     * hardware keyboard is now exposed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Checks whether a hardware keyboard is available
        if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {
            Toast.makeText(context, "keyboard visible", Toast.LENGTH_SHORT).show();
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {
            Toast.makeText(context, "keyboard hidden", Toast.LENGTH_SHORT).show();
        }
    }
}
