package com.welnetro.pedidos.util;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.network.SendDataService;
import com.welnetro.pedidos.network.SendPhotoService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

public class UtilData {

    /**
     * Obtiene la URL correcta para el logo del cliente.
     * @param client Objeto Client correspondiente.
     * @return String representando la URL para el logo, o null si no tiene logo.
     */
    @Nullable
    public static String getClientImageUrl(Client client) {
        String logoUrl = client.getLogo();
        if (logoUrl != null && !logoUrl.isEmpty()) {
            // The stored logo value is treated as a file name under this base path; null or empty
            // means no logo, and the caller gets null.
            return UtilFunctions.getServerUrl("https://saas.example/") + "img/" + logoUrl;
        }
        return null;
    }

    /**
     * Obtiene el recurso drawable con el logo correspondiente para el cliente.
     * TODO Implementar.
     * @param client Objeto representando el cliente.
     * @return ID del recurso drawable por defecto.
     */
    public static int getClientImageResource(Client client) {
        return R.drawable.ic_launcher;
    }

    /**
     * Guarda un cliente en la base de datos local y dispara el servicio de envío de datos.
     * @param client Objeto Client que debe almacenarse en la base de datos.
     */
    public static void saveClient(Client client, Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.addClient(client);
        // The record is stored first so that the send service, started right after, can pick it up
        // from the database.
        context.startService(new Intent(context, SendDataService.class));
    }

    /**
     * Marca un item de tipo Dispatch como despachado guardando sus datos, esto incluye:
     * Items entregados, método de pago, estado de entrega, comentario y firma.
     * Los datos se toman del singleton Dispatch.
     */
    public static void saveDispatch(Context context) {
        Dispatch dispatch = Dispatch.getInstance();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        LatLng lastLoc = UtilLocation.getLastPosition(context);
        Date now = new Date();
        // Every row written below is keyed by this visit point id, so the dispatch singleton must
        // already hold the right visit point before this is called.
        long id = dispatch.getVisitPointId();
        // Date and position are set on the singleton itself, so they stay visible to later readers
        // of Dispatch.getInstance().
        dispatch.setDate(now);
        dispatch.setLatLng(lastLoc);
        // A missing status or payment method is stored as id 0.
        long status_id = 0;
        if (dispatch.getStatus() != null) {
            status_id = dispatch.getStatus().getId();
        }
        long paymenth_method_id = 0;
        if (dispatch.getPaymentMethod() != null) {
            paymenth_method_id = dispatch.getPaymentMethod().getId();
        }
        String photoPath = dispatch.getPhotoPath();
        // An empty path means no photo was taken. The path must not be null, since equals is
        // called on it directly.
        if (!photoPath.equals("")) {
            db.addPhoto(photoPath, "PHOTO", id);
        }
        String signaturePath = dispatch.getSignaturePath();
        if (!signaturePath.equals("")) {
            db.addPhoto(signaturePath, "SIGNATURE", id);
        }
        String comment = dispatch.getComment();
        String signatureName = dispatch.getSignatureName();
        String barcode = dispatch.getBarcode();
        int campo1 = dispatch.getCampo1();
        int campo2 = dispatch.getCampo2();
        int campo3 = dispatch.getCampo3();
        // The last known position can be null when none was ever recorded, and it is passed on as
        // is.
        db.updateVisitPointDispatch(id, status_id, paymenth_method_id, signatureName, comment, barcode,
                campo1, campo2, campo3, lastLoc);
        // This runs after the dispatch data is written, so the point is never marked visited
        // without its data.
        db.markServerVisitPointVisited(id);
        List<Dispatch.Item> items = dispatch.getItems();
        if (items != null) {
            db.updateOrderItems(items);
        }
        // Data and photos go through separate services. Both are started only after every local
        // write has finished.
        context.startService(new Intent(context, SendDataService.class));
        context.startService(new Intent(context, SendPhotoService.class));
    }

