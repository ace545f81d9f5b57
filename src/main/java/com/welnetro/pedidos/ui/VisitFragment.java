/*
 * Shows a visit's clients as a sticky-header list in a sliding panel over a map of markers and a
 * route line, and sends taps to order, client detail, dispatch, mark-done or delete actions; with
 * HAS_ALTA_CLIENTES a form adds clients, their address taken from place autocomplete or a map
 * click. onActivityCreated loads the visit, flags, list, API client and map fragment, and onResume
 * finishes the map and listens for data updates. The visit, the clients keyed by server id, the
 * markers and the position are shared by list, markers and popup; the list is built first because
 * it fills that client map.
 */
package com.welnetro.pedidos.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SearchView.OnCloseListener;
import android.support.v7.widget.SearchView.OnQueryTextListener;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.places.AutocompleteFilter;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.OnBackPressedListener;
import com.welnetro.pedidos.PlaceAutocompleteAdapter;
import com.welnetro.pedidos.PointOptimizer;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.SimpleScannerActivity;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.data.Visit.Point;
import com.welnetro.pedidos.network.HttpQueueManager;
import com.welnetro.pedidos.network.SendDataService;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;
import com.welnetro.pedidos.util.UtilLayout;
import com.welnetro.pedidos.util.UtilLocation;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements OnBackPressedListener so the host can offer back presses first; onBackPressed returns
 * true when it consumed one. The instance is retained, so every field below survives a
 * configuration change and views are looked up again in onActivityCreated.
 */
public class VisitFragment extends Fragment implements OnBackPressedListener {
    /**
     * Request code passed to startActivityForResult in openScanner and matched in
     * onActivityResult.
     */
    private final int INTENT_BARCODE_SCAN = 0;
    /**
     * The route line from the last drawing; updateMapMarkers removes it before drawing a new one,
     * so at most one route is on the map.
     */
    private Polyline mRoutePoly = null;
	/**
	 * The client being entered in the new-client form. The text watchers write its name, code and
	 * note, a map click or a place result writes its address, and closeNewClientContainer replaces
	 * it with a fresh Client.
	 */
	private Client mClient;
    /**
     * Stays -1 unless a "visit_id" argument is given; onActivityCreated and updateMapAndList use
     * it to choose between a specific visit and the current one.
     */
    private long requestedVisitId;
    /**
     * Shared options for the new client's marker; only its position changes between uses, and
     * clientMarker holds the single marker made from it so it can be removed before the next one
     * is added.
     */
    private MarkerOptions clientMarkerOptions;
    private Marker clientMarker;
    private SlidingUpPanelLayout mLayout;
    private GoogleMap mMap;
    private SupportMapFragment mMapFragment;
    private Visit mVisit;
    /**
     * Every client from the database, keyed by server id and filled by setUpClientsList; visit
     * point client ids, marker snippets and list items are all looked up in it.
     */
    private Map<Long, Client> mClients;
    /**
     * Map markers keyed by client id, rebuilt by updateMapMarkers and read by the "view on map"
     * context action.
     */
    private Map<Long, Marker> mMarkers = new HashMap<Long, Marker>();
    /**
     * Starts as the stored last position or (0,0) and is replaced by updatePosition; distances,
     * the route start, centring and the nearest-client suggestion all read it.
     */
    private LatLng mPosition;
    private StickyListHeadersListView mClientListView;
    private VisitPointsAdapter mVisitPointsAdapter;
    /**
     * The list adapter's filter; search view text changes feed it, and setUpClientsList replaces
     * it along with the adapter.
     */
    private Filter mPointsFilter;
    /**
     * One Toast reused through setText, so each message goes through the same toast object.
     */
    private Toast myToast;
    private FragmentActivity mActivity;
    private PanelSlideListener mSlideListener;
    private FrameLayout mMapOverlay;
    /**
     * Overlay with three stock totals, inflated only when the "pick_up" tab is configured and null
     * otherwise, which updateStockTotalizers checks.
     */
    private LinearLayout mTotalizers;
    /**
     * When true, opening a client or a new order both go to justSelectClient instead; the "view
     * client detail" context action clears it.
     */
    private boolean mJustSelectClient = false;
    /**
     * Null until onCreateOptionsMenu runs, so updateMenuItems and onSaveInstanceState check it
     * first.
     */
    private Menu optionsMenu;

    /**
     * Taken in onCreate and taken again in onActivityCreated, so it follows the activity currently
     * hosting the retained fragment.
     */
    private Context context;

    // Features
    private boolean HAS_TOMA_PEDIDOS;
    /**
     * These flags and HAS_TOMA_PEDIDOS are read from config params in onActivityCreated; they
     * choose default_click_action, the context menu, the visible buttons and the header titles.
     */
    private boolean HAS_CONTROL_ENTREGAS;
    private boolean HAS_DESPACHO_DIRECTO;
    private boolean HAS_ALTA_CLIENTES;

    /**
     * True only when Play services report SUCCESS; map code checks it together with mMap being
     * non-null.
     */
    private boolean mMapEnabled;
    private UiSettings mMapUiSettings;

    // these fields are for adding a client
    private View mNewClientContainer;
    /**
     * True while the new-client form is shown; it switches the menu items, the title and whether
     * map clicks place the client's marker.
     */
    private boolean isNewClientOpen;
    private EditText mClientName;
    private AutoCompleteTextView mClientAddress;
    private EditText mClientNote;
    /**
     * Address suggestions for mClientAddress, built in initAutocomplete around the stored last
     * position.
     */
    private PlaceAutocompleteAdapter mAutocompleteAdapter;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private View mView;
    private View mMapContainer;

    private DataUpdateReceiver dataUpdateReceiver;

    /**
     * Stays empty when no feature flag is set, and then tapping a list row or a marker's info
     * window does nothing.
     */
    private String default_click_action = "";

    private View mActionBarView;

    private LayoutInflater mInflater;

    /**
     * Search text restored from saved state or set by a barcode scan; onCreateOptionsMenu puts it
     * back into the search view.
     */
    private String currentSearchQuery = "";


