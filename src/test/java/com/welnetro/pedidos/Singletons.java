package com.welnetro.pedidos;

import java.lang.reflect.Field;

/**
 * Robolectric gives every test a new application; the app's singletons are cleared before each
 * test so none of them keeps the previous one's database or state.
 */
public final class Singletons {

    public static void reset() throws Exception {
        clear(DatabaseHandler.class);
        clear(ShoppingList.class);
        clear(com.welnetro.pedidos.network.HttpQueueManager.class);
        // Its receivers would otherwise be the previous test's screens
        clear(android.support.v4.content.LocalBroadcastManager.class);
        clear(com.welnetro.pedidos.data.Dispatch.class);
    }

    private static void clear(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }
}
