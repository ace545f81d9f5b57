/*
 * Turns server JSON into local data and records what the server acknowledged. One group of methods
 * reconciles replies to uploads: returned ids are matched to the local orders, clients or visit
 * points, either by array position or by id membership. The other group reads compact
 * single-letter keys into model objects and passes the whole batch to the DatabaseHandler
 * singleton in a single call. Configuration and warehouse coordinates go to the default
 * SharedPreferences instead. The two static SimpleDateFormat fields are shared by every caller,
 * and only parseVisits and parseClosedOrders use them.
 */
package com.welnetro.pedidos.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.PriceList;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.data.ProductFamily;
import com.welnetro.pedidos.data.Stage;
import com.welnetro.pedidos.data.Visit;
import com.welnetro.pedidos.network.UpdateDataService;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parser of api objects.
 */
public class UtilParse {

    /**
     * Date-only pattern for the visit "d" field, interpreted in the device's default time zone;
     * parseVisits widens each parsed day to its start and end.
     */
    static final SimpleDateFormat dateFormat
            = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Full timestamp pattern for closed order dates, also parsed in the device's default time
     * zone.
     */
    static final SimpleDateFormat timestampFormat
            = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * The reply is an array of server ids matched by position: element i belongs to orders.get(i).
     * For example, sending three orders and getting [101, 102, 103] gives the first order server
     * id 101. If the counts differ, nothing is changed and the mismatch is only logged.
     */
    public static void parseOrdersResponse(Context context,
                                           List<Order> orders,
                                           JSONArray ordersResponse) throws JSONException {
        if (ordersResponse != null) {
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            int length = ordersResponse.length();
            // Positional matching is only meaningful when the counts agree, so any mismatch skips
            // the whole batch rather than pairing ids with the wrong orders.
            if (length != orders.size()) {
                QLog.e("The server responded with " + Integer.toString(length)
                        + " orderIds, expected " + Integer.toString(orders.size()));
            } else {
                for (int i = 0; i < length; i++) {
                    Order order = orders.get(i);
                    long orderId = ordersResponse.getLong(i);
                    order.setServerId(orderId);
                    order.setSent(true);
                }
                QLog.d("Marking the orders as sent");
                // Orders are persisted only after every id has been read; if getLong throws
                // partway through, the database is untouched, although earlier Order objects in
                // the list already carry the new id and sent flag.
                db.addOrders(orders);
            }
        } else {
            QLog.e("The server responded with NULL orders");
        }
    }

    /**
     * Removes the local orders whose id appears in the server's reply. Ids the server returns that
     * match no order in deletedOrders are ignored. For example, local ids 5 and 7 with a reply of
     * [7, 9] remove only 7.
     */
    public static void parseDeletedOrdersResponse(Context context,
                                                  List<Order> deletedOrders,
                                                  JSONArray deletedOrdersResponse) throws JSONException {
        if (deletedOrdersResponse != null) {

            DatabaseHandler db = DatabaseHandler.getInstance(context);
            List<Long> delOrderIds = new ArrayList<>();
            int length = deletedOrdersResponse.length();
            for (int i = 0; i < length; i++) {
                Long id = deletedOrdersResponse.getLong(i);
                delOrderIds.add(id);
            }

            List<Long> idsToDelete = new ArrayList<>();
            for (Order order : deletedOrders) {
                long id = order.getId();
                // The long is boxed to Long for contains, which compares by value; the lookup is a
                // linear scan, so the cost grows with both list sizes.
                if (delOrderIds.contains(id)) {
                    idsToDelete.add(id);
                }
            }

            // Skips the database call when nothing matched, including when the reply is an empty
            // array.
            if (!idsToDelete.isEmpty()) {
                QLog.d("Removing deleted orders");
                db.removeOrders(idsToDelete);
            }
        } else {
            QLog.e("The server responded with NULL deleted orders");
        }
    }