    /**
     * Retorna el total de ventas del día.
     * @return Suma de todas las ventas del día actual.
     */
    public static double getTodaySales(Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // The current date selects the period; which orders fall into "today" is decided by
        // getOrdersInPeriod.
        List<Order> todayOrders = db.getOrdersInPeriod(new Date()) ;
        double sum = 0.0;
        for (Order order : todayOrders) {
            sum += order.getTotalPrice();
        }
        return sum;
    }

    /**
     * Guarda un pedido basado en los productos cargados en la lista de compras (ShoppingList).
     * Los datos de la lista se limpian después de salvar el pedido.
     * El pedido quedará guardado con fecha y ubicación actuales.
     */
    public static void saveShoppingListOrder(Context context) {
        // An id of 0 makes the overloaded method take the branch that marks a visit by client
        // only.
        saveShoppingListOrder(context, 0);
    }

    /**
     * Guarda un pedido basado en los productos cargados en la lista de compras (ShoppingList)
     * para una determinada visita.
     * Los datos de la lista se limpian después de salvar el pedido.
     * El pedido quedará guardado con fecha y ubicación actuales.
     */
    public static void saveShoppingListOrder(Context context, long visitId) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        ShoppingList shopList = ShoppingList.getInstance(context);
        Order order = shopList.getOrder();
        LatLng pos = UtilLocation.getLastPosition(context);
        // The order starts unsent so that the send service will include it.
        order.setSent(false);
        order.setDate(new Date());
        order.setLatLng(pos);
        db.addOrder(order);
        // Only positive ids identify a specific visit; 0 or negative falls back to the
        // client-level mark.
        if(visitId>0) {
            db.markVisitPointVisited(order.getClientId(), visitId);
        } else {
            db.markVisitPointVisited(order.getClientId());
        }
        // The shopping list is cleaned only after the order is stored and the visit is marked, so
        // a failure before this point keeps the list.
        shopList.cleanOrder(context);
        Intent intent = new Intent(context, SendDataService.class);
        context.startService(intent);
    }

    /**
     * Elimina un pedido de la base de datos. Si el pedido tiene un id de servidor, se marca como
     * eliminado en el servidor, y si no, es eliminado localmente directamente.
     * Se pone cualquier cambio realizado a ser enviado al servidor.
     * @param order A eliminar.
     */
    public static void deleteOrder(Order order, Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // An order with a server id must stay as a deleted mark so the deletion can reach the
        // server. An order that never reached the server is simply removed.
        if (order.getServerId() > 0)
            db.markOrderDeleted(order.getId());
        else
            db.removeOrder(order.getId());
        context.startService(new Intent(context, SendDataService.class));
    }

    /**
     * Elimina multiples pedidos de la base de datos. Para cada uno, si tiene id de servidor, se
     * marca como eliminado, y sino es eliminado directamente.
     * Se pone cualquier cambio realizado a ser enviado al servidor.
     * @param orders Coleccion de pedidos a eliminar.
     */
    public static void deleteOrders(Collection<Order> orders, Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Long> toDelete = new ArrayList<>();
        List<Long> toRemove = new ArrayList<>();
        for (Order order : orders) {
            if (order.getServerId() > 0)
                toDelete.add(order.getId());
            else
                toRemove.add(order.getId());
        }
        // Both lists may be empty, for example when every order has a server id, and both calls
        // still run.
        db.markOrdersDeleted(toDelete);
        db.removeOrders(toRemove);
        context.startService(new Intent(context, SendDataService.class));
    }

    /**
     * Cierra un pedido en la base de datos.
     * Se pone cualquier cambio realizado a ser enviado al servidor.
     * @param order A cerrar.
     */
    public static void closeOrder(Order order, Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        db.closeOrder(order.getId());
        context.startService(new Intent(context, SendDataService.class));
    }

    /**
     * Cierra varios pedidos en la base de datos.
     * Se pone cualquier cambio realizado a ser enviado al servidor.
     * @param orders Coleccion de pedidos a cerrar.
     */
    public static void closeOrders(Collection<Order> orders, Context context) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Long> ids = new ArrayList<>();
        for (Order order : orders) {
            ids.add(order.getId());
        }
        db.closeOrders(ids);
        context.startService(new Intent(context, SendDataService.class));
    }

}
