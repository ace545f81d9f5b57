/*
 * Shows one client's details, looked up in the local database by the client_id argument: name,
 * code, address, optional note, logo, a small static map and, when order taking is configured, an
 * order history list. Setup happens in onActivityCreated, which also reads the feature flags that
 * the options menu uses later. onResume fetches the map object and places the marker, and onStop
 * clears it so that every resume draws the map again. A new order resets the ShoppingList order,
 * binds it to the client's server id and swaps in the order creation screen. A menu item opens the
 * not-buying reason dialog, and a map icon launches navigation.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.network.HttpQueueManager;
import com.welnetro.pedidos.network.SendDataService;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;
import com.welnetro.pedidos.util.UtilLayout;

public class ClientDetailFragment extends Fragment {
    /**
     * These feature flags are read from config params in onActivityCreated. HAS_TOMA_PEDIDOS gates
     * the data service, the order history and the order menu items, and HAS_ALTA_CLIENTES only
     * switches the title.
     */
    private boolean HAS_TOMA_PEDIDOS;
    private boolean HAS_CONTROL_ENTREGAS;
    private boolean HAS_DESPACHO_DIRECTO;
    private boolean HAS_ALTA_CLIENTES;
    /**
     * True only when this layout has a map container and Google Play services reports success.
     * Every map step checks this flag, so mMapFragment stays null when it is false.
     */
    private boolean mMapEnabled;
    private Context context;
    private FragmentActivity mActivity;
    private View mView;
    private RoundedNetworkImageView mLogoImage;
    private Menu optionsMenu;
    private Client mClient;
    private FrameLayout mMapContainer;
    private SupportMapFragment mMapFragment;
    /**
     * Null until setUpMapIfNeeded succeeds, and reset to null in onStop.
     */
    private GoogleMap mMap;
    private Marker mMarker;
    private OrderHistoryFragment mOrderHistoryFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // Keeps this instance and its fields across activity recreation, so onCreate runs only
        // once.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_client_detail, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The retained instance outlives its first activity, so the context follows the current one.
        context = getActivity();
        // Flags are read again on every onActivityCreated, which runs after each activity
        // recreation even though the instance is retained.
        HAS_TOMA_PEDIDOS = UtilFunctions.hasConfigParam(context, "toma_pedidos");
        HAS_CONTROL_ENTREGAS = UtilFunctions.hasConfigParam(context, "control_entregas");
        HAS_DESPACHO_DIRECTO = UtilFunctions.hasConfigParam(context, "despacho_directo");
        HAS_ALTA_CLIENTES = UtilFunctions.hasConfigParam(context, "alta_clientes");
        mActivity = getActivity();
        mView = getView();
        if(HAS_ALTA_CLIENTES) {
            mActivity.setTitle(getString(R.string.title_fragment_visit_detail));
        }
        else {
            mActivity.setTitle(getString(R.string.title_fragment_client_detail));
        }
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        FragmentManager fm = getChildFragmentManager();
        Bundle arguments = getArguments();
        HttpQueueManager queueManager = HttpQueueManager.getInstance(context);
        ImageLoader imageLoader = queueManager.getImageLoader();
        // -1 marks a missing argument. Any negative id, including the case of no Bundle at all,
        // throws below instead of showing an empty screen.
        long clientId = -1;
        if(arguments != null) {
            clientId = arguments.getLong("client_id", -1);
        }
        if(clientId < 0) {
            throw new RuntimeException("Invalid client_id: " + Long.toString(clientId));
        }
        else {
            // The argument is the local database id. The client's server id is what gets passed to
            // the order history, the reason dialog and new orders.
            mClient = db.getClient(clientId);
            if(mClient == null) {
                throw new RuntimeException("Client not found: " + Long.toString(clientId));
            }
            mLogoImage = (RoundedNetworkImageView) mView.findViewById(R.id.logo_img);
            ((TextView)mView.findViewById(R.id.client_name)).setText(mClient.getName());
            ((TextView)mView.findViewById(R.id.client_code)).setText(mClient.getCode());
            ((TextView)mView.findViewById(R.id.client_address)).setText(mClient.getFormattedAddress());
            if(mClient.getNote() != null) {
                ((TextView)mView.findViewById(R.id.client_note)).setText(mClient.getNote());
            }
            else {
                // When the client has no note, the whole note container is hidden rather than only
                // its text.
                mView.findViewById(R.id.client_note_container).setVisibility(View.GONE);
            }
    
            View listHeader = mView.findViewById(R.id.list_header);
            // With order taking enabled, SendDataService is started with this client's id under
            // CLIENT_ID and the history list is attached. Otherwise the list header is hidden when
            // the layout has one.
            if(HAS_TOMA_PEDIDOS) {
                // start the data service for this client
                Intent updateIntent = new Intent(context, SendDataService.class);
                updateIntent.putExtra("CLIENT_ID", clientId);
                context.startService(updateIntent);
                
                setUpOrderHistoryList();
            }
            else if(listHeader != null) {
                listHeader.setVisibility(View.GONE);
            }
            // The same drawable serves as both placeholder and error image, so a null URL or a
            // failed load still shows that drawable.
            int imgResource = UtilData.getClientImageResource(mClient);
            String imgUrl = UtilData.getClientImageUrl(mClient);
            mLogoImage.setDefaultImageResId(imgResource);
            mLogoImage.setErrorImageResId(imgResource);
            if(imgUrl != null) {
                mLogoImage.setImageUrl(imgUrl, imageLoader);
            }
    
            mMapContainer = (FrameLayout) mView.findViewById(R.id.map_container);
            int servicesCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
            mMapEnabled = (mMapContainer != null && servicesCode == ConnectionResult.SUCCESS);
    
            if(mMapEnabled) {
                ViewGroup.LayoutParams params = mMapContainer.getLayoutParams();
                // The map height is a quarter of the screen height in pixels; for example, 1920 px
                // gives 480 px.
                params.height = UtilLayout.getDisplaySize(context).y / 4;
                mMapContainer.setLayoutParams(params);
                // A map fragment already attached to the container in the child fragment manager
                // is reused, so a second one is never added.
                mMapFragment = (SupportMapFragment) fm.findFragmentById(R.id.map_container);
                if(mMapFragment == null) {
                    // Every gesture and the zoom buttons are turned off, which makes the map a
                    // fixed preview of the client's location.
                    GoogleMapOptions options = new GoogleMapOptions();
                    options.useViewLifecycleInFragment(true);
                    options.rotateGesturesEnabled(false);
                    options.scrollGesturesEnabled(false);
                    options.tiltGesturesEnabled(false);
                    options.zoomControlsEnabled(false);
                    options.zoomGesturesEnabled(false);
                    mMapFragment = SupportMapFragment.newInstance(options);
                    fm.beginTransaction().replace(R.id.map_container, mMapFragment).commit();
                }
            }
            
            View newOrderBtn = mView.findViewById(R.id.new_order);
            if (newOrderBtn != null) {
                newOrderBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startNewOrder();
                    }
                });
            }

            // On screens under 480 dp tall the header is hidden, whatever the order-taking flag
            // decided above.
            if(listHeader != null && UtilLayout.getDisplayDpSize(context).y < 480) {
                listHeader.setVisibility(View.GONE);
            }
    
            ImageView imageNavigation = (ImageView) mView.findViewById(R.id.image_start_navigation);
            if (imageNavigation!= null) {
                imageNavigation.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startGoogleNavigation();
                    }
                });
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        QLog.d("ClientDetailFragment displayed");
        // Runs on every resume because onStop drops mMap, so the map object is fetched again and
        // the camera and marker are added again.
        setUpMapIfNeeded();
        if (mOrderHistoryFragment != null) {
            // Flags the history fragment's menu again and asks the activity to rebuild the options
            // menu, which calls onCreateOptionsMenu again.
            mOrderHistoryFragment.setHasOptionsMenu(true);
        }
        mActivity.supportInvalidateOptionsMenu();
    }

    @Override
    public void onStop() {
        mMap = null;
        super.onStop();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        inflater.inflate(R.menu.fragment_client_detail, menu);
        // Without order taking, both order-related items are still inflated but hidden.
        if(!HAS_TOMA_PEDIDOS) {
            menu.findItem(R.id.action_new_order).setVisible(false);
            menu.findItem(R.id.reason_for_not_buying).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two items handled here and defers every other item to the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_new_order: {
                startNewOrder();
                break;
            }
            case R.id.reason_for_not_buying: {
                FragmentManager fm = getFragmentManager();
                DialogFragment dialog = new ReasonForNotBuyingDialog();
                Bundle args = new Bundle();
                // The dialog receives the client's server id under the key client.
                args.putLong("client", mClient.getServerId());
                dialog.setArguments(args);
                dialog.show(fm, "ReasonForNotBuyingDialog");
                break;
            }
            default: {
                handled =  super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    private void setUpMapIfNeeded() {
        // Does nothing when the map is already set up or maps are disabled. getMap can return null
        // while the map is not ready; that case is only logged and retried on the next resume.
        if(mMap == null && mMapEnabled) {
            mMap = mMapFragment.getMap();
            if (mMap != null) {
                UiSettings uiSettings = mMap.getUiSettings();
                uiSettings.setCompassEnabled(false);
                // A 200 px bottom padding moves the map's effective center upward, so the target
                // sits higher in the visible frame.
                mMap.setPadding(0, 0, 0, 200);
                Address address = mClient.getAddress();
                LatLng target = new LatLng(address.getLatitude(), address.getLongitude());
                CameraPosition cameraPosition = new CameraPosition.Builder()
                    .zoom(13)
                    .target(target)
                    .build();
                mMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // A map that outlived onStop still holds the marker of the last resume.
                if (mMarker != null) mMarker.remove();
                // The anchor (0.5, 1.0) places the bottom center of the icon on the client's
                // coordinates.
                mMarker = mMap.addMarker(new MarkerOptions()
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_posicion))
                    .anchor(0.5f, 1.0f)
                    .position(target));
            }
            else {
                QLog.w("Couldn't get the GoogleMap object");
            }
        }
    }

    private void setUpOrderHistoryList() {
        FragmentManager fm = getChildFragmentManager();
        // Reuses a history fragment already in the container. The arguments, the menu flag and the
        // menu refresh are applied only when a new fragment is created.
        mOrderHistoryFragment = (OrderHistoryFragment)fm.findFragmentById(R.id.order_history_container);
        if(mOrderHistoryFragment == null) {
            mOrderHistoryFragment = new OrderHistoryFragment();
            Bundle args = new Bundle();
            args.putLong("client_id", mClient.getServerId());
            mOrderHistoryFragment.setArguments(args);
            fm.beginTransaction().replace(R.id.order_history_container, mOrderHistoryFragment).commit();
            mOrderHistoryFragment.setHasOptionsMenu(true);
            mActivity.supportInvalidateOptionsMenu();
        }
    }

    private void startNewOrder() {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        // The shared order is cleared first, so starting a new order discards whatever the
        // ShoppingList held.
        shoppingList.cleanOrder(context);
        shoppingList.getOrder().setClientId(mClient.getServerId());
        RootActivity.loadContentFragment(mActivity, new OrderCreationFragment());
    }

    private void startGoogleNavigation() {
        Address address = mClient.getAddress();
        Double latitude = address.getLatitude();
        Double longitude = address.getLongitude();
        // Builds a google.navigation URI from the client's coordinates with mode=w, which requests
        // walking directions. setPackage limits the intent to the Google Maps app.
        Uri gmmIntentUri = Uri.parse("google.navigation:q=" + latitude + "," + longitude +
                "&mode=w");
        Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
        intent.setPackage("com.google.android.apps.maps");
        startActivity(intent);
    }
}