    /**
     * Same positional pairing as parseOrdersResponse, but each server id is written straight to
     * the database against the client's local id. When the counts match, a local
     * UPDATED_DATA_INTENT broadcast is sent afterwards so that listeners reload the new client
     * codes.
     */
    public static void parseClientsResponse(Context context,
                                            List<Client> localClients,
                                            JSONArray clientsResponse) throws JSONException {
        if (clientsResponse != null) {
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            int length = clientsResponse.length();
            // On a count mismatch, no client is updated and no broadcast is sent.
            if (length != localClients.size()) {
                QLog.e("The server responded with " + Integer.toString(length)
                        + " clientIds, expected " + Integer.toString(localClients.size()));
            } else {
                for (int i = 0; i < length; i++) {
                    Client client = localClients.get(i);
                    long clientServerId = clientsResponse.getLong(i);
                    db.updateClientServerId(client.getId(), clientServerId);
                }

                // Notify the new client codes
                LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
                lbm.sendBroadcast(new Intent(UpdateDataService.UPDATED_DATA_INTENT));
            }
        } else {
            QLog.e("The server responded with NULL clients");
        }
    }

    /**
     * Unlike orders, clients are matched by their server id, and those server ids are what is
     * passed to removeClients.
     */
    public static void parseDeletedClientsResponse(Context context,
                                                   List<Client> deletedClients,
                                                   JSONArray deletedClientsResponse) throws JSONException {
        if (deletedClientsResponse != null) {

            DatabaseHandler db = DatabaseHandler.getInstance(context);
            List<Long> delClientsIds = new ArrayList<>();
            int length = deletedClientsResponse.length();
            for (int i = 0; i < length; i++) {
                Long id = deletedClientsResponse.getLong(i);
                delClientsIds.add(id);
            }

            List<Long> idsToDelete = new ArrayList<>();
            for (Client client : deletedClients) {
                long id = client.getServerId();
                // Boxed comparison against the server-side list; a client whose server id is not
                // in the reply stays in the database.
                if (delClientsIds.contains(id)) {
                    idsToDelete.add(id);
                }
            }

            if (!idsToDelete.isEmpty()) {
                QLog.d("Removing deleted clients");
                db.removeClients(idsToDelete);
            }
        } else {
            QLog.e("The server responded with NULL deleted clients");
        }
    }

    /**
     * Each element is a visit point id that the server accepted, and each one is marked as sent
     * individually. A null reply is ignored without logging.
     */
    public static void parseVisitPointsResponse(Context context,
                                                JSONArray visitPointsResponse) throws JSONException {
        if (visitPointsResponse != null) {
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            int length = visitPointsResponse.length();
            for (int i = 0; i < length; i++) {
                long visitId = visitPointsResponse.getLong(i);
                db.markVisitPointSent(visitId);
            }
        }
    }

    /**
     * Stores the whole configuration object as text under "ui_config" and returns whether it
     * differed from what was stored. The comparison is on serialized text, not structure. On first
     * use the stored default is an empty string, so any configuration counts as changed.
     */
    public static boolean parseConfig(Context context, JSONObject configJSON)
            throws JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();

        String currentConfig = prefs.getString("ui_config", "");
        String newConfig = configJSON.toString();
        Boolean configChanged = !currentConfig.equals(newConfig);

        if (configChanged) {
            QLog.d("Adding config " + newConfig);
            editor.putString("ui_config", newConfig);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a read right after this call already sees the new value.
            editor.apply();
        } else {
            QLog.d("Config has not changed");
        }

