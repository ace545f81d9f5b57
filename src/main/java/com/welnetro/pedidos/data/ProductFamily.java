/*
 * Holds one product family with an id, a grouping string and a name, all set once in the
 * constructor and only read afterwards.
 */
package com.welnetro.pedidos.data;

public class ProductFamily {

    private long id;
    private String grouping;
    private String name;

    public ProductFamily(long id, String grouping, String name) {
        this.id = id;
        this.grouping = grouping;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getGrouping() {
        return grouping;
    }

    public String getName() {
        return name;
    }
}
