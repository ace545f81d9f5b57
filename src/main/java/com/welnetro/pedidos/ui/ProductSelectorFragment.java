/*
 * Shows one product in a dialog where the user picks a quantity and, when allowed, a price, then
 * hands an Order.Item to a listener. onCreateView reads the product id, price, quantity and flags
 * from the arguments and combines them with preferences and the shopping list's price list. That
 * decides which inputs appear, and the method then fills the views. The add button runs
 * saveCurrent, which reads the inputs back and dismisses only when that succeeds. Vertical swipes
 * dismiss, and horizontal swipes ask the listener to move to the previous or next product before
 * dismissing.
 */
package com.welnetro.pedidos.ui;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.SwipeDetector;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.data.Product;
import com.welnetro.pedidos.network.HttpQueueManager;

import eu.rekisoft.android.numberpicker.NumberPicker;

import java.text.NumberFormat;

public class ProductSelectorFragment extends DialogFragment {

    private View mView;
    private Product mProduct;
    private NumberPicker mInputQty;
    private EditText mInputQtySimple;
    private EditText mInputPrice;
    /**
     * Optional. Every call to it is null-checked, so without one a selection still succeeds and
     * dismisses, but nobody receives the item.
     */
    private ProductSelectorListener mListener;
    private FragmentActivity mActivity;

    /**
     * When false the dialog only displays quantity and price, and saveCurrent keeps the values
     * passed in.
     */
    private boolean editable = true;
    private boolean priceInputEnabled;
    private boolean useTextQtyInput;
    /**
     * 0 means "no price". An empty price field saves as 0, and 0 on an editable dialog without
     * price input shows the no-price notice.
     */
    private double productPrice = 0;
    /**
     * Stays at 1 when the arguments carry no "quantity".
     */
    private int productQty = 1;

