/*
 * Shows the order held by the shared ShoppingList as a swipeable list, with a header giving the
 * client, the item count and the total price. The fragment registers itself as a ShoppingList
 * listener, and every edit it makes goes through the Order and then shoppingList.update.
 * onShoppingListChange then redraws the header and either refreshes the adapter or rebuilds it for
 * a different Order object. Single rows can be swiped away with a per-item undo, and "discard all"
 * keeps a snapshot of the items behind a popup that closes itself after 5000 ms. The read-only
 * flag hides the editing controls, and the sliding-panel callbacks switch which header buttons are
 * visible.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.PriceList;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.data.Stage;
import com.welnetro.pedidos.network.HttpQueueManager;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilDate;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.timroes.android.listview.EnhancedListView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class ShoppingListFragment extends Fragment implements ShoppingList.ShoppingListListener, SlidingUpPanelLayout.PanelSlideListener {
    private Context context;
    private OrderAdapter mAdapter;
    /**
     * Snapshot behind the discard-all undo. It is emptied when the popup times out, on pause, and
     * before a new discard-all, and after that the undo button has nothing to restore.
     */
    private List<Order.Item> mUndoItems = new ArrayList<>();
    private PopupWindow mUndoPopup = null;
    /**
     * Posts the delayed close of the discard-all popup; removing its messages cancels that pending
     * close.
     */
    private Handler mHideUndoHandler = null;
    private EnhancedListView mListView;
    private FragmentActivity mActivity;
    /**
     * Remembers which header button set is showing, so the panel callbacks change visibility only
     * when the state really flips.
     */
    private boolean mPanelCollapsed = false;
    private boolean readOnly;
    private ImageButton mShowPanelBtn;
    private ImageButton mSaveOrderBtn;
    private TextView mOrderStage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept as the context for every singleton lookup in this fragment,
        // including the inner classes.
        context = getActivity();
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_shopping_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mActivity = getActivity();

        final ShoppingList shoppingList = ShoppingList.getInstance(context);
        final Order order = shoppingList.getOrder();
        final View view = getView();

        //** Read arguments
        Bundle args = getArguments();
        // An explicit "readonly" argument wins; without one, a closed order is read-only and an
        // open one is editable.
        if (args != null && args.containsKey("readonly")) {
            readOnly = args.getBoolean("readonly");
        } else {
            readOnly = order.isClosed();
        }

        //** Load items to listview
        mListView = (EnhancedListView) view.findViewById(R.id.shopping_list);
        // The adapter holds the same Order object as the ShoppingList, which lets
        // onShoppingListChange tell a changed order from a replaced one by reference.
        mAdapter = new OrderAdapter(order, context);
        mListView.setAdapter(mAdapter);

        // In read-only mode swipe-to-dismiss is off, and the only path to change an item is also
        // blocked in showEditItemDialog.
        if (readOnly) {
            //** Don't allow swipe dismiss
            mListView.disableSwipeToDismiss();
        } else {
            //** Enable swipe dismiss
            EnhancedListView.OnDismissCallback dismissCallback = new ListItemDismissCallBack();
            mListView.setDismissCallback(dismissCallback);
            mListView.enableSwipeToDismiss();
            mListView.setUndoStyle(EnhancedListView.UndoStyle.COLLAPSED_POPUP);
            mListView.setUndoHideDelay(5000);
            mListView.setRequireTouchBeforeDismiss(false);
            // Only the item_body child slides, only toward the start edge, and a swiped row's undo
            // popup stays for 5000 ms.
            mListView.setSwipingLayout(R.id.item_body);
            mListView.setSwipeDirection(EnhancedListView.SwipeDirection.START);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Order.Item item = mAdapter.getItem(position);
                // A tap opens the item dialog, editable exactly when the list is not read-only.
                showEditItemDialog(item, !readOnly);
            }
        });

        registerForContextMenu(mListView);

        // Read-only lists inflate a separate menu resource, so the edit and delete entries handled
        // in onContextItemSelected come only from the editable menu.
        mListView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                MenuInflater inflater = mActivity.getMenuInflater();
                menu.setHeaderTitle(R.string.title_menu_shopping_list_item_options);
                if (readOnly) {
                    inflater.inflate(R.menu.fragment_shopping_list_readonly_item, menu);
                } else {
                    inflater.inflate(R.menu.fragment_shopping_list_item, menu);
                }
            }
        });

        // Paired with removeListener in onDestroy, so the shared list stops notifying this
        // fragment once it is gone.
        shoppingList.addListener(this);

        //** Hide dispatch products buttons
        view.findViewById(R.id.dispatch_products_buttons).setVisibility(View.GONE);

        /*** Header ***/
        mShowPanelBtn = (ImageButton) view.findViewById(R.id.show_shopping_list);
        mSaveOrderBtn = (ImageButton) view.findViewById(R.id.save_order);
        mOrderStage = (TextView) view.findViewById(R.id.order_stage);

        mShowPanelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Fragment parentFragment = getParentFragment();
                // The button only acts when this fragment is nested in an OrderCreationFragment;
                // anywhere else the click does nothing.
                if (parentFragment != null && parentFragment instanceof OrderCreationFragment) {
                    OrderCreationFragment oc = (OrderCreationFragment) parentFragment;
                    oc.doAction(OrderCreationFragment.Action.SHOW_PANEL);
                }
            }
        });

        mSaveOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrder();
            }
        });

        setHeaderText();
        if (readOnly) {
            mShowPanelBtn.setVisibility(View.GONE);
            mSaveOrderBtn.setVisibility(View.GONE);
        } else {
            // Editable orders have no stage to show, so only read-only orders display the stage
            // label filled in by setHeaderText.
            mOrderStage.setVisibility(View.GONE);
        }

        // The flag is inverted before the call so the guard inside the callback passes. On first
        // creation the flag is false, becomes true, and onPanelExpanded shows the save button and
        // hides the show-panel button. If the flag was already true it becomes false, and
        // onPanelCollapsed shows the opposite pair.
        if (mPanelCollapsed) {
            mPanelCollapsed = false;
            onPanelCollapsed(view);
        } else {
            mPanelCollapsed = true;
            onPanelExpanded(view);
        }
    }

    @Override
    public void onPause() {
        // Closes the discard-all popup and forgets its snapshot, so a discard cannot be undone
        // after the screen is left.
        clearUndoAllPopup();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        shoppingList.removeListener(this);
        super.onDestroy();
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
        // info.position doubles as the adapter index, because getItemId returns the position.
        Order.Item item = mAdapter.getItem(info.position);

        switch (menuItem.getItemId()) {
            case R.id.edit_item:
                showEditItemDialog(item, true);
                return true;
            case R.id.delete_item:
                // The list view carries out the deletion instead of this code editing the order
                // directly.
                mListView.delete(info.position);
                return true;
            case R.id.view_detail:
                showEditItemDialog(item, false);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.fragment_shopping_list, menu);
        // Discard all is offered only on editable orders.
        menu.findItem(R.id.action_discard_all).setVisible(!readOnly);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        Order order = shoppingList.getOrder();

        switch (item.getItemId()) {
            case R.id.action_discard_all:
                int itemCount = mAdapter.getCount();
                // With an empty list nothing happens and no popup appears.
                if (itemCount != 0) {
                    // An earlier discard-all's popup and timeout go, so they cannot clear this one.
                    clearUndoAllPopup();
                    //** Copy reference items
                    mUndoItems = new ArrayList<>();
                    mUndoItems.addAll(order.getItems());

                    //** Delete items
                    order.cleanItems();
                    // Drops pending single-row undos, so they cannot reinsert items into the order
                    // that was just emptied.
                    mListView.discardUndo();

                    showUndoDiscardAll();
                    // Every change this fragment makes to the order is followed by update on the
                    // shared list.
                    shoppingList.update(context);
                }
                return true;
            case R.id.action_copy:
                copyOrder();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /*** List Item Dismiss ***/
    private class ListItemDismissCallBack implements EnhancedListView.OnDismissCallback {
        @Override
        public EnhancedListView.Undoable onDismiss(EnhancedListView listView, final int position) {
            final ShoppingList shoppingList = ShoppingList.getInstance(context);
            final Order order = shoppingList.getOrder();

            final Order.Item deletedItem = order.getItem(position);
            // A missing item removes nothing and returns no Undoable, so no undo is offered.
            if (deletedItem == null) {
                //** In onDissmissCallback, getItem(position) should never be null
                return null;
            }

            order.removeItem(position);
            shoppingList.update(context);

            // Undo leaves the item out if its product was added again during the undo window,
            // which avoids two rows for one product; update runs in both cases.
            return new EnhancedListView.Undoable() {
                @Override
                public void undo() {
                    //** Check if the product was added again in the meantime
                    if (!order.hasProduct(deletedItem.getProductId())) {
                        //** Else insert the element again
                        order.addItem(deletedItem);
                    }
                    shoppingList.update(context);
                }

                @Override
                public String getTitle() {
                    DatabaseHandler db = DatabaseHandler.getInstance(context);
                    Product product = db.getProduct(deletedItem.getProductId());
                    // For example, quantity 3 of a product named Milk gives "3x Milk", which fills
                    // the placeholder of the elv_item_deleted string.
                    String description = deletedItem.getQuantity() + "x " + product.getName();

                    return getResources().getString(R.string.elv_item_deleted, description);
                }
            };
        }
    }

    /**
     * Reads the order's items by position on every call, so it holds no copy and only needs
     * notifyDataSetChanged after the order changes.
     */
    private class OrderAdapter extends BaseAdapter {
        private final Context context;
        private final LayoutInflater mLayoutInflater;

        private Order mOrder;

        public Order getOrder() {
            return mOrder;
        }

        private OrderAdapter(Order order, Context context) {
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);

            mOrder = order;
        }

        @Override
        public int getCount() {
            return mOrder.getItems().size();
        }

        @Override
        public Order.Item getItem(int position) {
            return mOrder.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so they shift when an earlier item is removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {
            final Order.Item item = mOrder.getItems().get(position);
            final DatabaseHandler db = DatabaseHandler.getInstance(context);
            final HttpQueueManager queueManager = HttpQueueManager.getInstance(context);
            final ImageLoader imageLoader = queueManager.getImageLoader();
            final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

            final Product product = db.getProduct(item.getProductId());
            // An item whose product is not in the local database is logged and then stops
            // rendering with an exception, instead of showing an empty row.
            if (product == null) {
                QLog.e("Product #" + item.getProductId() + " in order #" + mOrder.getId() + " doesn't exist.");
                throw new RuntimeException();
            }

            ViewHolder holder;
            // Rows are recycled: a new row is inflated and given a holder, while a reused row gets
            // its holder back from the tag.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.item_shopping_list, parent, false);

                //** Create view holder
                holder = new ViewHolder();
                assert convertView != null;
                holder.img = (NetworkImageView) convertView.findViewById(R.id.sl_item_image);
                holder.name = (TextView) convertView.findViewById(R.id.product_name);
                holder.desc = (TextView) convertView.findViewById(R.id.product_desc);
                holder.ctxMenu = (ImageButton) convertView.findViewById(R.id.context_menu_button);

                convertView.setTag(holder);

                //** Associate the context menu to the item View
                final View itemView = convertView;
                holder.ctxMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The row's menu button acts as a long press on the row, which opens the
                        // same context menu set up for the list.
                        itemView.performLongClick();
                    }
                });

            } else {
                //** Restore view holder
                holder = (ViewHolder) convertView.getTag();
            }

            //** Load image
            holder.img.setDefaultImageResId(R.drawable.ic_canasta_sm);
            // The basket icon shows while the image loads, when loading fails, and when the
            // product has no image.
            holder.img.setErrorImageResId(R.drawable.ic_canasta_sm);
            String productImage = product.getImg();
            if (productImage != null) {
                holder.img.setImageUrl(product.getImg(), imageLoader);
            } else {
                // A recycled row drops the previous product's picture for the default one.
                holder.img.setImageUrl(null, imageLoader);
            }

            //** Set texts
            holder.name.setText(product.getName());

            // Quantity 2 at price 3.5 gives "2x" plus the locale's currency text, for example "2x
            // $3.50" in a US locale.
            String quant = Integer.toString(item.getQuantity()) + "x";
            String price = currencyFormat.format(item.getPrice());

            holder.desc.setText(quant + " " + price);

            return convertView;
        }

        private class ViewHolder {
            TextView name;
            TextView desc;
            ImageButton ctxMenu;
            NetworkImageView img;
        }
    }

    /**
     * Builds the discard-all popup by hand from the same layout as the list's own undo popup, then
     * arms a 5000 ms timer that closes it through clearUndoAllPopup.
     */
    private void showUndoDiscardAll() {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.elv_undo_popup, null);

        // Created with focusable set to false, so the list underneath keeps receiving input while
        // the popup is shown.
        mUndoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        float screenDensity = getResources().getDisplayMetrics().density;

        String msg = getResources().getString(R.string.elv_all_items_deleted);
        TextView textView = (TextView) layout.findViewById(R.id.text);
        textView.setText(msg);

        msg = getResources().getString(R.string.elv_undo_all);
        Button button = (Button) layout.findViewById(R.id.undo);
        button.setText(msg);

        float yLocationOffset = getResources().getDimension(R.dimen.elv_undo_bottom_offset);

        // The width is 400 dp capped at 90% of the list width. With density 2 and a 1080 px list
        // that is min(800, 972), which gives 800 px.
        mUndoPopup.setWidth((int) Math.min(400 * screenDensity, 0.9f * mListView.getWidth()));
        // Anchored at the bottom centre of the list, raised by the elv_undo_bottom_offset
        // dimension.
        mUndoPopup.showAtLocation(mListView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, (int) yLocationOffset);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShoppingList shoppingList = ShoppingList.getInstance(context);
                Order order = shoppingList.getOrder();

                // An empty snapshot (after a timeout, a pause or an earlier click) makes the click
                // do nothing, so items cannot be restored twice.
                if (mUndoItems.size() > 0) {
                    order.addItems(mUndoItems);
                    mUndoItems.clear();
                    mUndoPopup.dismiss();
                    shoppingList.update(context);
                }
            }
        });

        // A Handler built with no arguments runs on the thread that builds it, here the UI thread
        // that showed the popup.
        mHideUndoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                clearUndoAllPopup();
            }
        };
        mHideUndoHandler.sendMessageDelayed(mHideUndoHandler.obtainMessage(), 5000);
    }

    /**
     * Can be called whether or not a popup was ever shown, because the popup and handler are
     * checked for null first.
     */
    private void clearUndoAllPopup() {
        //** Delete references to elements to be restored
        mUndoItems.clear();

        if (mUndoPopup != null && mUndoPopup.isShowing()) {
            mUndoPopup.dismiss();
        }

        if (mHideUndoHandler != null) {
            mHideUndoHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void onShoppingListChange(Order order, Context sender) {
        setHeaderText();
        // The same Order object only needs a refresh; a different object, for example after the
        // list switches orders, needs a new adapter bound to it.
        if (mAdapter.getOrder() == order) {
            mAdapter.notifyDataSetChanged();
        } else {
            mAdapter = new OrderAdapter(order, context);
            mListView.setAdapter(mAdapter);
        }
    }

    /**
     * Reads everything from the shared list and the database each time, so it can be called after
     * any change.
     */
    private void setHeaderText() {
        final ShoppingList shoppingList = ShoppingList.getInstance(context);
        final DatabaseHandler db = DatabaseHandler.getInstance(context);
        final NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        final Order order = shoppingList.getOrder();
        Client client = db.getClient(order.getClientId());

        final View view = getView();
        // The listener can fire while the fragment has no view, and then the header is left alone.
        if (view != null) {
            TextView headerTitle = (TextView) view.findViewById(R.id.header_title);
            TextView productCount = (TextView) view.findViewById(R.id.product_count);
            TextView productsPrice = (TextView) view.findViewById(R.id.products_price);

            String countTxt;
            String priceTxt;

            final int itemCount = order.getItemsCount();

            // Title choice: no client gives a plain products title; read-only gives client and
            // date; a stored order (id above 0) gives the edit title; an unsaved order gives the
            // new-order title.
            if (client == null) {
                headerTitle.setText(R.string.products);
            } else if (readOnly) {
                //** Title: "Order to C on date"
                String prettyDate = UtilDate.prettyPrintTimestamp(order.getDate(), context);
                headerTitle.setText(getString(R.string.order_for_c_date, client.getName(), prettyDate));

                //** Show order stage
                Stage stage = db.getStage(order.getStageId());
                // A missing stage leaves whatever the stage label showed before.
                if (stage != null)
                    mOrderStage.setText(stage.getName());

            } else if (order.getId() > 0) {
                //** Edit existing order
                headerTitle.setText(getString(R.string.edit_order_for, client.getName()));
            } else {
                //** Create new order
                headerTitle.setText(getString(R.string.new_order_for, client.getName()));
            }

            // With items, the header shows the count and the formatted total; with none, it shows
            // the empty message and hides the price.
            if (itemCount > 0) {
                countTxt = getResources().getString(R.string.n_products, itemCount);
                priceTxt = currencyFormat.format(order.getTotalPrice());

                productCount.setText(countTxt);
                productsPrice.setText(priceTxt);
                productsPrice.setVisibility(View.VISIBLE);
            } else {
                countTxt = getResources().getString(R.string.no_products_selected);

                productCount.setText(countTxt);
                productsPrice.setVisibility(View.GONE);
            }
        }
    }

    /*** Bottom Panel Actions ***/

    private void saveOrder() {
        // Captured before saving, so the toast reflects whether the order was unsaved when the
        // button was pressed.
        boolean isNewOrder;

        ShoppingList shoppingList = ShoppingList.getInstance(context);
        Order order = shoppingList.getOrder();

        // An id of 0 marks an order not yet stored.
        if (order.getId() == 0) {
            isNewOrder = true;
        } else {
            isNewOrder = false;
        }

        // Set price list
        PriceList priceList = shoppingList.getPriceList();
        // With no price list chosen, the order records 0 as its price list.
        if (priceList != null) {
            order.setPriceList(priceList.getId());
        } else {
            order.setPriceList(0);
        }


        // An empty list is rejected first, then a missing client (id 0), which also opens client
        // selection. Only a non-empty order with a client is saved.
        if (shoppingList.isEmpty()) {
            Toast.makeText(mActivity, R.string.add_product_first, Toast.LENGTH_SHORT).show();
        } else if (order.getClientId() == 0) {
            Toast.makeText(mActivity, R.string.select_order_client, Toast.LENGTH_SHORT).show();
            gotoSelectClient();
        } else {
            UtilData.saveShoppingListOrder(context);

            // TOAST MESSAGE
            if (!order.isClosed()) {
                // Closed orders are saved without a toast.
                if (isNewOrder) {
                    Toast.makeText(mActivity, R.string.new_order_saved, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(mActivity, R.string.order_saved, Toast.LENGTH_SHORT).show();
                }
            }

            // After a successful save the content area moves to the dashboard.
            RootActivity.loadContentFragment(mActivity, new DashboardFragment());
        }
    }

    private void showAddNoteDialog() {
        FragmentManager fm = getChildFragmentManager();
        String dialogTag = "AddNoteDialogFragment";

        Fragment dialogFragment = fm.findFragmentByTag(dialogTag);
        if (dialogFragment == null) {
            AddNoteDialogFragment addNoteDialog = new AddNoteDialogFragment();
            addNoteDialog.show(fm, dialogTag);
        }

    }

    private void copyOrder() {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        Order order = shoppingList.getOrder();

        // The shared list copies the current order, and order creation then opens on that copy.
        shoppingList.copyOrder(order, context);
        RootActivity.loadContentFragment(mActivity, new OrderCreationFragment());

        //** Print toast
        Toast.makeText(mActivity, R.string.copying_order, Toast.LENGTH_LONG).show();
    }

    private void gotoSelectClient() {
        Fragment fragment = new VisitFragment();
        Bundle args = new Bundle();
        // The flag asks VisitFragment to be opened just for picking a client.
        args.putBoolean("just_select_client", true);
        fragment.setArguments(args);

        RootActivity.loadContentFragment(mActivity, fragment);
    }

    private void showPriceListSelector() {
        final ShoppingList sl = ShoppingList.getInstance(context);

        FragmentManager fm = getChildFragmentManager();
        String dialogTag = "PriceListSelectorFragment";

        Fragment dialogFragment = fm.findFragmentByTag(dialogTag);
        if (dialogFragment == null) {
            PriceListSelectorFragment priceListDialog = new PriceListSelectorFragment();
            Bundle args = new Bundle();

            args.putLong("client", sl.getOrder().getClientId());
            if (sl.getPriceList() != null) {
                args.putLong("selectedId", sl.getPriceList().getId());
            }

            priceListDialog.setArguments(args);
            priceListDialog.setListener(new PriceListSelectorFragment.OnPriceListSelectedListener() {
                @Override
                public void onPriceListSelected(PriceList list) {
                    ShoppingList sl = ShoppingList.getInstance(context);

                    sl.setPriceList(list, context);
                }
            });
            priceListDialog.show(fm, dialogTag);
        }
    }

    /**
     * Opens the product dialog on an existing item, passing its product, price, quantity and
     * whether it may be edited.
     */
    private void showEditItemDialog(final Order.Item item, boolean editable) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        final Order.Item origItem = item;

        ProductSelectorFragment productDialog = new ProductSelectorFragment();
        productDialog.setListener(new ProductSelectorFragment.ProductSelectorListener() {
            @Override
            public void onSelection(Order.Item item) {
                // The read-only check applies even when editable is true, so the context-menu edit
                // cannot change a read-only order.
                if (!readOnly) {
                    ShoppingList sl = ShoppingList.getInstance(context);
                    // Only price and quantity are copied back onto the original item; its product
                    // stays the same.
                    origItem.setPrice(item.getPrice());
                    origItem.setQuantity(item.getQuantity());
                    sl.update(context);
                }
            }

            @Override
            public void onSwipeNext(Product product) {
            }

            @Override
            public void onSwipePrevious(Product product) {
            }
        });

        Bundle args = new Bundle();
        productDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        args.putLong("product_id", item.getProductId());
        args.putDouble("price", item.getPrice());
        args.putInt("quantity", item.getQuantity());
        args.putBoolean("editable", editable);

        productDialog.setArguments(args);
        // Shown through the activity's fragment manager rather than this fragment's child manager.
        productDialog.show(fm, "fragment_product_selector");
    }

    /*** Sliding Panel Actions ***/

    @Override
    public void onPanelSlide(View view, float slideOffset) {
        // More than half open counts as expanded: 0.6 expands, and 0.5 or less collapses.
        if (slideOffset > 0.5) {
            onPanelExpanded(view);
        } else {
            onPanelCollapsed(view);
        }
    }


    @Override
    public void onPanelCollapsed(View view) {
        // Runs only on a real change, so repeated slide events do not keep resetting visibility;
        // read-only lists never show these buttons.
        if (!mPanelCollapsed) {
            mPanelCollapsed = true;
            if (mShowPanelBtn != null && !readOnly) {
                mShowPanelBtn.setVisibility(View.VISIBLE);
                mSaveOrderBtn.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPanelExpanded(View view) {
        if (mPanelCollapsed) {
            mPanelCollapsed = false;
            if (mShowPanelBtn != null && !readOnly) {
                mShowPanelBtn.setVisibility(View.GONE);
                mSaveOrderBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onPanelAnchored(View view) {
        // An anchored panel uses the expanded header buttons.
        onPanelExpanded(view);
    }

    @Override
    public void onPanelHidden(View view) {
        // A hidden panel uses the collapsed header buttons.
        onPanelCollapsed(view);
    }

}
