package com.welnetro.pedidos;

import android.content.Context;

import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.PriceList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Checks ShoppingList, the shared order being built, and the notifications it sends. setUp clears
 * the singletons so each test gets a fresh instance. It then registers a listener that records
 * every order passed to onShoppingListChange, so tests can count the notifications and inspect
 * them in order.
 */
@RunWith(RobolectricTestRunner.class)
public class ShoppingListTest {

    private Context context;
    private ShoppingList list;
    private final List<Order> notified = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        Singletons.reset();
        context = RuntimeEnvironment.getApplication();
        list = ShoppingList.getInstance(context);
        list.addListener(new ShoppingList.ShoppingListListener() {
            @Override
            public void onShoppingListChange(Order order, Context sender) {
                notified.add(order);
            }
        });
    }

    @Test
    public void addUpdateAndCopyNotifyTheListeners() {
        assertTrue(list.isEmpty());
        // addItem notifies once, and the explicit update after the item is edited in place
        // notifies again. That gives 2 entries, the second already showing quantity 4.
        list.addItem(new Order.Item(7, 2, 1.5), context);
        assertFalse(list.isEmpty());
        list.getOrder().getItem(0).setQuantity(4);
        list.update(context);
        assertEquals(2, notified.size());
        assertEquals(4, notified.get(1).getItem(0).getQuantity());

        Order saved = new Order(9);
        saved.addItem(new Order.Item(8, 1, 3.0));
        DatabaseHandler.getInstance(context).addOrder(saved);
        // copyOrder loads a saved order from the database. The copy keeps the client and the items
        // but has id 0, and the listener receives that same object as its third notification.
        list.copyOrder(saved.getId(), context);
        Order copy = list.getOrder();
        assertEquals(9, copy.getClientId());
        assertEquals(1, copy.getItemsCount());
        assertEquals(0, copy.getId());
        assertSame(copy, notified.get(2));
    }

    @Test
    public void cleanOrderDropsThePriceList() {
        // The list is given a price list and an item so that cleanOrder can be seen emptying the
        // items and clearing the price list together.
        list.setPriceList(new PriceList(1, "L1", "Lista 1"), context);
        list.addItem(new Order.Item(7, 2, 1.5), context);
        list.cleanOrder(context);
        assertTrue(list.isEmpty());
        assertNull(list.getPriceList());
    }
}
