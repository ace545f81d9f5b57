/*
 * Shows a dialog for adding or editing the note on the order held by the ShoppingList singleton.
 * Save writes the text back to that in-memory order. When the order already has a positive id,
 * save also writes the note to the database and shows a confirmation toast. Cancel leaves
 * everything unchanged.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ShoppingList;
import com.welnetro.pedidos.data.Order;

public class AddNoteDialogFragment extends DialogFragment {

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The root view of this layout is cast straight to EditText below, so the layout must
        // consist of a single EditText.
        final View textView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_add_note_dialog, null);
        String dialogTitle;
        String action_save;
        String action_cancel;
        ShoppingList sl = ShoppingList.getInstance(getActivity());
        final Order currentOrder = sl.getOrder();
        String note = currentOrder.getNote();
        // A non-null note selects the edit title and pre-fills the field; a null note means there
        // is no note yet, so the add title is used.
        if(note != null) {
            ((EditText) textView).setText(note);
            dialogTitle = getResources().getString(R.string.action_edit_note);
        }
        else {
            dialogTitle = getResources().getString(R.string.action_add_note);
        }
        action_save = getResources().getString(R.string.action_save);
        action_cancel = getResources().getString(R.string.action_cancel);
        builder.setTitle(dialogTitle).setView(textView)
            .setPositiveButton(action_save, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    String orderNote = ((EditText) textView).getText().toString();
                    // Blank input is stored as null, so clearing the text removes the note and the
                    // next opening shows the add title again.
                    if(orderNote.equals("")) {
                        orderNote = null;
                    }
                    currentOrder.setNote(orderNote);
                    long orderId = currentOrder.getId();
                    // An id of 0 or less skips both the database write and the toast, so the
                    // change exists only on the in-memory order.
                    if(orderId > 0) {
                        Context context = AddNoteDialogFragment.this.getActivity();
                        DatabaseHandler db = DatabaseHandler.getInstance(context);
                        db.updateOrderNote(orderId, orderNote);
    
                        Toast.makeText(context, AddNoteDialogFragment.this.getString(R.string.update_note_complete), Toast.LENGTH_SHORT).show();
                    }
                }
            })
            .setNegativeButton(action_cancel, new DialogInterface.OnClickListener() {
                // Cancel has no action of its own; the dialog simply closes.
                public void onClick(DialogInterface dialog, int id) {

                }
            });
    
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
