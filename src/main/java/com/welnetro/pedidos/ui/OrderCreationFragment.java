/*
 * Runs the order-editing screen: a product grid and a shopping-list panel in a sliding-up layout,
 * plus an options menu to save, close or delete the order and to pick the client, price list or
 * note. The current order and price list live in the ShoppingList singleton. This fragment reads
 * them, writes price-list choices back, and listens for changes while resumed so menu visibility
 * stays current. onActivityCreated builds the child fragments, decides read-only mode, configures
 * the panel and may prompt for a price list. onResume and onPause pair up the listener and
 * broadcast-receiver registrations. The save, close and delete paths persist through UtilData and
 * then load DashboardFragment.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.OnBackPressedListener;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.PriceList;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;
import com.welnetro.pedidos.util.UtilLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class OrderCreationFragment extends android.support.v4.app.Fragment implements
        ShoppingList.ShoppingListListener, OnBackPressedListener {

    /**
     * Taken from getActivity() in onCreate and used for every ShoppingList, database and broadcast
     * lookup in this class.
     */
    private Context context;
    /**
     * Assigned in onActivityCreated; the menu handlers, dialogs and toasts that use it rely on
     * that having run.
     */
    private FragmentActivity mActivity;
    /**
     * Decided once in onActivityCreated; updateMenuItems hides every editing action while it is
     * true.
     */
    private boolean readOnly;
    /**
     * Set only by the automatic selector's callback, so later runs of onActivityCreated on this
     * same instance skip the automatic price-list prompt.
     */
    private boolean hasSelectedPriceList = false;

    private DataUpdateReceiver dataUpdateReceiver;

    private ProductListFragment mProductListFragment;
    private ShoppingListFragment mShoppingListFragment;

    private SlidingUpPanelLayout mLayout;
    private PanelSlideListener panelSlideListener;
    private Menu optionsMenu;
    /**
     * Written only by onPanelSlide; it flips each time the slide offset crosses 0.5.
     */
    private boolean mPanelCollapsed = true;
    /**
     * Lets other code open or close the shopping-list panel through doAction without touching the
     * layout.
     */
    public enum Action {
        SHOW_PANEL,
        HIDE_PANEL
    }

    private SearchView mSearchView;

    public OrderCreationFragment() {
        // Required empty public constructor
    }

    /**
     * SHOW_PANEL anchors the panel at the anchor point set in onActivityCreated rather than fully
     * expanding it; mLayout must already be assigned there.
     */
    public void doAction(Action action) {
        switch (action) {
            case SHOW_PANEL:
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
                break;
            case HIDE_PANEL:
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Without this the framework never calls onCreateOptionsMenu or onOptionsItemSelected for
        // this fragment.
        setHasOptionsMenu(true);
    }

    // Inflate the layout for this fragment
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_order_creation, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so updateMenuItems and setMenuRefreshButtonState can change items later; both do
        // nothing while this is still null.
        optionsMenu = menu;
        inflater.inflate(R.menu.fragment_order_creation, menu);

        super.onCreateOptionsMenu(menu, inflater);

        // Visibility depends on order state that the menu XML cannot know, so it is applied right
        // after inflation.
        updateMenuItems();

        MenuItem searchItem = menu.findItem(R.id.action_search);

        // The SearchView exists only as the action view of the inflated menu item, so its
        // listeners can only be attached here.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        initSearchView();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.action_reload:
                // The progress spinner set below stays until DataUpdateReceiver gets the service's
                // broadcast and calls setMenuRefreshButtonState(false).
                mActivity.startService(new Intent(mActivity, UpdateDataService.class));
                setMenuRefreshButtonState(true);
                break;
            case R.id.action_filter:
                mProductListFragment.openCloseFilter();
                break;
            case R.id.action_save:
                // An empty action means a plain save; only the string "close" makes saveOrder
                // close the order.
                saveOrder("");
                break;
            case R.id.action_close_order:
                showCloseOrderDialog();
                break;
            case R.id.action_delete_order:
                showDeleteOrderDialog();
                break;
            case R.id.action_select_client:
                gotoSelectClient();
                break;
            case R.id.action_select_price_list:
                showPriceListSelector();
                break;
            case R.id.action_add_note:
                showAddNoteDialog();
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }


        return handled;
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        View mView = getView();
        Bundle arguments = getArguments();


        // The singleton holds the order being edited; this fragment and its child fragments all
        // display that same order.
        ShoppingList sl = ShoppingList.getInstance(context);
        FragmentManager fm = getChildFragmentManager();
        Order order = sl.getOrder();


        // figure out whether the order is editable or not
        // An explicit "readonly" argument overrides the order's own state, so a caller can show an
        // open order without allowing edits; without the argument a closed order is always
        // read-only.
        if (arguments != null && arguments.containsKey("readonly")) {
            readOnly = arguments.getBoolean("readonly");
        } else {
            readOnly = order.isClosed();
        }

        Integer titleResId;

        // Change title according to context
        if (sl.getOrder().getId() == 0) {
            titleResId = R.string.title_fragment_order_creation;
        } else {
            titleResId = R.string.title_fragment_order_creation_edit;
        }
        mActivity.setTitle(getString(titleResId));

        // After the activity is recreated the child manager may already hold these fragments, so
        // they are reused and only created when missing, which avoids stacking duplicates.
        mProductListFragment = (ProductListFragment) fm.findFragmentById(R.id.grid_fragment);
        mShoppingListFragment = (ShoppingListFragment) fm.findFragmentById(R.id.shopping_list_fragment);

        if(mProductListFragment == null) {
            mProductListFragment = new ProductListFragment();
            fm.beginTransaction().replace(R.id.grid_fragment, mProductListFragment).commit();
        }

        if(mShoppingListFragment == null) {
            mShoppingListFragment = new ShoppingListFragment();
            fm.beginTransaction().replace(R.id.shopping_list_fragment, mShoppingListFragment).commit();
        }

        // Setup SlidingPanelLayout
        mLayout = (SlidingUpPanelLayout) mView.findViewById(R.id.sliding_layout);

        panelSlideListener = new PanelSlideListener();
        mLayout.setPanelSlideListener(panelSlideListener);

        // Get the size of the screen in dp
        Point size = UtilLayout.getDisplayDpSize(context);

        // Screens taller than 400dp anchor at 0.8 so part of the grid stays visible; a 640dp-tall
        // screen gets 0.8, a 360dp-tall one anchors at 1, the full height.
        if (size.y > 400) {
            mLayout.setAnchorPoint(0.8f);
        } else {
            mLayout.setAnchorPoint(1f);
        }

        // Should close sliding panel on click in products list zone
        mView.findViewById(R.id.grid_overlay).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean ret = false;


                // Only an anchored panel is collapsed and the touch consumed; in any other state
                // it returns false, so the touch is not consumed.
                if (mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    ret = true;
                }

                return ret;
            }
        });


        /**
         * PRICE LIST SELECTOR
         */

        long clientId = sl.getOrder().getClientId();
        // A client id of 0 means no client yet, and the prompt needs a client to list its price
        // lists.
        if (clientId > 0) {
            // if order does not have price list already set and is new
            // and no price list is currently set
            // and shopping list is empty
            boolean noPriceList = sl.getPriceList() == null;
            boolean notEditing = sl.getOrder().getId() == 0;
            boolean noItems = sl.getOrder().getItemsCount() == 0;

            // All four must hold: an order being edited, such as id 7 with no price list, is never
            // prompted, and neither is a new order that already has items.
            if (noPriceList && notEditing && noItems && !hasSelectedPriceList) {
                String fragmentTag = "PriceListSelectorFragment";

                // The tag lookup keeps a second selector from opening while one is already
                // attached, for example after the activity is recreated.
                if (fm.findFragmentByTag(fragmentTag) == null) {
                    PriceListSelectorFragment priceListDialog = new PriceListSelectorFragment();
                    Bundle clientArgs = new Bundle();
                    clientArgs.putLong("client", clientId);
                    priceListDialog.setArguments(clientArgs);

                    priceListDialog.setListener(new PriceListSelectorFragment.OnPriceListSelectedListener() {
                        @Override
                        public void onPriceListSelected(PriceList list) {
                            hasSelectedPriceList = true;
                            // set price list
                            ShoppingList sl = ShoppingList.getInstance(context);
                            sl.setPriceList(list, context);
                        }
                    });

                    priceListDialog.show(fm, fragmentTag);
                }
            }

        }

        // When arguments exist only their "open_panel" flag counts, even if the list has items;
        // with no arguments the panel opens whenever the shopping list is not empty.
        boolean openPanel = false;
        if(arguments != null) {
            openPanel = arguments.getBoolean("open_panel", false);
        } else if(!sl.isEmpty()) {
            openPanel = true;
        }

        if(openPanel) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.ANCHORED);
            // The listener is also called directly so the shopping-list fragment receives the
            // callback matching the initial state during setup.
            panelSlideListener.onPanelAnchored(mLayout);
        } else {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
            panelSlideListener.onPanelCollapsed(mLayout);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        QLog.d("OrderCreationFragment displayed");
        // Registered only between onResume and onPause, so menu refreshes from list changes happen
        // only while this screen is in front.
        ShoppingList.getInstance(context).addListener(this);

        // Resyncs the shopping-list fragment with the panel on return; EXPANDED and ANCHORED both
        // count as open, every other state as collapsed, and no panel view is passed.
        if (mShoppingListFragment != null) {
            switch(mLayout.getPanelState()) {
                case EXPANDED:
                case ANCHORED:
                    mShoppingListFragment.onPanelExpanded(null);
                    break;
                default:
                    mShoppingListFragment.onPanelCollapsed(null);
                    break;
            }
        }

        // Register data update callback
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
        // One receiver is created and reused across resume cycles; it is registered here on each
        // resume and unregistered in onPause.
        if (dataUpdateReceiver == null) {
            dataUpdateReceiver = new DataUpdateReceiver();
        }
        IntentFilter intentFilter = new IntentFilter(UpdateDataService.UPDATED_DATA_INTENT);
        lbm.registerReceiver(dataUpdateReceiver, intentFilter);

        // hide keyboard
        UtilFunctions.hideKeyboard(mActivity);

        // Forces the menu to be rebuilt, so updateMenuItems reflects changes made elsewhere, such
        // as a client picked in VisitFragment.
        mActivity.supportInvalidateOptionsMenu();

        // The search action hides the panel; coming back with it still hidden would leave no
        // handle, so it is restored to collapsed.
        if(mLayout.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    @Override
    public void onPause() {
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);

        // The receiver is created only in onResume, so it can be null here.
        if (dataUpdateReceiver != null) {
            lbm.unregisterReceiver(dataUpdateReceiver);
        }
        ShoppingList.getInstance(context).removeListener(this);
        super.onPause();
    }

    /**
     * Recomputes menu item visibility from the current ShoppingList order, looking up the client
     * in the database when one is set.
     */
    private void updateMenuItems() {
        if (optionsMenu != null) {
            DatabaseHandler db = DatabaseHandler.getInstance(context);
            ShoppingList shoppingList = ShoppingList.getInstance(context);

            Order order = shoppingList.getOrder();
            long clientId = order.getClientId();

            // A positive id means the order already exists in storage, which is the only case
            // where deleting is offered.
            boolean isEditing = order.getId() > 0;
            boolean hasSelectedClient = false;
            boolean hasPriceLists = false;

            if (clientId > 0) {
                Client client = db.getClient(clientId);
                hasSelectedClient = true;
                // The selector is offered only with more than one list: a client with exactly one
                // price list has nothing to choose, so the item stays hidden.
                hasPriceLists = client.getPriceLists().size() > 1;
            }

            optionsMenu.findItem(R.id.action_save).setVisible(!readOnly);
            optionsMenu.findItem(R.id.action_close_order).setVisible(!readOnly);
            optionsMenu.findItem(R.id.action_delete_order).setVisible(!readOnly && isEditing);
            optionsMenu.findItem(R.id.action_select_price_list).setVisible(!readOnly && hasPriceLists);
            // Once any client is set the select-client action disappears.
            optionsMenu.findItem(R.id.action_select_client).setVisible(!readOnly && !hasSelectedClient);
            optionsMenu.findItem(R.id.action_add_note).setVisible(!readOnly);

            // Any non-null note, even an empty one, switches the item title to the edit wording.
            if (order.getNote() != null) {
                optionsMenu.findItem(R.id.action_add_note).setTitle(R.string.action_edit_note);
            }
        }
    }

    @Override
    public void onShoppingListChange(Order order, Context sender) {
        updateMenuItems();
    }

    private void saveOrder(String action) {
        ShoppingList shoppingList = ShoppingList.getInstance(context);
        Order order = shoppingList.getOrder();

        // A closed order is never saved again; the call then does nothing and shows no message.
        if (!order.isClosed()) {
            boolean isNewOrder = order.getId() == 0;
            boolean closeOrder = action.equals("close");

            // get price list from the shopping list
            PriceList priceList = shoppingList.getPriceList();

            // A price list id of 0 is stored when no list is selected.
            if(priceList != null) {
                order.setPriceList(priceList.getId());
            } else {
                order.setPriceList(0);
            }

            // Checks run in order: an empty list is refused first, then a missing client, which
            // also navigates to client selection.
            if (shoppingList.isEmpty()) {
                Toast.makeText(mActivity, R.string.add_product_first, Toast.LENGTH_SHORT).show();
            } else if (order.getClientId() == 0) {
                Toast.makeText(mActivity, R.string.select_order_client, Toast.LENGTH_SHORT).show();
                gotoSelectClient();
            } else {
                // Only an order that is really saved gets closed; a refused save leaves it open.
                if (closeOrder) {
                    order.setClosed(true);
                }

                UtilData.saveShoppingListOrder(context);

                // isNewOrder was read before saving, so the toast follows the state before the
                // save: existing+save gives order_saved, existing+close order_closed, new+save
                // new_order_saved, new+close new_order_closed.
                Integer toastResID = R.string.order_saved;
                if (!isNewOrder && closeOrder) {
                    toastResID = R.string.order_closed;
                }

                if (isNewOrder && !closeOrder) {
                    toastResID = R.string.new_order_saved;
                }

                if (isNewOrder && closeOrder) {
                    toastResID = R.string.new_order_closed;
                }

                Toast.makeText(mActivity, toastResID, Toast.LENGTH_SHORT).show();
                // Only a successful save leaves this screen; both refusal paths stay here or go to
                // client selection.
                RootActivity.loadContentFragment(mActivity, new DashboardFragment());
            }
        }
    }

    private void showCloseOrderDialog() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.close_order_question)
                .setMessage(R.string.cant_edit_it_later)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Only the OK button closes the order; cancel has no listener and leaves
                        // it untouched.
                        saveOrder("close");
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(R.drawable.ic_action_warning)
                .show();
    }

    private void showDeleteOrderDialog() {
        // The order is captured when the dialog is built, so confirming deletes the order that was
        // current then.
        final ShoppingList shoppingList = ShoppingList.getInstance(context);
        final Order order = shoppingList.getOrder();
        new AlertDialog.Builder(context)
                .setTitle(R.string.delete_order_question)
                .setMessage(R.string.cant_revert_this)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // The stored order is deleted first and the shopping list cleared
                        // afterwards, so the dashboard opens with no order still loaded.
                        UtilData.deleteOrder(order, context);
                        shoppingList.cleanOrder(context);

                        Toast.makeText(mActivity, R.string.order_deleted, Toast.LENGTH_SHORT).show();

                        RootActivity.loadContentFragment(mActivity, new DashboardFragment());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(R.drawable.ic_action_warning)
                .show();
    }

    /**
     * true swaps the refresh icon for an indeterminate progress view; false removes the action
     * view so the icon shows again.
     */
    private void setMenuRefreshButtonState(boolean state) {
        if (optionsMenu != null) {
            MenuItem refreshItem = optionsMenu.findItem(R.id.action_reload);

            if (state == true) {
                MenuItemCompat.setActionView(refreshItem, R.layout.ab_indeterminate_progress);
            } else {
                MenuItemCompat.setActionView(refreshItem, null);
            }
        }
    }

    /**
     * Opens VisitFragment with the "just_select_client" flag set to true.
     */
    private void gotoSelectClient() {
        Fragment fragment = new VisitFragment();
        Bundle args = new Bundle();
        args.putBoolean("just_select_client", true);
        fragment.setArguments(args);

        RootActivity.loadContentFragment(mActivity, fragment);
    }

    private void showAddNoteDialog() {
        FragmentManager fm = getChildFragmentManager();
        String fragmentTag = "AddNoteDialogFragment";
        Fragment noteFragment = fm.findFragmentByTag(fragmentTag);

        // The tag check stops repeated taps from stacking several note dialogs.
        if (noteFragment == null) {
            AddNoteDialogFragment addNoteDialog = new AddNoteDialogFragment();
            addNoteDialog.show(fm, fragmentTag);
        }
    }

    private void showPriceListSelector() {
        ShoppingList sl = ShoppingList.getInstance(context);
        FragmentManager fm = getChildFragmentManager();
        String fragmentTag = "PriceListSelectorFragment";
        Fragment priceListFragment = fm.findFragmentByTag(fragmentTag);

        if (priceListFragment == null) {
            PriceListSelectorFragment priceListDialog = new PriceListSelectorFragment();
            Bundle args = new Bundle();
            args.putLong("client", sl.getOrder().getClientId());

            // The current list is passed so the selector can mark it; the key is left out when
            // nothing is selected.
            if (sl.getPriceList() != null) {
                args.putLong("selectedId", sl.getPriceList().getId());
            }

            priceListDialog.setArguments(args);

            // Unlike the automatic prompt in onActivityCreated, this callback leaves
            // hasSelectedPriceList unchanged.
            priceListDialog.setListener(new PriceListSelectorFragment.OnPriceListSelectedListener() {
                @Override
                public void onPriceListSelected(PriceList list) {
                    // set price list
                    ShoppingList sl = ShoppingList.getInstance(context);
                    sl.setPriceList(list, context);
                }
            });

            priceListDialog.show(fm, fragmentTag);
        }
    }

    /**
     * Every keystroke filters the product grid live, so submitting only drops focus from the
     * search field.
     */
    private void initSearchView() {
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                mSearchView.clearFocus();
                return true;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                mProductListFragment.onFilterChanged(s);
                return true;
            }
        });

        mSearchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Clears the grid filter and brings back the panel that was hidden when search
                // opened; returning false leaves the SearchView's own close handling in place.
                mProductListFragment.onFilterChanged("");
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                return false;
            }
        });

        mSearchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel is hidden entirely while searching; the close listener or onResume
                // brings it back to collapsed.
                mLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });
    }

    /**
     * Reacts to UpdateDataService.UPDATED_DATA_INTENT by stopping the refresh spinner and
     * reloading the product grid with its loading bar hidden.
     */
    private class DataUpdateReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            setMenuRefreshButtonState(false);

            mProductListFragment.reloadData();
            mProductListFragment.hideLoadingBar();
        }
    }

    /**
     * Forwards each panel event to the shopping-list fragment, checking first that the fragment
     * exists.
     */
    private class PanelSlideListener implements SlidingUpPanelLayout.PanelSlideListener {
        @Override
        public void onPanelSlide(View panel, float slideOffset) {
            // For example, dragging from collapsed to offset 0.6 sets mPanelCollapsed to false,
            // and dropping back to 0.4 sets it to true again.
            if (!mPanelCollapsed && slideOffset <= 0.5f) {
                mPanelCollapsed = true;
            } else if (mPanelCollapsed && slideOffset > 0.5f) {
                mPanelCollapsed = false;
            }
            if (mShoppingListFragment != null) {
                mShoppingListFragment.onPanelSlide(panel, slideOffset);
            }
        }

        @Override
        public void onPanelExpanded(View panel) {
            if (mShoppingListFragment != null) {
                mShoppingListFragment.onPanelExpanded(panel);
            }
        }

        @Override
        public void onPanelCollapsed(View panel) {
            if (mShoppingListFragment != null) {
                mShoppingListFragment.onPanelCollapsed(panel);
            }
        }

        @Override
        public void onPanelAnchored(View panel) {
            if (mShoppingListFragment != null) {
                mShoppingListFragment.onPanelAnchored(panel);
            }
        }

        @Override
        public void onPanelHidden(View panel) {
            if (mShoppingListFragment != null) {
                mShoppingListFragment.onPanelHidden(panel);
            }
        }
    }

    @Override
    public boolean onBackPressed() {
        // An expanded or anchored panel is collapsed on back; the method returns false in every
        // case, including after collapsing.
        if(mLayout != null) {
            switch(mLayout.getPanelState()) {
                case EXPANDED:
                case ANCHORED:
                    mLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                    break;
            }
        }
        return false;
    }
}
