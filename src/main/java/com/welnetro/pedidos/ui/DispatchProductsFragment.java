/*
 * Lists the items of the shared Dispatch instance and lets the user set each item's parcial
 * quantity, from 0 up to its ordered quantity. A row can be set on its own through a
 * ProductSelectorFragment dialog, or every row at once with the select-all and unselect-all
 * buttons. The shopping-list layout is reused with its order-only controls hidden, and the header
 * names the client reached through the dispatch's visit point. After each change,
 * updateParcialCountAndPrice refreshes the summary from the dispatch's own totals, and the adapter
 * is notified so rows redraw their "parcial / total" text. DispatchAdapter reads items straight
 * from the dispatch, so the fragment and the list share one item list.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.network.HttpQueueManager;

import de.timroes.android.listview.EnhancedListView;

import java.text.NumberFormat;

public class DispatchProductsFragment extends Fragment{

    private Context context;
    private FragmentActivity mActivity;
    private View mView;
    private DispatchAdapter mAdapter;
    private EnhancedListView mListView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_shopping_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mView = getView();

        Dispatch dispatch = Dispatch.getInstance();


        mListView = (EnhancedListView) mView.findViewById(R.id.shopping_list);

        // The adapter gets the same dispatch instance, so quantity changes made through getItem
        // show up in both the rows and the dispatch totals.
        mAdapter = new DispatchAdapter(dispatch, context);

        mListView.setAdapter(mAdapter);
        // Swipe-to-dismiss is turned off so rows of the dispatch cannot be removed from this
        // screen.
        mListView.disableSwipeToDismiss();

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index straight into the dispatch's item list, the same index getItemId
                // returns.
                Dispatch.Item item = mAdapter.getItem(position);
                showEditItemDialog(item);
            }
        });

        View selectAll = mView.findViewById(R.id.select_all_products);
        View unselectAll = mView.findViewById(R.id.unselect_all_products);

        selectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAllProducts();
            }
        });
        unselectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unselectAllProducts();
            }
        });

        // setHeaderText also fills the count and price summary through updateParcialCountAndPrice.
        setHeaderText();
        hideUselessButtons();

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void setHeaderText() {
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        Dispatch dispatch = Dispatch.getInstance();
        long visitPointId = dispatch.getVisitPointId();
        // Chain from visit point to client id to client; if the client is not found, the header
        // falls back to the generic dispatch text.
        long clientId = db.getVisitPointClientId(visitPointId);
        Client client = db.getClient(clientId);
        TextView headerTitle = (TextView) mView.findViewById(R.id.header_title);
        if (client != null) {
            headerTitle.setText(getString(R.string.products_for_c, client.getName()));
        } else {
            headerTitle.setText(getString(R.string.dispatch_p));
        }

        updateParcialCountAndPrice();
    }

    private void hideUselessButtons(){

        // These controls belong to order editing in the shared layout and have no role for a
        // dispatch.
        ImageButton mShowPanelBtn = (ImageButton) mView.findViewById(R.id.show_shopping_list);
        ImageButton mSaveOrderBtn = (ImageButton) mView.findViewById(R.id.save_order);
        TextView mOrderStage = (TextView) mView.findViewById(R.id.order_stage);

        mShowPanelBtn.setVisibility(View.GONE);
        mSaveOrderBtn.setVisibility(View.GONE);
        mOrderStage.setVisibility(View.GONE);
    }
    private void selectAllProducts(){
        // Sets each item's parcial quantity to its full quantity; an item with 5 ordered shows "5
        // / 5".
        for(int i = 0; i < mAdapter.getCount(); i++){
            Dispatch.Item item = mAdapter.getItem(i);
            int quantity = item.getQuantity();
            item.setParcialQuantity(quantity);
        }
        // Totals are recomputed before the adapter is notified, so the summary and the rows show
        // the same state.
        updateParcialCountAndPrice();
        mAdapter.notifyDataSetChanged();

    }

    private void unselectAllProducts(){
        for(int i = 0; i < mAdapter.getCount(); i++){
            Dispatch.Item item = mAdapter.getItem(i);
            // With every parcial at 0, the summary switches to the no_products_selected text and
            // hides the price.
            item.setParcialQuantity(0);
        }
        updateParcialCountAndPrice();
        mAdapter.notifyDataSetChanged();

    }


    private void updateParcialCountAndPrice() {
        Dispatch dispatch = Dispatch.getInstance();

        // The currency and format come from the device's default locale.
        NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();

        TextView productCount = (TextView) mView.findViewById(R.id.product_count);
        TextView productsPrice = (TextView) mView.findViewById(R.id.products_price);

        // The count and price come from the dispatch's own parcial totals, not from the adapter.
        // With a count of 0 the price view is hidden; otherwise, for example, a count of 3 fills
        // n_products with 3 and the price view shows getParcialPrice() in currency form.
        int itemCount = dispatch.getParcialItemsCount();
        if (itemCount == 0) {
            String countTxt = getResources().getString(R.string.no_products_selected);

            productCount.setText( countTxt);
            productsPrice.setVisibility(View.GONE);
        } else {
            String countTxt = getResources().getString(R.string.n_products, itemCount);
            String priceTxt = currencyFormat.format(dispatch.getParcialPrice());

            productCount.setText(countTxt);
            productsPrice.setText(priceTxt);
            productsPrice.setVisibility(View.VISIBLE);
        }
    }

    private void showEditItemDialog(final Dispatch.Item item) {

        FragmentManager fm = mActivity.getSupportFragmentManager();
        // origItem is kept under a separate name because the callback's Order.Item parameter is
        // also called item; only that parameter's quantity is copied back.
        final Dispatch.Item origItem = item;
        ProductSelectorFragment productDialog = new ProductSelectorFragment();
        productDialog.setListener(new ProductSelectorFragment.ProductSelectorListener() {
            @Override
            public void onSelection(Order.Item item) {

                origItem.setParcialQuantity(item.getQuantity());
                updateParcialCountAndPrice();
                mAdapter.notifyDataSetChanged();
            }

            @Override
            public void onSwipeNext(Product product) {
            }

            @Override
            public void onSwipePrevious(Product product) {
            }
        });

        Bundle args = new Bundle();
        // The style is set before show so the dialog is created without a title.
        productDialog.setStyle(ProductSelectorFragment.STYLE_NO_TITLE, 0);
        args.putLong("product_id", item.getProductId());
        args.putDouble("price", item.getPrice());
        // The dialog receives the ordered quantity, the current parcial as cur_val, and bounds 0
        // to the ordered quantity, with price editing off; for 5 ordered and 2 picked it gets
        // cur_val 2, min 0 and max 5.
        args.putInt("quantity", item.getQuantity());
        args.putBoolean("editable", true);
        args.putBoolean("edit_price", false);
        args.putInt("cur_val", item.getParcialQuantity());
        args.putInt("min_qty", 0);
        args.putInt("max_qty", item.getQuantity());
        productDialog.setArguments(args);
        productDialog.show(fm, "fragment_product_selector");
    }



    private class DispatchAdapter extends BaseAdapter {

        /**
         * Caches the row's child views; stored as the row's tag so recycled rows skip
         * findViewById.
         */
        private class ViewHolder {
            NetworkImageView img;
            TextView name;
            TextView desc;
            TextView qty;
            ImageButton ctxMenu;
        }

        private final Context context;
        private final LayoutInflater mLayoutInflater;
        private Dispatch mDispatch;

        private DispatchAdapter(Dispatch dispatch, Context context) {
            this.context = context;
            mLayoutInflater = LayoutInflater.from(context);
            mDispatch = dispatch;
        }

        public Dispatch getDispatch() {
            return mDispatch;
        }

        @Override
        public int getCount() {
            return mDispatch.getItems().size();
        }

        @Override
        public Dispatch.Item getItem(int position) {
            return mDispatch.getItems().get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id, since items have no separate key here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final Dispatch.Item item = mDispatch.getItems().get(position);
            final DatabaseHandler db = DatabaseHandler.getInstance(context);
            final HttpQueueManager queueManager = HttpQueueManager.getInstance(context);
            final View itemView;
            final ViewHolder holder;
            ImageLoader imageLoader = queueManager.getImageLoader();
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance();
            // Each bind looks the product up in the database by the item's product id.
            Product product = db.getProduct(item.getProductId());

            // A dispatch item whose product is missing from the database stops the bind with a
            // RuntimeException.
            if (product == null)
                throw new RuntimeException();

            // New rows are inflated and wired once; recycled rows reuse the holder saved in their
            // tag.
            if (convertView == null) {
                itemView = mLayoutInflater.inflate(R.layout.item_shopping_list, parent, false);
                holder = new ViewHolder();

                assert itemView != null;

                holder.img = (NetworkImageView) itemView.findViewById(R.id.sl_item_image);
                holder.name = (TextView) itemView.findViewById(R.id.product_name);
                holder.desc = (TextView) itemView.findViewById(R.id.product_desc);
                holder.ctxMenu = (ImageButton) itemView.findViewById(R.id.context_menu_button);
                holder.qty = (TextView) itemView.findViewById(R.id.item_quantity);

                // the description is not shown in dispatches
                holder.desc.setVisibility(View.GONE);
                holder.ctxMenu.setVisibility(View.GONE);
                holder.qty.setVisibility(View.VISIBLE);

                // the context menu button opens the row's long-click menu
                holder.ctxMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        itemView.performLongClick();
                    }
                });
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) convertView.getTag();
            }

            // The fallback icons are set on every bind, new or recycled.
            holder.img.setDefaultImageResId(R.drawable.ic_canasta_sm);
            holder.img.setErrorImageResId(R.drawable.ic_canasta_sm);

            String productImage = product.getImg();
            // With no image URL the view shows its default basket icon, also in a recycled row that
            // showed another product's image. With a URL, failed loads fall back to the same icon.
            if (productImage != null) {
                holder.img.setImageUrl(product.getImg(), imageLoader);
            } else {
                holder.img.setImageUrl(null, imageLoader);
            }
            holder.name.setText(product.getName());
            // For 2 picked out of 5 ordered, the quantity view reads "2 / 5".
            String pQuant = Integer.toString(item.getParcialQuantity());
            String quant = Integer.toString(item.getQuantity());
            String price =  currencyFormat.format(item.getPrice());
            // Fills the description as "5x " plus the currency-formatted price; the view itself is
            // hidden.
            holder.desc.setText(quant + "x " + price);
            holder.qty.setText(pQuant + " / " + quant);

            return itemView;
        }
    }
}
