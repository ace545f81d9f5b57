/*
 * Hosts a navigation-drawer screen that swaps fragments into the content frame and reacts to
 * broadcasts. In onCreate it starts SendDataService, reads four config flags, fills the drawer
 * adapter with DrawerItem entries that name fragment classes, and loads a first fragment when the
 * frame is empty. A drawer tap builds the named class by reflection and hands it to the public
 * static loadContentFragment, which accepts any FragmentActivity. Between onResume and onPause the
 * activity keeps the location client connected when Play Services is available and holds two
 * receivers: a local one that restarts the activity on config changes and a system-wide one that
 * turns scanned barcodes into a dispatch fragment.
 */
package com.welnetro.pedidos.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.welnetro.pedidos.CommonActivity;
import com.welnetro.pedidos.OnBackPressedListener;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.network.SendDataService;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilFunctions;
import com.welnetro.pedidos.util.UtilLocation;

public class RootActivity extends CommonActivity
        implements AdapterView.OnItemClickListener {

    /**
     * These flags are read once in onCreate; they choose which init method fills the drawer, and
     * only HAS_ALTA_CLIENTES is checked again afterwards.
     */
    private boolean HAS_TOMA_PEDIDOS;
    private boolean HAS_CONTROL_ENTREGAS;
    private boolean HAS_ALTA_CLIENTES;
    private boolean HAS_DESPACHO_DIRECTO;

    /**
     * mDrawerTitle is shown while the drawer is open; mTitle is restored when it closes and is
     * kept current by setTitle.
     */
    private CharSequence mDrawerTitle = "WiM";
    private CharSequence mTitle = "";
    private DrawerLayout mLayout;
    private DrawerListAdapter mAdapter;
    private ListView mDrawerList;
    private DrawerToggle mDrawerToggle;
    private ActionBar mActionBar;
    private GoogleApiClient mGoogleApiClient;
    private DataUpdateReceiver dataUpdateReceiver;
    private ScanBroadcastReceiver scanBroadcastReceiver;

    /**
     * The fragment replaces the content without a back-stack entry, so pressing Back does not undo
     * this replacement.
     */
    public void newDispatchFromBarcode(final String barcode) {
        loadContentFragment(this,new DispatchBarcodeFragment().newInstance(barcode),false);
    }

    class ScanBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The scanned value is read from the "code" extra and passed straight to
            // newDispatchFromBarcode on the main thread, where the fragment transaction runs.
            String barcode = intent.getExtras().getString("code");
            QLog.d("ScanBroadcastReceiver received:"+barcode);
            newDispatchFromBarcode(barcode);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Start SendDataService
        Intent sendDataService = new Intent(this,SendDataService.class);
        // This runs on every onCreate, including the restart that DataUpdateReceiver triggers.
        startService(sendDataService);

        HAS_TOMA_PEDIDOS = UtilFunctions.hasConfigParam(this,"toma_pedidos");
        HAS_CONTROL_ENTREGAS = UtilFunctions.hasConfigParam(this,"control_entregas");
        HAS_ALTA_CLIENTES = UtilFunctions.hasConfigParam(this,"alta_clientes");
        HAS_DESPACHO_DIRECTO = UtilFunctions.hasConfigParam(this,"despacho_directo");

        setContentView(R.layout.activity_root);

        mLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) mLayout.findViewById(R.id.left_drawer);


        mDrawerToggle = new DrawerToggle(this, mLayout,
                R.drawable.ic_drawer, R.string.open_drawer, R.string.close_drawer);

        mLayout.setDrawerListener(mDrawerToggle);
        mLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        mAdapter = new DrawerListAdapter(this, 0);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(this);

        // Only the first flag that is set wins. For example, with both toma_pedidos and
        // control_entregas set, only the dashboard items are added. With alta_clientes as the only
        // flag, the route-only drawer is used. With no flag set, no init method runs and no
        // fragment is loaded here.
        if (HAS_TOMA_PEDIDOS) {
            initDrawerItemsTomaPedidos();
        } else if(HAS_CONTROL_ENTREGAS) {
            initDrawerItemsControlEntregas();
        } else if(HAS_ALTA_CLIENTES) {
            initDrawerItemsControlEntregas();
        } else if(HAS_DESPACHO_DIRECTO) {
            initDrawerItemsDespachoDirecto();
        }
        // This check sits outside the chain above, so the new-client entry is appended after
        // whatever items the chosen init method added.
        if (HAS_ALTA_CLIENTES) {
            mAdapter.add(new DrawerItem(NewClientFragment.class.getName(), getString(R.string.desc_new_client), R.drawable.ic_visita_g));
        }

        mActionBar = getSupportActionBar();
        mActionBar.setDisplayHomeAsUpEnabled(true);

        // Dummy location client, connected only when Google Play Services is available
        mGoogleApiClient = UtilLocation.getDummyLocationClient(this);

        UtilFunctions functions = new UtilFunctions();
        functions.checkPlayServices(this);
    }


    /**
     * Three entries are added. The dashboard is loaded only when the frame is empty, so a fragment
     * that the FragmentManager restored after recreation is kept.
     */
    protected void initDrawerItemsTomaPedidos() {
        mAdapter.add(new DrawerItem(DashboardFragment.class.getName(), getString(R.string.drawer_dashboard), R.drawable.ic_dashboard));
        mAdapter.add(new DrawerItem(VisitFragment.class.getName(), getString(R.string.drawer_current_route), R.drawable.ic_rutas));
        mAdapter.add(new DrawerItem(OrderCreationFragment.class.getName(), getString(R.string.drawer_product_list), R.drawable.ic_producto));

        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            loadContentFragment(this,new DashboardFragment(),false);
        }
    }

    /**
     * A single route entry is added, and VisitFragment is loaded only if no fragment is restored
     * in the frame.
     */
    protected void initDrawerItemsControlEntregas() {
        mAdapter.add(new DrawerItem(VisitFragment.class.getName(), getString(R.string.drawer_current_route), R.drawable.ic_rutas));

        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            loadContentFragment(this,new VisitFragment(),false);
        }
    }


    /**
     * This builds the same drawer and first fragment as initDrawerItemsControlEntregas.
     */
    protected void initDrawerItemsDespachoDirecto() {
        mAdapter.add(new DrawerItem(VisitFragment.class.getName(), getString(R.string.drawer_current_route), R.drawable.ic_rutas));

        Fragment fragment = getCurrentFragment();
        if (fragment == null) {
            loadContentFragment(this,new VisitFragment(),false);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The call follows super so the toggle reads the drawer's restored open or closed state.
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    public void onResume() {
        super.onResume();
        QLog.d("RootActivity displayed");
        // The client connects only on SUCCESS, while onPause disconnects it unconditionally.
        int resultCode =  GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);

        if (resultCode == ConnectionResult.SUCCESS) {
                mGoogleApiClient.connect();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);

        // This receiver is created once and reused across resumes. It goes through
        // LocalBroadcastManager, so only broadcasts sent inside this process reach it.
        if (dataUpdateReceiver == null) dataUpdateReceiver = new DataUpdateReceiver();
        IntentFilter intentFilter = new IntentFilter(UpdateDataService.CONFIG_CHANGED_INTENT);
        lbm.registerReceiver(dataUpdateReceiver, intentFilter);

        // Register ScanBroadcastReceiver
        QLog.d("Registering ScanBroadcastReceiver");
        // A fresh receiver is registered system-wide on each resume. It is paired with
        // unregisterReceiver in onPause, so barcodes are handled only while the activity is in the
        // foreground.
        scanBroadcastReceiver = new ScanBroadcastReceiver();
        IntentFilter barcodeIntentFilter = new IntentFilter();
        barcodeIntentFilter.addAction("com.zkc.scancode");
        registerReceiver(scanBroadcastReceiver, barcodeIntentFilter);
    }


    @Override
    protected void onPause() {
        super.onPause();

        mGoogleApiClient.disconnect();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        if (dataUpdateReceiver != null) {
            lbm.unregisterReceiver(dataUpdateReceiver);
        }

        // Unregister scan BroadcastReceiver
        QLog.d("Unregistering ScanBroadcastReceiver");
        // The field is null only if onPause runs before any onResume has registered the receiver.
        if (scanBroadcastReceiver != null)
            unregisterReceiver(scanBroadcastReceiver);

    }



    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_root, menu);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer. Any other item
        // falls through to the base class.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The checks run in order: an open drawer is closed first. Otherwise a fragment
        // implementing OnBackPressedListener gets the press and returns true to consume it.
        // Otherwise default handling pops the back stack or finishes.
        Fragment fragment = getCurrentFragment();
        if (mLayout.isDrawerOpen(mDrawerList)) {
            mLayout.closeDrawer(mDrawerList);
        } else if (fragment != null && OnBackPressedListener.class.isInstance(fragment)) {
            final boolean consumed = ((OnBackPressedListener)fragment).onBackPressed();
            if (!consumed) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    /**
     * Passing false hides the drawer icon on the action bar so the home button no longer shows the
     * drawer indicator.
     */
    public void setDrawerIconState(Boolean state) {
        mDrawerToggle.setDrawerIndicatorEnabled(state);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // fragmentClass holds a name produced by Class.getName, so Class.forName can resolve it.
        // newInstance needs an accessible no-argument constructor. On any exception the error is
        // logged and the drawer stays open.
        final DrawerItem item = mAdapter.getItem(position);

        Fragment fragment;
        try {
            fragment = (Fragment) (Class.forName(item.fragmentClass).newInstance());
        } catch (Exception e) {
            QLog.e("Invalid fragment class: " + item.fragmentClass);
            return;
        }

        // The two-argument overload adds the transaction to the back stack, so Back returns to the
        // previous fragment.
        loadContentFragment(this,fragment);

        mLayout.closeDrawer(mDrawerList);
    }

    private Fragment getCurrentFragment() {
        return getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    public static void loadContentFragment(FragmentActivity activity, Fragment fragment) {
        loadContentFragment(activity, fragment,true);
    }

    /**
     * The fragment replaces whatever occupies content_frame. commitAllowingStateLoss lets the
     * commit run even after state is saved, for example from a broadcast, without throwing. The
     * transaction is lost if the activity is later restored from that state. Enabling the
     * fragment's options menu and invalidating it lets the fragment add its own menu items.
     */
    public static void loadContentFragment(FragmentActivity activity, Fragment fragment, boolean addToBackStack) {
        final FragmentManager fm = activity.getSupportFragmentManager();

        final FragmentTransaction ft = fm.beginTransaction()
                .replace(R.id.content_frame, fragment);

        if (addToBackStack) {
            // Every drawer-driven entry shares the name "drawerItem".
            ft.addToBackStack("drawerItem");
        }

        ft.commitAllowingStateLoss();

        fragment.setHasOptionsMenu(true);
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Both onDrawerSlide and onDrawerStateChanged are overridden without calling super, so the
     * base class's handling for those events does not run. Open and close swap the action-bar
     * title.
     */
    private class DrawerToggle extends ActionBarDrawerToggle {
        private DrawerToggle(Activity activity, DrawerLayout drawerLayout,
                             int drawerImageRes, int openDrawerContentDescRes,
                             int closeDrawerContentDescRes) {
            super(activity, drawerLayout, drawerImageRes, openDrawerContentDescRes, closeDrawerContentDescRes);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            // empty
        }

        @Override
        public void onDrawerOpened(View drawerView) {
            super.onDrawerOpened(drawerView);
            mActionBar.setTitle(mDrawerTitle);
        }

        @Override
        public void onDrawerClosed(View view) {
            super.onDrawerClosed(view);
            mActionBar.setTitle(mTitle);
        }

        @Override
        public void onDrawerStateChanged(int newState) {
            // empty
        }
    }

    private class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

        private final Context context;

        private final LayoutInflater mLayoutInflater;

        private DrawerListAdapter(Context context, int resource) {
            super(context, resource);
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        /**
         * This uses the ViewHolder pattern: a new row is inflated once and its child views are
         * cached in the tag. Recycled rows reuse those lookups and only rebind the title and icon.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final DrawerItem item = getItem(position);

            final ViewHolder holder;
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_drawer, parent, false);
                holder = new ViewHolder();
                assert convertView != null;
                holder.title = (TextView) convertView.findViewById(R.id.title);
                holder.img = (ImageView) convertView.findViewById(R.id.img);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.title.setText(item.name);
            holder.img.setImageResource(item.imgResource);

            return convertView;
        }


        private class ViewHolder {
            ImageView img;
            TextView title;
        }
    }

    /**
     * Each entry stores the fragment's class name rather than an instance, so a new fragment is
     * created on every tap.
     */
    private class DrawerItem {

        String fragmentClass;
        String name;
        int imgResource;

        private DrawerItem(String fragmentClass, String name, int imgResource) {
            this.fragmentClass = fragmentClass;
            this.name = name;
            this.imgResource = imgResource;
        }
    }

    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Finishing and restarting with the same intent rebuilds the activity, so onCreate
            // re-reads the config flags and rebuilds the drawer. The fade animations replace the
            // default transition.
            RootActivity.this.finish();

            RootActivity.this.startActivity(RootActivity.this.getIntent());
            RootActivity.this.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }

    }
}
