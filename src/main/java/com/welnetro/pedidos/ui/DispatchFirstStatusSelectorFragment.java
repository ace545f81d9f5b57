/*
 * Builds a single-choice dialog of the distinct first-level names of all dispatch statuses in the
 * database. When a name is tapped, it collects the id and second-level name of every status with
 * that name, passes both lists to the listener and dismisses. If no listener has been set through
 * setListener, a tap only dismisses. The optional "id_status" argument decides which name starts
 * checked.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class DispatchFirstStatusSelectorFragment extends DialogFragment {
    /**
     * Kept as a field so the click handler can scan the full list, not just the distinct names.
     */
    private List<Dispatch.Status> statusList;

    public DispatchFirstStatusSelectorFragment () {

    }

    public void setListener (OnFirstStatusSelectedListener listener) {
        mListener = listener;
    }

    // Notified with the status ids and second-level names of the chosen status
    public interface OnFirstStatusSelectedListener {
        public void onFirstDispatchStatusSelected (ArrayList<Long> statusIds, ArrayList<String> strings2);
    }

    private OnFirstStatusSelectedListener mListener = null;

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        statusList = db.getDispatchStatusList();

        if (statusList.size() == 0) this.dismiss();

        final ArrayList<String> strings = new ArrayList<>();
        final ArrayList<String> strings2 = new ArrayList<>();
        final ArrayList<Long> statusIds = new ArrayList<>();

        FragmentActivity mActivity = getActivity();
        // The name of the current status, passed as "id_status", is checked.
        Bundle arguments = getArguments();
        // -1 leaves every item unchecked when there is no argument or no id matches.
        int selectedItem = -1;
        for (Dispatch.Status status : statusList) {
            String name = status.getName();
            // Duplicate names are skipped, so the list keeps first-appearance order. Example:
            // statuses with ids 4 and 7 that share one name produce a single row, and "id_status"
            // 7 checks that row.
            if (!strings.contains(name)) {
                strings.add(name);
            }
            if (arguments != null && status.getId() == arguments.getLong("id_status")) {
                selectedItem = strings.indexOf(name);
            }
        }
        final String[] stringsArray = strings.toArray(new String[strings.size()]);
        return new AlertDialog.Builder(mActivity)
            .setTitle(R.string.select_dispatch_status)
            .setSingleChoiceItems(stringsArray, selectedItem, new DialogInterface.OnClickListener() {
                @Override
                    public void onClick (DialogInterface dialog, int item) {
                        if (mListener != null) {
                            // The lists are final and reused, so they are emptied before each
                            // collection.
                            statusIds.clear();
                            strings2.clear();
                            for (Dispatch.Status status : statusList) {
                                // Matches every status whose name equals the tapped row, giving
                                // parallel lists where statusIds[i] pairs with strings2[i].
                                if (stringsArray[item].equals(status.getName())) {
                                    statusIds.add(status.getId());
                                    strings2.add(status.getName2());
                                }
                            }
                            mListener.onFirstDispatchStatusSelected(statusIds, strings2);
                        }
                        dismiss();
                    }
                })
                .create();
    }


}
