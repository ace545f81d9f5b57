package com.welnetro.pedidos.data;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Price list with its prices, keyed by product id.
 */
public class PriceList {

    private long id;
    private String code, description;
    private Map<Long, Item> items = new LinkedHashMap<>();

    public PriceList(long id, String code, String description) {
        this.id = id;
        this.code = code;
        this.description = description;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    public Map<Long, Item> getItems() {
        return items;
    }

    /**
     * Null when the product has no price in this list.
     */
    public Item getItem(long productId) {
        return items.get(productId);
    }

    public void addItem(Item item) {
        items.put(item.getProductId(), item);
    }

    public void addItems(Collection<Item> items) {
        for (Item item : items) {
            addItem(item);
        }
    }

    public static class Item {

        private long productId;
        private double price;

        public Item(long productId, double price) {
            this.productId = productId;
            this.price = price;
        }

        public long getProductId() {
            return productId;
        }

        public double getPrice() {
            return price;
        }
    }
}
