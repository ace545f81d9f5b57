/*
 * Holds the delivery data for one visit point: status, payment method, location, photo and
 * signature paths, comment, barcode, three integer fields and a list of product items. A static
 * reference keeps the last Dispatch built with a Context, so other code can reach it through
 * getInstance until deleteInstance clears it. Each item carries a full quantity and a partial
 * quantity, and the two price methods sum price times one or the other. Status, PaymentMethod and
 * Item are small value holders used by this class.
 */
package com.welnetro.pedidos.data;

import android.content.Context;
import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Dispatch {

    /**
     * Only the two Context constructors set this; the no-arg constructor leaves it unchanged, so a
     * Dispatch made that way is never returned by getInstance.
     */
    protected static Dispatch mInstance;

    private long visitPointId;
    private Date date;
    private LatLng latLng = null;
    private Status status;
    private PaymentMethod paymentMethod;
    /**
     * The string fields start as "" rather than null, so they are never null unless a setter is
     * given null.
     */
    private String photoPath = "";
    private String signaturePath = "";
    private String signatureName = "";
    private String comment = "";
    private String barcode = "";
    /**
     * These start at 0 and are written as "c1", "c2" and "c3" by Visit.Point.getJSON.
     */
    private int campo1 = 0, campo2 = 0, campo3 = 0;

    private List<Item> items = new ArrayList<>();

    protected Context mContext;

    public Dispatch() {
    }

    public Dispatch(Context context) {

        mContext = context;
        mInstance = this;
    }

    public Dispatch(Context context, long visitPointId) {

        mContext = context;
        this.visitPointId = visitPointId;
        mInstance = this;
    }

    public static Dispatch getInstance() {
        return mInstance;
    }

    /**
     * Clears the shared static reference whichever Dispatch it is called on, even one that is not
     * the registered instance.
     */
    public void deleteInstance(){
        mInstance = null;
    }

    public long getVisitPointId() {
        return visitPointId;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    public void setLatLng(LatLng latLng) {
        this.latLng = latLng;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public void setStatus(Status newStatus) {
        status = newStatus;
    }

    public Status getStatus() {
        return status;
    }

    public void setPaymentMethod(PaymentMethod newPaymentMethod) {
        paymentMethod = newPaymentMethod;
    }

    public PaymentMethod getPaymentMethod() {
        return paymentMethod;
    }

    public void setPhotoPath(String photoPath) {
        this.photoPath = photoPath;
    }

    public String getPhotoPath() {
        return this.photoPath;
    }

    public void setSignaturePath(String signaturePath) {
        this.signaturePath = signaturePath;
    }

    public String getSignaturePath() {
        return this.signaturePath;
    }

    public void setSignatureName(String signatureName) {
        this.signatureName = signatureName;
    }

    public String getSignatureName() {
        return this.signatureName;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getComment() {
        return this.comment;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getBarcode() {
        return this.barcode;
    }

    public void setCampo1(int campo1) {
        this.campo1 = campo1;
    }

    public int getCampo1() {
        return this.campo1;
    }

    public void setCampo2(int campo2) {
        this.campo2 = campo2;
    }

    public int getCampo2() {
        return this.campo2;
    }

    public void setCampo3(int campo3) {
        this.campo3 = campo3;
    }

    public int getCampo3() {
        return this.campo3;
    }

    public void addItem(Item item) {

        items.add(item);
    }

    public void addItems(List<Item> items) {

        this.items.addAll(items);
    }

    @Nullable
    public Item getItem(int pos) {

        // A pos at or past the end returns null; a negative pos goes to ArrayList.get, which
        // throws IndexOutOfBoundsException.
        return items.size() <= pos ? null : items.get(pos);
    }

    @Nullable
    public Item getItemByProductID(long productId) {
        // Returns the first item with that product id; later items with the same id are not
        // reachable here.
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

        // Item does not override equals, so indexOf matches the same object only, and just its
        // first occurrence is removed.
        int pos = items.indexOf(item);

        if (pos > -1) {

            items.remove(pos);
        }
    }

    public void removeItem(int pos) {

        // Negative positions are ignored, but a position at or past the end still makes
        // ArrayList.remove throw.
        if (pos > -1) {

            items.remove(pos);
        }
    }

    public void cleanItems() {

        // Assigns a new list instead of clearing the old one, so a list obtained earlier from
        // getItems keeps its contents.
        items = new ArrayList<>();
    }

    public int getItemsCount() {

        return items.size();
    }

    public int getParcialItemsCount(){
        int count = 0;
        for(Item item : items){
            if(item.getParcialQuantity() > 0){
                count++;
            }
        }
        return count;
    }

    public boolean hasProduct(long productId) {
        for (Item item : items) {
            if (item.getProductId() == productId) {
                return true;
            }
        }

        return false;
    }

    public double getTotalPrice() {
        double total = 0;

        for (Item item : items) {
            // getPrice returns a Double that is unboxed here, so an item with a null price throws
            // NullPointerException; for example, price 2.5 times quantity 4 adds 10.0.
            total += (item.getPrice() * item.getQuantity());
        }

        return total;
    }

    public double getParcialPrice() {
        double total = 0;

        for (Item item : items) {
            // Uses the partial quantity; with price 2.5, quantity 4 and partial quantity 1, the
            // item adds 2.5 here against 10.0 in getTotalPrice.
            total += (item.getPrice() * item.getParcialQuantity());
        }

        return total;
    }

    public static class Status {

        long id;
        String name;
        String name2;
        /**
         * Stays null when the three-argument constructor is used, and isDispatched then returns
         * null.
         */
        Boolean product_dispatched;

        public Status(long id, String name, String name2) {
            this.id = id;
            this.name = name;
            this.name2 = name2;
        }

        public Status(long id, String name, String name2, Boolean product_dispatched) {
            this.id = id;
            this.name = name;
            this.name2 = name2;
            this.product_dispatched = product_dispatched;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getName2() {return name2;}

        public Boolean isDispatched() {return product_dispatched;}
    }

    public static class PaymentMethod {

        long id;
        String name;

        public PaymentMethod(long id, String name) {
            this.id = id;
            this.name = name;
        }

        public long getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    public static class Item {
        private long id;
        private long productId;
        private int quantity, parcialQuantity;
        private Double price;

        public Item(long id, long productId, int quantity, Double price) {
            this.id = id;
            this.productId = productId;
            this.quantity = quantity;
            // The partial quantity starts equal to the full quantity, so getParcialPrice matches
            // getTotalPrice until setParcialQuantity changes it.
            this.parcialQuantity = quantity;
            this.price = price;
        }

        public long getId() {
            return id;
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

        public int getParcialQuantity() {
            return parcialQuantity;
        }

        public void setParcialQuantity(int quantity) {
            this.parcialQuantity = quantity;
        }

        public Double getPrice() {
            return price;
        }

        public void setPrice(Double price) {
            this.price = price;
        }
    }
}
