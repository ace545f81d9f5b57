/*
 * Lets the user pick a status for the shared Dispatch instance and, when that status counts as
 * dispatched, enter three whole-number fields before confirming the pickup. onActivityCreated
 * binds the views, shows any status the dispatch already has through fillFields, and then attaches
 * the listeners. The status row opens a child DispatchStatusSelectorFragment whose callback writes
 * the chosen status back. Each field's text watcher writes its value into the dispatch on every
 * change. Confirming goes through an OK/Cancel dialog; OK calls UtilData.saveDispatch and then
 * swaps the screen for VisitFragment.
 */
package com.welnetro.pedidos.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetro.pedidos.R;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;

public class DispatchPickUp extends Fragment {

    private Context context;
    private FragmentActivity mActivity;
    private View mView;
    private TextView mDispatchStatus;
    private TextView mCampo1;
    private TextView mCampo2;
    private TextView mCampo3;
    private TextView mConfirmPickup;
    /**
     * Holds the object returned by Dispatch.getInstance(); the text watchers and the status
     * callback write into it directly rather than keeping values in this fragment.
     */
    private Dispatch mDispatch;
    /**
     * Made once with empty text; saveDispatch sets its text before each show.
     */
    private Toast myToast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host activity serves as context for the confirmation dialog, the status lookup and
        // UtilData.saveDispatch.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_dispatch_pickup, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();
        // onActivityCreated runs after onCreateView, so getView() returns the layout inflated
        // there and every findViewById below works on it.
        mView = getView();


        mDispatch = Dispatch.getInstance();



        mCampo1 = (TextView) mView.findViewById(R.id.campo1);
        mCampo2 = (TextView) mView.findViewById(R.id.campo2);
        mCampo3 = (TextView) mView.findViewById(R.id.campo3);
        mConfirmPickup = (TextView) mView.findViewById(R.id.confirm_pickup);
        mDispatchStatus = (TextView) mView.findViewById(R.id.dispatch_status);
        myToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);

        // Runs before initListeners, so if showHideDetail clears the fields here, the watchers are
        // not yet attached and the dispatch's campo values are not reset to 0.
        fillFields();

        initListeners();


    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    private void initListeners() {
        mDispatchStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDispatchStatusSelector();
            }
        });
        mCampo1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Empty text maps to 0, so deleting the last digit stores 0; typing "42" stores
                // 42.
                if (s.length() != 0) {
                    // The layout's maxLength of 9 digits keeps the text within the int range, so
                    // Integer.parseInt does not throw.
                    int campo1 = Integer.parseInt(s.toString());
                    mDispatch.setCampo1(campo1);
                } else {
                    mDispatch.setCampo1(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCampo2.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule as the first field: empty text stores 0, otherwise the parsed number.
                if (s.length() != 0) {
                    int campo2 = Integer.parseInt(s.toString());
                    mDispatch.setCampo2(campo2);
                } else {
                    mDispatch.setCampo2(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mCampo3.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Same rule again for the third field.
                if (s.length() != 0) {
                    int campo3 = Integer.parseInt(s.toString());
                    mDispatch.setCampo3(campo3);
                } else {
                    mDispatch.setCampo3(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        mConfirmPickup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSaveDispatchDialog();
            }
        });

    }
    private void fillFields(){
        // With no status yet, the label keeps its layout text and the detail container keeps its
        // layout visibility.
        if(mDispatch.getStatus() != null){
            String dispatchStatus = mDispatch.getStatus().getName();
            mDispatchStatus.setText(dispatchStatus);
            showHideDetail(mDispatch.getStatus().isDispatched());
        }

    }

    /**
     * Reached only from the OK button of showSaveDispatchDialog.
     */
    private void saveDispatch() {

        UtilData.saveDispatch(context);
        myToast.setText(R.string.pickup_confirmed);
        myToast.show();

            // Leaves this screen through RootActivity, so the user cannot return to edit the
            // confirmed pickup from here.
            RootActivity.loadContentFragment(mActivity, new VisitFragment());
    }


    private void showDispatchStatusSelector(){

        // The child fragment manager ties the selector dialog to this fragment rather than to the
        // activity.
        FragmentManager fm = getChildFragmentManager();
        DispatchStatusSelectorFragment statusDialog = new DispatchStatusSelectorFragment();
        // The current status id goes in as "id_status" only when a status exists; otherwise the
        // dialog gets no arguments.
        if (mDispatch.getStatus() != null){
           Bundle args = new Bundle();
            args.putLong( "id_status", mDispatch.getStatus().getId());
            statusDialog.setArguments(args);
        }
        statusDialog.setListener(new DispatchStatusSelectorFragment.OnStatusSelectedListener() {
            @Override
            public void onDispatchStatusSelected(long id_status) {
                Dispatch.Status status = UtilFunctions.getStatusByID(context, id_status);
                // An id that getStatusByID cannot resolve leaves the dispatch status, the label
                // and the detail panel unchanged.
                if(status != null){
                    mDispatch.setStatus(status);
                    mDispatchStatus.setText(status.getName());
                    showHideDetail(status.isDispatched());
                }

            }

        });
        statusDialog.show(fm, "DispatchStatusSelectorFragment");

    }

    /**
     * Shows the three fields only for a dispatched status. Once the watchers are attached, hiding
     * also clears the fields, and each clear writes 0 into the matching campo value of the
     * dispatch.
     */
    private void showHideDetail(boolean showDetail){
        LinearLayout detailContainer = (LinearLayout) mView.findViewById(R.id.detail_container);
        if (showDetail){
            detailContainer.setVisibility(LinearLayout.VISIBLE);
        }else{
            detailContainer.setVisibility(LinearLayout.GONE);
            UtilFunctions.hideKeyboard(mActivity);
            mCampo1.setText("");
            mCampo2.setText("");
            mCampo3.setText("");
        }
    }

    private void showSaveDispatchDialog() {
        // Only OK calls saveDispatch. Cancel has no listener and just closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(R.string.confirm_question)
                .setMessage(R.string.cant_edit_it_later)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        saveDispatch();
                    }

                })
                .setNegativeButton(android.R.string.cancel, null)
                .setIcon(R.drawable.ic_action_warning).show();
    }


}
