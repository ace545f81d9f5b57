/*
 * Shows a single-choice dialog of the dispatch statuses stored in the database, with the current
 * status pre-checked. The caller passes the current id under "id_status" and registers a listener.
 * A tap reports the chosen status id to that listener and closes the dialog.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Dispatch;

import java.util.ArrayList;
import java.util.List;

public class DispatchStatusSelectorFragment extends DialogFragment {

    /**
     * Stays null until setListener is called; a tap with no listener only closes the dialog.
     */
    private OnStatusSelectedListener mListener = null;
    private List<Dispatch.Status> statusList;

    public interface OnStatusSelectedListener {
        void onDispatchStatusSelected(long id_status);
    }

    public void setListener(OnStatusSelectedListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // Kept in a field so the click handler and getSelectedItem index the same list; dialog row
        // i is list position i.
        statusList = db.getDispatchStatusList();

        if (statusList.size() == 0) {
            this.dismiss();
        }

        // -1 leaves every row unchecked.
        int selectedItem = getSelectedItem();
        List<String> strings = new ArrayList<>();

        for (Dispatch.Status status : statusList) {
            strings.add(status.getName());
        }

        // Use the Builder class for convenient dialog construction
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.select_dispatch_status)
                .setSingleChoiceItems(strings.toArray(new String[strings.size()]), selectedItem, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (mListener != null) {
                            long id_status = statusList.get(i).getId();
                            mListener.onDispatchStatusSelected(id_status);
                        }

                        DispatchStatusSelectorFragment.this.dismiss();
                    }
                })
                .create();
    }

    /**
     * Linear search for the argument id; returns -1 when there are no arguments or the id is
     * absent. Example: ids [3, 7, 9] with id_status 7 returns 1.
     */
    private int getSelectedItem(){
        Bundle arguments = getArguments();

        if(arguments != null){
            long id_status = arguments.getLong("id_status", 0);
            int length = statusList.size();

            for(int i = 0; i < length; i++){
                if(statusList.get(i).getId() == id_status){
                    return i;
                }
            }
        }
        return -1;
    }

}
