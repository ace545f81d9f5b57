package com.welnetro.pedidos;

import android.content.Context;
import android.support.annotation.Nullable;

import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.PriceList;

import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide holder of the order in progress and its price list; every change is pushed to the
 * registered listeners.
 */
public class ShoppingList {
    /**
     * Aqui se guarda el pedido en curso
     */
    protected Order mOrder;
    /**
     * Lista de precios
     */
    protected PriceList mPriceList;
    /**
     * Singleton stuff
     */
    protected static ShoppingList mInstance;
    /**
     * Context
     */
    protected Context mContext;

    /**
     * Lista de escuchadores de cambios en el order
     */
    protected List<ShoppingListListener> listeners = new ArrayList<>();

    /**
     * Constructor
     *
     * @param context
     */
    private ShoppingList(Context context) {
        // A new instance starts with an empty order and no price list.
        mOrder = new Order();
        mPriceList = null;
        mContext = context;
    }

    /**
     * The first context passed is the one kept and used later for database access, and creation is
     * not synchronized.
     */
    public static ShoppingList getInstance(Context context) {
        if (mInstance == null)
            mInstance = new ShoppingList(context);

        return mInstance;
    }

    /**
     * Regresa la lista de precios si es que existe, de lo conrtario regresa
     * NULL
     *
     * @return
     */
    @Nullable
    public PriceList getPriceList() {
        return mPriceList;
    }

    /**
     * Establece una lista de precios
     *
     * @param priceList
     * @param sender
     */
    public void setPriceList(PriceList priceList, Context sender) {
        this.mPriceList = priceList;
        notifyListeners(sender);
    }

    /**
     * Indica si el carrito de compras esta vacio
     *
     * @return
     */
    public boolean isEmpty() {
        return mOrder.getItemsCount() == 0;
    }

    /**
     * Agrega un item al carrito de compras
     *
     * @param item      Item
     * @param sender    Indicar quien agrego el item
     */
    public void addItem(Order.Item item, Context sender) {
        mOrder.addItem(item);
        notifyListeners(sender);
    }

    /**
     * @return Regresa el orden actual
     */
    public Order getOrder() {
        return mOrder;
    }

    /**
     * Limpia el orden acual
     *
     * @param sender
     */
    public void cleanOrder(Context sender) {
        // Clearing the order also drops the price list, so getPriceList returns null until a new
        // one is set.
        mOrder = new Order();
        mPriceList = null;
        notifyListeners(sender);
    }

    /**
     * Copia el orden con el ID pasado como parametro como
     * si fuera el orden actual.
     *
     * Si el orden no es encontrado solo se registra en el log
     *
     * @param orderId   Id del orden a copiar
     */
    public void copyOrder(long orderId, Context sender) {
        DatabaseHandler db = DatabaseHandler.getInstance(mContext);
        Order storedOrder = db.getOrder(orderId);
        if (storedOrder != null) {
            copyOrder(storedOrder, sender);
        } else {
            QLog.d("Could't copy order " + orderId + ": Order not found");
        }
    }

    /**
     * Copia un orden en el order actual
     *
     * @param orderToCopy
     * @param sender
     */
    public void copyOrder(Order orderToCopy, Context sender) {
        // Only the items and the client id are copied into a new Order, and the price list is
        // kept.
        mOrder = new Order();
        mOrder.addItems(orderToCopy.getItems());
        mOrder.setClientId(orderToCopy.getClientId());
        notifyListeners(sender);
    }

    /**
     * Establece el orden actual
     *
     * @param order
     * @param sender
     */
    public void setOrder(Order order, Context sender) {
        // The given order object itself is kept, not a copy, and the price list is reset to null.
        mOrder = order;
        mPriceList = null;
        notifyListeners(sender);
    }

    /**
     * Hace un update al orden/lista de precios hacia los observadores de los
     * cambios
     *
     * @param context
     */
    public void update(Context context) {
        notifyListeners(context);
    }

    public void addListener(ShoppingListListener newListener) {
        // Adding the same listener twice makes it get notified twice.
        listeners.add(newListener);
    }

    public void removeListener(ShoppingListListener oldListener) {
        // Only the first matching registration is removed.
        int pos = listeners.indexOf(oldListener);
        if (pos > -1) {
            listeners.remove(pos);
        }
    }

    /**
     * Notifica a los escuchadores de cambios en el order
     *
     * @param sender
     */
    private void notifyListeners(Context sender) {
        // A listener that adds or removes listeners from inside this callback changes the list
        // while it is being iterated, which throws ConcurrentModificationException.
        for (ShoppingListListener listener : listeners) {
            listener.onShoppingListChange(this.mOrder, sender);
        }
    }

    public interface ShoppingListListener {
        void onShoppingListChange(Order order, Context sender);
    }
}