    public void setListener(ProductSelectorListener listener) {
        this.mListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mActivity = getActivity();
        HttpQueueManager queueManager = HttpQueueManager.getInstance(mActivity);
        ImageLoader imageLoader = queueManager.getImageLoader();
        DatabaseHandler dh = DatabaseHandler.getInstance(mActivity);
        Bundle args = getArguments();
        NumberFormat nf = NumberFormat.getCurrencyInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
        ShoppingList shoppingList = ShoppingList.getInstance(mActivity);

        mView = inflater.inflate(R.layout.fragment_product_selector, container);

        // The product comes from the database by id. A missing key or unknown id leaves mProduct
        // null and triggers the exception further down.
        if (args.containsKey("product_id")) {
            long productId = args.getLong("product_id");
            mProduct = dh.getProduct(productId);
        }
        if (args.containsKey("price")) {
            productPrice = args.getDouble("price");
        }
        if (args.containsKey("quantity")) {
            productQty = args.getInt("quantity");
        }
        if (args.containsKey("editable")) {
            editable = args.getBoolean("editable");
        }

        // Price editability is decided in three steps: the preference, then it is cleared when a
        // price list is active, then an "edit_price" argument overrides both.
        priceInputEnabled = prefs.getBoolean("CAN_EDIT_PRICE", true);
        useTextQtyInput = prefs.getBoolean("SIMPLE_PRODUCT_QTY_SELECT", false);

        // the price list can override the price editable preference
        if (shoppingList.getPriceList() != null) {
            priceInputEnabled = false;
        }
        // if explicitly passing an override local to this instance, use that value
        if (args.containsKey("edit_price")) {
            priceInputEnabled = args.getBoolean("edit_price");
        }

        if (mProduct == null) {
            throw new RuntimeException("Invalid product id");
        }

        TextView mTitle = (TextView) mView.findViewById(R.id.product_title);
        mTitle.setText(mProduct.getName());
        NetworkImageView imgView = (NetworkImageView) mView.findViewById(R.id.product_img);
        imgView.setErrorImageResId(R.drawable.ic_canasta);
        String productImage = mProduct.getImg();
        // With no image URL no request is made. The error image only shows when a load fails.
        if (productImage != null) {
            imgView.setImageUrl(productImage, imageLoader);
        }
        mInputQty = (NumberPicker) mView.findViewById(R.id.input_qty);
        mInputQtySimple = (EditText) mView.findViewById(R.id.input_qty_simple);
        mInputPrice = (EditText) mView.findViewById(R.id.input_price);
        TextView priceTv = (TextView) mView.findViewById(R.id.price);
        TextView quantityTv = (TextView) mView.findViewById(R.id.quantity);
        TextView codeTv = (TextView) mView.findViewById(R.id.code);
        TextView tvNoPrices = (TextView) mView.findViewById(R.id.no_price_list);
        TextView stockTv = (TextView) mView.findViewById(R.id.stock);
        ViewGroup priceContainer = (ViewGroup) mView.findViewById(R.id.input_price_container);
        ViewGroup qtySimpleContainer = (ViewGroup) mView.findViewById(R.id.input_qty_simple_container);

        codeTv.setText(mProduct.getCode());

        // A negative stock means stock isn't tracked: the stock line is hidden and the quantity
        // ceiling below becomes 65535.
        int stock = mProduct.getStock();
        if (stock >= 0) {
            stockTv.setText(getString(R.string.n_in_stock, stock));
        } else {
            stockTv.setVisibility(View.GONE);
        }

        // There are three outcomes. An editable price gets an input prefilled with the price, or
        // left empty for 0.0. An editable dialog without price input and with a 0.0 price shows
        // the "no price list" notice. Otherwise the price is shown read-only in the default
        // locale's currency format.
        if (priceInputEnabled && editable) {
            if (productPrice == 0.0) {
                mInputPrice.setText("");
            } else {
                mInputPrice.setText(Double.toString(productPrice));
            }
            priceTv.setVisibility(View.GONE);
            priceContainer.setVisibility(View.VISIBLE);
        } else if (productPrice == 0.0
                && editable) {
            tvNoPrices.setVisibility(View.VISIBLE);
            priceContainer.setVisibility(View.GONE);
        } else {
            priceTv.setText(nf.format(productPrice));
            priceContainer.setVisibility(View.GONE);
            priceTv.setVisibility(View.VISIBLE);
        }

        if (editable) {
            int maxQty = mProduct.getStock();
            if (maxQty < 0) {
                // 2^16 - 1 = 65535 serves as the ceiling when stock is untracked.
                maxQty = (1 << 16) - 1;
            }
            // The incoming quantity is kept only inside [1, maxQty], otherwise it resets to 1. For
            // example, quantity 12 with stock 5 becomes 1, not 5.
            int prodQty = 1 <= productQty && productQty <= maxQty ? productQty : 1;
            // With zero stock neither quantity input is configured here.
            if (maxQty != 0) {
                if (useTextQtyInput) {
                    mInputQty.setVisibility(View.GONE);
                    qtySimpleContainer.setVisibility(View.VISIBLE);
                    mInputQtySimple.setText(Integer.toString(prodQty));
                } else {
                    mInputQty.setMaxValue(maxQty);
                    mInputQty.setMinValue(1);
                    mInputQty.setWrapSelectorWheel(false);
                    mInputQty.setFocusable(true);
                    mInputQty.setFocusableInTouchMode(true);
                    mInputQty.setValue(prodQty);
                }
            }
        } else {
            // In read-only mode the quantity is shown as text and the picker is hidden.
            quantityTv.setText(getString(R.string.n_products, productQty));
            mInputQty.setVisibility(View.GONE);
            quantityTv.setVisibility(View.VISIBLE);
        }

        // These argument overrides act only on the picker and run after the stock-based range.
        // They apply even in read-only or text-input mode, and cur_val replaces the clamped
        // quantity.
        if (args.containsKey("min_qty")) {
            mInputQty.setMinValue(args.getInt("min_qty"));
        }
        if (args.containsKey("max_qty")) {
            mInputQty.setMaxValue(args.getInt("max_qty"));
        }
        if (args.containsKey("cur_val")) {
            mInputQty.setValue(args.getInt("cur_val"));
        }

        ImageButton addImgBtn = (ImageButton) mView.findViewById(R.id.add_product);
        addImgBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing only on success keeps the dialog open when the quantity text can't be
                // parsed.
                if (saveCurrent()) {
                    dismiss();
                }
            }
        });

        mView.setOnTouchListener(new ProductSwipeDetector());

        return mView;
    }

    /**
     * Reads the inputs, builds the item and notifies the listener. Values are only read from the
     * inputs when they were editable, so otherwise the values passed in are kept. An empty price
     * field maps to 0.0, which keeps the "no price" convention. An empty or unreadable quantity is
     * refused: nothing is added and false keeps the dialog open. Non-numeric price text makes the
     * parse throw.
     */
    private boolean saveCurrent() {
        if (editable) {
            String qtyVal;
            if (useTextQtyInput) {
                qtyVal = mInputQtySimple.getText().toString();
            } else {
                // The picker always yields an int, so the parse below can only fail on the
                // text-input path.
                qtyVal = Integer.toString(mInputQty.getValue());
            }
            try {
                productQty = Integer.parseInt(qtyVal);
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (priceInputEnabled && editable) {
            if (mInputPrice.getText().toString().equals("")) {
                productPrice = 0.0;
            } else {
                productPrice = Double.parseDouble(mInputPrice.getText().toString());
            }
        }
        // Uses the final quantity and price, whether they were read from the inputs or passed in.
        Order.Item item = new Order.Item(mProduct, productQty, productPrice);
        if (mListener != null) {
            mListener.onSelection(item);
        }
        return true;
    }


    /**
     * Turns swipe gestures on the dialog into dismissals and navigation: right means previous
     * product, left means next.
     */
    private class ProductSwipeDetector extends SwipeDetector {
        @Override
        public void onTouchUp() {
        }

        @Override
        public void onSwipe(Action action) {
            if (action == Action.UP || action == Action.DOWN) {
                dismiss();
            } else if (action == Action.RIGHT) {
                if (mListener != null) {
                    mListener.onSwipePrevious(mProduct);
                }
                // Dismisses whether or not a listener is set.
                dismiss();
            } else if (action == Action.LEFT) {
                if (mListener != null) {
                    mListener.onSwipeNext(mProduct);
                }
                dismiss();
            }
        }

        @Override
        public void onSwipeProgress(float deltaX, float deltaY) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                try {
                    // Walks four parents up from the inflated view to reach an ancestor to fade. A
                    // missing level or a non-View parent throws, and the catch ignores it.
                    // setAlpha needs Honeycomb, hence the version check.
                    View mParent = (View) mView.getParent()
                            .getParent().getParent().getParent();
                    final float cutoff = 0.25f;
                    final float diff = Math.max(Math.abs(deltaX), Math.abs(deltaY));
                    if (diff > cutoff) {
                        // Alpha scales from 1 at the cutoff to 0 at diff 1, by a factor of 1/0.75.
                        // For example, diff 0.5 gives 1.333 × 0.5 ≈ 0.67. Below the cutoff the
                        // alpha is left unchanged.
                        mParent.setAlpha((1.0f / (1.0f - cutoff)) * (1.0f - diff));
                    }
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * The host gets the built item on selection, and the current product on a swipe so it can open
     * the adjacent one.
     */
    public interface ProductSelectorListener {
        void onSelection(Order.Item item);
        void onSwipeNext(Product product);
        void onSwipePrevious(Product product);
    }
}