        return configChanged;
    }

    /**
     * SharedPreferences has no double type, so each coordinate is stored as its raw IEEE bit
     * pattern in a long; readers must convert back with Double.longBitsToDouble. A missing "lat"
     * or "lng" throws before apply, so no key is written.
     */
    public static void parseUserLocation(Context context, JSONObject locationJSON)
            throws JSONException {
        if (locationJSON != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();

            // Store warehouse location
            double lat = locationJSON.getDouble("lat");
            double lng = locationJSON.getDouble("lng");
            editor.putLong("warehouse_latitude", Double.doubleToRawLongBits(lat));
            editor.putLong("warehouse_longitude", Double.doubleToRawLongBits(lng));

            // Set map center if it's empty
            if (UtilLocation.getLastPosition(context) == null) {
                // The warehouse becomes the map center only when UtilLocation has no last
                // position, so a center the user already has is left unchanged.
                editor.putLong("last_map_latitude", Double.doubleToRawLongBits(lat));
                editor.putLong("last_map_longitude", Double.doubleToRawLongBits(lng));
            }

            // A single apply writes the warehouse keys and, when present, the map-center keys
            // together.
            editor.apply();
        }
    }

    /**
     * A null array means the server has no clients, so all local clients are removed. Otherwise
     * keys c, id, r, la, lo and d are required, and a missing one aborts the whole batch before
     * addClients runs. Keys t, i, nt, cns and pl are optional.
     */
    public static void parseClients(Context context, JSONArray clientsJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        if (clientsJSON == null) {
            db.removeAllClients();
        } else {
            List<Client> clientsList = new ArrayList<>();
            for (int i = 0; i < clientsJSON.length(); i++) {
                JSONObject clientJSON = clientsJSON.getJSONObject(i);
                Client client = new Client(clientJSON.getString("c"));
                client.setServerId(clientJSON.getInt("id"));
                client.setName(clientJSON.getString("r"));
                client.setType(clientJSON.optString("t"));
                client.setLogo(clientJSON.optString("i"));

                String note = clientJSON.optString("nt");
                // optString gives "" for a missing key and the text "null" for a JSON null, so
                // both cases leave the note unset.
                if (!note.equals("") && !note.equals("null")) {
                    client.setNote(note);
                }

                String censed = clientJSON.optString("cns");
                // Same rule as the note: an absent or null censed timestamp is not set.
                if (!censed.equals("") && !censed.equals("null")) {
                    client.setCensedTimestamp(censed);
                }

                // The Address taken from the client is filled in place; it is not passed back
                // through a setter.
                Address address = client.getAddress();
                address.setLatitude(clientJSON.getDouble("la"));
                address.setLongitude(clientJSON.getDouble("lo"));
                address.setAddressLine(0, clientJSON.getString("d"));

                List<Long> priceLists = new ArrayList<>();
                // setPriceLists is called only when "pl" is present; otherwise the client keeps
                // the price lists it was constructed with.
                if (clientJSON.has("pl")) {
                    JSONArray priceListsArray = clientJSON.getJSONArray("pl");
                    int priceListsLength = priceListsArray.length();
                    for (int j = 0; j < priceListsLength; j++) {
                        priceLists.add(priceListsArray.getLong(j));
                    }
                    client.setPriceLists(priceLists);
                }

                clientsList.add(client);
            }
            QLog.d("Adding " + clientsList.size() + " clients");
            db.addClients(clientsList);
        }
    }

    /**
     * A null array removes all visits. Otherwise each visit is built from its date, id and point
     * list, keyed by id, so a repeated id keeps the last entry. Visits already stored locally then
     * pass their optimized flag, point done dates, dispatches and, if optimized, point order into
     * the new copies before everything is saved in one call.
     */
    public static void parseVisits(Context context, JSONArray visitsJSON) throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        if (visitsJSON == null) {
            db.removeAllVisits();
        } else {
            Map<Long, Visit> visitList = new HashMap<>();

            int visitsJsonLength = visitsJSON.length();
            for (int i = 0; i < visitsJsonLength; i++) {

                JSONObject visitObject = visitsJSON.getJSONObject(i);

                // Visit date
                Date visitDate;
                // A malformed date is rethrown as JSONException so that callers handle one
                // exception type; the offending text is not included in the message.
                try {
                    visitDate = dateFormat.parse(visitObject.getString("d"));
                } catch (ParseException e) {
                    throw new JSONException("Invalid date field");
                }
                Date visitStart = UtilDate.getStartOfDay(visitDate);
                Date visitEnd = UtilDate.getEndOfDay(visitDate);

                // Create visit
                long id = visitObject.getLong("id");
                Visit visit = new Visit(id, visitStart, visitEnd);

                // Add points to this visit
                JSONArray pointsJson = visitObject.getJSONArray("p");
                int pointsLength = pointsJson.length();
                List<Visit.Point> pointList = new ArrayList<>();
                for (int j = 0; j < pointsLength; j++) {
                    JSONObject pointObject = pointsJson.getJSONObject(j);
                    long clientId = pointObject.getLong("c");
                    long serverId = pointObject.getLong("id");
                    boolean sent = pointObject.getBoolean("sent");
                    // A point without "o" gets order 0.
                    int order = 0;
                    if (pointObject.has("o")) {
                        order = pointObject.getInt("o");
                    }
                    pointList.add(new Visit.Point(clientId, order, serverId, sent));
                }
                QLog.d("Adding " + pointList.size() + " visit points");
                // The point list is attached only after all points parse; a bad point throws and
                // discards the whole batch.
                visit.addPoints(pointList);

                // Putting the visit by its id means later duplicates overwrite earlier ones before
                // anything reaches the database.
                visitList.put(visit.getId(), visit);
            }

            // Update points data from the DB that is already loaded
            for (Map.Entry<Long, Visit> entry : visitList.entrySet()) {
                // Values the server does not send are copied from the stored visit so that
                // replacing it does not lose work recorded on the device. A visit that is new to
                // the device keeps only server data.
                Visit newVisit = entry.getValue();
                Visit currentVisit = db.getVisit(newVisit.getId());
                if (currentVisit != null) {

                    // Copy visit data
                    boolean isOptimized = currentVisit.isOptimized();
                    newVisit.setOptimized(isOptimized);

                    // Copy visit points done date, dispatch and order
                    List<Visit.Point> newVisitPoints = newVisit.getPoints();
                    List<Visit.Point> currentVisitPoints = currentVisit.getPoints();
                    for (Visit.Point newPoint : newVisitPoints) {
                        for (Visit.Point currentPoint : currentVisitPoints) {
                            // Points are paired by client id. If the stored visit has several
                            // points for the same client, the inner loop keeps going and the last
                            // match wins.
                            if (newPoint.getClientId() == currentPoint.getClientId()) {
                                newPoint.setDoneDate(currentPoint.getDoneDate());
                                newPoint.setDispatch(currentPoint.getDispatch());
                                // The local order replaces the server order only for optimized
                                // visits. For example, server order 2 with a local optimized order
                                // 5 keeps 5; without optimization it keeps 2.
                                if (isOptimized) {
                                    newPoint.setOrder(currentPoint.getOrder());
                                }
                            }
                        }
                    }
                }
            }

            // Add the visits fetched to the DB
            db.addVisits(visitList.values());
        }
    }

    /**
     * Builds server-side orders that are marked closed and sent and stores them in one call, even
     * when the array is null and the list is empty. Keys id, c, d and i are required. Missing "e"
     * and "cr" give 0, and missing "pl" also gives 0. Unlike parseVisits, a bad timestamp escapes
     * as ParseException.
     */
    public static void parseClosedOrders(Context context, JSONArray ordersJSON)
            throws JSONException, ParseException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);

        List<Order> orderList = new ArrayList<>();

        if (ordersJSON != null) {

            for (int i = 0; i < ordersJSON.length(); i++) {

                JSONObject orderJSON = ordersJSON.getJSONObject(i);
                Order order = new Order();
                order.setServerId(orderJSON.getLong("id"));
                order.setClientId(orderJSON.getLong("c"));
                order.setStageId(orderJSON.optLong("e", 0));
                order.setNote(orderJSON.optString("nt"));
                order.setPriceList(orderJSON.optLong("pl"));
                order.setVisitPointId(orderJSON.optLong("cr", 0));

                String date = orderJSON.getString("d");
                // getString returns the text "null" for a JSON null date, and such an order is
                // stamped with the current device time.
                if (date.equals("null")) {
                    order.setDate(new Date());
                } else {
                    // Note: this assumes that the server date already accounts for the local time zone
                    order.setDate(timestampFormat.parse(date));
                }
                order.setClosed(true);
                order.setSent(true);

                // Items are required; an empty "i" array yields an order with no items.
                JSONArray itemsJson = orderJSON.getJSONArray("i");
                List<Order.Item> itemList = parseOrderItems(itemsJson);
                order.addItems(itemList);

                orderList.add(order);
            }
        }

        QLog.d("Adding " + orderList.size() + " orders");
        db.addOrders(orderList);
    }

    /**
     * Keys id, d and c are required and are passed to the constructor in that order. Missing "f"
     * or "a" give null, a missing "r" gives false and a missing "fa" gives 0. A null array still
     * calls addProducts with an empty list.
     */
    public static void parseProducts(Context context, JSONArray productsJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Product> productsList = new ArrayList<>();
        if (productsJSON != null) {
            for (int i = 0; i < productsJSON.length(); i++) {
                JSONObject productJSON = productsJSON.getJSONObject(i);
                Product product = new Product(
                        productJSON.getLong("id"),
                        productJSON.getString("d"),
                        productJSON.getString("c")
                );
                // The explicit null fallback keeps a missing image distinct from the empty string
                // that plain optString would return.
                product.setImg(productJSON.optString("f", null));
                product.setGrouping(productJSON.optString("a", null));
                product.setReturnable(productJSON.optBoolean("r"));
                product.setIdFamily(productJSON.optLong("fa", 0));
                productsList.add(product);
            }
        }
        QLog.d("Adding " + productsList.size() + " products");
        db.addProducts(productsList);
    }

    /**
     * Every family needs id, a and n; one missing key aborts the whole batch. A null array passes
     * an empty list to the database.
     */
    public static void parseProductsFamilies(Context context, JSONArray productsFamiliesJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<ProductFamily> productsFamiliesList = new ArrayList<>();
        if (productsFamiliesJSON != null) {
            for (int i = 0; i < productsFamiliesJSON.length(); i++) {
                JSONObject productFamilyJSON = productsFamiliesJSON.getJSONObject(i);
                ProductFamily productFamily = new ProductFamily(
                        productFamilyJSON.getLong("id"),
                        productFamilyJSON.getString("a"),
                        productFamilyJSON.getString("n")
                );
                productsFamiliesList.add(productFamily);
            }
        }
        QLog.d("Adding " + productsFamiliesList.size() + " products families");
        db.addProductsFamilies(productsFamiliesList);
    }

    /**
     * Each list needs id, c and d plus a "p" array of items, each with a required id and price. A
     * null array stores an empty list.
     */
    public static void parsePriceLists(Context context, JSONArray priceListsJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<PriceList> priceLists = new ArrayList<>();
        if (priceListsJSON != null) {
            for (int i = 0; i < priceListsJSON.length(); i++) {
                JSONObject listJson = priceListsJSON.getJSONObject(i);
                PriceList list = new PriceList(
                        listJson.getLong("id"),
                        listJson.getString("c"),
                        listJson.getString("d")
                );
                JSONArray itemsArray = listJson.getJSONArray("p");
                // Items are added in array order; an empty "p" array gives a price list with no
                // items.
                for (int j = 0; j < itemsArray.length(); j++) {
                    JSONObject itemJSON = itemsArray.getJSONObject(j);
                    long itemId = itemJSON.getLong("id");
                    double price = itemJSON.getDouble("p");
                    PriceList.Item item = new PriceList.Item(itemId, price);
                    list.addItem(item);
                }
                priceLists.add(list);
            }
        }
        QLog.d("Adding " + priceLists.size() + " price lists");
        db.addPriceLists(priceLists);
    }

    /**
     * Every key in the object is stored as a separate stat with its value read as text, so numbers
     * are stored in string form. All entries share one timestamp taken before the loop. A null
     * object stores nothing.
     */
    public static void parseStats(Context context, JSONObject statsJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        if (statsJSON != null) {
            Date now = new Date();
            Iterator<String> it = statsJSON.keys();
            while (it.hasNext()) {
                String statCode = it.next();
                String statValue = statsJSON.getString(statCode);
                db.addStat(statCode, statValue, now);
            }
        }
    }

    /**
     * Each stage needs id and n. The list goes to addStages with true as its second argument, and
     * a null array passes an empty list.
     */
    public static void parseStages(Context context, JSONArray stagesJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Stage> stagesList = new ArrayList<>();
        if (stagesJSON != null) {
            for (int i = 0; i < stagesJSON.length(); i++) {
                JSONObject stageJSON = stagesJSON.getJSONObject(i);
                Stage stage = new Stage(
                        stageJSON.getLong("id"),
                        stageJSON.getString("n")
                );
                stagesList.add(stage);
            }
        }
        QLog.d("Adding " + stagesList.size() + " stages");
        db.addStages(stagesList, true);
    }

    /**
     * Every status needs id, n, n2 and the boolean pe; a missing or non-boolean pe aborts the
     * batch.
     */
    public static void parseDispatchStatuses(Context context, JSONArray dispatchStatusesJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Dispatch.Status> dispatchStatusesList = new ArrayList<>();
        if (dispatchStatusesJSON != null) {
            for (int i = 0; i < dispatchStatusesJSON.length(); i++) {
                JSONObject dispatchStatusJSON = dispatchStatusesJSON.getJSONObject(i);
                Dispatch.Status dispatchStatus = new Dispatch.Status(
                        dispatchStatusJSON.getLong("id"),
                        dispatchStatusJSON.getString("n"),
                        dispatchStatusJSON.getString("n2"),
                        dispatchStatusJSON.getBoolean("pe")
                );
                dispatchStatusesList.add(dispatchStatus);
            }
        }
        QLog.d("Adding " + dispatchStatusesList.size() + " dispatch statuses");
        db.addDispatchStatuses(dispatchStatusesList);
    }

    /**
     * Every method needs id and n; the list, which may be empty, is stored in one call.
     */
    public static void parsePaymentMethods(Context context, JSONArray paymentMethodsJSON)
            throws JSONException {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Dispatch.PaymentMethod> paymentMethodsList = new ArrayList<>();
        if (paymentMethodsJSON != null) {
            for (int i = 0; i < paymentMethodsJSON.length(); i++) {
                JSONObject paymentMethodJSON = paymentMethodsJSON.getJSONObject(i);
                long id = paymentMethodJSON.getLong("id");
                String name = paymentMethodJSON.getString("n");
                Dispatch.PaymentMethod paymentMethod = new Dispatch.PaymentMethod(id, name);
                paymentMethodsList.add(paymentMethod);
            }
        }
        QLog.d("Adding " + paymentMethodsList.size() + " payment methods");
        db.addPaymentMethods(paymentMethodsList);
    }

    /**
     * Each item requires id, q and p, and the first bad item throws before any list is returned.
     * getInt truncates a fractional quantity, so a q of 2.5 becomes 2.
     */
    private static List<Order.Item> parseOrderItems(JSONArray itemsJson) throws JSONException {
        List<Order.Item> itemList = new ArrayList<>();
        int itemsLength = itemsJson.length();
        for (int j = 0; j < itemsLength; j++) {
            JSONObject itemObject = itemsJson.getJSONObject(j);
            long productId = itemObject.getLong("id");
            int quantity = itemObject.getInt("q");
            double price = itemObject.getDouble("p");
            itemList.add(new Order.Item(productId, quantity, price));
        }
        return itemList;
    }

}