    /**
     * setRetainInstance(true) keeps this object across activity recreation, which is why mClient
     * and the marker options are only created when null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();

        setHasOptionsMenu(true);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(
    		LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Kept for inflating the map popup and the totals overlay after this call returns.
        mInflater = inflater;

        return inflater.inflate(R.layout.fragment_visit, container, false);
    }

	/**
	 * Runs on each activity creation: reads flags, loads the visit, builds the list, location
	 * client and map fragment, wires buttons and the new-client form, then sets up autocomplete,
	 * which needs both the API client and the address field made earlier.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	    // The retained instance outlives its first activity, so the context follows the current one.
	    context = getActivity();

	    // Each flag is true when the named config param is present; they are read again on every
	    // activity creation.
	    HAS_TOMA_PEDIDOS = UtilFunctions.hasConfigParam(context, "toma_pedidos");
        HAS_CONTROL_ENTREGAS = UtilFunctions.hasConfigParam(context, "control_entregas");
        HAS_DESPACHO_DIRECTO = UtilFunctions.hasConfigParam(context, "despacho_directo");
        HAS_ALTA_CLIENTES = UtilFunctions.hasConfigParam(context, "alta_clientes");

	    mActivity = getActivity();

        mView = getView();
	    mActivity.setTitle(getString(R.string.title_fragment_visit));

	    final DatabaseHandler db = DatabaseHandler.getInstance(context);

	    Bundle arguments = this.getArguments();
        FragmentManager fm = this.getChildFragmentManager();

	    // Starts the data update service; DataUpdateReceiver, registered in onResume, listens for
	    // its UPDATED_DATA_INTENT and refreshes list and map.
	    mActivity.startService(new Intent(mActivity, UpdateDataService.class));

        UtilFunctions.hideKeyboard(mActivity);

	    // Cleared so setUpMapIfNeeded fetches the map from the current map fragment instead of
	    // reusing one from an earlier view.
	    mMap = null;

	    mLayout = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);

	    mClientListView = (StickyListHeadersListView) mView.findViewById(R.id.client_list);
        mMapContainer = mView.findViewById(R.id.map_container);

	    // A missing argument leaves -1, so the branch below falls back to the current visit.
	    requestedVisitId = -1;

		// Get arguments

	    if (arguments != null) requestedVisitId = arguments.getLong("visit_id", -1);

	    // Any id of 0 or more loads that visit and throws a RuntimeException when it does not
	    // exist; otherwise the current visit is used, or a new empty Visit when there is none, so
	    // mVisit is non-null from here on.
	    if (requestedVisitId > -1) {
            mVisit = db.getVisit(requestedVisitId);
            if (mVisit == null)
                throw new RuntimeException("Visit not found: " + Long.toString(requestedVisitId));
        } else {
            // No visit id, get the current visit
            mVisit = db.getCurrentVisit();
            if (mVisit == null) {
                QLog.d("Couldn't get the current visit");
                mVisit = new Visit();
            }
        }

	    // "just_select_client" defaults to false, keeping normal navigation.
	    if (arguments != null) {
            mJustSelectClient = arguments.getBoolean("just_select_client", false);
        }

        // Validate features
        if (HAS_TOMA_PEDIDOS) {
            // The flags are checked in order, so HAS_TOMA_PEDIDOS wins; with both HAS_TOMA_PEDIDOS
            // and HAS_CONTROL_ENTREGAS set, a tap opens client detail, not the dispatch screen.
            default_click_action = "client_detail";
        } else if (HAS_CONTROL_ENTREGAS || HAS_DESPACHO_DIRECTO) {
            default_click_action = "dispatch_fragment";
        } else if (HAS_ALTA_CLIENTES) {
            default_click_action = "client_detail";
        }

        // Layout

        android.graphics.Point displayDpSize = UtilLayout.getDisplayDpSize(context);
        // A display taller than 400 dp anchors the panel at 0.8 of the layout; smaller ones anchor
        // at 1.0, so the anchored panel covers the whole height.
        if (displayDpSize.y > 400) {
	        mLayout.setAnchorPoint(0.8f);
        } else {
            mLayout.setAnchorPoint(1.0f);
        }

	    mLayout.setCoveredFadeColor(Color.TRANSPARENT);

	    // The listener is kept in a field because setUpMapIfNeeded calls its anchored and expanded
	    // handlers directly after the map appears.
	    mSlideListener = new PanelSlideListener();
	    mLayout.setPanelSlideListener(mSlideListener);

        // The panel starts anchored, which later sets the map's bottom padding through
        // onPanelAnchored.
        mLayout.setPanelState(PanelState.ANCHORED);

	    mMapOverlay = (FrameLayout)mLayout.findViewById(R.id.map_overlay);
        // A touch on the overlay collapses an expanded or anchored panel so the map comes forward.
        mMapOverlay.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (
                    mLayout.getPanelState() == PanelState.EXPANDED
                        || mLayout.getPanelState() == PanelState.ANCHORED
                        ) {
                    // If the user taps on the map while the list is expanded,
                    // collapse it and bring the map to the front
                    mLayout.setPanelState(PanelState.COLLAPSED);
                }
                // Returning false leaves the touch unconsumed so it still reaches the map below
                // the overlay.
                return false;
            }
        });

        // With no stored position, (0,0) is used until a location update arrives through
        // LocationCallbacks.
        mPosition = UtilLocation.getLastPosition(context);
	    if (mPosition != null) {
			QLog.v("Using last stored position ("
					+ mPosition.latitude + "," + mPosition.longitude + ")");
	    } else {
	    	// Just a placeholder position, it will get updated when the network/gps provider responds
            QLog.v("Using default position (0,0)");
	    	mPosition = new LatLng(0.0, 0.0);
	    }
	    // The callbacks object is built first because the builder needs it; setApi then gives it
	    // the finished client for requesting and removing updates.
	    LocationCallbacks locationCallbacks = new LocationCallbacks();
	    mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(locationCallbacks)
                .addOnConnectionFailedListener(locationCallbacks)
                .addApi(LocationServices.API)
                .addApi(Places.GEO_DATA_API)
                .addApi(Places.PLACE_DETECTION_API)
                .build();
	    locationCallbacks.setApi(mGoogleApiClient);
        // High-accuracy updates every 3 s, never faster than 1 s; LocationCallbacks removes them
        // once a fix is better than 100 m.
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setInterval(3000); // 3 seconds, in milliseconds
        mLocationRequest.setFastestInterval(1 * 1000); // 1 second, in milliseconds
	    // Set up the clients list
	    this.setUpClientsList();
        if (HAS_ALTA_CLIENTES) {
            TextView clientListTitle = (TextView) mView.findViewById(R.id.client_list_title);
            clientListTitle.setText(R.string.visits);
        }
        // Set up the map
        int servicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Without Play services the map container is hidden and the panel is fixed expanded with
        // touch disabled, so only the list is usable.
        mMapEnabled = servicesCode == ConnectionResult.SUCCESS;
        if (mMapEnabled) {
            // The child fragment manager may still hold the map fragment from before; a new one is
            // added only when none is found.
            mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
            if (mMapFragment == null) {
                // The map fragment wasn't stored in the backstack
                GoogleMapOptions mapOptions = new GoogleMapOptions();
                // The map follows the fragment view's lifecycle, and all gestures and zoom
                // controls are on.
                mapOptions.useViewLifecycleInFragment(true);
                mapOptions.rotateGesturesEnabled(true);
                mapOptions.scrollGesturesEnabled(true);
                mapOptions.zoomGesturesEnabled(true);
                mapOptions.tiltGesturesEnabled(true);
                mapOptions.zoomControlsEnabled(true);

                mMapFragment = SupportMapFragment.newInstance(mapOptions);
                fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
            }
        } else {
            // Disable the map
            mMapContainer.setVisibility(View.GONE);
            mLayout.setPanelState(PanelState.EXPANDED);
            mLayout.setTouchEnabled(false);
        }

        // Add Client Button

        View btn = mView.findViewById(R.id.new_client);
        View optimize = mView.findViewById(R.id.optimize);

        // With HAS_ALTA_CLIENTES the add-client button is wired and the optimize button hidden;
        // otherwise the optimize button is wired and the add-client button hidden.
        if (HAS_ALTA_CLIENTES) {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openNewClientContainer();
                }
            });
            optimize.setVisibility(View.GONE);
        } else {
            optimize.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    optimizePoints();
                }
            });
            btn.setVisibility(View.GONE);
        }

        // Built with empty text; every later message is set through setText before show.
        myToast = Toast.makeText(getActivity(), "", Toast.LENGTH_SHORT);

        mNewClientContainer = mView.findViewById(R.id.new_client_fields);
        mClientName = (EditText) mView.findViewById(R.id.client_name);
        mClientAddress = (AutoCompleteTextView) mView.findViewById(R.id.client_address);
        mClientNote = (EditText) mView.findViewById(R.id.client_note);

        // Only created when null, so a form in progress on the retained instance keeps its data
        // across recreation.
        if (mClient == null) mClient = new Client();

        // Picking a suggestion starts the place details lookup that sets the client's address and
        // marker.
        mClientAddress.setOnItemClickListener(mAutocompleteClickListener);

        mClientName.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s,
                                          int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s,
                                      int start, int before, int count) {
                // The typed text becomes both code and name; saveClient relies on this when it
                // checks for an existing client by code.
                String clientCode = s.toString();
                mClient.setCode(clientCode);
                mClient.setName(clientCode);
            }
        });

        mClientNote.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String clientNote = s.toString();
                mClient.setNote(clientNote);
            }
        });

        // Restore the search query

        if (savedInstanceState != null) {
            // A missing key gives "", which onCreateOptionsMenu treats as no query to restore.
            currentSearchQuery = savedInstanceState.getString("search_query", "");
        }
        initAutocomplete();
	}

    /**
     * Saves the current search text so it can be restored after recreation; only a non-empty query
     * is stored.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (optionsMenu != null) {
            MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
            if (searchItem != null) {
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                String query = searchView.getQuery().toString();
                // An empty query is not saved, so the restore default of "" applies.
                if (!query.equals("")) {
                    outState.putString("search_query", query);
                }
            }
        }
        super.onSaveInstanceState(outState);
    }

    @Override
	public void onStart() {
		super.onStart();

        // The API client only connects when Play services are available, matching the check that
        // enables the map.
        int servicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (servicesCode == ConnectionResult.SUCCESS) mGoogleApiClient.connect();
	}

	@Override
	public void onResume() {
		super.onResume();

		// The map is fetched again on each resume because onStop clears mMap; markers, padding and
		// listeners are set up again.
		setUpMapIfNeeded();

		// Start listening for data updates

	    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		// One receiver is created and reused; it is registered here and unregistered in onPause,
		// so data refreshes only happen while the fragment is in front.
		if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
	    IntentFilter intentFilter = new IntentFilter(UpdateDataService.UPDATED_DATA_INTENT);
	    // The filter matches only the update service's broadcast action.
	    lbm.registerReceiver(dataUpdateReceiver, intentFilter);
	}

	@Override
	public void onPause() {
	    super.onPause();

	    // Stop listening for data updates

	    LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
		if (dataUpdateReceiver != null) {
			lbm.unregisterReceiver(dataUpdateReceiver);
		}
	}

	/**
	 * Disconnecting also ends location updates; clearing mMap makes the next onResume rebuild the
	 * map state.
	 */
	@Override
	public void onStop() {
        mGoogleApiClient.disconnect();
		mMap = null;
		super.onStop();
	}

