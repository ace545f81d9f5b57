/*
 * Offers a list of reasons for not buying and, when one is picked, saves it as a closed order
 * without items for the given client. onCreateDialog reads the client and an optional visit id
 * from the arguments. It takes the reasons from a stored preference list and falls back to
 * built-in defaults when that list is empty. ReasonClickListener then rewrites the shared
 * ShoppingList order, saves it and broadcasts an update.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.widget.Toast;

import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Order;
import com.welnetro.pedidos.network.UpdateDataService;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;

import java.util.List;

public class ReasonForNotBuyingDialog extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        Bundle args = getArguments();
        // Defaults to 0 so that a missing client is caught by the check below.
        long clientId = args.getLong("client", 0);

        if (clientId <= 0) {
            QLog.e("Must define a client id when creating the ReasonForNotBuyingDialog");
            // Returns an empty Dialog instead of failing, after logging the error.
            return new Dialog(context);
        }

        // Optional. 0 when absent, which selects the save without a visit id.
        long visitId = args.getLong("visit", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.reason_for_not_buying);

        String[] options;
        List<String> storedOptions = UtilFunctions.getStringArrayPref(prefs, "reasons_for_not_buying");

        // An empty stored list counts the same as a missing one.
        if (storedOptions == null || storedOptions.size() <= 0) {
            options = getResources().getStringArray(R.array.reason_for_not_buying_defaults);
        } else {
            options = storedOptions.toArray(new String[storedOptions.size()]);
        }

        // The same array goes to the listener, so `which` indexes exactly the labels shown.
        builder.setItems(
                options,
                new ReasonClickListener(options, clientId, visitId, context));

        return builder.create();
    }

    class ReasonClickListener implements DialogInterface.OnClickListener {
        private String[] options;
        private long clientId;
        private long visitId;
        private Context context;

        ReasonClickListener(
                @NonNull String[] options,
                long clientId,
                long visitId,
                @NonNull Context context) {
            this.options = options;
            this.clientId = clientId;
            this.visitId = visitId;
            this.context = context;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (options.length <= which) {
                QLog.wtf("Selected an invalid item in ReasonForNotBuyingDialog. This should never happen.");
                return;
            }
            ShoppingList sl = ShoppingList.getInstance(context);
            // Changes the shared shopping list order in place. Items are cleared so the saved
            // order holds only the client, the reason and the closed flag.
            Order order = sl.getOrder();
            // Clean other items
            order.cleanItems();
            order.setClientId(clientId);
            order.setReasonForNotBuying(options[which]);
            order.setClosed(true);
            // Only positive visit ids are attached to the saved order.
            if (visitId > 0L) {
                UtilData.saveShoppingListOrder(context, visitId);
            } else {
                UtilData.saveShoppingListOrder(context);
            }
            // The broadcast follows the save, so receivers see the stored order.
            UpdateDataService.sendUpdateBroadcast(context);
            Toast.makeText(context, R.string.reason_for_not_buying_saved, Toast.LENGTH_SHORT).show();
        }
    }

}
