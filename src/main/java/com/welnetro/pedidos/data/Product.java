package com.welnetro.pedidos.data;

/**
 * Product of the catalogue; flags keeps its yes/no properties as bits, stored as one column.
 */
public class Product {

    public static final int FLAG_RETURNABLE = 1;
    public static final int FLAG_ON_SALE = 2;

    private long id;
    private long idFamily;
    private String name, code, img, grouping;
    private int stock = -1;
    private int flags;

    public Product(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public Product(long id, String name, String code) {
        this(id, name);
        this.code = code;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    /**
     * A negative stock means it is unknown.
     */
    public int getStock() {
        return stock;
    }

    public void setStock(int stock) {
        this.stock = stock;
    }

    public String getGrouping() {
        return grouping;
    }

    public void setGrouping(String grouping) {
        this.grouping = grouping;
    }

    public long getIdFamily() {
        return idFamily;
    }

    public void setIdFamily(long idFamily) {
        this.idFamily = idFamily;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setReturnable(boolean returnable) {
        flags = returnable ? flags | FLAG_RETURNABLE : flags & ~FLAG_RETURNABLE;
    }

    public boolean isOnSale() {
        return (flags & FLAG_ON_SALE) != 0;
    }
}