	/**
	 * Inflates the menu, keeps it in optionsMenu, wires the search view to the list filter and map
	 * visibility, puts back a saved query and then sets item visibility.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.fragment_visit, menu);

	    optionsMenu = menu;

	    // Set up the search view
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // The search view is the action view of the search item, reached through MenuItemCompat.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit only hides the keyboard by clearing focus; filtering already happened on
                // each text change.
                searchView.clearFocus();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Each change filters the list; a non-empty query hides the map so the list has
                // the whole screen, and clearing it shows the map again.
                mPointsFilter.filter(query);

                // Hide the map if there's a search query
                if (!query.equals("")) setMapVisibility(false);
                else setMapVisibility(true);

                return true;
            }
        });
        searchView.setOnCloseListener(new OnCloseListener() {
            @Override
            public boolean onClose() {
                // Returning false lets the search view run its default close behaviour after the
                // map is shown again.
                setMapVisibility(true);
                return false;
            }
        });

        // setIconified(false) opens the search view and setQuery with submit true calls the text
        // listener, so the list is filtered and the map hidden as on typing.
        if (!currentSearchQuery.equals("")) {
            // Restore the query state
            searchView.setIconified(false);
            searchView.setQuery(currentSearchQuery, true);
        }

        // The menu exists now, so visibility set before this point, when optionsMenu was null, is
        // applied here.
        updateMenuItems();

	    super.onCreateOptionsMenu(menu, inflater);
	}

    /**
     * Only the barcode request is handled, and only on RESULT_OK; the scanned text comes in the
     * "result" extra.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case INTENT_BARCODE_SCAN:
                if (resultCode == Activity.RESULT_OK) {
                    String result = data.getStringExtra("result");
                    processBarcodeScannerResult(result);
                }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Sets the title and item visibility from isNewClientOpen and the flags; does nothing before
     * the menu is created.
     */
    private void updateMenuItems() {
        if (optionsMenu != null) {
            if (isNewClientOpen) {
                mActivity.setTitle(getString(R.string.desc_new_visit));
            } else {
                mActivity.setTitle(getString(R.string.title_fragment_visit));
            }
            optionsMenu.findItem(R.id.action_delete_all).setVisible(HAS_ALTA_CLIENTES);
            optionsMenu.findItem(R.id.action_save_client).setVisible(isNewClientOpen);
            optionsMenu.findItem(R.id.action_search).setVisible(!isNewClientOpen);
            optionsMenu.findItem(R.id.action_optimize).setVisible(!isNewClientOpen);
            // After this line delete-all shows only with HAS_ALTA_CLIENTES and the form closed.
            optionsMenu.findItem(R.id.action_delete_all).setVisible(!isNewClientOpen && HAS_ALTA_CLIENTES);
            // The barcode item needs both the "barcode_search" item and HAS_CONTROL_ENTREGAS.
            optionsMenu.findItem(R.id.action_scan_barcode).setVisible(
                    UtilFunctions.hasItem(context, "barcode_search") && HAS_CONTROL_ENTREGAS
            );
		}
    }

	/**
	 * Runs the matching action and returns true; unknown items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // The home button closes the new-client form and the press counts as handled.
            case android.R.id.home:
                closeNewClientContainer();
                break;
            case R.id.action_save_client:
                saveClient();
                break;
            case R.id.action_delete_all:
                deleteAllClients();
                break;
            case R.id.action_scan_barcode:
                openScanner();
                break;
            case R.id.action_optimize:
                optimizePoints();
                break;
            default:
                return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Handles the row context menu; info.position is an adapter position, and the adapter stays
	 * sorted, so it selects the same item the menu was built for.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

        AdapterView.AdapterContextMenuInfo info =
                    (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        ListItem listItem = mVisitPointsAdapter.getItem(info.position);

        switch (item.getItemId()) {
            case R.id.new_order:
                loadNewOrder(listItem);
                break;
            case R.id.view_client_detail:
                mJustSelectClient = false;
                loadClientDetail(listItem.clientId);
                break;
            case R.id.reason_for_not_buying:

                // The reason dialog gets the client id and the visit id through its arguments.
                FragmentManager fm = getFragmentManager();
                DialogFragment dialog = new ReasonForNotBuyingDialog();

                Bundle args = new Bundle();
                args.putLong("client", listItem.clientId);
                args.putLong("visit", mVisit.getId());

                dialog.setArguments(args);
                dialog.show(fm, "ReasonForNotBuyingDialog");

                break;
            case R.id.new_dispatch:
                // Only a pending visit point opens dispatch; clients with no visit point or a done
                // one show the already-visited message.
                if (listItem.visitPoint != null && !listItem.visitPoint.isDone()) {

                    long visitPointId = listItem.visitPoint.getServerId();
                    long clientId = listItem.visitPoint.getClientId();

                    loadDispatchFragment(visitPointId, clientId);

                } else {
                    myToast.setText(R.string.client_already_visited);
                    myToast.show();
                }

                break;
            case R.id.mark_done:
                markPointDone(listItem.visitPoint);
                break;
            case R.id.view_on_map:
                // Shows the client's marker bubble, collapses the panel and pans to the marker;
                // nothing happens without the map.
                if (mMapEnabled && mMap != null) {
                    Marker marker = mMarkers.get(listItem.clientId);
                    // Show the info bubble
                    marker.showInfoWindow();
                    // Close the sliding panel
                    mLayout.setPanelState(PanelState.COLLAPSED);
                    // Pan the map to the client's marker
                    panMap(marker.getPosition());
                }
                break;
            case R.id.delete_client:
                deleteClient(listItem.clientId);
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
	}

	private void setMenuRefreshButtonState(boolean enabled) {
    }

	/**
	 * Builds a new adapter every call: one item per database client, with its visit point attached
	 * by client id. Clients without a point go under the second header. Also resets the row click
	 * and context menu handlers and the suggestion.
	 */
	private void setUpClientsList() {
	    DatabaseHandler db = DatabaseHandler.getInstance(context);

	    // Replacing the adapter also replaces mPointsFilter, which the search listener reads from
	    // the field, so searches use the new list.
	    mVisitPointsAdapter = new VisitPointsAdapter(context, 0);
	    mPointsFilter = mVisitPointsAdapter.getFilter();

	    // mClients is refreshed from the database here, before updateMapMarkers reads it.
	    mClients = clientListToMap(db.getClients());
        Map<Long, ListItem> listItemsMap = new HashMap<Long, ListItem>();

        // Create a list item for each client
        Iterator it = mClients.entrySet().iterator();
        // Items are gathered in a HashMap, so their order here does not matter; addAll sorts them.
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            Client client = (Client) pair.getValue();
            long clientId = (long) pair.getKey();
            ListItem item = new ListItem();
            item.clientId = clientId;
            item.tag = client.toString();
            item.censed_timestamp = client.getCensedTimestamp();
            listItemsMap.put(clientId, item);
        }

        List<Point> visitPoints = mVisit.getPoints();
        for (Point point : visitPoints) {
            Long clientId = point.getClientId();
            // A visit point whose client is not in the database is logged and left out of the
            // list.
            if (listItemsMap.containsKey(clientId) != true)  {
                QLog.e("The visit client #" + clientId.toString() + " isn't in the db!");
                continue;
            }
            ListItem item = listItemsMap.get(clientId);
            item.visitPoint = point;
        }

        // addAll sorts the items and notifies the list once.
        mVisitPointsAdapter.addAll(listItemsMap.values());
	    mClientListView.setAdapter(mVisitPointsAdapter);

	    mClientListView.setOnItemClickListener(new OnItemClickListener() {
		   	@Override
		    public void onItemClick(AdapterView<?> parent, final View view,
		        int position, long id)
		    {

                // The row position is an adapter position, so getItem returns the tapped item even
                // after sorting.
                ListItem item = mVisitPointsAdapter.getItem(position);

                // The action follows default_click_action; with it empty, neither branch runs.
                if (default_click_action.equals("client_detail")) {

                    loadClientDetail(item.clientId);

                } else if (default_click_action.equals("dispatch_fragment")) {

                    // Dispatch needs a pending visit point: a row without one, or with a done one,
                    // only shows the already-visited message.
                    if (item.visitPoint == null) {
                        myToast.setText(R.string.client_already_visited);
                        myToast.show();

                    } else if (item.visitPoint.isDone()) {
                        myToast.setText(R.string.client_already_visited);
                        myToast.show();
                    } else {
                        long visitPointId = item.visitPoint.getServerId();
                        long clientId = item.visitPoint.getClientId();
                        loadDispatchFragment(visitPointId, clientId);
                    }
                }
		    }
		});
        // The context menu is also opened from each row's menu button through performLongClick in
        // getView.
        registerForContextMenu(mClientListView);
        mClientListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

                MenuInflater inflater = mActivity.getMenuInflater();
                // The menu comes from the first flag found in the same order as
                // default_click_action, so with several flags only one menu is inflated.
                menu.setHeaderTitle(R.string.title_menu_visit_point_options);

                AdapterView.AdapterContextMenuInfo info =
                        (AdapterView.AdapterContextMenuInfo) menuInfo;

                ListItem listItem = mVisitPointsAdapter.getItem(info.position);

                if (HAS_TOMA_PEDIDOS) {
                    // Toma pedidos
                    inflater.inflate(R.menu.fragment_visit_item, menu);

                    // The reason-for-not-buying item is hidden for clients without a pending visit
                    // point.
                    if (listItem.visitPoint == null || listItem.visitPoint.isDone()) {
                        menu.findItem(R.id.reason_for_not_buying).setVisible(false);
                    }
                } else if (HAS_CONTROL_ENTREGAS) {
                    inflater.inflate(R.menu.fragment_dispatch_item, menu);
                } else if (HAS_DESPACHO_DIRECTO) {
                    inflater.inflate(R.menu.fragment_dispatch_item, menu);
                } else if (HAS_ALTA_CLIENTES) {
                    // Alta de clientes
                    inflater.inflate(R.menu.fragment_client_item, menu);

                    // Mark-done is hidden unless the client has a pending visit point.
                    Point point = listItem.visitPoint;
                    if (point == null || point.isDone()) {
                        menu.findItem(R.id.mark_done).setVisible(false);
                    }
                    // Deleting is enabled only for clients that have a censed timestamp.
                    if (listItem.censed_timestamp != null) {
                        menu.findItem(R.id.delete_client).setEnabled(true);
                    } else {
                        menu.findItem(R.id.delete_client).setEnabled(false);
                    }

                }

