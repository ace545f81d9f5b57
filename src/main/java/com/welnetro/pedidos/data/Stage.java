package com.welnetro.pedidos.data;

/**
 * Stage of an order, as the server names it.
 */
public class Stage {

    private long id;
    private String name;

    public Stage(long id, String name) {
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
