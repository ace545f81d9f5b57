/*
 * Shows a single-choice dialog of price lists, either those of the client passed in the "client"
 * argument or all stored lists, optionally preselecting the one whose id is in "selectedId". The
 * first tap reports the chosen list to the listener and dismisses. The listener is a plain field,
 * so it has to be set on the instance that is shown.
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
import com.welnetro.pedidos.data.Client;
import com.welnetro.pedidos.data.PriceList;

import java.util.ArrayList;
import java.util.List;

public class PriceListSelectorFragment extends DialogFragment {
    private OnPriceListSelectedListener mListener = null;

    public interface OnPriceListSelectedListener {
        /**
         * Receives null when the tapped index does not map to a list.
         */
        void onPriceListSelected(@Nullable PriceList priceList);
    }

    public void setListener(OnPriceListSelectedListener listener) {
        this.mListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        List<PriceList> priceLists;
        Client client = null;


        // Arguments are required; both keys are optional within them.
        Bundle args = getArguments();

        if (args.containsKey("client")) {
            long cId = args.getLong("client");
            // A missing or non-positive client id means all price lists are offered, while a
            // positive id with no stored client throws.
            if (cId > 0) {
                client = db.getClient(cId);
                if (client == null) {
                    throw new RuntimeException("Invalid clientId " + cId);
                }
            }
        }

        if (client != null) {
            priceLists = db.getClientPriceLists(client);
        } else {
            priceLists = db.getPriceLists();
        }

        // With nothing to offer it dismisses and returns an empty Dialog, because this method must
        // return one; the listener is not called.
        if (priceLists.size() == 0) {
            QLog.d("The client doesn't have any price list");
            dismiss();
            return new Dialog(context);
        }

        // -1 tells setSingleChoiceItems to check nothing, and it stays -1 when "selectedId" is
        // absent or matches no list.
        int selected = -1;
        if (args.containsKey("selectedId")) {
            long selectedId = args.getLong("selectedId");
            for (int i = 0, s = priceLists.size(); i < s; i++) {
                if (priceLists.get(i).getId() == selectedId) {
                    selected = i;
                    break;
                }
            }
        }

        // Labels are "code - description" in the same order as priceLists, so the tapped index
        // maps straight back to a list.
        List<String> items = new ArrayList<>();
        for (PriceList pl : priceLists) {
            items.add(pl.getCode() + " - " + pl.getDescription());
        }

        final List<PriceList> selectableLists = priceLists;
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_price_list)
                .setSingleChoiceItems(items.toArray(new String[items.size()]), selected,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (mListener != null) {
                                    PriceList priceList = null;
                                    if (selectableLists.size() > which) {
                                        priceList = selectableLists.get(which);
                                    }
                                    mListener.onPriceListSelected(priceList);
                                }
                                // Dismisses on the first tap even without a listener, so the
                                // single-choice list acts as an immediate pick.
                                dismiss();
                            }
                        }).create();
    }
}
