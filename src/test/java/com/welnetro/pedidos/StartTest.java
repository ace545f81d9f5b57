package com.welnetro.pedidos;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.ui.DashboardFragment;
import com.welnetro.pedidos.ui.DispatchBarcodeFragment;
import com.welnetro.pedidos.ui.NewClientFragment;
import com.welnetro.pedidos.ui.OrderCreationFragment;
import com.welnetro.pedidos.ui.RootActivity;
import com.welnetro.pedidos.ui.VisitFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app's screens end to end under Robolectric, with a local back end from the StandIn
 * rule. It covers the start through the disclaimer and first download, the navigation drawer,
 * going offline and back online, a server error, the ui_config blocks that change the drawer, back
 * navigation, the hardware scanner broadcast and a config change. Robolectric doesn't run started
 * services by itself, so tests call runStartedServices where a device would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Arranca WimActivity, acepta el aviso, deja correr la primera descarga y devuelve la
     * RootActivity que WimActivity abre.
     */
    public static ActivityController<RootActivity> startApp() throws Exception {
        // setup() takes WimActivity to resumed, and by then the disclaimer dialog is already
        // showing.
        ActivityController<WimActivity> wim = Robolectric.buildActivity(WimActivity.class).setup();
        AlertDialog disclaimer = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading bar is visible right after accepting, before any service has run.
        assertEquals(View.VISIBLE, wim.get().findViewById(R.id.loading_bar).getVisibility());
        StandIn.runStartedServices();
        Intent next = shadowOf(wim.get()).getNextStartedActivity();
        assertEquals(RootActivity.class.getName(), next.getComponent().getClassName());
        // Once the download has run and RootActivity has been started, WimActivity must have
        // finished.
        assertTrue(wim.get().isFinishing());
        ActivityController<RootActivity> root = Robolectric.buildActivity(RootActivity.class, next).setup();
        // The services started by RootActivity's setup run here, so callers get a main screen
        // whose startup services have already run.
        StandIn.runStartedServices();
        return root;
    }

    /** Los textos de una vista y sus hijas, cada uno seguido de ";". */
    public static String texts(View view) {
        // A TextView returns its text even when it is empty, so an empty text still adds a lone
        // ";". Any other view that isn't a group adds nothing, and hidden views are included.
        if (view instanceof TextView) {
            return ((TextView) view).getText() + ";";
        }
        StringBuilder b = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            b.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return b.toString();
    }

    /**
     * The screen is whichever fragment content_frame holds; it is null before any fragment has
     * been placed.
     */
    public static Fragment currentScreen(RootActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void startsToItsDisclaimerThenEachDrawerScreenOpens() throws Exception {
        RootActivity root = startApp().get();
        assertTrue(currentScreen(root) instanceof DashboardFragment);

        // Drawer position i maps to screens[i]. Clicking a position and idling commits the
        // fragment change, after which the frame holds that screen with its view created.
        ListView drawer = (ListView) root.findViewById(R.id.left_drawer);
        Class<?>[] screens = {DashboardFragment.class, VisitFragment.class, OrderCreationFragment.class,
                NewClientFragment.class};
        assertEquals(screens.length, drawer.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++) {
            // With a null view, the click passes i as both the position and the id.
            drawer.performItemClick(null, i, i);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(currentScreen(root).getView());
            assertEquals(screens[i], currentScreen(root).getClass());
        }
    }

    @Test
    public void cancelOnTheDisclaimerClosesTheApp() {
        // Cancelling must finish the activity without recording acceptance, so the saved
        // disclaimer_accepted flag reads false.
        WimActivity wim = Robolectric.buildActivity(WimActivity.class).setup().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(wim.isFinishing());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(wim)
                .getBoolean("disclaimer_accepted", false));
    }

    /**
     * Sets the active network on the shadowed ConnectivityManager and then sends the sticky
     * connectivity broadcast a device would send. That way a direct query and a registered
     * receiver both see the same state, and idling delivers the broadcast.
     */
    private static void setNetwork(boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected
                        ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, connected
                        ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(info);
        context.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void offlineShowsTheMessageAndRetriesWhenTheConnectionComesBack() throws Exception {
        setNetwork(false);
        // Marking the disclaimer accepted beforehand means no dialog appears, so the offline
        // message is the first thing the start screen shows.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("disclaimer_accepted", true).commit();
        ActivityController<WimActivity> wim = Robolectric.buildActivity(WimActivity.class).setup();
        assertEquals(View.VISIBLE, wim.get().findViewById(R.id.you_are_offline_message).getVisibility());
        assertEquals(View.GONE, wim.get().findViewById(R.id.loading_bar).getVisibility());
        // While there is no connection, no download service has been started.
        assertNull(shadowOf(wim.get()).getNextStartedService());

        // The connectivity broadcast alone hides the message, shows the loading bar and starts the
        // download, which then leads on to RootActivity.
        setNetwork(true);
        assertEquals(View.GONE, wim.get().findViewById(R.id.you_are_offline_message).getVisibility());
        assertEquals(View.VISIBLE, wim.get().findViewById(R.id.loading_bar).getVisibility());
        StandIn.runStartedServices();
        assertEquals(RootActivity.class.getName(),
                shadowOf(wim.get()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverErrorShowsAToast() throws Exception {
        // The stand-in answers with an error when its data is gone
        Files.write(new File(standIn.dir, "data.json").toPath(), "{}".getBytes());
        ActivityController<WimActivity> wim = Robolectric.buildActivity(WimActivity.class).setup();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        StandIn.runStartedServices();
        // The failed download ends with the unexpected_server_error toast, hides the loading bar
        // and starts no activity.
        assertEquals(wim.get().getString(R.string.unexpected_server_error), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, wim.get().findViewById(R.id.loading_bar).getVisibility());
        assertNull(shadowOf(wim.get()).getNextStartedActivity());
    }

    @Test
    public void theOtherUiConfigBlocksOpenOnTheRoute() {
        Context context = RuntimeEnvironment.getApplication();
        // Each block is enabled on its own through ui_config, a JSON object keyed by block name;
        // for example, control_entregas gives {"control_entregas":{"habilitado":true}}. A
        // RootActivity built directly, without going through WimActivity, must then open on
        // VisitFragment instead of the dashboard.
        for (String block : new String[]{"control_entregas", "alta_clientes", "despacho_directo"}) {
            // commit() writes synchronously, so the value is stored before RootActivity reads it.
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("ui_config", "{\"" + block + "\":{\"habilitado\":true}}").commit();
            RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
            ListView drawer = (ListView) root.findViewById(R.id.left_drawer);
            // Con alta de clientes, también la pantalla de cliente nuevo
            assertEquals(block, block.equals("alta_clientes") ? 2 : 1, drawer.getAdapter().getCount());
            assertTrue(block, currentScreen(root) instanceof VisitFragment);
        }
    }

    @Test
    public void backConfigChangeAndTheHardwareScanner() throws Exception {
        ActivityController<RootActivity> controller = startApp();
        RootActivity root = controller.get();
        ListView drawer = (ListView) root.findViewById(R.id.left_drawer);
        // Position 2 is OrderCreationFragment in the default drawer, and pressing back from it
        // must lead to the dashboard.
        drawer.performItemClick(null, 2, 2);
        shadowOf(Looper.getMainLooper()).idle();
        root.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentScreen(root) instanceof DashboardFragment);

        // The scanner sends a global broadcast, not a local one. It opens DispatchBarcodeFragment
        // with the scanned code in its barcode argument.
        root.sendBroadcast(new Intent("com.zkc.scancode").putExtra("code", "7791234"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(currentScreen(root) instanceof DispatchBarcodeFragment);
        assertEquals("7791234", currentScreen(root).getArguments().getString("barcode"));

        // A local CONFIG_CHANGED_INTENT makes RootActivity finish itself and start a new
        // RootActivity.
        LocalBroadcastManager.getInstance(root)
                .sendBroadcast(new Intent(UpdateDataService.CONFIG_CHANGED_INTENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(root.isFinishing());
        assertEquals(RootActivity.class.getName(),
                shadowOf(root).getNextStartedActivity().getComponent().getClassName());
    }
}
