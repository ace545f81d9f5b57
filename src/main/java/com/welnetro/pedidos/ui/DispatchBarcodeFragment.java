/*
 * Lets the user confirm a dispatch identified by a barcode received in the "barcode" argument.
 * onActivityCreated builds a fresh Dispatch and binds the views. It restores the status and
 * barcode from saved state, then opens the status selector, fills the fields and sets the click
 * listeners. Last, it writes the argument barcode into the dispatch and the view. The status is
 * picked through two chained dialogs: the first shows distinct status names, and the second picks
 * one status among those sharing the chosen name. Confirming saves through UtilData and replaces
 * the content with VisitFragment, unless the status container is visible and no status has been
 * chosen.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;

import java.util.ArrayList;

public class DispatchBarcodeFragment extends Fragment {

    static final int REQUEST_IMAGE_CAPTURE = 15;
    private Context context;
    private FragmentActivity mActivity;
    private Dispatch mDispatch;
    private View mView;
    /**
     * One Toast is reused for every message so a new text replaces the one on screen instead of
     * queueing another toast.
     */
    private Toast myToast;
    private TextView mDispatchPaymentMethod;
    private TextView mDispatchStatus;
    private TextView mConfirmDispatch;
    private ImageView mConfirmSignature;
    private ImageView mDeleteSignature;
    private ImageView mDispatchPhoto;
    private EditText mDispatchComment;
    private EditText mDispatchSignatureName;
    private CaptureSignatureView mSignature;

    private String mBarcode;
    private TextView mDispatchBarcode;

    private final int INTENT_BARCODE_SCAN = 0;

    public DispatchBarcodeFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();

        // Expects the arguments built by newInstance; the barcode is read once here and applied to
        // the dispatch in onActivityCreated.
        mBarcode = getArguments().getString("barcode");

        QLog.d("DispatchBarcodeFragment created for barcode " + mBarcode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dispatch_barcode, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        mView = getView();
        // A new Dispatch is created each time the activity is created; only status and barcode
        // survive recreation, through the saved-state bundle.
        mDispatch = new Dispatch(mActivity, 0);

        // bind view elements with variables
        mDispatchStatus = (TextView) mView.findViewById(R.id.dispatch_status);
        mConfirmDispatch = (TextView) mView.findViewById(R.id.confirm_dispatch);
        mDispatchBarcode = (TextView) mView.findViewById(R.id.dispatch_barcode);

        // inicialización del objeto Toast
        myToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);

        // Restore all data
        if (savedInstanceState!=null) {
            // Must run before fillFields so a restored status is shown in the status field.
            restoreDispatchFromBundle(savedInstanceState);
        }

        handleUI();
        fillFields();
        setListeners();

        // Set after the restore, so the argument barcode replaces any barcode restored from saved
        // state.
        mDispatch.setBarcode(mBarcode);
        mDispatchBarcode.setText(mBarcode);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The status is stored only as its id and reloaded from the database on restore; the
        // barcode is stored as text.
        if (mDispatch != null) {
            Dispatch.Status status = mDispatch.getStatus();
            if (status != null) {
                long statusId = status.getId();
                outState.putLong("status_id", statusId);
            }
            String barcode = mDispatch.getBarcode();
            if (barcode != null) {
                outState.putString("barcode", barcode);
            }
            super.onSaveInstanceState(outState);
        }
    }

    // restore dispatch value from saved state bundle
    private void restoreDispatchFromBundle (Bundle bundle) {
        QLog.d("Restoring dispatch from bundle");
        DatabaseHandler db = DatabaseHandler.getInstance(context);
        // Both keys are optional because onSaveInstanceState writes each one only when it is
        // non-null.
        if (bundle.containsKey("status_id")) {
            long statusId = bundle.getLong("status_id");
            mDispatch.setStatus(db.getDispatchStatus(statusId));
        }
        if (bundle.containsKey("barcode")) {
            String barcode = bundle.getString("barcode");
            mDispatch.setBarcode(barcode);
        }
    }

    /**
     * Shows the status and barcode sections and opens the status dialog on every view creation.
     */
    private void handleUI () {
        LinearLayout statusContainer = (LinearLayout) mView.findViewById(R.id.status_container);
        statusContainer.setVisibility(View.VISIBLE);

        LinearLayout barcodeContainer = (LinearLayout) mView.findViewById(R.id.barcode_container);
        barcodeContainer.setVisibility(View.VISIBLE);


        // The status dialog opens automatically each time the view is created, including after a
        // rotation; a dialog restored by the rotation has no listener, so it is closed first.
        for (String tag : new String[]{"DispatchFirstStatusSelectorFragment", "DispatchSecondStatusSelectorFragment"}) {
            DialogFragment restored = (DialogFragment) getChildFragmentManager().findFragmentByTag(tag);
            if (restored != null) restored.dismiss();
        }
        showDispatchStatusSelector();   // mostrar dialogo de selección de estado
    }

    private void fillFields () {

        if (mDispatch.getStatus() != null) {
            String dispatchStatus = mDispatch.getStatus().getName();
            mDispatchStatus.setText(dispatchStatus);
        }

        if (!mDispatch.getBarcode().equals("")) {
            String dispatchBarcode = mDispatch.getBarcode();
            mDispatchBarcode.setText(dispatchBarcode);
        }



    }

    // set listeners for this fragment

    private void setListeners () {
        // set listener to status click
        mDispatchStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDispatchStatusSelector();
            }
        });

        // when press confirm button save dispatch to DB
        mConfirmDispatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDispatch();
            }
        });


    }

    // save dispatch into database and continue
    private void saveDispatch () {
        // The status check applies only while the status container is visible; handleUI makes it
        // visible, so as written a status is needed before confirming.
        Dispatch.Status status = mDispatch.getStatus();

        LinearLayout statusContainer = (LinearLayout) mView.findViewById(R.id.status_container);
        boolean statusVisible = statusContainer.getVisibility() == View.VISIBLE;

        if (statusVisible && status == null) {
            myToast.setText(R.string.select_dispatch_status);
            myToast.show();
        } else {
            UtilData.saveDispatch(context);
            myToast.setText(R.string.dispatch_confirmed);
            myToast.show();
            // Replaces this fragment with the visit screen once the dispatch is saved.
            RootActivity.loadContentFragment(mActivity, new VisitFragment());
        }
    }

    // show dispatch status selector dialog
    private void showDispatchStatusSelector () {
        // The first dialog gets the current status id so it can pre-check that status's name. Its
        // callback builds the second dialog from the ids and second-level names of every status
        // sharing the chosen name. The second dialog returns a single id, which is looked up and
        // stored on the dispatch.
        final FragmentManager fm = getChildFragmentManager();
        DispatchFirstStatusSelectorFragment statusDialog = new DispatchFirstStatusSelectorFragment();
        if (mDispatch.getStatus() != null) {
            Bundle arguments = new Bundle();
            arguments.putLong("id_status", mDispatch.getStatus().getId());
            statusDialog.setArguments(arguments);
        }
        // set listener to fragment in order to catch event
        statusDialog.setListener(new DispatchFirstStatusSelectorFragment.OnFirstStatusSelectedListener() {
            @Override
            public void onFirstDispatchStatusSelected (ArrayList<Long> statusIds, ArrayList<String> strings2) {
                final FragmentManager fm = getChildFragmentManager();
                DispatchSecondStatusSelectorFragment statusDialog2 = new DispatchSecondStatusSelectorFragment();
                Bundle arguments = new Bundle();
                // The ids are unboxed into a long[] because Bundle stores long arrays, not
                // List<Long>.
                long[] status_ids = new long[statusIds.size()];
                for (int i=0;i<statusIds.size();i++) {
                    status_ids[i] = statusIds.get(i);
                }
                arguments.putLongArray("status_ids", status_ids);
                arguments.putStringArrayList("strings2", strings2);
                statusDialog2.setArguments(arguments);
                statusDialog2.setListener(new DispatchSecondStatusSelectorFragment.OnSecondStatusSelectedListener() {
                    @Override
                    public void onSecondDispatchStatusSelected(long id_status) {
                        QLog.d("Selected status id: " + id_status);
                        // If the id resolves to no status, the dispatch and the status text are
                        // left unchanged.
                        Dispatch.Status status = UtilFunctions.getStatusByID(context, id_status);
                        if (status != null) {
                            mDispatch.setStatus(status);
                            // Shows both levels of the status, first name above second name.
                            String statusText = status.getName() + "\n" + status.getName2() ;
                            mDispatchStatus.setText(statusText);
                        }
                    }
                });
                // The tag matches the one handleUI looks for, so a copy restored after rotation
                // can be dismissed before a new one opens.
                statusDialog2.show(fm, "DispatchSecondStatusSelectorFragment");
            }
        });
        statusDialog.show(fm, "DispatchFirstStatusSelectorFragment");
    }


    /**
     * Builds a fragment whose arguments carry the barcode under the same "barcode" key that
     * onCreate reads.
     */
    public  Fragment newInstance(String barcode) {
        Fragment fragment = new DispatchBarcodeFragment();
        Bundle args = new Bundle(1);
        args.putString("barcode", barcode);
        fragment.setArguments(args);
        return fragment;
    }

}
