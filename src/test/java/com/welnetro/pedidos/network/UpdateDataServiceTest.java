/*
 * Runs the data download service on the test thread against StandIn and checks which local
 * broadcasts it sends and what it stores. A receiver registered before each test records the
 * action of every broadcast in the order it arrives, so each test compares the whole sequence. On
 * success that is a config change followed by a data update. Unusable server data gives a single
 * server-error action, and a server that does not answer gives a single error action.
 */
package com.welnetro.pedidos.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.util.UtilFunctions;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateDataServiceTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Context context;
    /**
     * Actions in delivery order. JUnit builds a new instance for each test, so every test starts
     * with an empty list.
     */
    private final List<String> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        filter.addAction(UpdateDataService.UPDATED_DATA_INTENT);
        filter.addAction(UpdateDataService.CONFIG_CHANGED_INTENT);
        filter.addAction(UpdateDataService.UPDATED_DATA_SERVER_ERROR);
        filter.addAction(UpdateDataService.UPDATED_DATA_ERROR);
        // Registered on LocalBroadcastManager, so it sees only broadcasts sent through that
        // manager inside the app process.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, filter);
    }

    private void download() {
        Intent intent = new Intent(context, UpdateDataService.class);
        Robolectric.buildIntentService(UpdateDataService.class, intent).create().get()
                .onHandleIntent(intent);
        // LocalBroadcastManager hands broadcasts to receivers through the main looper, so without
        // idling here, received would still be empty when the assertions run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void downloadFillsTheDatabaseAndNotifies() {
        download();

        // The order matters: the config change is announced before the data update.
        assertEquals(Arrays.asList(UpdateDataService.CONFIG_CHANGED_INTENT,
                UpdateDataService.UPDATED_DATA_INTENT), received);
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        assertTrue(UtilFunctions.hasConfigParam(context, "toma_pedidos"));
        assertFalse(db.getClients().isEmpty());
        assertTrue(db.getCurrentVisit().getPointCount() > 0);
        assertFalse(db.getOrders().isEmpty());
        assertFalse(db.getProducts(0, 0).isEmpty());
        assertFalse(db.getProductFamilies().isEmpty());
        assertFalse(db.getPriceLists().isEmpty());
        assertNotNull(db.getStat("extern_sales_pos", new Date()));
        assertNotNull(db.getStage(1));
        assertFalse(db.getDispatchStatusList().isEmpty());
        assertFalse(db.getDispatchPaymentMethodList().isEmpty());
        // The reasons for not buying are kept as a string array in the default shared preferences,
        // not in the database.
        assertFalse(UtilFunctions.getStringArrayPref(PreferenceManager
                .getDefaultSharedPreferences(context), "reasons_for_not_buying").isEmpty());
    }

    @Test
    public void serverErrorIsBroadcast() throws Exception {
        // The stand-in re-reads its data on each request; without it, it answers with an error
        Files.write(new File(standIn.dir, "data.json").toPath(), "{}".getBytes());
        download();
        assertEquals(Collections.singletonList(UpdateDataService.UPDATED_DATA_SERVER_ERROR),
                received);
    }

    @Test
    public void unreachableServerIsBroadcast() throws Exception {
        // StandIn.freePort gives a port that nothing listens on. The connection fails before any
        // HTTP exchange, so the service reports the generic error rather than the server error.
        System.setProperty("pedidos.server", "http://127.0.0.1:" + StandIn.freePort() + "/");
        download();
        assertEquals(Collections.singletonList(UpdateDataService.UPDATED_DATA_ERROR), received);
    }
}
