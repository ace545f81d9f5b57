/*
 * Collects the closing details of a dispatch (status, payment method, recipient name, comment,
 * drawn signature, camera photo and scanned barcode) into the shared Dispatch object and saves it.
 * onActivityCreated binds the views and restores any saved bundle into Dispatch. handleUI then
 * decides which sections are visible, fillFields copies Dispatch values into the views, and
 * setListeners wires every edit back into Dispatch. The camera and the scanner are started with
 * startActivityForResult and answer in onActivityResult; createImageFile must run before the
 * camera opens so the target path and the previous path are recorded. saveDispatch checks the
 * visible sections, drops the artifact that xor mode does not need, persists the data and loads
 * VisitFragment.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welnetro.pedidos.DatabaseHandler;
import com.welnetro.pedidos.QLog;
import com.welnetro.pedidos.R;
import com.welnetro.pedidos.ResizePhotoService;
import com.welnetro.pedidos.SimpleScannerActivity;
import com.welnetro.pedidos.data.Dispatch;
import com.welnetro.pedidos.util.UtilData;
import com.welnetro.pedidos.util.UtilFunctions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.UUID;

import static android.app.Activity.RESULT_OK;
import static android.os.Environment.MEDIA_MOUNTED;
import static android.os.Environment.getExternalStoragePublicDirectory;
import static android.os.Environment.getExternalStorageState;

public class DispatchSignatureFragment extends Fragment {

    /**
     * Set in onCreate from the host activity; used for database access, UtilFunctions lookups and
     * the gesture detector.
     */
    private Context context;
    private FragmentActivity mActivity;
    private View mView;

    /**
     * Shared instance from Dispatch.getInstance; every listener writes straight into it, so it
     * always holds what is currently on screen.
     */
    private Dispatch mDispatch;

    private TextView mDispatchStatus;
    private TextView mDispatchPaymentMethod;
    private EditText mDispatchSignatureName;
    private EditText mDispatchComment;
    private TextView mConfirmDispatch;
    private ImageView mDeleteSignature;
    private ImageView mConfirmSignature;
    private ImageView mDispatchPhoto;
    /**
     * Drawing surface built in code rather than from the layout, then added to signature_frame.
     */
    private CaptureSignatureView mSignature;
    private TextView mDispatchBarcode;

    /**
     * Request code for the barcode scanner, passed by openScanner.
     */
    private final int INTENT_BARCODE_SCAN = 0;

    /**
     * One Toast is reused for every message, so a new message replaces the text of the previous
     * one instead of queueing another toast.
     */
    private Toast myToast;

    /**
     * Request code for the camera intent; must differ from INTENT_BARCODE_SCAN so onActivityResult
     * can tell the two results apart.
     */
    static final int REQUEST_IMAGE_CAPTURE = 15;

    /** The photo path before createImageFile replaced it; a cancelled capture puts it back. */
    private String mPreviousPhotoPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured here because the view setup, database and UtilFunctions calls all need a
        // Context before the views exist.
        context = getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(
                R.layout.fragment_dispatch_signature, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mActivity = getActivity();

        // The view returned by onCreateView; every findViewById in this class goes through it.
        mView = getView();

        mDispatch = Dispatch.getInstance();

        mDispatchStatus = (TextView) mView.findViewById(R.id.dispatch_status);
        mDispatchPaymentMethod = (TextView) mView.findViewById(R.id.dispatch_payment_method);
        mDispatchSignatureName = (EditText) mView.findViewById(R.id.dispatch_signature_name);
        mDispatchComment = (EditText) mView.findViewById(R.id.dispatch_comment);
        mConfirmDispatch = (TextView) mView.findViewById(R.id.confirm_dispatch);
        mDeleteSignature = (ImageView) mView.findViewById(R.id.delete_signature);
        mConfirmSignature = (ImageView) mView.findViewById(R.id.confirm_signature);
        mDispatchPhoto = (ImageView) mView.findViewById(R.id.dispatch_photo);
        mDispatchBarcode = (TextView) mView.findViewById(R.id.dispatch_barcode);

        // The fragment passes itself to the signature view; the view gets the root view and a null
        // third argument.
        mSignature = new CaptureSignatureView(context, mView, null, this);
        FrameLayout mSignatureFrame = (FrameLayout) mView.findViewById(R.id.signature_frame);
        mSignatureFrame.addView(mSignature);

        // The toast starts with empty text; callers set the text before each show.
        myToast = Toast.makeText(mActivity, "", Toast.LENGTH_SHORT);

        // Saved values are restored before fillFields runs, so the restored status, paths, name
        // and comment show up in the views.
        if(savedInstanceState != null) {
            restoreDispatchFromBundle(savedInstanceState);
        }

        // Visibility must be set before saveDispatch is used, because saveDispatch reads container
        // visibility to decide which fields are required.
        handleUI();

        fillFields();
        setListeners();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case INTENT_BARCODE_SCAN:
                if(resultCode == RESULT_OK) {
                    // The scanner activity returns the decoded text under the "result" extra.
                    String result = data.getStringExtra("result");
                    processBarcodeScannerResult(result);
                }
                break;
            case REQUEST_IMAGE_CAPTURE:
                if (resultCode == RESULT_OK) {
                    // On success the camera has written to the file whose path createImageFile
                    // stored in Dispatch.
                    savePhotoBitmap();
                } else {
                    // No picture was taken: the empty file made for the camera is dropped.
                    new File(mDispatch.getPhotoPath()).delete();
                    // Puts back the path saved by createImageFile, so a photo taken earlier stays
                    // attached after a cancelled retake.
                    mDispatch.setPhotoPath(mPreviousPhotoPath);
                }
                break;
        }
        // Runs for every request code, including ones this switch does not handle.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Status and payment method are stored only as ids and only when set;
     * restoreDispatchFromBundle fetches the full objects again from the database by those ids.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        long statusId;
        long paymentMethodId;
        String photoPath;
        String signaturePath;
        String signatureName;
        String comment;

        if(mDispatch != null){
            if (mDispatch.getStatus() != null) {
                statusId = mDispatch.getStatus().getId();
                outState.putLong("status_id", statusId);
            }
            if (mDispatch.getPaymentMethod() != null) {
                paymentMethodId = mDispatch.getPaymentMethod().getId();
                outState.putLong("payment_method_id", paymentMethodId);
            }

            photoPath = mDispatch.getPhotoPath();
            outState.putString("photo_path", photoPath);
            signaturePath = mDispatch.getSignaturePath();
            outState.putString("signature_path", signaturePath);
            signatureName = mDispatch.getSignatureName();
            outState.putString("signature_name", signatureName);
            comment = mDispatch.getComment();
            outState.putString("comment", comment);
            super.onSaveInstanceState(outState);
        }

    }

    /**
     * Each key is applied only when present, so any value missing from the bundle leaves the
     * current Dispatch value untouched.
     */
    private void restoreDispatchFromBundle(Bundle bundle){
        long statusId;
        long paymentMethodId;
        String photoPath;
        String signaturePath;
        String signatureName;
        String comment;
        String barcode;

        QLog.d("Restoring dispatch from bundle");

        DatabaseHandler db = DatabaseHandler.getInstance(context);

        if(bundle.containsKey("status_id")){
            statusId = bundle.getLong("status_id");
            // Turns the saved id back into a status object through the database, using the same id
            // that onSaveInstanceState wrote.
            mDispatch.setStatus(db.getDispatchStatus(statusId));
        }
        if(bundle.containsKey("payment_method_id")){
            paymentMethodId = bundle.getLong("payment_method_id");
            mDispatch.setPaymentMethod(db.getDispatchPaymentMethod(paymentMethodId));
        }
        if(bundle.containsKey("photo_path")){
            photoPath = bundle.getString("photo_path");
            mDispatch.setPhotoPath(photoPath);
        }
        if(bundle.containsKey("signature_path")){
            signaturePath = bundle.getString("signature_path");
            mDispatch.setSignaturePath(signaturePath);
        }
        if(bundle.containsKey("signature_name")){
            signatureName = bundle.getString("signature_name");
            mDispatch.setSignatureName(signatureName);
        }
        if(bundle.containsKey("comment")){
            comment = bundle.getString("comment");
            mDispatch.setComment(comment);
        }

        if(bundle.containsKey("barcode")){
            barcode = bundle.getString("barcode");
            mDispatch.setBarcode(barcode);
        }

    }

    /**
     * The status and payment sections appear only when the database has at least one entry of that
     * kind; the other sections depend on the configured item list.
     */
    private void handleUI(){
        DatabaseHandler db = DatabaseHandler.getInstance(context);

        // Status
        Boolean hasDispatchStatuses = db.getDispatchStatusList().size() > 0;
        LinearLayout statusContainer = (LinearLayout) mView.findViewById(R.id.status_container);

        if (hasDispatchStatuses) {
            statusContainer.setVisibility(View.VISIBLE);
        } else {
            statusContainer.setVisibility(View.GONE);
        }

        // Payment Method
        Boolean hasPaymentMethod = db.getDispatchPaymentMethodList().size() > 0;
        LinearLayout paymentMethodContainer = (LinearLayout) mView.findViewById(R.id.payment_method_container);

        if (hasPaymentMethod) {
            paymentMethodContainer.setVisibility(View.VISIBLE);
        } else {
            paymentMethodContainer.setVisibility(View.GONE);
        }

        // Each remaining section is shown only if its key string appears in this list.
        List<String> items = UtilFunctions.getItemsControlEntregas(context);

        // Signature & Photo
        Boolean hasSignatureXorPhoto = items.contains("signature_xor_photo");
        Boolean hasSignature = items.contains("signature");
        Boolean hasPhoto = items.contains("photo");

        // The xor key takes precedence: with items ["signature_xor_photo", "photo"] the "photo"
        // flag is ignored, and the current status decides which of the two sections is shown.
        if (hasSignatureXorPhoto) {
            showSignatureXorPhoto();
        } else {
            showSignature(hasSignature);
            showPhoto(hasPhoto);
        }

        // Comment
        Boolean hasComment = items.contains("comment");
        LinearLayout commentContainer = (LinearLayout) mView.findViewById(R.id.comment_container);

        if (hasComment) {
            commentContainer.setVisibility(View.VISIBLE);
        } else {
            commentContainer.setVisibility(View.GONE);
        }

        // Barcode
        Boolean hasBarcode = items.contains("barcode_scan");
        LinearLayout barcodeContainer = (LinearLayout) mView.findViewById(R.id.barcode_container);

        if (hasBarcode) {
            barcodeContainer.setVisibility(View.VISIBLE);
        } else {
            barcodeContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Copies Dispatch into the views. Photo path, comment and barcode are compared with equals, so
     * they must be non-null here, and an empty string means "not set".
     */
    private void fillFields() {
        String dispatchStatus;
        String dispatchPaymentMethod;
        String dispatchSignatureName;
        String dispatchComment;
        String dispatchBarcode;

        if (mDispatch.getStatus() != null) {
            dispatchStatus = mDispatch.getStatus().getName();
            mDispatchStatus.setText(dispatchStatus);
        }
        if (mDispatch.getPaymentMethod() != null) {
            dispatchPaymentMethod = mDispatch.getPaymentMethod().getName();
            mDispatchPaymentMethod.setText(dispatchPaymentMethod);
        }
        if (!mDispatch.getPhotoPath().equals("")) {
            // A stored photo hides the tap hint and is shown straight from its file path.
            showPhotoHint(false);
            String photoPath = mDispatch.getPhotoPath();
            mDispatchPhoto.setImageURI(Uri.parse(photoPath));
        }
        if (mDispatch.getSignatureName() != null) {
            dispatchSignatureName = mDispatch.getSignatureName();
            mDispatchSignatureName.setText(dispatchSignatureName);
        }
        if (!mDispatch.getComment().equals("")) {
            dispatchComment = mDispatch.getComment();
            mDispatchComment.setText(dispatchComment);
        }
        if (!mDispatch.getBarcode().equals("")) {
            dispatchBarcode = mDispatch.getBarcode();
            mDispatchBarcode.setText(dispatchBarcode);
        }
    }

    private void setListeners() {
        mDispatchStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDispatchStatusSelector();
            }
        });

        mDispatchPaymentMethod.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDispatchPaymentMethodSelector();
            }
        });

        mDispatchSignatureName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the whole current text into Dispatch, so nothing has to
                // be collected from the field when saving.
                mDispatch.setSignatureName(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The cursor is shown on tap and hidden again when Done is pressed in the listener below.
        mDispatchSignatureName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) v).setCursorVisible(true);
            }
        });

        mDispatchSignatureName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    v.setCursorVisible(false);
                }
                // Returning false lets the default Done handling still run after the cursor is
                // hidden.
                return false;
            }
        });

        mDispatchComment.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mDispatch.setComment(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        mDispatchComment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((EditText) v).setCursorVisible(true);
            }
        });

        mDispatchComment.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if(actionId == EditorInfo.IME_ACTION_DONE){
                    v.setCursorVisible(false);
                }
                return false;
            }
        });

        mConfirmDispatch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveDispatch();
            }
        });

        mDeleteSignature.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clears only the drawing; a signature path already saved in Dispatch is kept.
                mSignature.ClearCanvas();
            }
        });

        mConfirmSignature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disable signature input
                mSignature.setEnabled(false);

                // Enable swipe of fragments container
                DispatchFragment dispatchFragment = (DispatchFragment) getParentFragment();
                dispatchFragment.setSwipeEnabled(true);

                // Hide signature buttons
                mView.findViewById(R.id.signature_buttons_container).setVisibility(View.GONE);

                // Writing the bitmap is the last step, after input is disabled, so the saved image
                // matches the final drawing.
                saveSignatureBitmap();
            }
        });

        mDispatchPhoto.setOnTouchListener(new View.OnTouchListener() {
            // The detector is created once per listener and gets every touch event on the photo
            // view.
            GestureDetector gestureDetector = new GestureDetector(context, new GestureListener());

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }

            class GestureListener extends GestureDetector.SimpleOnGestureListener {
                @Override
                public boolean onDown(MotionEvent e) {
                    // Returning true from onDown makes the detector keep tracking the gesture;
                    // without it a double tap would never be recognised.
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap on the photo area, not a single tap, starts the camera.
                    dispatchTakePhotoIntent();
                    return true;
                }
            }
        });

        mDispatchBarcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On a device whose model string equals this value, tapping the field does not
                // open the scanner activity.
                if (!Build.MODEL.equals("ww808_emmc")) {
                    openScanner();
                }
            }
        });

    }

    /**
     * Only visible sections are validated, so a section hidden by handleUI never blocks saving.
     */
    private void saveDispatch() {

        final Dispatch.Status status = mDispatch.getStatus();
        LinearLayout statusContainer = (LinearLayout) mView.findViewById(R.id.status_container);
        Boolean statusVisible = statusContainer.getVisibility() == View.VISIBLE;

        if (statusVisible && status == null) {
            myToast.setText(R.string.select_dispatch_status);
            myToast.show();
            return;
        }

        final Dispatch.PaymentMethod paymentMethod = mDispatch.getPaymentMethod();
        LinearLayout paymentMethodContainer = (LinearLayout) mView.findViewById(R.id.payment_method_container);
        Boolean paymentMethodVisible = paymentMethodContainer.getVisibility() == View.VISIBLE;

        // A payment method is required only for a dispatched status. Example: status visible and
        // set but not dispatched, payment null: the check passes and saving continues.
        if (paymentMethodVisible && paymentMethod == null && status != null && status.isDispatched()) {
            myToast.setText(R.string.select_payment_method);
            myToast.show();
            return;
        }

        // In xor mode only the artifact that matches the status is kept: dispatched or no status
        // keeps the signature, otherwise the photo. This mirrors showSignatureXorPhoto.
        if(UtilFunctions.hasItem(context, "signature_xor_photo")){
            if (status == null || status.isDispatched()) {
                mDispatch.setPhotoPath("");
            } else {
                mDispatch.setSignaturePath("");
            }
        }

        // Persists the data held in the shared Dispatch; every field has already been written into
        // it by the listeners and the steps above.
        UtilData.saveDispatch(context);

        myToast.setText(R.string.dispatch_confirmed);
        myToast.show();

        // After saving, the screen is replaced by a new VisitFragment.
        RootActivity.loadContentFragment(mActivity, new VisitFragment());

    }

    private void showDispatchStatusSelector() {
        FragmentManager fm = getChildFragmentManager();
        DispatchStatusSelectorFragment statusDialog =
                new DispatchStatusSelectorFragment();

        if (mDispatch.getStatus() != null) {
            Bundle arguments = new Bundle();
            // The current choice is passed under "id_status", the key the dialog's getSelectedItem
            // reads to pre-check that row.
            arguments.putLong("id_status", mDispatch.getStatus().getId());
            statusDialog.setArguments(arguments);
        }

        statusDialog.setListener(new DispatchStatusSelectorFragment.OnStatusSelectedListener() {
            @Override
            public void onDispatchStatusSelected(long id_status) {
                // The dialog returns only an id, which is resolved here into a status object; if
                // no status is found the selection is ignored.
                Dispatch.Status status = UtilFunctions.getStatusByID(context, id_status);

                if(status != null) {
                    mDispatch.setStatus(status);
                    mDispatchStatus.setText(status.getName());

                    if(UtilFunctions.hasItem(context, "signature_xor_photo") ){
                        // A new status can change which of signature or photo is required, so
                        // visibility is worked out again.
                        showSignatureXorPhoto();
                    }
                }
            }

        });
        statusDialog.show(fm, "DispatchStatusSelectorFragment");
    }

    private void showDispatchPaymentMethodSelector() {
        FragmentManager fm = getChildFragmentManager();
        DispatchPaymentMethodSelectorFragment paymentMethodDialog =
                new DispatchPaymentMethodSelectorFragment();

        if (mDispatch.getPaymentMethod() != null) {
            Bundle args = new Bundle();
            // Passed under "selectedId" so the dialog can mark the current payment method.
            args.putLong("selectedId", mDispatch.getPaymentMethod().getId());
            paymentMethodDialog.setArguments(args);
        }

        paymentMethodDialog.setListener(new DispatchPaymentMethodSelectorFragment.OnPaymentMethodSelectedListener() {
            @Override
            public void onDispatchPaymentMethodSelected(@Nullable Dispatch.PaymentMethod paymentMethod) {
                // A null selection leaves the current payment method and its label unchanged.
                if (paymentMethod != null) {
                    mDispatch.setPaymentMethod(paymentMethod);
                    mDispatchPaymentMethod.setText(paymentMethod.getName());
                }
            }

        });
        paymentMethodDialog.show(fm, "DispatchPaymentMethodSelectorFragment");
    }

    /**
     * A dispatched status shows the signature and hides the photo; any other status does the
     * opposite. With no status, the signature is shown and the photo section keeps its current
     * visibility.
     */
    private void showSignatureXorPhoto() {
        if(mDispatch.getStatus() != null) {
            boolean signatureXorPhoto = mDispatch.getStatus().isDispatched();
            showSignature(signatureXorPhoto);
            showPhoto(!signatureXorPhoto);
        } else {
            showSignature(true);
        }
    }

    private void showSignature(boolean show) {
        LinearLayout signatureContainer = (LinearLayout) mView.findViewById(R.id.signature_container);

        if(show){
            signatureContainer.setVisibility(View.VISIBLE);
        }else{
            signatureContainer.setVisibility(View.GONE);
        }
    }

    private void showPhoto(boolean show) {
        LinearLayout photoContainer = (LinearLayout) mView.findViewById(R.id.photo_container);

        if(show){
            photoContainer.setVisibility(View.VISIBLE);
        }else{
            photoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Nothing is launched, and no message is shown, unless some app can take the picture and
     * external storage is mounted.
     */
    public void dispatchTakePhotoIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Boolean canHandleIntent = takePictureIntent.resolveActivity(mActivity.getPackageManager()) != null;
        Boolean hasExternalStorage = getExternalStorageState().equals(MEDIA_MOUNTED);

        if (canHandleIntent && hasExternalStorage) {
            // Returns null when the folder cannot be created or the file cannot be made; on
            // success it has already stored the new path in Dispatch.
            File photoFile = createImageFile();

            if (photoFile != null) {
                // The camera writes the full image to this file URI instead of returning a
                // thumbnail.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            }
        }
    }

    /**
     * Called after a successful capture; an empty path means no target file was recorded, so an
     * error toast is shown instead.
     */
    private void savePhotoBitmap() {
        if (!mDispatch.getPhotoPath().equals("")) {
            showPhotoHint(false);
            String photoPath = mDispatch.getPhotoPath();

            Intent intent = new Intent(mActivity, ResizePhotoService.class);
            intent.putExtra("PATH", photoPath);
            // The service gets the same path under "PATH", and the view then loads the image from
            // that same file.
            mActivity.startService(intent);

            ImageView mImageView = (ImageView) mView.findViewById(R.id.dispatch_photo);

            mDispatch.setPhotoPath(photoPath);
            mImageView.setImageURI(Uri.parse(photoPath));
        } else {
            myToast.setText(R.string.error_taking_photo);
            myToast.show();
        }
    }

    /**
     * The file is written into Pictures/WiM under a random UUID name; the folder is created when
     * missing, as createImageFile does for photos.
     */
    private void saveSignatureBitmap() {
        Bitmap bitmap = mSignature.getBitmap();
        String bitmapFileName = UUID.randomUUID().toString();
        File storageDir = getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File signatureFile = new File(storageDir, "WiM/" + bitmapFileName + ".png");
        String signaturePath = signatureFile.toString();
        // Creates Pictures/WiM if it is missing; the return value is not checked, and an open
        // failure is caught below.
        signatureFile.getParentFile().mkdirs();

        FileOutputStream out;
        try {
            out = new FileOutputStream(signatureFile);

            QLog.d("Signature bitmap will saved to " + signatureFile);

            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // The path is recorded only after the file is written and closed; if it cannot be
            // opened or written, the path keeps its earlier value.
            mDispatch.setSignaturePath(signaturePath);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an empty .jpg file in Pictures/WiM for the camera to write into, and records its
     * path in Dispatch.
     */
    private File createImageFile() {
        String imageFileName = UUID.randomUUID().toString();
        File storageDir = getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File wimFolderDir = new File(storageDir, "WiM");
        File image;

        if (!wimFolderDir.exists()) {
            boolean folderCreated = wimFolderDir.mkdirs();

            if (!folderCreated) {
                return null;
            }
        }

        image = null;
        try {
            // createTempFile adds generated characters between the UUID prefix and ".jpg", so
            // repeated calls never reuse an existing file.
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",         /* suffix */
                    wimFolderDir    /* directory */
            );

            String photoPath = image.getAbsolutePath();
            // The old path is kept before it is overwritten, so onActivityResult can restore it if
            // the capture is cancelled.
            mPreviousPhotoPath = mDispatch.getPhotoPath();
            mDispatch.setPhotoPath(photoPath);
        } catch (IOException e) {
            // On failure image stays null, and both paths stay as they were, because the
            // assignments above are skipped.
            e.printStackTrace();
        }

        return image;
    }

    private void openScanner () {
        Intent intent = new Intent(mActivity, SimpleScannerActivity.class);
        // The result comes back in onActivityResult under INTENT_BARCODE_SCAN.
        startActivityForResult(intent, INTENT_BARCODE_SCAN);
    }

    private void processBarcodeScannerResult(String result) {
        mDispatchBarcode.setText(result);
        // The label and Dispatch are updated together, so the barcode is saved even though no text
        // listener watches this field.
        mDispatch.setBarcode(result);
    }

    private void showPhotoHint(Boolean show) {
        // The hint is hidden as soon as a photo exists, both in fillFields and after a capture.
        View photoHint = mView.findViewById(R.id.tap_photo_hint);

        if(show) {
            photoHint.setVisibility(View.VISIBLE);
        } else {
            photoHint.setVisibility(View.GONE);
        }
    }

}
