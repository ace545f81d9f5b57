/*
 * Shows the products of the local database as cards in a staggered grid. The plain list is loaded
 * page by page as the user scrolls, and the whole list is replaced when a search text or a
 * grouping/family selection is active. onActivityCreated sets things up: it applies the order's
 * price list, loads the first page, registers as a listener of the ShoppingList singleton and
 * builds grouping radio buttons from the product families. Every load goes through loadMoreItems,
 * which reads the filter text, the checked grouping and family boxes and the price list, queries
 * DatabaseHandler and fills ProductCardAdapter. Tapping a card opens a ProductSelectorFragment
 * dialog that adds the product to the shared order or edits its existing item; shopping list
 * changes redraw the cards, or reload them when the price list changed.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SearchView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.etsy.android.grid.StaggeredGridView;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.PriceList;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.data.ProductFamily;
import com.welnetro.pedidos.network.HttpQueueManager;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own scroll, item click and shopping list listener; the shopping list registration
 * made in onActivityCreated is undone in onDestroy.
 */
public class ProductListFragment extends Fragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener, ShoppingList.ShoppingListListener {

    private FragmentActivity mActivity;
    private StaggeredGridView mGridView;
    private ProgressBar mLoadingBar;
    /**
     * Replaced by a fresh adapter on each reloadData; every load path reads its count and clears
     * or appends to it, so it must exist before any load or scroll callback.
     */
    private ProductCardAdapter mAdapter;
    private SearchView mSearchView;
    /**
     * Set when a page of the plain list comes back empty, which stops onScroll from asking for
     * more; reset by reloadData and by clearing the search text.
     */
    private boolean mHasRequestedAll;
    /**
     * Time of the last load that added rows; further plain-list pages requested within 100 ms of
     * it are dropped by loadMoreItems.
     */
    private long mLastDataLoadTimestamp = 0L;
    private View mView;
    private Menu optionsMenu;
    /**
     * Filled from the database in getProductFamilies; both the grouping radio buttons and the
     * family check boxes are derived from it, and when it is empty openCloseFilter keeps the panel
     * closed.
     */
    private List<ProductFamily> productFamilies = new ArrayList<>();
    /**
     * Search text used by every query; null means no text filter, otherwise it has at least three
     * characters (see onFilterChanged).
     */
    private String filter = null;
    private String lastFilter = null;
    /**
     * Price list used both for the query and for the prices shown on cards; compared by reference
     * with the shopping list's in onShoppingListChange.
     */
    private PriceList mPriceList;
    private Context context;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_product_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        context = mActivity;
        mView = getView();

        final ShoppingList sl = ShoppingList.getInstance(context);

        mLoadingBar = (ProgressBar) mView.findViewById(R.id.loading_bar);
        mGridView = (StaggeredGridView) mView.findViewById(R.id.grid_view);

        // The order's stored price list is applied before the first load and before registering
        // as a listener, so the first page is already filtered and priced by it.
        long priceListId = sl.getOrder().getPriceList();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        PriceList priceList = db.getPriceList(priceListId);
        if (priceList != null) {
            sl.setPriceList(priceList, context);
            mPriceList = priceList;
        }

        // The adapter survives view recreation while the fragment instance is kept, so data is
        // only reloaded the first time; a recreated grid gets the kept adapter.
        if (mAdapter == null) {
            reloadData();
        } else {
            mGridView.setAdapter(mAdapter);
        }
        // Loading happens synchronously in reloadData, so an empty adapter here means nothing was
        // found. The bar stays until a later load adds rows.
        if (mAdapter.getCount() == 0) {
            showLoadingBar();
        }

        mGridView.setOnScrollListener(this);
        mGridView.setOnItemClickListener(this);

        // Registered only after the first load; from here on each shopping list change reaches
        // onShoppingListChange.
        sl.addListener(this);

