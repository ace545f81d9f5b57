/*
 * Lists orders under sticky headers, open ones first and closed ones after, either for one client
 * (when a positive "client_id" argument resolves to a stored client) or for the period around the
 * current date. onActivityCreated resolves the client and builds the adapter. refreshAdapterData
 * reloads from the database and updates the "close all" menu item; it runs after each close or
 * delete and whenever the data-updated local broadcast arrives while the fragment is resumed.
 * Opening an order puts it into the shared ShoppingList before swapping the content fragment. Open
 * orders go to the editor and closed ones to a read-only view, and the context menu options differ
 * the same way.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilDate;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class OrderHistoryFragment extends Fragment {

    /**
     * Null means the period view rather than one client's history; it switches both the database
     * query in refreshAdapterData and which text each row shows in getView.
     */
    private Client mClient = null;

    private View mView;

    private FragmentActivity mActivity;
    /**
     * Set once in onCreate from the host activity and used for database access, dialogs and
     * broadcast registration.
     */
    private Context context;

    private StickyListHeadersListView mListView;
    private OrdersAdapter mOrdersAdapter;

    private DataUpdateReceiver dataUpdateReceiver;

    public OrderHistoryFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        // The "close all" menu; a fragment restored after a recreation no longer has its host's
        // opt-in.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();
        mView = getView();

        // The client id defaults to -1, so a missing argument or a non-positive id skips the
        // lookup; a positive id that the database cannot resolve also leaves mClient null and
        // falls back to the period list.
        DatabaseHandler db = DatabaseHandler.getInstance(context);

        Bundle args = getArguments();
        long clientId = -1;
        if (args != null) {
            clientId = args.getLong("client_id", -1);
        }

        if (clientId > 0) {
            mClient = db.getClient(clientId);
        }

        // Must run before anything that touches mOrdersAdapter, since updateMenuItems and the
        // click handlers dereference it without a null check.
        setUpLastOrdersList();

        setHeaderText();
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        // The receiver is created once and reused; registering on every resume and unregistering
        // on every pause limits reloads to when the fragment is visible.
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(UpdateDataService.UPDATED_DATA_INTENT);
        // Deleting an order below sends this same action, so while resumed this receiver reloads
        // the list a second time after its own delete.
        lbm.registerReceiver(dataUpdateReceiver, intentFilter);
    }

    @Override
    public void onPause() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        if (dataUpdateReceiver != null) {
            lbm.unregisterReceiver(dataUpdateReceiver);
        }
        super.onPause();
    }

    /**
     * Kept so updateMenuItems can toggle the close-all item when data is refreshed later, outside
     * menu creation.
     */
    private Menu mMenu;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.fragment_order_history, menu);
        // Hides close-all right away if the loaded list has no open orders.
        updateMenuItems();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handle = true;
        switch (item.getItemId()) {
            case R.id.action_close_all_orders:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.close_all_orders_question)
                        .setMessage(R.string.cant_edit_them_later)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // getOpenOrders returns a view backed by the adapter's
                                        // list, not a copy, so refreshAdapterData, which clears
                                        // that list, must come after closeOrders has finished with
                                        // it.
                                        UtilData.closeOrders(mOrdersAdapter.getOpenOrders(),
                                                context);
                                        refreshAdapterData();
                                    }
                                }
                        ).setNegativeButton(android.R.string.cancel, null)
                        .setIcon(R.drawable.ic_action_warning)
                        .show();
                break;
            default:
                handle = super.onOptionsItemSelected(item);
        }
        return handle;
    }

    /**
     * Both checks are needed: the menu may not exist yet during the first refresh, and the item
     * may be absent from it.
     */
    private void updateMenuItems() {
        if (mMenu != null && mMenu.findItem(R.id.action_close_all_orders) != null) {
            // This relies on the adapter's sort: open orders come first, so the first element
            // decides whether any exist.
            boolean visible = mOrdersAdapter.hasOpenOrders();
            mMenu.findItem(R.id.action_close_all_orders).setVisible(visible);
        }
    }

    private void setUpLastOrdersList() {
        mListView = (StickyListHeadersListView) mView.findViewById(R.id.order_list);
        // The second argument is ignored by the adapter's constructor.
        mOrdersAdapter = new OrdersAdapter(context, 0);
        // Filling the data before attaching the adapter means the list never shows an empty state
        // first; updateMenuItems inside it is a no-op until the menu exists.
        refreshAdapterData();
        mListView.setAdapter(mOrdersAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order order = mOrdersAdapter.getItem(position);

                // Closed orders only open read-only; open ones go to the editor.
                if (order.isClosed()) {
                    gotoViewOrder(order);
                } else {
                    gotoEditOrder(order);
                }
            }
        });

        registerForContextMenu(mListView);
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                // The context menu is built per row: closed orders get the read-only item menu,
                // open ones the editable menu, and onContextItemSelected handles both sets.
                MenuInflater inflater = mActivity.getMenuInflater();
                menu.setHeaderTitle(R.string.title_menu_order_options);
                AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
                Order order = mOrdersAdapter.getItem(adapterMenuInfo.position);
                if (order.isClosed()) {
                    inflater.inflate(R.menu.fragment_order_history_readonly_item, menu);
                } else {
                    inflater.inflate(R.menu.fragment_order_history_item, menu);
                }
            }
        });
    }

    /**
     * Without a client it asks for orders in the period containing the current date; with one it
     * queries by the client's server id, not its local id. Clearing before adding keeps the
     * adapter from accumulating duplicates across refreshes, and addAll re-sorts open orders
     * first.
     */
    private void refreshAdapterData() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<Order> orders;
        if (mClient == null) {
            orders = db.getOrdersInPeriod(new Date());
        } else {
            orders = db.getClientOrders(mClient.getServerId());
        }
        mOrdersAdapter.clear();
        mOrdersAdapter.addAll(orders);
        mOrdersAdapter.notifyDataSetChanged();
        updateMenuItems();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handle = true;

        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The order is resolved when the menu item is picked and captured for the dialog
        // callbacks, so the same Order object is closed or deleted even if the list reloads before
        // OK is pressed.
        final Order order = mOrdersAdapter.getItem(info.position);

        switch (item.getItemId()) {
            case R.id.edit_order:
                gotoEditOrder(order);
                break;
            case R.id.close_order:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.close_order_question)
                        .setMessage(R.string.cant_edit_it_later)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UtilData.closeOrder(order, context);
                                        // Reloading moves the now-closed order into the closed
                                        // section and may hide close-all.
                                        refreshAdapterData();
                                    }
                                }
                        ).setNegativeButton(android.R.string.cancel, null)
                        .setIcon(R.drawable.ic_action_warning)
                        .show();
                break;
            case R.id.delete_order:
                new AlertDialog.Builder(context)
                        .setTitle(R.string.delete_order_question)
                        .setMessage(R.string.cant_revert_this)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        UtilData.deleteOrder(order, context);
                                        refreshAdapterData();
                                        // Notify that the data changed
                                        LocalBroadcastManager lbm = LocalBroadcastManager.
                                                getInstance(context);
                                        // Unlike the close actions here, deletion also tells other
                                        // listeners of this action that stored data changed.
                                        lbm.sendBroadcast(
                                                new Intent(UpdateDataService.UPDATED_DATA_INTENT));
                                    }
                                }
                        ).setNegativeButton(android.R.string.cancel, null)
                        .setIcon(R.drawable.ic_action_warning)
                        .show();
                break;
            case R.id.view_order:
                gotoViewOrder(order);
                break;
            default:
                handle = super.onContextItemSelected(item);
        }
        return handle;
    }

    private void setHeaderText() {

    }

    /**
     * The order must be put into the shared ShoppingList before the new fragment loads, because
     * the editor does not receive the order through its arguments; "open_panel" is the only
     * argument passed.
     */
    private void gotoEditOrder(Order order) {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        shoppingList.setOrder(order, context);
        Fragment fragment = new OrderCreationFragment();
        Bundle args = new Bundle();
        args.putBoolean("open_panel", true);
        fragment.setArguments(args);
        RootActivity.loadContentFragment(mActivity, fragment);
    }

    /**
     * Same hand-off as gotoEditOrder, but to the read-only shopping list screen with empty
     * arguments.
     */
    private void gotoViewOrder(Order order) {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        shoppingList.setOrder(order, context);
        Fragment fragment = new ShoppingListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        RootActivity.loadContentFragment(mActivity, fragment);
    }

    /**
     * The intent's contents are ignored; any broadcast matching the filter triggers a full reload.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshAdapterData();
        }
    }

    /**
     * Keeps orders sorted open-first so the header id (0 open, 1 closed) forms two contiguous
     * sections, which sticky headers need to show one header per group.
     */
    private class OrdersAdapter extends BaseAdapter implements StickyListHeadersAdapter {

        private LayoutInflater mLayoutInflater;
        private List<Order> mData = new ArrayList<>();
        /**
         * Open orders compare as smaller than closed ones and equal within a group.
         * Collections.sort is stable, so database order is kept inside each group: [closed A, open
         * B, closed C, open D] becomes [B, D, A, C].
         */
        public Comparator<Order> COMPARE_BY_CLOSED = new Comparator<Order>() {
            @Override
            public int compare(Order lhs, Order rhs) {
                return lhs.isClosed() == rhs.isClosed() ? 0 : lhs.isClosed() ? 1 : -1;
            }
        };

        private Context context;

        public OrdersAdapter(Context context, int resource) {
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);
        }

        public void add(Order order) {
            mData.add(order);
            // Re-sorting on every add keeps the open-first invariant that hasOpenOrders and
            // getOpenOrders depend on.
            Collections.sort(mData, COMPARE_BY_CLOSED);
        }

        public void addAll(List<Order> orders) {
            mData.addAll(orders);
            Collections.sort(mData, COMPARE_BY_CLOSED);
        }

        public void clear() {
            mData.clear();
        }

        public boolean hasOpenOrders() {
            // Returns false for an empty list; otherwise the first element is open exactly when at
            // least one open order exists.
            return mData.size() > 0 && mData.get(0).isClosed() == false;
        }

        /**
         * Scans up to the first closed order and returns the prefix as a live subList view. An
         * empty or all-closed list gives an empty list, and [open, open, closed] stops at i = 2
         * and returns the first two.
         */
        public List<Order> getOpenOrders() {
            int size = mData.size(), i = 0;
            for (; i < size; i++) {
                if (mData.get(i).isClosed()) {
                    break;
                }
            }
            return mData.subList(0, i);
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public Order getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is the position, not the order's id, so it changes whenever the list is
            // reloaded or re-sorted.
            return position;
        }

        @Override
        public long getHeaderId(int i) {
            Order order = getItem(i);
            return order.isClosed() ? 1 : 0;
        }

        @Override
        public View getHeaderView(int i, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            int headerId = (int) getHeaderId(i);
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_order_history_header,
                        parent, false);
                holder = new HeaderViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }

            // Stays empty for any other header id, which getHeaderId never returns.
            String text = "";
            switch (headerId) {
                case 0:
                    text = context.getString(R.string.open_orders);
                    break;
                case 1:
                    text = context.getString(R.string.closed_orders);
                    break;
            }

            holder.title.setText(text);

            return convertView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            final Order order = getItem(position);

            // The client is read from the database each time a row is bound, because the list
            // shows the client's name only when no single client is selected.
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            NumberFormat nf = NumberFormat.getCurrencyInstance();

            // Load the client name to show it on the list
            long clientId = order.getClientId();
            Client client = db.getClient(clientId);
            if (client == null) {
                // No client found for this order
                QLog.e("Invalid client id #" + order.getClientId() + " in order #" + order.getId());
                // A missing client is logged and replaced by a placeholder with an empty name, so
                // the row still renders instead of failing.
                client = new Client(0, "");
            }

            if (convertView == null) {
                convertView = mLayoutInflater
                        .inflate(R.layout.item_order_history, parent, false);

                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.order_title);
                vh.desc = (TextView) convertView.findViewById(R.id.order_desc);
                vh.date = (TextView) convertView.findViewById(R.id.order_date);
                vh.ctxMenu = (ImageButton) convertView.findViewById(R.id.context_menu_button);
                convertView.setTag(vh);

                final View itemView = convertView;
                // The row button acts like a long press on the row, which is what opens the
                // order's context menu. It is attached only when the view is first inflated, and
                // it still points at that same view when the view is recycled.
                vh.ctxMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemView.performLongClick();
                    }
                });
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            int itemCount = order.getItemsCount();
            double price = order.getTotalPrice();

            // In the period view the title is the client's name and the description combines count
            // and price; for a single client the title shows the count and the description only
            // the price. For example, 3 items at 12.5 in the period view use
            // order_n_products_price with 3 and the formatted price.
            if (mClient == null) {
                vh.title.setText(client.getName());
            } else {
                // Only exactly one item uses the singular string; zero and larger counts use the
                // plural one.
                if (itemCount != 1) {
                    vh.title.setText(getResources().getString(R.string.order_n_products,
                            itemCount));
                } else {
                    vh.title.setText(getResources().getString(R.string.order_1_product));
                }
            }

            if (mClient == null) {
                if (itemCount != 1) {
                    vh.desc.setText(getResources().getString(
                            R.string.order_n_products_price, itemCount, nf.format(price)));
                } else {
                    vh.desc.setText(getResources().getString(
                            R.string.order_1_product_price, nf.format(price)));
                }
            } else {
                vh.desc.setText(nf.format(price));
            }

            Date orderDate = order.getDate();
            // The date is cleared explicitly when missing, because a recycled view would otherwise
            // keep the previous row's date.
            if (orderDate != null) {
                vh.date.setText(UtilDate.prettyPrintTimestamp(orderDate, context));
            } else {
                vh.date.setText("");
            }

            return convertView;
        }

        class ViewHolder {
            TextView title, desc, date;
            ImageButton ctxMenu;
        }

        class HeaderViewHolder {
            TextView title;
        }
    }

}
