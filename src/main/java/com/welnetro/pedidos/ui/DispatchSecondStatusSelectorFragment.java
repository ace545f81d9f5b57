/*
 * Shows a single-choice dialog of status names taken from the "strings2" argument and reports the
 * picked row's id from the parallel "status_ids" array to the listener given through setListener.
 * The caller must set arguments with a non-null "strings2" list before the dialog is shown. The
 * ids array is optional.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.welnetro.pedidos.R;

import java.util.ArrayList;

public class DispatchSecondStatusSelectorFragment extends DialogFragment {

    /**
     * While null, tapping a status only closes the dialog.
     */
    private OnSecondStatusSelectedListener mListener = null;

    public void setListener(OnSecondStatusSelectedListener listener) {
        mListener = listener;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<String> statusNames = getArguments().getStringArrayList("strings2");
        final long[] statusIds = getArguments().getLongArray("status_ids");
        FragmentActivity mActivity = getActivity();
        // A checked index of -1 starts with no row selected. There are no buttons: a tap reports
        // the choice and closes the dialog.
        return new AlertDialog.Builder(mActivity)
                .setTitle(R.string.select_dispatch_status)
                .setSingleChoiceItems(
                        statusNames.toArray(new String[statusNames.size()]),
                        -1,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                if (mListener != null) {
                                    // Names and ids match by index, so tapping the third name
                                    // reports statusIds[2]; without an ids array the listener gets
                                    // 0.
                                    long statusId = 0;
                                    if (statusIds != null) {
                                        statusId = statusIds[i];
                                    }

                                    mListener.onSecondDispatchStatusSelected(statusId);
                                }
                                // The dialog closes whether or not a listener was set.
                                dismiss();
                            }
                        })
                .create();
    }

    /**
     * Implemented by the caller to receive the id of the chosen status.
     */
    public interface OnSecondStatusSelectedListener {
        void onSecondDispatchStatusSelected(long statusId);
    }

}