        // Families must be read before the radio buttons are built, since the groupings come from
        // them.
        getProductFamilies();
        buildGroupingList();
    }

    @Override
    public void onResume() {
        super.onResume();
        QLog.d("ProductListFragment displayed");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // context is set only in onActivityCreated, so a fragment destroyed before that has
        // nothing to unregister.
        if (context != null) {
            ShoppingList sl = ShoppingList.getInstance(context);
            sl.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    public void onShoppingListChange(Order order, Context sender) {
        // The price lists are compared by reference. Only a different price list object forces a
        // full reload from the first page with the new prices; any other change just redraws the
        // cards, refreshing selection overlays and prices.
        ShoppingList sl = ShoppingList.getInstance(context);
        if (sl.getPriceList() != mPriceList) {
            mPriceList = sl.getPriceList();
            reloadData();
        } else {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is kept so its items can be updated; nothing is inflated here, so
        // updateMenuItems does nothing unless the menu already holds the price list action.
        optionsMenu = menu;
        updateMenuItems();
    }

    /**
     * Texts shorter than three characters count as no filter. If a filter was active, it is
     * dropped and the plain list restarts from its first 32 rows with paging re-enabled; if none
     * was active, nothing happens. Three or more characters become the filter and load up to 32
     * matches from the start, replacing the old rows. For example, typing "ab" then "abc" loads
     * once, for "abc"; deleting back to "ab" restores the plain list.
     */
    public void onFilterChanged(String s) {
        if (s.length() < 3 && filter != null) {
            filter = null;
            mHasRequestedAll = false;
            mAdapter.clear();
            loadMoreItems(32, 0);
        } else if (s.length() >= 3) {
            filter = s;
            loadMoreItems(32, 0);
        }
    }

    /**
     * Toggles the family filter panel; with no product families it is kept hidden and a short
     * message is shown instead.
     */
    public void openCloseFilter() {
        LinearLayout container = (LinearLayout) mView.findViewById(R.id.family_filter_container);

        if (productFamilies.size() == 0) {
            container.setVisibility(View.GONE);
            Toast.makeText(context, R.string.no_product_families, Toast.LENGTH_SHORT).show();
        } else {
            if (container.getVisibility() == View.VISIBLE) {
                container.setVisibility(View.GONE);
            } else {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    private void getProductFamilies() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        productFamilies.clear();
        productFamilies.addAll(db.getProductFamilies());
    }

    /**
     * Adds one radio button per distinct grouping. A normal click checks the button and shows only
     * that grouping's families; the touch listener lets a second touch uncheck it, which a plain
     * RadioGroup does not allow.
     */
    private void buildGroupingList() {
        final RadioGroup groupingListContainer = (RadioGroup) mView.findViewById(R.id.grouping_list_container);
        ArrayList<String> groupings = getFamilyGroupings();
        for (String grouping : groupings) {
            final RadioButton familyGroupingRadio = new RadioButton(context);
            familyGroupingRadio.setText(grouping);
            familyGroupingRadio.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    final int action = event.getAction();
                    boolean consumed = false;
                    RadioButton radioButton = (RadioButton) v;
                    boolean isChecked = radioButton.isChecked();
                    // Touching an already checked grouping unchecks it
                    if (action == MotionEvent.ACTION_DOWN && isChecked) {
                        // clearCheck runs before callOnClick so the click handler sees the button
                        // unchecked and takes the null grouping path, which hides the family list
                        // and reloads the unfiltered list. Consuming the event keeps the button
                        // from checking itself again.
                        groupingListContainer.clearCheck();
                        radioButton.callOnClick();
                        consumed = true;
                    }
                    return consumed;
                }
            });
            familyGroupingRadio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // grouping stays null when the button is unchecked, so buildFamilyList empties
                    // and hides the family list.
                    String grouping = null;
                    RadioButton radioButton = (RadioButton) v;
                    boolean isChecked = radioButton.isChecked();
                    if (isChecked) {
                        grouping = radioButton.getText().toString();
                    }
                    buildFamilyList(grouping);
                    // The adapter is cleared first so the load starts at position 0, which the
                    // paging gate in loadMoreItems requires when no family is selected. 500 rows
                    // are asked for at once because family results are not paged by scrolling.
                    mAdapter.clear();
                    loadMoreItems(500, 0);
                }
            });
            groupingListContainer.addView(familyGroupingRadio);
        }
    }

    /**
     * Rebuilds the family check boxes for one grouping. Each box is tagged with its family id as a
     * Long so getSelectedFamilyIDs can read it back. A null grouping hides the container and
     * leaves it empty, since no grouping string equals null.
     */
    private void buildFamilyList(String grouping) {
        LinearLayout family_container = (LinearLayout) mView.findViewById(R.id.family_container);
        if (grouping == null) {
            family_container.setVisibility(View.GONE);
        } else {
            family_container.setVisibility(View.VISIBLE);
        }

        LinearLayout familyListContainer = (LinearLayout) mView.findViewById(R.id.family_list_container);

        familyListContainer.removeAllViews();
        for (ProductFamily productFamily : productFamilies) {
            if (productFamily.getGrouping().equals(grouping)) {
                CheckBox familyView = new CheckBox(context);
                familyView.setTag(Long.valueOf(productFamily.getId()));
                familyView.setText(productFamily.getName());
                familyView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Each check box change reloads the selection from the start; family loads
                        // replace the grid's rows instead of appending.
                        loadMoreItems(500, 0);
                    }
                });
                familyListContainer.addView(familyView);
            }
        }
    }

    /**
     * Distinct groupings in order of first appearance; families with groupings A, B, A give A, B.
     */
    private ArrayList<String> getFamilyGroupings() {
        ArrayList<String> groupings = new ArrayList<>();
        for (ProductFamily productFamily : productFamilies) {
            String grouping = productFamily.getGrouping();
            if (!groupings.contains(grouping)) {
                groupings.add(productFamily.getGrouping());
            }
        }
        return groupings;
    }

    /**
     * Returns null when no grouping is checked, which loadMoreItems and onScroll treat as no
     * family filter. Otherwise it returns the ids of the checked family boxes. When none is
     * checked, it returns the ids of every family in the grouping, so selecting a grouping alone
     * already filters by it.
     */
    private ArrayList<Long> getSelectedFamilyIDs() {
        ArrayList<Long> allFamilyIDs;
        if (!isAgrupacionSelected()) {
            allFamilyIDs = null;
        } else {
            allFamilyIDs = new ArrayList<>();
            ArrayList<Long> selectedFamilyIDs = new ArrayList<>();
            LinearLayout familyListContainer = (LinearLayout) mView.findViewById(R.id.family_list_container);
            for (int i = 0; i < familyListContainer.getChildCount(); i++) {
                CheckBox checkBox = (CheckBox) familyListContainer.getChildAt(i);
                Long id_family = (Long) checkBox.getTag();
                allFamilyIDs.add(id_family);
                if (checkBox.isChecked())
                    selectedFamilyIDs.add(id_family);
            }
            if (selectedFamilyIDs.size() != 0)
                allFamilyIDs = selectedFamilyIDs;
        }
        return allFamilyIDs;
    }

    private boolean isAgrupacionSelected() {
        RadioGroup groupingListContainer = (RadioGroup) mView.findViewById(R.id.grouping_list_container);
        // A RadioGroup reports -1 when no button is checked.
        return groupingListContainer.getCheckedRadioButtonId() != -1;
    }

    /**
     * Price list selection is offered only when the order's client exists locally and has at least
     * one price list; a client id of zero or less means no client. Deleting is offered only for an
     * order whose id is above zero, and the note action is retitled to editing once a note exists.
     */
    private void updateMenuItems() {
        if (optionsMenu != null && optionsMenu.findItem(R.id.action_select_price_list_pl) != null) {
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            ShoppingList shoppingList = ShoppingList.getInstance(context);
            Order order = shoppingList.getOrder();
            long clientId = order.getClientId();
            Client client = null;
            if (clientId > 0) {
                client = db.getClient(clientId);
            }
            boolean isEditing = (order.getId() > 0);
            boolean hasSelectedClient = (client != null);
            boolean canSelectPriceList = hasSelectedClient && client.getPriceLists().size() > 0;
            optionsMenu.findItem(R.id.action_select_price_list_pl).setVisible(canSelectPriceList);
            optionsMenu.findItem(R.id.action_delete_order).setVisible(isEditing);
            if (order.getNote() != null) {
                optionsMenu.findItem(R.id.action_add_note).setTitle(R.string.action_edit_note);
            }
        }
    }

    private void showLoadingBar() {
        mLoadingBar.setVisibility(View.VISIBLE);
        mGridView.setVisibility(View.GONE);
    }

    /**
     * Loading bar and grid are shown alternately; loadMoreItems calls this after each load that
     * does not mark the plain list as exhausted.
     */
    public void hideLoadingBar() {
        mGridView.setVisibility(View.VISIBLE);
        mLoadingBar.setVisibility(View.GONE);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
        // Before the grid has laid out any child it reports no visible items; four is assumed so
        // the first page still gets requested.
        if (visibleItemCount == 0)
            visibleItemCount = 4;
        // Paging by scroll is only for the plain list, since filtered and family results are
        // loaded in one go. A page of two screenfuls is requested once the last visible row is
        // within one screenful of the end. With rows 10 to 15 visible of 20 loaded, 16 >= 14 holds
        // and 12 rows are requested from position 20. Repeated callbacks for the same position are
        // dropped by the gate in loadMoreItems.
        if (!mHasRequestedAll && filter == null && getSelectedFamilyIDs() == null) {
            if (firstVisibleItem + visibleItemCount >= totalItemCount - visibleItemCount) {
                loadMoreItems(visibleItemCount * 2, totalItemCount);
            }
        }
    }

    /**
     * Starts the list over with a new adapter and its first 32 rows, re-enabling paging. The
     * adapter is replaced before loading so the load sees it empty and passes the position check
     * in loadMoreItems. The current filter and family selection are kept and applied, and an open
     * search view is collapsed.
     */
    public void reloadData() {
        int initialQty = 32;
        mHasRequestedAll = false;
        mGridView.setSelection(0);
        mAdapter = new ProductCardAdapter(mActivity, R.id.img_product);
        loadMoreItems(initialQty, 0);
        mGridView.setAdapter(mAdapter);
        mGridView.invalidate();

        if (mSearchView != null && !mSearchView.isIconified())
            mSearchView.setIconified(true); // force iconify
    }

    /**
     * Reads qty products starting at pos, using the text filter, the selected families and, when
     * known, the price list. With a price list the query goes through getFilteredPriceListProducts
     * instead. Plain-list pages are appended, while a filtered or family load replaces all rows.
     */
    private void loadMoreItems(int qty, int pos) {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        ShoppingList sl = ShoppingList.getInstance(context);

        // If the last data load happened less than "delayMs" miliseconds ago
        // then a further page of the plain list is ignored, and so is a page that does not start
        // where the list ends (the grid reports no rows before its first layout). A load into an
        // empty grid or for a filter or family selection always runs.
        int delayMs = 100;
        long now = System.currentTimeMillis();
        if (filter == null && getSelectedFamilyIDs() == null && (pos != mAdapter.getCount()
                || pos > 0 && now < mLastDataLoadTimestamp + delayMs))
            return;

        // Falls back to the shopping list's price list when none was set yet; it may still be
        // null, which selects the query without prices.
        if (mPriceList == null) {
            mPriceList = sl.getPriceList();
        }

        ArrayList<Long> product_family_IDs = getSelectedFamilyIDs();

        List<Product> loadedData;
        if (mPriceList == null) {
            loadedData = db.getFilteredProducts(filter, qty, pos, product_family_IDs);
        } else {
            loadedData = db.getFilteredPriceListProducts(filter, mPriceList, qty, pos, product_family_IDs);
        }

        // Filtered and family results replace the current rows rather than extend them.
        if (filter != null || product_family_IDs != null) {
            mAdapter.clear();
        }

        // An empty page of the plain list means the end was reached, so paging stops and the
        // timestamp and loading bar are left as they were. An empty filtered or family result
        // takes the else branch, leaving an empty grid visible instead of the loading bar.
        if (loadedData.size() == 0 && filter == null && getSelectedFamilyIDs() == null) {
            mHasRequestedAll = true;
        } else {
            // Change notification is paused while rows are added so the grid is told once, at
            // notifyDataSetChanged, rather than once per row. addAll exists only from Honeycomb
            // on, so older versions add rows one by one.
            mAdapter.setNotifyOnChange(false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mAdapter.addAll(loadedData);
            } else {
                for (Product data : loadedData)
                    mAdapter.add(data);
            }
            mAdapter.notifyDataSetChanged();
            mLastDataLoadTimestamp = System.currentTimeMillis();
            hideLoadingBar();
        }
    }

    /**
     * Builds one product card per row, showing name, image, order selection overlay, sale badge,
     * stock, and a price taken from the fragment's current price list.
     */
    private class ProductCardAdapter extends ArrayAdapter<Product> {

        private final SparseArray<Double> sPositionHeightRatios = new SparseArray<Double>();
        private final Context context;
        private final LayoutInflater mLayoutInflater;

        /**
         * getView is overridden, so ArrayAdapter's own view creation from this resource id is not
         * used.
         */
        public ProductCardAdapter(Context ctx, int textViewResourceId) {
            super(ctx, textViewResourceId);
            this.context = ctx;
            mLayoutInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Product product = getItem(position);
            long productId = product.getId();
            String productImage = product.getImg();
            HttpQueueManager queueManager = HttpQueueManager.getInstance(context);
            ImageLoader imageLoader = queueManager.getImageLoader();
            ShoppingList sl = ShoppingList.getInstance(context);
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

            ViewHolder vh;
            // Recycled views carry a ViewHolder in their tag, so view lookups happen only when a
            // card is first inflated. Every field below is set on each call because a recycled
            // card still shows the previous product.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.card_product, parent, false);
                vh = new ViewHolder();
                vh.img = (DynamicHeightNetworkImageView) convertView.findViewById(R.id.img_product);
                vh.txt = (TextView) convertView.findViewById(R.id.txt_product);
                vh.selectedOverlay = convertView.findViewById(R.id.selected_overlay);
                vh.priceContainer = (ViewGroup) convertView.findViewById(R.id.price_container);
                vh.stockContainer = (ViewGroup) convertView.findViewById(R.id.stock_container);
                vh.price = (TextView) convertView.findViewById(R.id.price);
                vh.stock = (TextView) convertView.findViewById(R.id.stock);
                vh.onSale = (ImageView) convertView.findViewById(R.id.on_sale);

                // The basket drawable is shown while an image loads and when loading fails.
                vh.img.setDefaultImageResId(R.drawable.ic_canasta);
                vh.img.setErrorImageResId(R.drawable.ic_canasta);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            double positionHeight = 1.0;

            vh.img.setHeightRatio(positionHeight);
            // Products without an image URL show the basket drawable directly instead of going
            // through the image loader.
            if (productImage != null) {
                vh.img.setImageUrl(productImage, imageLoader);
                vh.selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                vh.img.setImageResource(R.drawable.ic_canasta);
            }
            vh.txt.setText(product.getName());

            // The overlay marks products already in the current order; this check decides its
            // final visibility.
            if (sl.getOrder().hasProduct(productId)) {
                vh.selectedOverlay.setVisibility(View.VISIBLE);
            } else {
                vh.selectedOverlay.setVisibility(View.GONE);
            }
            if (product.isOnSale()) {
                vh.onSale.setVisibility(View.VISIBLE);
            } else {
                vh.onSale.setVisibility(View.GONE);
            }

            // A price is shown only if there is a price list and it holds an item for this
            // product; otherwise the price area is hidden.
            PriceList.Item item = null;
            if (mPriceList != null) {
                item = mPriceList.getItem(productId);
            }

            if (item != null) {
                double price = item.getPrice();
                // Formatted as currency in the device's default locale.
                vh.price.setText(currencyFormat.format(price));
                vh.priceContainer.setVisibility(View.VISIBLE);
            } else {
                vh.priceContainer.setVisibility(View.GONE);
            }

            int stock = product.getStock();
            // A negative stock hides the stock line; zero or more is shown as a unit count.
            if (stock >= 0) {
                vh.stock.setText(getString(R.string.n_units, stock));
                vh.stockContainer.setVisibility(View.VISIBLE);
            } else {
                vh.stockContainer.setVisibility(View.GONE);
            }

            return convertView;
        }

        class ViewHolder {
            DynamicHeightNetworkImageView img;
            TextView txt;
            View selectedOverlay;
            TextView price;
            TextView stock;
            ImageView onSale;
            ViewGroup priceContainer;
            ViewGroup stockContainer;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int position, long id) {
        ShoppingList sl = ShoppingList.getInstance(context);
        final Product product = mAdapter.getItem(position);
        Order order = sl.getOrder();
        boolean isEditing = order.hasProduct(product.getId());
        Order.Item item = order.getItemByProductID(product.getId());
        if (isEditing) {
            showEditItemDialog(item, true);
        } else {
            showSelectProductDialog(product);
        }
    }

    /**
     * Opens the product dialog for a product not yet in the order, passing its id and, if the
     * current price list holds it, its price. Swiping opens the same dialog for the neighbouring
     * card, using the position captured when this dialog was built; at either end of the loaded
     * rows a swipe does nothing.
     */
    private void showSelectProductDialog(final Product product) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        final long productId = product.getId();


        final int productPos = mAdapter.getPosition(product);

        final ProductSelectorFragment productDialog = new ProductSelectorFragment();
        productDialog.setListener(new ProductSelectorFragment.ProductSelectorListener() {
            @Override
            public void onSelection(Order.Item item) {
                ShoppingList shoppingList = ShoppingList.getInstance(context);
                // The chosen item is added to the shared order through ShoppingList.
                shoppingList.addItem(item, context);
            }

            @Override
            public void onSwipeNext(Product product) {
                if (productPos + 1 < mAdapter.getCount()) {
                    Product next = mAdapter.getItem(productPos + 1);
                    showSelectProductDialog(next);
                }
            }

            @Override
            public void onSwipePrevious(Product product) {
                if (productPos > 0) {
                    Product prev = mAdapter.getItem(productPos - 1);
                    showSelectProductDialog(prev);
                }
            }
        });
        Bundle args = new Bundle();
        productDialog.setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        args.putLong("product_id", productId);

        if (mPriceList != null) {
            PriceList.Item item = mPriceList.getItem(productId);
            if (item != null) {
                args.putDouble("price", item.getPrice());
            }
        }

        productDialog.setArguments(args);
        productDialog.show(fm, "fragment_product_selector");
    }

    /**
     * Opens the dialog prefilled with an order item's product, price and quantity. On confirmation
     * the original item is changed in place and the shopping list is asked to update, so the order
     * keeps the same item object. Swipes are ignored here.
     */
    private void showEditItemDialog(final Order.Item origItem, boolean editable) {
        FragmentManager fm = mActivity.getSupportFragmentManager();
        final ProductSelectorFragment productDialog = new ProductSelectorFragment();
        productDialog.setListener(new ProductSelectorFragment.ProductSelectorListener() {
            @Override
            public void onSelection(Order.Item newItem) {
                ShoppingList sl = ShoppingList.getInstance(context);
                origItem.setPrice(newItem.getPrice());
                origItem.setQuantity(newItem.getQuantity());
                sl.update(context);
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
        args.putLong("product_id", origItem.getProductId());
        args.putDouble("price", origItem.getPrice());
        args.putInt("quantity", origItem.getQuantity());
        args.putBoolean("editable", editable);
        productDialog.setArguments(args);
        productDialog.show(fm, "fragment_product_selector");
    }
}
