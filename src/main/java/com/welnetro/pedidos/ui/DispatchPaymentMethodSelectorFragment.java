/*
 * Builds a single-choice dialog of the dispatch payment methods stored in the database. The method
 * whose id equals the optional "selectedId" argument starts checked. A tap passes the matching
 * method to the listener set through setListener and then dismisses. When the database returns no
 * methods, the fragment dismisses itself and returns a blank Dialog so onCreateDialog still
 * returns a non-null dialog, as its annotation requires.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class DispatchPaymentMethodSelectorFragment extends DialogFragment {

    public DispatchPaymentMethodSelectorFragment () {

    }

    public void setListener (OnPaymentMethodSelectedListener listener) {
        mListener = listener;
    }

    // Notified with the chosen payment method
    public interface OnPaymentMethodSelectedListener {
        public void onDispatchPaymentMethodSelected(@Nullable Dispatch.PaymentMethod paymentMethod);
    }

    private OnPaymentMethodSelectedListener mListener = null;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        Bundle args = getArguments();

        final List<Dispatch.PaymentMethod> paymentMethodList = db.getDispatchPaymentMethodList();

        if (paymentMethodList.size() == 0) {
            QLog.d("There is no dispatch paymentMethod list");
            this.dismiss();
            // A blank Dialog satisfies the @NonNull return while the dismiss already requested
            // closes the fragment.
            return new Dialog(context);
        }
        // -1 leaves nothing checked; when several methods share the id, the first one wins because
        // of the break.
        int selectedItem = -1;
        if (args != null) {
            if (args.containsKey("selectedId")) {
                long selectedId = args.getLong("selectedId");
                // find selected item
                for (int i = 0, length = paymentMethodList.size(); i < length; i++) {
                    if (paymentMethodList.get(i).getId() == selectedId) {
                        selectedItem = i;
                        break;
                    }
                }
            }
        }
        // The names keep the order of paymentMethodList, so the tapped index maps straight back to
        // its method.
        final List<String> strings = new ArrayList<>();
        for (Dispatch.PaymentMethod paymentMethod : paymentMethodList) {
            strings.add(paymentMethod.getName());
        }
        final String[] stringsArray = strings.toArray(new String[strings.size()]);
        final Dialog selectorDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_payment_method)
                .setSingleChoiceItems(stringsArray, selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick (DialogInterface dialog, int item) {
                        if (mListener != null) {
                            Dispatch.PaymentMethod paymentMethod = null;
                            // Out-of-range indexes pass null, which the listener's @Nullable
                            // parameter allows.
                            if (paymentMethodList.size() > item) {
                                paymentMethod = paymentMethodList.get(item);
                            }
                            mListener.onDispatchPaymentMethodSelected(paymentMethod);
                        }
                        dismiss();
                    }
                }).create();

        return selectorDialog;
    }
}
