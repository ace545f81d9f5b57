/*
 * Holds one order: the client id, price list, date, closed and sent flags, location, an optional
 * reason for not buying, a note and a list of product lines. Items are looked up, checked and
 * removed by product id or position, and getTotalPrice sums price times quantity. getJSON turns
 * the order and its items into a JSONObject with short keys and a nested "i" array, each entry
 * built by Item.getJSON. The local id is kept apart from serverId, and only serverId is written to
 * JSON.
 */
package com.welnetro.pedidos.data;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    private long id;
    private long serverId;
    private long clientId;
    private long priceList;

    private Date date;
    private boolean closed;
    private long stageId, visitPointId;

    private List<Item> items = new ArrayList<>();
    private LatLng latLng = null;

    private String reasonForNotBuying = null;
    private String note = null;
    private boolean sent;

    public Order() {
    }

    public Order(long clientId) {
        this.clientId = clientId;
    }

    /**
     * Only the client's id is kept; later changes to the Client object do not reach this order.
     */
    public Order(Client client) {
        this.clientId = client.getId();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public void setClient(Client client) {
        this.clientId = client.getId();
    }

    public long getClientId() {
        return clientId;
    }

    public void setClientId(long clientId) {
        this.clientId = clientId;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public boolean hasReasonForNotBuying() {
        // Any non-null string, the empty string included, counts as a reason.
        return null != reasonForNotBuying;
    }

    public String getReasonForNotBuying() {
        return reasonForNotBuying;
    }

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setReasonForNotBuying(String reasonForNotBuying) {
        this.reasonForNotBuying = reasonForNotBuying;
    }

    public void setPriceList(long priceList) {
        this.priceList = priceList;
    }

    public long getPriceList() {
        return priceList;
    }

    public void addItem(Item item) {

        items.add(item);
    }

    public void addItems(List<Item> items) {

        this.items.addAll(items);
    }

    public void setStageId(Long stage) {
        // The Long argument is unboxed into a long field, so passing null throws
        // NullPointerException; getStageId returns 0 when it was never set.
        this.stageId = stage;
    }

    public Long getStageId() {
        return stageId;
    }

    public void setVisitPointId(Long visitPointId) {
        this.visitPointId = visitPointId;
    }

    public Long getVisitPointId() {
        return visitPointId;
    }

    @Nullable
    public Item getItem(int pos) {

        // A pos at or past the end returns null; a negative pos makes ArrayList.get throw.
        return items.size() <= pos ? null : items.get(pos);
    }

    @Nullable
    public Item getItemByProductID(long productId) {
        for (Item item : items) {
            if (item.productId == productId) {
                return item;
            }
        }
        return null;
    }

    public List<Item> getItems() {
        return items;
    }

    public void removeItem(Item item) {

        // Item does not override equals, so only the same object is matched, and only its first
        // occurrence is removed.
        int pos = items.indexOf(item);

        if (pos > -1) {

            items.remove(pos);
        }
    }

    public void removeItem(int pos) {

        if (pos > -1) {

            items.remove(pos);
        }
    }

    public void cleanItems() {

        // Assigns a new list, so a list obtained earlier from getItems keeps the old items.
        items = new ArrayList<>();
    }

    public boolean hasProduct(long productId) {

        for (Item item : items) {

            if (item.getProductId() == productId) {
                return true;
            }

        }

        return false;
    }

    public int getItemsCount() {

        return items.size();
    }

    public double getTotalPrice() {
        double total = 0;

        for (Item item : items) {
            // The Double price is unboxed, so a null price throws NullPointerException; for
            // example, 3 units at 1.5 add 4.5.
            total += (item.getPrice() * item.getQuantity());
        }

        return total;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public boolean isSent() {
        return sent;
    }

    public void setSent(boolean sent) {
        this.sent = sent;
    }

    public JSONObject getJSON() {

        JSONObject JSONOrder = new JSONObject();
        JSONArray JSONItems = new JSONArray();
        // Uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {

            JSONOrder.put("id", serverId);
            JSONOrder.put("c", clientId);
            // The date must be set: SimpleDateFormat.format throws NullPointerException on null,
            // and the JSONException catch below does not handle it.
            JSONOrder.put("d", sdf.format(date));
            JSONOrder.put("cld", closed);
            // Null values remove the key in Android's JSONObject.put, so "rnb" and "note" are left
            // out when unset.
            JSONOrder.put("rnb", reasonForNotBuying);
            JSONOrder.put("note", note);
            JSONOrder.put("pl", priceList);

            // Without a location the "lat" and "lng" keys are left out entirely.
            if (latLng != null) {
                JSONOrder.put("lat", latLng.latitude);
                JSONOrder.put("lng", latLng.longitude);
            }

            // Items keep their list order in the "i" array.
            for (Item item : items) {
                JSONItems.put(item.getJSON());
            }

            JSONOrder.put("i", JSONItems);

        } catch (JSONException e) {

            // On a JSONException the partly filled object is still returned.
            e.printStackTrace();
        }

        return JSONOrder;
    }

    public static class Item {

        private long productId;
        private int quantity;
        private Double price;

        /**
         * Only the product's id is kept from the Product.
         */
        public Item(Product product, int quantity, Double price) {
            this.productId = product.getId();
            this.quantity = quantity;
            this.price = price;
        }

        public Item(long productId, int quantity, Double price) {
            this.productId = productId;
            this.quantity = quantity;
            this.price = price;
        }

        public long getProductId() {
            return productId;
        }

        public void setProductId(long productId) {
            this.productId = productId;
        }

        public int getQuantity() {
            return quantity;
        }

        public void setQuantity(int quantity) {
            this.quantity = quantity;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }

        public JSONObject getJSON() {

            JSONObject JSONItem = new JSONObject();

            try {

                JSONItem.put("id", productId);
                JSONItem.put("q", quantity);
                // The Double goes through put(String, Object), so a null price leaves the "p" key
                // out.
                JSONItem.put("p", price);

            } catch (JSONException e) {

                e.printStackTrace();
            }

            return JSONItem;
        }
    }
}