                // Without the map, the view-on-map item is hidden.
                if (!mMapEnabled) menu.findItem(R.id.view_on_map).setVisible(false);
            }
        });

	    // The new adapter gets its suggested client from the current position.
	    updateClientSuggestion();
    }

    /**
     * Reads the last fused location, stores it as the new position and in preferences, recentres
     * the map and refreshes the suggestion; does nothing while disconnected.
     */
    private void updatePosition() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        if (mGoogleApiClient.isConnected()) {
            // This reads the fused provider's last location, not the location passed to
            // onLocationChanged.
            Location location =  LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            double lat = location.getLatitude();
            double lon = location.getLongitude();

            QLog.v("Using new position ("
                    + lat + "," + lon + "), accuracy " + location.getAccuracy() + "m");
            mPosition = new LatLng(lat, lon);


            // SharedPreferences has no double type, so the raw bits go in as a long;
            // getAutoCompleteBounds turns them back with longBitsToDouble.
            editor.putLong("last_map_latitude", Double.doubleToRawLongBits(lat));
            editor.putLong("last_map_longitude", Double.doubleToRawLongBits(lon));
            editor.apply();

            // immediate is true, so the camera jumps to the new position instead of animating.
            centerMap(true);
            updateClientSuggestion();
        }
    }

    /**
     * Fetches the map once per resume and then, in order, centres it, adds markers, fits padding
     * to the panel, adds the totals overlay and sets the popup and click listeners; a null map
     * only logs a warning.
     */
    private void setUpMapIfNeeded() {
        if (mMap == null && mMapEnabled) { // mMap is null
        	mMap = mMapFragment.getMap();

            if (mMap != null) { // Check if we were successful in obtaining the map

            	// The client marker options are made once and kept by the retained instance.
            	if (clientMarkerOptions == null) {
                    clientMarkerOptions = new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_visita_g))
                            .anchor(0.5f, 1);
                }
                mMapUiSettings = mMap.getUiSettings();
                mMapUiSettings.setCompassEnabled(true);
                mMapUiSettings.setMyLocationButtonEnabled(true);

                // Centred with the current mPosition, which may still be (0,0) until a location
                // update arrives.
                centerMap(true);

                mMap.setMyLocationEnabled(true);


                // Markers need mClients from setUpClientsList, which already ran in
                // onActivityCreated.
                updateMapMarkers();
                // The listView has a fixed anchor with the map, and when the map
                // has a new bound we have to set the anchor's height again
                if (mLayout.getPanelState() == PanelState.ANCHORED) {
                    // Calling the panel handlers again applies the bottom padding for the anchored
                    // or expanded state now that the map exists.
                    mSlideListener.onPanelAnchored(mLayout);
                } else if (mLayout.getPanelState() == PanelState.EXPANDED) {
                    mSlideListener.onPanelExpanded(mLayout);
                }

                // The previous overlay is dropped first so a resume never leaves two totals views.
                mMapOverlay.removeView(mTotalizers);
                mTotalizers = null;

                if (UtilFunctions.hasSolapa(context,"pick_up")) {
                    mTotalizers = (LinearLayout) mInflater.inflate(R.layout.stock_totalizers, null);
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    layoutParams.setMargins(15, 15, 0, 0);
                    // Index 0 puts the totals first among the overlay's children, so later
                    // children draw over it.
                    mMapOverlay.addView(mTotalizers, 0, layoutParams);

                    updateStockTotalizers();
                }

                // Set up the popup window
                mMap.setInfoWindowAdapter(new PopupAdapter(mInflater));
				mMap.setOnInfoWindowClickListener(new OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
					    // The marker's snippet must hold the client id
						long clientId = Long.parseLong(marker.getSnippet());
                        if (default_click_action.equals("client_detail")) {
                            loadClientDetail(clientId);
                        }
					}

				});
				// The 35 px bottom padding is the same value onPanelCollapsed and
				// closeNewClientContainer set.
				mMap.setPadding(0,0,0,35);

				// While adding a client, a click on the map sets its address and marker

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override
                    public void onMapClick(LatLng latLng) {

                        // Map clicks only act while the form is open: they reverse geocode one
                        // address for the client, fill the address field and move the client
                        // marker there.
                        if (isNewClientOpen) {
                            // Reverse geocode

                            Geocoder geocoder = new Geocoder(context);

                            try {
                                // A geocoder IOException is printed and the marker is still
                                // placed; the client's address is then left as it was.
                                List<Address> list = geocoder.getFromLocation(
                                        latLng.latitude, latLng.longitude, 1);

                                if (list.size() > 0) {
                                    Address address = list.get(0);

                                    mClient.setAddress(address);

                                    StringBuilder sb = new StringBuilder();
                                    for(int i = 0; i <= address.getMaxAddressLineIndex(); i++) {

                                        String addr_line = address.getAddressLine(i);
                                        if (addr_line != null) {
                                            sb.append(addr_line);
                                        }

                                        if (i != address.getMaxAddressLineIndex()) {
                                            sb.append(", ");
                                        }
                                    };

                                    mClientAddress.setText(sb.toString());
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            // The old client marker is removed first so only one marker marks the
                            // new client.
                            clientMarkerOptions.position(latLng);
                            if (clientMarker != null) {
                                clientMarker.remove();
                            }
                            clientMarker = mMap.addMarker(clientMarkerOptions);
                        }

                    }
                });

            } else {
            	QLog.w("Couldn't get the GoogleMap object");
            }
        }
    }

    /**
     * Redraws every marker and the route: visit points in sorted order first, then the remaining
     * clients. The route starts at mPosition and passes only through pending points. Done points
     * use ic_visita_v, pending ones ic_visita_r and clients outside the visit ic_visita_g.
     */
    private void updateMapMarkers() {
        if (mMap != null) {

            // Remove the previous markers and polyline
        	if (mRoutePoly != null) mRoutePoly.remove();
        	// Clearing the map of markers keeps mMarkers in step with what is drawn.
        	for (Marker m : mMarkers.values()) m.remove();
        	mMarkers.clear();

            // Alpha 130 of 255 makes the line partly transparent; the width is 4 dp in pixels, so
            // at density 2 it is 8 px.
            PolylineOptions routePoly = new PolylineOptions()
                .color(Color.argb(130, 17, 19, 221))
                .width(4 * UtilLayout.getDisplayDensity(context));

        	if (mPosition != null)
        		routePoly.add(mPosition);

            // Sort the points by order

            List<Point> points = mVisit.getPoints();
            Set<Long> visitClientsIds = new HashSet<Long>();

            DatabaseHandler db = DatabaseHandler.getInstance(context);
            // Point sorts by its own compareTo, and that order is the order the route visits the
            // points.
            Collections.sort(points);

            // Set the visit markers and the routePoly
            for (Point point : points) {
                // Visit points whose client is missing from mClients get no marker and no route
                // segment.
                Long clientId = point.getClientId();
                Client client = mClients.get(clientId);
                if (client != null) {

                    // Add client id to the set of visit clients
                    visitClientsIds.add(clientId);

                    Address addr = client.getAddress();
                    LatLng target = new LatLng(addr.getLatitude(), addr.getLongitude());

                    // Add the client's location to the route poly
                    if (!point.isDone())
                        routePoly.add(target);

                    // A done point keeps its marker but is left out of the route.
                    int markerImg;

                    if (point.isDone()) {
                        markerImg = R.drawable.ic_visita_v;
                    } else {
                        markerImg = R.drawable.ic_visita_r;
                    }

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(markerImg))
                            .position(target)
                            .anchor(0.5f, 1)
                            .title(client.getName())
                            .snippet(Long.toString(client.getServerId())));

                    // Markers are keyed by client id so "view on map" can find one from a list
                    // item.
                    mMarkers.put(clientId, marker);
                }
            }

            // Clients not in the visit get a marker of their own but are never part of the route.
            for (long clientId : mClients.keySet()) {

                if (!visitClientsIds.contains(clientId)) {

                    Client client = mClients.get(clientId);
                    Address addr = client.getAddress();
                    LatLng target = new LatLng(addr.getLatitude(), addr.getLongitude());

                    Marker marker = mMap.addMarker(new MarkerOptions()
                            .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_visita_g))
                            .position(target)
                            .anchor(0.5f, 1)
                            .title(client.getName())
                            .snippet(Long.toString(client.getServerId())));

                    mMarkers.put(clientId, marker);
                }
            }

            mRoutePoly = mMap.addPolyline(routePoly);
        }
    }

    /**
     * Centres on mPosition at zoom 13, jumping when immediate is true and otherwise animating over
     * 2 s.
     */
    private void centerMap(boolean immediate) {
		if (mMap != null && mMapEnabled) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(mPosition, 13);
			if (immediate) {
				mMap.moveCamera(cameraUpdate);
			} else {
				mMap.animateCamera(cameraUpdate, 2000, null);
			}
		}
	}

    /**
     * Stops any running animation, then animates 500 ms to the given camera; the panel handlers
     * use it to return to the camera they saved before changing padding.
     */
    private void panMap(CameraPosition position) {
		if (mMap != null && mMapEnabled) {
			mMap.stopAnimation();
			CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(position);
			mMap.animateCamera(cameraUpdate, 500, null);
		}
	}

    /**
     * Pans to a point over 500 ms, keeping the current zoom.
     */
    private void panMap(LatLng latLng) {
        if (mMap != null && mMapEnabled) {
            mMap.stopAnimation();
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            mMap.animateCamera(cameraUpdate, 500, null);
        }
    }

	/**
	 * Shows or hides the map container, but only after the map fragment has a view.
	 */
	private void setMapVisibility(boolean show) {
		if (mMapEnabled) {
            View view = mMapFragment.getView();
            if (view != null) {
                // The map_container view is toggled, not the fragment's own view.
                view = mView.findViewById(R.id.map_container);
                view.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
	}

    /**
     * Keys clients by server id and keeps the list order; a repeated server id keeps the last
     * client.
     */
    private Map<Long, Client> clientListToMap(List<Client> list) {
        Map<Long, Client> map = new LinkedHashMap<Long, Client>();
        for (Client client : list) {
        	map.put(client.getServerId(), client);
        }
        return map;
    }

    /**
     * Finds the visit client nearest to mPosition and passes its server id to the adapter; with no
     * visit clients nothing is passed.
     */
    private void updateClientSuggestion() {
        Client nearestClient = UtilLocation.getNearestClient(getVisitClients(), mPosition);
        if (nearestClient != null) {
            mVisitPointsAdapter.setSuggestedClient(nearestClient.getServerId());
        }
    }

    /**
     * Collects the Client objects of the visit's points; points whose client is not in mClients
     * are skipped.
     */
    private Set<Client> getVisitClients() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        Set<Client> clients = new HashSet<Client>();
        for (Point point : mVisit.getPoints()) {
            long clientId = point.getClientId();
            Client client = mClients.get(clientId);
            if (client != null) clients.add(client);
        }
        return clients;
    }

    /**
     * @return The distance from the client to the last known position
     */
    @Nullable
    private String getFormattedDistanceToClient(Client client) {
        // Returns null only before a position exists; otherwise distances of 1000 m or more are
        // shown in km.
        if (mPosition == null) {
            return null;
        } else {
            // One fraction digit at most, in the device locale: 1534 m becomes "1.5 km" and 850 m
            // becomes "850 m".
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMaximumFractionDigits(1);
            float distanceToMe = UtilLocation.getDistanceToClient(client, mPosition);
            String distanceUnit = " m";
            if (distanceToMe >= 1000) {
                distanceToMe /= 1000;
                distanceUnit = " km";
            }
            return formatter.format(distanceToMe) + distanceUnit;
        }
    }

    /**
     * Listens for the API client's connection and for location fixes: on connect it asks for
     * updates with mLocationRequest, each fix calls updatePosition, and a fix better than 100 m
     * stops the updates.
     */
    private class LocationCallbacks
        implements
            GoogleApiClient.OnConnectionFailedListener,
            GoogleApiClient.ConnectionCallbacks,
            LocationListener
    {
        /**
         * Set through setApi right after the client is built.
         */
        GoogleApiClient mGoogleApiClient;

        public void setApi(GoogleApiClient api) {
            mGoogleApiClient = api;
        }

        @Override
        public void onConnected(Bundle bundle) {
            QLog.v("LocationClient connected");
            // Uses mLocationRequest from the fragment, built in onActivityCreated before the
            // client can connect.
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            // A suspended connection stops the updates; they start again on the next onConnected.
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        }

        @Override
        public void onLocationChanged(Location location) {
            float accuracy = location.getAccuracy();
            // Accuracy is in metres: a 40 m fix stops updates, a 250 m one keeps them running, and
            // both still update the position.
            if (accuracy < 100) {
                QLog.v("The location has enough accuracy (" + accuracy + "m)");
                if (mGoogleApiClient.isConnected()) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
                }
            }

            updatePosition();
        }

        /**
         * A failed connection is logged and shown as a toast with the error code; the map and list
         * keep working without location.
         */
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            QLog.e("onConnectionFailed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
            myToast.setText("Could not connect to Google API Client: Error "
                    + connectionResult.getErrorCode());
            myToast.show();
        }
    }

    /**
     * With mJustSelectClient set, the client goes to the order instead of opening its detail
     * screen.
     */
    private void loadClientDetail(long clientId) {
    	if (mJustSelectClient) {
            justSelectClient(clientId);
        } else {
        	Fragment fragment = new ClientDetailFragment();

            Bundle args = new Bundle();
            args.putLong("client_id", clientId);

            fragment.setArguments(args);

            RootActivity.loadContentFragment(mActivity, fragment);
        }
    }

    /**
     * Drops any existing Dispatch instance, then opens dispatch only for a saved visit (id not 0)
     * and a visit point with a server id above 0; otherwise shows a generic error.
     */
    private void loadDispatchFragment(long visitPointId, long clientId) {

        Dispatch dispatch = Dispatch.getInstance();
        if (dispatch != null) {
            dispatch.deleteInstance();
        }

        if (mVisit.getId() != 0 && visitPointId > 0) {

            Fragment fragment = new DispatchFragment();

            Bundle args = new Bundle();
            args.putLong("visitPointId", visitPointId);
            args.putLong("clientId", clientId);

            fragment.setArguments(args);

            RootActivity.loadContentFragment(mActivity, fragment);

        } else {
            myToast.setText(R.string.generic_error);
            myToast.show();
        }
    }

    /**
     * Starts a fresh order for the client, or in select mode only sets the client on the current
     * order.
     */
    private void loadNewOrder(ListItem item) {
    	if (mJustSelectClient) {
    	    justSelectClient(item.clientId);
    	} else {
            // The order is cleaned before the client id is set, so nothing from an earlier order
            // stays.
            ShoppingList shoppingList = ShoppingList.getInstance(context);
            shoppingList.cleanOrder(context);
    		shoppingList.getOrder().setClientId(item.clientId);
    		RootActivity.loadContentFragment(mActivity, new OrderCreationFragment());
    	}
    }

    /**
     * Keeps the current order, sets its client and opens order creation with "open_panel" true.
     */
    private void justSelectClient(long clientId) {
        ShoppingList shoppingList = ShoppingList.getInstance(context);

        shoppingList.getOrder().setClientId(clientId);

        Fragment fragment = new OrderCreationFragment();

        Bundle args = new Bundle();
        args.putBoolean("open_panel", true);
        fragment.setArguments(args);

        RootActivity.loadContentFragment(mActivity, fragment);
    }

    /**
     * Marks the form open, animates it in, hides the panel and the add button, and switches the
     * menu and drawer icon to form mode.
     */
    private void openNewClientContainer() {
        isNewClientOpen = true;

        expandView(mNewClientContainer);

        mLayout.setPanelState(PanelState.HIDDEN);

        mView.findViewById(R.id.new_client).setVisibility(View.GONE);

        updateMenuItems();
        ((RootActivity)getActivity()).setDrawerIconState(false);
    }

    /**
     * Clears and hides the form, returns the panel and add button, removes the client marker and
     * restores the map padding.
     */
    private void closeNewClientContainer() {
        isNewClientOpen = false;

        // The fields are cleared before the new Client is made, so the watchers' empty writes go
        // to the discarded object and the new one keeps the name a new Client starts with.
        mClientName.setText("");
        mClientAddress.setText("");
        mClientNote.setText("");

        mClient = new Client();

        collapseView(mNewClientContainer);

        mLayout.setPanelState(PanelState.COLLAPSED);

        mView.findViewById(R.id.new_client).setVisibility(View.VISIBLE);

        updateMenuItems();
        ((RootActivity)getActivity()).setDrawerIconState(true);

        if (clientMarker != null)
            clientMarker.remove();

        // Resets the top padding that expandView set to the form's height.
        if (mMap != null) mMap.setPadding(0,0,0,35);

        UtilFunctions.hideKeyboard(mActivity);
    }

    /**
     * Sends the pending points and the current position to the optimizer and, when it answers with
     * one index per point, writes the new order into those points, saves the visit and rebuilds
     * list and markers.
     */
    private void optimizePoints() {
        if (mVisit != null) {

            PointOptimizer optimizer = new PointOptimizer(context);

            // Done points are left out, so their order is never changed.
            final List<Point> points = new ArrayList<Point>();
            for (Point p : mVisit.getPoints()) {
                if (!p.isDone()) {
                            points.add(p);
                }
            }

            optimizer.optimize(points, mPosition, new PointOptimizer.ResponseListener() {
                @Override
                public void onResponse(List<Integer> pointIndexes) {
                    final DatabaseHandler db = DatabaseHandler.getInstance(context);
                    int length = pointIndexes.size();
                    // A reply of another length is only logged and nothing changes.
                    if (points.size() == length) {
                        for (int i = 0; i < length; i++) {
                            // The i-th returned index is the point visited i-th: for [2, 0, 1],
                            // points 2, 0 and 1 get orders 0, 1 and 2.
                            int pos = pointIndexes.get(i);
                            points.get(pos).setOrder(i);
                        }
                        // setOrder was called on the Point objects from mVisit.getPoints(), and
                        // the visit is saved with them and flagged optimized.
                        mVisit.setOptimized(true);
                        db.addVisit(mVisit);
                        myToast.setText(R.string.route_points_optimized);
                        myToast.show();
                        setUpClientsList();
                        updateMapMarkers();
                    } else {
                        QLog.w("Mismatching array length on optimizePoints callback. Expected "
                                + Integer.toString(points.size()) + " got " + Integer.toString(length));
                    }
                }
            });
        }
    }

    /**
     * After confirmation, marks the client deleted in the database and starts SendDataService.
     */
    private void deleteClient(final long clientId) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_client)
                .setMessage(R.string.cant_revert_this)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final DatabaseHandler db = DatabaseHandler.getInstance(context);
                        db.markClientDeleted(clientId);
                        // The send service is started right after the change.
                        context.startService(new Intent(context, SendDataService.class));
                        myToast.setText(R.string.client_deleted);
                        myToast.show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(R.drawable.ic_action_warning)
                .show();
    }

    /**
     * After confirmation, marks the point visited by client id and visit id, then reloads visit,
     * list and map.
     */
    private void markPointDone(final Point point) {
        if ((mVisit != null) && (point != null)) {
            new AlertDialog.Builder(context)
                    .setTitle(R.string.mark_done_question)
                    .setMessage(R.string.cant_revert_this)
                    .setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            final DatabaseHandler db = DatabaseHandler.getInstance(context);
                            long visitId = mVisit.getId();
                            long clientId = point.getClientId();
                            db.markVisitPointVisited(clientId, visitId);
                            // The visit is reloaded from the database, so the list and markers
                            // show the point as done.
                            updateMapAndList();
                            myToast.setText(R.string.marked_done);
                            myToast.show();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .setIcon(R.drawable.ic_action_warning)
                    .show();
        }
    }

    /**
     * Keeps the map in step with the panel: padding, camera, zoom controls and container
     * visibility change with its state.
     */
    private class PanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
        /**
         * Any slide shows the map container again, as it may have been hidden when the panel was
         * expanded.
         */
        @Override public void onPanelSlide(View panel, float slideOffset) {
            if (mMapEnabled && mMap != null) mMapContainer.setVisibility(View.VISIBLE);
        }

        /**
         * Collapsed leaves only a 35 px bottom padding and brings the zoom controls back.
         */
        @Override
        public void onPanelCollapsed(View panel) {
            if (mMapEnabled && mMap != null) {
                // The camera is read after stopping animations and animated back to after the
                // padding change.
                mMap.stopAnimation();
                CameraPosition cp = mMap.getCameraPosition();
                mMap.setPadding(0, 0, 0, 35);
                panMap(cp);
                mMapUiSettings.setZoomControlsEnabled(true);
            }
        }

        /**
         * Expanded hides the map container, since the list covers it.
         */
        @Override
        public void onPanelExpanded(View panel) {
            if (mMapEnabled && mMap != null) {
                mMap.stopAnimation();
                mMapContainer.setVisibility(View.GONE);
            }
        }

        /**
         * Anchored pads the map's bottom by the part the panel covers and sets the list height to
         * what is visible.
         */
        @Override
        public void onPanelAnchored(View panel) {

            if (mMapEnabled && mMap != null) {

                float anchor = mLayout.getAnchorPoint();
                // With a 1200 px layout and a 100 px panel header, map_size is 1100 and an anchor
                // of 0.8 pads round(880) = 880 px.
                int map_size = mLayout.getHeight() - mLayout.getPanelHeight();

                // Before layout the height is 0, so the size is estimated from the display height
                // minus the panel, action bar and status bar.
                if (map_size <= 0) {

                    android.graphics.Point displaySize = UtilLayout.getDisplaySize(context);
                    int toolbar = UtilLayout.getActionBarHeight(context);
                    int status_bar = UtilLayout.getStatusBarHeight(context);

                    map_size = displaySize.y - mLayout.getPanelHeight() - toolbar - status_bar;
                }

                mMap.stopAnimation();
                CameraPosition cp = mMap.getCameraPosition();
                mMap.setPadding(0, 0, 0, Math.round(map_size * anchor));
                panMap(cp);
                // Zoom controls are off while anchored.
                mMapUiSettings.setZoomControlsEnabled(false);
            }

            if (mClientListView != null) {
                ViewGroup.LayoutParams params = mClientListView.getLayoutParams();
                Rect r = new Rect();
                // The list is fixed to its currently visible height, so its last rows are not
                // hidden behind the part of the panel that is off screen while anchored. Before
                // the first layout nothing is visible yet and the list keeps its height.
                if (mClientListView.getGlobalVisibleRect(r)) params.height = r.height();
                mClientListView.setLayoutParams(params);
            }
        }

        @Override
        public void onPanelHidden(View view) {

        }
    }

    /**
     * One list row: a client, its visit point if any, and the client's text used for display,
     * sorting and filtering.
     */
    private class ListItem implements Comparable<ListItem> {
        boolean isSuggestion = false;
        long clientId = 0;
        Point visitPoint = null;
        String tag = "";
        /**
         * Copied from the client; a non-null value enables the delete action for this row.
         */
        String censed_timestamp;

        /**
         * ArrayAdapter and its filter use this text.
         */
        @Override
        public String toString() {
            return tag;
        }

        /**
         * Evaluates items putting visit points first and ordered.
         */
        @Override
        public int compareTo(@NonNull ListItem other) {
            // Compare the visit point existence (true goes first)
            int comp = Boolean.valueOf(other.visitPoint != null)
                    .compareTo(this.visitPoint != null);
            // Order: items with a visit point first, pending before done, then by point order,
            // then by tag; items without a point sort by tag alone. Pending order 2, done order 0,
            // pending order 1, "Ana", "Bob" sort as pending 1, pending 2, done 0, "Ana", "Bob".
            if (comp == 0) {
                if (this.visitPoint != null) {
                    // Compare the visit point completion (false goes first)
                    comp = Boolean.valueOf(!other.visitPoint.isDone())
                            .compareTo(this.visitPoint.isDone() ? false : true);
                    if (comp == 0) {
                        // Compare the visit point order
                        comp = this.visitPoint.getOrder() - other.visitPoint.getOrder();
                        // Equal point orders fall back to the tag so ties sort alphabetically.
                        if (comp == 0) comp = this.tag.compareTo(other.tag);
                    }
                } else {
                    comp = this.tag.compareTo(other.tag);
                }
            }
            return comp;
        }
    }

    /**
     * Feeds the list and its two sticky headers; since sorting puts visit-point items first, each
     * header id covers one contiguous block of rows.
     */
    private class VisitPointsAdapter extends ArrayAdapter<ListItem>
            implements StickyListHeadersAdapter
    {

        /**
         * Header ids: 0 for items with a visit point, 1 for the rest.
         */
        private final int CATEGORY_VISIT_POINT = 0;
        private final int CATEGORY_OTHERS = 1;

        private LayoutInflater mLayoutInflater;

        /**
         * Delegates to ListItem.compareTo so sort uses the order defined there.
         */
        private Comparator<ListItem> COMPARE_ITEMS = new Comparator<ListItem>() {
            @Override
            public int compare(ListItem lhs, ListItem rhs) {
                return lhs.compareTo(rhs);
            }
        };

        /**
         * resource is 0 because getView inflates its own layout.
         */
        public VisitPointsAdapter(Context context, int resource) {
            super(context, resource);
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * Receives the nearest client's id from updateClientSuggestion.
         */
        public void setSuggestedClient(long clientId) {
        }

        /**
         * Adds every item, sorts once and refreshes once.
         */
        @Override
    	public void addAll(Collection<? extends ListItem> collection) {
            // Turning notifications off keeps each added item from refreshing the list before the
            // sort.
            setNotifyOnChange(false);
    		// ArrayAdapter.addAll exists from Honeycomb; older releases add items one by one.
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    			super.addAll(collection);
    		} else {
    			for (ListItem item : collection) {
    				super.add(item);
    			}
    		}
            sort(COMPARE_ITEMS);
            notifyDataSetChanged();
    	}

        /**
         * Each single add sorts again so the visit-point block stays at the top.
         */
        @Override
        public void add(ListItem object) {
            super.add(object);
            sort(COMPARE_ITEMS);
        }

        @Override
        public long getHeaderId(int position) {
            ListItem item = getItem(position);
            // The header is chosen only by whether the item has a visit point.
            return (item.visitPoint != null) ? CATEGORY_VISIT_POINT : CATEGORY_OTHERS;
        }

        @Override
        public View getHeaderView(int position, View itemView, ViewGroup parent) {
            // Titles depend on the category and HAS_ALTA_CLIENTES; a recycled header view reuses
            // its holder.
            int headerId = (int) getHeaderId(position);
            HeaderViewHolder vh;
            if (itemView == null) {
                itemView = mLayoutInflater.inflate(R.layout.item_visit_header, parent, false);
                vh = new HeaderViewHolder();
                vh.title = (TextView) itemView.findViewById(R.id.title);
                itemView.setTag(vh);
            } else {
                vh = (HeaderViewHolder) itemView.getTag();
            }

            String title = "";
            switch (headerId) {
                case CATEGORY_VISIT_POINT:
                if (HAS_ALTA_CLIENTES) {
                    title = context.getString(R.string.route_visits);
                } else {
                    title = context.getString(R.string.route_clients);
                }
                break;
                case CATEGORY_OTHERS:
                if (HAS_ALTA_CLIENTES) {
                    title = context.getString(R.string.other_visits);
                } else {
                    title = context.getString(R.string.other_clients);
                }
                break;
            }
            vh.title.setText(title);

            return itemView;
        }

        /**
         * Fills a client row using the holder pattern: logo, a status colour, name, code or
         * elapsed time, address and distance.
         */
        @Override
        public View getView(int position, View itemView, ViewGroup container) {
            // The logo is loaded through the shared request queue's image loader.
            final HttpQueueManager queueManager = HttpQueueManager.getInstance(context);
            ImageLoader imageLoader = queueManager.getImageLoader();

            View item = null;
            ListItem listItem = getItem(position);

            // A row whose client is missing from mClients is only logged.
            Client client = mClients.get(listItem.clientId);
            if (client == null) {
                QLog.w("Tried to show an invalid client, id " + listItem.clientId);
            } else {
                ClientViewHolder vh;
                if (itemView == null) {
                    itemView = mLayoutInflater.inflate(R.layout.item_client, container, false);
                    vh = new ClientViewHolder();
                    vh.statusColor = itemView.findViewById(R.id.status_color);
                    vh.newOrderBtn = itemView.findViewById(R.id.new_order);
                    vh.logo = (RoundedNetworkImageView) itemView.findViewById(R.id.logo_img);
                    vh.title = (TextView) itemView.findViewById(R.id.title);
                    vh.code_or_timestamp = (TextView) itemView.findViewById(R.id.code_or_timestamp);
                    vh.address = (TextView) itemView.findViewById(R.id.address);
                    vh.distance = (TextView) itemView.findViewById(R.id.distance);
                    vh.ctxMenu = (ImageButton) itemView.findViewById(R.id.context_menu_button);
                    itemView.setTag(vh);
                    // The menu button long-clicks the row, which opens the context menu registered
                    // on the list.
                    final View finalItemView = itemView;
                    vh.ctxMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finalItemView.performLongClick();
                        }
                    });
                } else {
                    vh = (ClientViewHolder) itemView.getTag();
                }

                int imgResource = UtilData.getClientImageResource(client);
                String imgUrl = UtilData.getClientImageUrl(client);

                vh.logo.setDefaultImageResId(imgResource);
                vh.logo.setErrorImageResId(imgResource);
                // Without an image URL the logo keeps the default image resource.
                if (imgUrl != null) vh.logo.setImageUrl(imgUrl, imageLoader);
                // Status colour: prim_1 without a visit point, sec_4 for a done point and red for
                // a pending one.
                if (listItem.visitPoint == null) {
                    vh.statusColor.setBackgroundColor(getResources().getColor(R.color.prim_1));

                } else if (listItem.visitPoint.isDone()) {
                    vh.statusColor.setBackgroundColor(getResources().getColor(R.color.sec_4));

                } else {

                    vh.statusColor.setBackgroundColor(Color.RED);
                }

                String title = client.getName();
                String code = client.getCode();
                String censed_timestamp = client.getCensedTimestamp();

                vh.title.setText(title);

                // Clients with a censed timestamp show the time since it instead of their code.
                if (censed_timestamp != null) {
                    String[] formatted_timestamp = getRegisterTimestamp(censed_timestamp);
                    // An unparseable timestamp gives an empty array, which leaves the text view
                    // unchanged; otherwise element 1 holds the total minutes.
                    if (formatted_timestamp.length > 0) {

                        String timestamp_string = formatted_timestamp[0];
                        int minutes = Integer.parseInt(formatted_timestamp[1]);

                        vh.code_or_timestamp.setText(timestamp_string);

                        // 120 minutes or more turns the elapsed time red: "125" does, "119" does
                        // not.
                        if (minutes >= 120) {
                            vh.code_or_timestamp.setTextColor(Color.RED);
                        }
                    }
                } else {
                    vh.code_or_timestamp.setText(code);
                }

                String address = client.getFormattedAddress();
                if (address != null) {
                    vh.address.setText(address);
                } else {
                    vh.address.setText(getString(R.string.no_address));
                }
                // Distance is shown only once a position exists.
                String distance = getFormattedDistanceToClient(client);
                if (mPosition != null) {
                    String distance_away = getString(R.string.distance_away, distance);
                    vh.distance.setText(distance_away);
                    vh.distance.setVisibility(View.VISIBLE);
                } else {
                    vh.distance.setVisibility(View.GONE);
                }
                item = itemView;
            }

            return item;
        }

        private class ClientViewHolder {
            View statusColor;
            View newOrderBtn;
            RoundedNetworkImageView logo;
            TextView title;
            TextView code_or_timestamp;
            TextView address;
            TextView distance;
            ImageButton ctxMenu;
        }
        private class HeaderViewHolder {
            TextView title;
        }
    }

    /**
     * Supplies the marker info bubble's contents for client markers.
     */
    class PopupAdapter implements InfoWindowAdapter {
        private View popup = null;
        private LayoutInflater inflater = null;

        PopupAdapter(LayoutInflater inflater) {
            this.inflater = inflater;
        }

        /**
         * Returning null keeps the default window frame, and getInfoContents fills it.
         */
        @Override
        public View getInfoWindow(Marker marker) {
            return(null);
        }

        /**
         * Fills one reused view from the client whose server id is in the marker snippet; a
         * missing snippet, an id of 0 or less, or an unknown id returns null.
         */
        @Override
        public View getInfoContents(Marker marker) {

            View view = null;
            Client client = null;

			if (marker.getSnippet() != null) {
                long clientId = Long.parseLong(marker.getSnippet());
                if (clientId > 0 && mClients.containsKey(clientId)) {
                    client = mClients.get(clientId);
                }

                if (client == null) {
                    QLog.w("The info window markers has an invalid client id");
                } else {

                    // The popup view is inflated once and refilled for each marker.
                    if (popup == null) {
                        popup =
                                inflater.inflate(R.layout.gmaps_info_window, null);
                    }

                    TextView titleView = (TextView)popup.findViewById(R.id.title);
                    TextView addressView = (TextView)popup.findViewById(R.id.address);
                    TextView distanceView = (TextView)popup.findViewById(R.id.distance);

                    titleView.setText(client.getName());

                    String address = client.getFormattedAddress();
                    if (address != null) {
                        addressView.setText(address);
                        addressView.setVisibility(View.VISIBLE);
                    } else {
                        addressView.setVisibility(View.GONE);
                    }

                    // The distance is hidden when no position exists.
                    String distance = getFormattedDistanceToClient(client);
                    if (distance != null) {
                        distanceView.setText(distance);
                        distanceView.setVisibility(View.VISIBLE);
                    } else {
                        distanceView.setVisibility(View.GONE);
                    }
                    view = popup;
                }
            }

            return(view);
        }
    }

    /**
     * Registered only between onResume and onPause.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Refresh the map and the list
        	updateMapAndList();
        }
    }

    /**
     * Refreshes the map and the list after the current visit has been modified
     */
    private void updateMapAndList() {
        // A requested id above 0 reloads that visit; otherwise the current visit is used, and an
        // empty Visit when neither exists.
        final DatabaseHandler db = DatabaseHandler.getInstance(context);

        if (requestedVisitId > 0) mVisit = db.getVisit(requestedVisitId);
        else mVisit = db.getCurrentVisit();

        // If the user performed an action, at this point
        // Be sure we loaded our current visit
        if (mVisit == null) {
            if (requestedVisitId > 0) {
                QLog.w("Couldn't load visit, id " + requestedVisitId + " not found");
            } else {
                QLog.w("Couldn't get the current visit");
            }
            mVisit = new Visit();
        }
        // List is rebuilt before markers because updateMapMarkers reads the mClients map it
        // refreshes.
        setMenuRefreshButtonState(false);
        setUpClientsList();
        updateMapMarkers();
    }

    /**
     * Returns true when handled: the open form closes, or, with a map, a collapsed or hidden panel
     * goes back to anchored. Otherwise, and before the views exist, it returns false so the host
     * handles the press.
     */
    @Override
    public boolean onBackPressed() {

        boolean return_value = true;

        if (mLayout != null && mNewClientContainer != null) {

            // The form's visibility, not isNewClientOpen, decides whether back closes it.
            if (mNewClientContainer.getVisibility() == View.VISIBLE) {
                closeNewClientContainer();
            } else {
                if (mMapEnabled && mLayout.getPanelState() != PanelState.ANCHORED && mLayout.getPanelState() != PanelState.EXPANDED) {
                    mLayout.setPanelState(PanelState.ANCHORED);
                } else {
                    return_value = false;
                }
            }
        } else {
            return_value = false;
        }
        return return_value;
    }

    /**
     * Sets each totals label to its title plus the visit total of campo1, campo2 or campo3; does
     * nothing without the overlay.
     */
    private void updateStockTotalizers() {

        if (mTotalizers != null) {

            TextView campo1 = (TextView) mTotalizers.findViewById(R.id.campo1_total);
            TextView campo2 = (TextView) mTotalizers.findViewById(R.id.campo2_total);
            TextView campo3 = (TextView) mTotalizers.findViewById(R.id.campo3_total);

            String campot1_text = getResources().getString(R.string.campo1) + ": " + sumVisitPointsField("campo1");
            String campot2_text = getResources().getString(R.string.campo2) + ": " + sumVisitPointsField("campo2");
            String campot3_text = getResources().getString(R.string.campo3) + ": " + sumVisitPointsField("campo3");

            campo1.setText(campot1_text);
            campo2.setText(campot2_text);
            campo3.setText(campot3_text);
        }
    }

    /**
     * Returns 0 for an unsaved visit (id 0) or an empty field name; otherwise the database total
     * for that field.
     */
    private int sumVisitPointsField(String field) {

        DatabaseHandler db = DatabaseHandler.getInstance(context);
        int total = 0;

        if (mVisit.getId() != 0 && !field.equals("")) {
            total = db.getTotalByVisitField(mVisit.getId(), field);
        }

        return total;
    }

    /**
     * Grows the view from 0 to its measured height, then leaves it at WRAP_CONTENT; each frame
     * also moves the map's top padding below the form.
     */
    public void expandView(final View v) {

        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        // Height 0 before showing the view keeps it from appearing at full size before the
        // animation starts.
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The last frame switches to WRAP_CONTENT so later content changes can still
                // resize the view.
                if (interpolatedTime == 1){
                    v.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else {
                    v.getLayoutParams().height = (int) (targetHeight * interpolatedTime);
                }
                v.requestLayout();

                if (mMap != null) mMap.setPadding(0, mNewClientContainer.getHeight() + 5, 0, 35);
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Expansion speed of 2dp/ms
        a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density / 2));
        // The duration gives 2 dp per ms: 300 px at density 2 is 150 dp, so 75 ms.
        v.startAnimation(a);
    }

    /**
     * Shrinks the view to 0 at 1 dp per ms, then hides it; 300 px at density 2 takes 150 ms.
     */
    public static void collapseView(final View v) {
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                if (interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                    // The starting height is put back after hiding, ready for the next expand to
                    // measure from.
                    v.getLayoutParams().height = initialHeight;
                } else {
                    // Intermediate frames set the height linearly, so halfway a 300 px view is 150
                    // px tall.
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Collapse speed of 1dp/ms
        a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(a);
    }


    // Autocomplete

    private ResultCallback<PlaceBuffer> mUpdatePlaceDetailsCallback = new ResultCallback<PlaceBuffer>() {
        // Handles the place details result: on success moves the camera, writes the place's
        // address and coordinates into mClient and moves the client marker; the buffer is released
        // on every return path.
        @Override
        public void onResult(PlaceBuffer places) {
            // A failed or empty query is logged and the buffer released, leaving the client's
            // address unchanged.
            if (!places.getStatus().isSuccess()) {

                QLog.e("Place query did not complete. Error: " + places.getStatus().toString());
                places.release();
                return;
            }

            if (places.getCount() == 0) {
                QLog.e("Place query returned 0.");
                places.release();
                return;
            }

            // Only the first place in the buffer is used.
            final Place place = places.get(0);
            LatLng latLng = place.getLatLng();

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
            mMap.moveCamera(cameraUpdate);

            Address address = mClient.getAddress();
            address.setAddressLine(0, place.getAddress().toString());
            address.setLatitude(latLng.latitude);
            address.setLongitude(latLng.longitude);
            mClient.setAddress(address);

            clientMarkerOptions.position(latLng);
            if (clientMarker != null) {

                clientMarker.remove();
            }
            clientMarker = mMap.addMarker(clientMarkerOptions);

            QLog.d("Place details received: " + place.getName());

            places.release();
        }
    };

    /**
     * On picking a suggestion, hides the keyboard and asks the Places API for that place's
     * details; the answer arrives in mUpdatePlaceDetailsCallback.
     */
    private AdapterView.OnItemClickListener mAutocompleteClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            UtilFunctions.hideKeyboard(mActivity);

            PlaceAutocompleteAdapter.PlaceAutocomplete item = mAutocompleteAdapter.getItem(position);
            final String placeId = String.valueOf(item.placeId);
            QLog.d("Autocomplete item selected: " + item.description);

            PendingResult<PlaceBuffer> placeResult = Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId);
            // The lookup runs asynchronously, so the toast below shows before the result comes
            // back.
            placeResult.setResultCallback(mUpdatePlaceDetailsCallback);

            Toast.makeText(context, R.string.waiting_response,
                    Toast.LENGTH_SHORT).show();
            QLog.d("Called getPlaceById to get Place details for " + item.placeId);
        }
    };

    /**
     * Builds the address suggestions adapter, limited to geocode places and biased to a box around
     * the stored last position.
     */
    public void initAutocomplete() {
        LatLngBounds bounds = getAutoCompleteBounds();
        List<Integer> placeTypes = new ArrayList<>();
        placeTypes.add(Place.TYPE_GEOCODE);

        AutocompleteFilter filter = AutocompleteFilter.create(placeTypes);

        mAutocompleteAdapter = new PlaceAutocompleteAdapter(
                context, android.R.layout.simple_list_item_1,
                mGoogleApiClient, bounds, filter);

        mClientAddress.setAdapter(mAutocompleteAdapter);
    }

    /**
     * A box 1 degree each way around the stored position: -34.6, -58.4 gives corners -35.6, -59.4
     * and -33.6, -57.4. Without a stored value both default to 0.
     */
    private LatLngBounds getAutoCompleteBounds() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        double lat = Double.longBitsToDouble(prefs.getLong("last_map_latitude", Double.doubleToLongBits(0)));
        double lng = Double.longBitsToDouble(prefs.getLong("last_map_longitude", Double.doubleToLongBits(0)));

        LatLng sw = new LatLng(lat -1.00, lng -1.00);
        LatLng ne = new LatLng(lat +1.00, lng +1.00);
        return new LatLngBounds(sw, ne);
    }

    /**
     * Checks the form in order: name present, address with non-zero latitude and longitude, no
     * client with that code. Then it saves through UtilData.saveClient and closes the form.
     */
    private void saveClient() {
        final DatabaseHandler db = DatabaseHandler.getInstance(mActivity);

        if (mClient.getName() == null) {
            myToast.setText(R.string.error_name_mandatory);
            myToast.show();

        } else {
            Address address = mClient.getAddress();

            // A coordinate of exactly 0 counts as no address, so an address with latitude 0 is
            // rejected.
            if (address == null || address.getLatitude() == 0 || address.getLongitude() == 0) {
                myToast.setText(R.string.error_address_mandatory);
                myToast.show();
            } else {
                // The name is looked up as a code because the name watcher sets both to the same
                // text.
                Client client = db.getClientByCode(mClient.getName());
                if (client != null) {
                    myToast.setText(R.string.error_client_exists);
                    myToast.show();
                } else {
                    UtilData.saveClient(mClient, context);
                    myToast.setText(R.string.new_visit_saved);
                    myToast.show();
                    closeNewClientContainer();
                }
            }
        }
    }

    /**
     * After confirmation, marks every client deleted and starts SendDataService.
     */
    private void deleteAllClients() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_all_clients)
                .setMessage(R.string.cant_revert_this)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        final DatabaseHandler db = DatabaseHandler.getInstance(context);
                        db.markAllClientsDeleted();
                        context.startService(new Intent(context, SendDataService.class));
                        myToast.setText(R.string.all_clients_deleted);
                        myToast.show();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(R.drawable.ic_action_warning)
                .show();
    }

    private void openScanner() {
        Intent i = new Intent(mActivity, SimpleScannerActivity.class);
        // The result comes back to onActivityResult under INTENT_BARCODE_SCAN.
        startActivityForResult(i, INTENT_BARCODE_SCAN);
    }

    /**
     * Opens dispatch for the first visit point whose client's code equals the scanned text; with
     * no such point, the text goes into the search view, which filters the list and hides the map.
     */
    private void processBarcodeScannerResult(String result) {

        for (Client client : mClients.values()) {
            long client_id = client.getServerId();
            String code = client.getCode();
            if (code.equals(result)) {
                // A matching client without a visit point does not stop the search; other clients
                // are still checked.
                for (Point point : mVisit.getPoints()) {
                    if (point.getClientId() == client_id) {
                        loadDispatchFragment(point.getServerId(), client_id);
                        return;
                    }
                }
            }
        }

        // No visit point matches the scanned code, search for it in the list
        MenuItem searchItem = optionsMenu.findItem(R.id.action_search);
        // The menu already exists because the scan is started from a menu item.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setIconified(false);
        searchView.setQuery(result, true);
        // Kept so a later onCreateOptionsMenu restores this query too.
        currentSearchQuery = result;
    }


    /**
     * Parses a "yyyy-MM-dd HH:mm:ss" time in the default time zone and returns the elapsed time as
     * hh:mm text plus total minutes, or an empty array when it cannot be parsed.
     */
    private String[] getRegisterTimestamp(String timestampString) {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String[] resultado_array = {};

        try {

            // Both times are cut to whole seconds before subtracting.
            Long time_db = dateFormat.parse(timestampString).getTime() / 1000;
            Long time_now = new Date().getTime()/1000;
            // Integer division leaves whole minutes, so 7530 seconds gives 125.
            Long time_diff = (time_now - time_db) / 60;
            // 125 minutes gives hours 2 and minutes 5.
            int hours = (int) java.lang.Math.floor( time_diff / 60);
            int minutes = (int) (time_diff % 60);

            // Single digits get zero-padded and every hour is kept. For example, 5 becomes "05",
            // 12 stays "12" and 125 stays "125".
            String hh = (hours < 10 ? "0" : "") + String.valueOf(hours);
            String mm = "0" + String.valueOf(minutes);
            // Prefixing "0" and keeping the last two characters pads minutes: 5 gives "05" and 42
            // gives "42".
            mm = mm.substring(mm.length() - 2);

            String resultado = hh + ":" + mm;

            // The hh:mm text, such as "02:05", is put into the added_timestamp string followed by
            // a full stop.
            resultado = getString(R.string.added_timestamp, resultado) + ".";

            // The second element is the total elapsed time in minutes
            resultado_array = new String[]{resultado, String.valueOf(time_diff)};


        } catch (ParseException e) {
            e.printStackTrace();
        }

        return resultado_array;
    }
}
