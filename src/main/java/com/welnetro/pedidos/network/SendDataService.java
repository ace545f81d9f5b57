package com.welnetro.pedidos.network;

import android.app.IntentService;
import android.content.Intent;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.util.UtilParse;

import java.io.IOException;
import java.text.ParseException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sube al servidor lo que la base local tiene sin enviar o borrado (pedidos, clientes nuevos,
 * puntos de visita entregados) en un solo POST, y pasa cada respuesta a su
 * UtilParse.parse*Response.
 * Con el extra CLIENT_ID (id de servidor del cliente, desde ClientDetailFragment) pide además los
 * pedidos cerrados de ese cliente para su historial.
 */
public class SendDataService extends IntentService {

    public SendDataService() {
        super("SendDataService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DatabaseHandler db = DatabaseHandler.getInstance(this);
        List<Order> orders = db.getUnsentOrders();
        List<Order> deletedOrders = db.getDeletedOrders();
        List<Client> localClients = db.getLocalClients();
        List<Client> deletedClients = db.getDeletedClients();
        List<Visit.Point> visitPoints = db.getUnsentVisitPoints();
        long clientId = intent.getLongExtra("CLIENT_ID", 0);
        try {
            JSONObject body = new JSONObject();
            JSONArray array = new JSONArray();
            for (Order order : orders) {
                array.put(order.getJSON());
            }
            putIfAny(body, "orders", array);
            array = new JSONArray();
            for (Order order : deletedOrders) {
                array.put(new JSONObject().put("id", order.getServerId())
                        .put("lid", order.getId()));
            }
            putIfAny(body, "deleted_orders", array);
            array = new JSONArray();
            for (Client client : localClients) {
                array.put(client.getJSON());
            }
            putIfAny(body, "clients", array);
            array = new JSONArray();
            for (Client client : deletedClients) {
                array.put(client.getServerId());
            }
            putIfAny(body, "deleted_clients", array);
            array = new JSONArray();
            for (Visit.Point point : visitPoints) {
                array.put(point.getJSON());
            }
            putIfAny(body, "visit_points", array);
            if (clientId > 0) {
                body.put("closed_orders", clientId);
            }
            if (body.length() == 0) {
                QLog.d("Nothing to send");
                return;
            }

            JSONObject response = UpdateDataService.post(this, body);
            if (!"1".equals(response.optString("result"))) {
                QLog.e("Server error: " + response.optString("error"));
                return;
            }
            if (body.has("orders")) {
                UtilParse.parseOrdersResponse(this, orders, response.optJSONArray("orders"));
            }
            if (body.has("deleted_orders")) {
                UtilParse.parseDeletedOrdersResponse(this, deletedOrders,
                        response.optJSONArray("deleted_orders"));
            }
            if (body.has("clients")) {
                UtilParse.parseClientsResponse(this, localClients,
                        response.optJSONArray("clients"));
            }
            if (body.has("deleted_clients")) {
                UtilParse.parseDeletedClientsResponse(this, deletedClients,
                        response.optJSONArray("deleted_clients"));
            }
            if (body.has("visit_points")) {
                UtilParse.parseVisitPointsResponse(this, response.optJSONArray("visit_points"));
            }
            if (clientId > 0) {
                UtilParse.parseClosedOrders(this, response.optJSONArray("closed_orders"));
            }
            if (body.has("orders") || body.has("deleted_clients") || clientId > 0) {
                // Las pantallas se recargan con los ids de servidor y los pedidos recibidos, así
                // un pedido editado después no vuelve a subir como nuevo, y sin los clientes borrados
                UpdateDataService.sendUpdateBroadcast(this);
            }
        } catch (IOException | JSONException | ParseException e) {
            // Lo no confirmado queda sin enviar para el próximo intento
            QLog.e("Could not send the data: " + e);
        }
    }

    private static void putIfAny(JSONObject body, String key, JSONArray array)
            throws JSONException {
        if (array.length() > 0) {
            body.put(key, array);
        }
    }
}
