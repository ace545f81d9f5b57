package com.welnetro.pedidos;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.ui.RootActivity;
import com.welnetro.pedidos.util.UtilFunctions;

public class WimActivity extends ActionBarActivity {
    /**
     * Dialogo mostrado cuando el usuario mustra el disclaimer
     */
    private AlertDialog disclaimerDialog;
    /**
     * Receptor para la actualizacion de datos desde el servidor
     */
    private DataUpdateReceiver dataUpdateReceiver;
    private ConnectionChangeReceiver connectionChangeReceiver;
    private Boolean lastNetworkState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wim);

        ActionBar actionBar = getSupportActionBar();
        actionBar.hide();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_wim, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerReceivers();
        checkCanUseApp();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceivers();
        if (disclaimerDialog != null) {
            disclaimerDialog.dismiss();
        }
    }

    /**
     * The steps run in order: first the disclaimer, then the UI config, which is downloaded when
     * there is a network, and finally the main screen.
     */
    private void checkCanUseApp() {
        Boolean disclaimerAccepted = checkDisclaimer();
        Boolean uiConfigSet = checkHasConfig();
        if (!disclaimerAccepted) {
            showDisclaimer();
        } else if (!uiConfigSet) {
            // This call also shows or hides the offline message as a side effect.
            Boolean networkAvailable = isNetworkAvailable();
            if(networkAvailable){
                startService(new Intent(this, UpdateDataService.class));
                showSpinner(true);
            }
            // Hides the spinner when there is no network, so the screen waits for the connectivity
            // receiver to retry.
            showSpinner(networkAvailable);
        } else {
            startActivity(new Intent(this, RootActivity.class));
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            finish();
        }
    }

    /**
     * Checa se ha aceptado el disclaimer
     *
     * @return True or False
     */
    private boolean checkDisclaimer() {
        //Checar se se lea el disclaimer
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean("disclaimer_accepted", false);
    }

    /**
     * Checa si ya tiene una configuracion previa establecida
     *
     * @return True or False
     */
    private boolean checkHasConfig() {
        //Checar si already se ha establecido una configuracion previa
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty or missing "ui_config" counts as no configuration.
        return !preferences.getString("ui_config", "").equals("");
    }

    private void showSpinner(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        findViewById(R.id.loading_bar).setVisibility(visibility);
    }

    /**
     * Muestra el disclaimer si no se esta mostrando ya
     */
    private void showDisclaimer() {
        // The check prevents stacked dialogs, because checkCanUseApp can run again from onResume
        // or from a receiver.
        if (disclaimerDialog == null || !disclaimerDialog.isShowing()) {
            //No se esta mostrando, se muestra el dialogo
            final SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();

            disclaimerDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.disclaimer_title)
                    .setMessage(R.string.disclaimer)
                    .setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // apply writes the value in the background, but the in-memory value is
                            // already updated, so the checkCanUseApp call that follows sees it as
                            // accepted.
                            editor.putBoolean("disclaimer_accepted", true).apply();
                            checkCanUseApp();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(R.drawable.ic_action_warning)
                    .show();
        }
    }

    /**
     * Broadcast receiver para actualizacion de datos desde el servidor
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(UpdateDataService.UPDATED_DATA_SERVER_ERROR)){
                handleServerError();
            }
            else{
                // A successful update and a generic error both lead to checking again, which can
                // start another download.
                checkCanUseApp();
            }
        }
    }

    /**
     * Registra los receptores de actualizacion de datos y de cambios de conexion
     */
    private void registerReceivers() {
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        //Se registra el broadcast receiver para cuando se termina de
        //actualizar los datos
        IntentFilter filter = new IntentFilter();
        filter.addAction(UpdateDataService.UPDATED_DATA_INTENT);
        filter.addAction(UpdateDataService.UPDATED_DATA_ERROR);
        filter.addAction(UpdateDataService.UPDATED_DATA_SERVER_ERROR);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(dataUpdateReceiver, filter);

        if (connectionChangeReceiver == null) {
            connectionChangeReceiver = new ConnectionChangeReceiver();
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // A sticky CONNECTIVITY_ACTION is delivered at registration, which sets lastNetworkState
        // without triggering a check.
        registerReceiver(connectionChangeReceiver, intentFilter);
    }

    /**
     * Se da de baja los eventos cuando ya no son mas necesarios
     */
    private void unregisterReceivers() {
        if (dataUpdateReceiver != null) {
            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
            localBroadcastManager.unregisterReceiver(dataUpdateReceiver);
        }
        if(connectionChangeReceiver != null){
            unregisterReceiver(connectionChangeReceiver);
        }
    }

    public class ConnectionChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            Boolean isConnected = networkInfo.isConnected();
            // Only a real change of state from a known previous value triggers a new check. The
            // comparison unboxes the values, so it compares the booleans rather than the objects.
            if (lastNetworkState != null && lastNetworkState != isConnected) {
                checkCanUseApp();
            }
            lastNetworkState = isConnected;
        }
    }

    /**
     * Indica si la aplicacion tiene conexion de red, tambien si no la tiene
     * muestra el mensaje de 'Estas oflinan'
     *
     * @return True or False
     */
    private boolean isNetworkAvailable() {
        Boolean isNetworkAvailable = UtilFunctions.isNetworkAvailable(this);
        showOfflineMessage(!isNetworkAvailable);
        return isNetworkAvailable;
    }

    /**
     * Muestra el mensaje y color de que el usuario se encuentra oflinan
     *
     * @param visible True/False: Visible/No visible
     */
    private void showOfflineMessage(Boolean visible) {
        View offlineMessage = findViewById(R.id.you_are_offline_message);
        offlineMessage.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void handleServerError() {
        showSpinner(false);
        Toast.makeText(this, R.string.unexpected_server_error, Toast.LENGTH_SHORT).show();
    }
}
