package com.welnetro.pedidos.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.content.Intent;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.StandIn;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.util.UtilData;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs SendDataService against the local back end and checks what it writes back to the database.
 * Saving through UtilData starts the service; the test takes that intent from the application's
 * started-service queue and runs it directly through onHandleIntent. An intent carrying only a
 * CLIENT_ID extra instead fetches that client's orders. The StandIn rule clears the singletons
 * before setUp gets the handler.
 */
@RunWith(RobolectricTestRunner.class)
public class SendDataServiceTest {

    @Rule
    public StandIn standIn = new StandIn();

    private Context context;
    private DatabaseHandler db;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        db = DatabaseHandler.getInstance(context);
    }

    /**
     * Robolectric's builder calls onCreate, and onHandleIntent then runs on the test thread, so
     * send returns only once the work is done.
     */
    private void send(Intent intent) {
        Robolectric.buildIntentService(SendDataService.class, intent).create().get()
                .onHandleIntent(intent);
    }

    @Test
    public void savedOrderAndNewClientGetTheirServerIds() {
        ShoppingList list = ShoppingList.getInstance(context);
        Order order = list.getOrder();
        order.setClientId(1);
        list.addItem(new Order.Item(1, 2, 1850.0), context);
        // The order and the two new clients are all saved through UtilData, but only the first
        // started intent is run below, and that one run is expected to send all three.
        UtilData.saveShoppingListOrder(context);
        UtilData.saveClient(new Client("N001"), context);
        UtilData.saveClient(new Client("N002"), context);

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SendDataService.class.getName(), intent.getComponent().getClassName());
        final List<String> received = new ArrayList<>();
        // The receiver is registered before sending so it catches the UPDATED_DATA_INTENT
        // broadcasts; idling the main looper afterwards delivers them, and exactly two must
        // arrive.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        }, new IntentFilter(UpdateDataService.UPDATED_DATA_INTENT));
        send(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("the screens reload the clients' and the orders' server ids", 2, received.size());
        // After the run, the order is no longer unsent and has a server id, and no client is left
        // local-only, with both codes now carrying server ids.
        assertTrue(db.getUnsentOrders().isEmpty());
        assertTrue(db.getOrder(order.getId()).getServerId() > 0);
        assertTrue(db.getLocalClients().isEmpty());
        assertTrue(db.getClientByCode("N001").getServerId() > 0);
        assertTrue(db.getClientByCode("N002").getServerId() > 0);
    }

    @Test
    public void clientIdFetchesThatClientsOrders() {
        // Each test has a fresh database with nothing pending, so this run only brings client 1's
        // orders from the server into the database.
        Intent intent = new Intent(context, SendDataService.class).putExtra("CLIENT_ID", 1L);
        send(intent);

        assertFalse(db.getClientOrders(1).isEmpty());
    }
}
