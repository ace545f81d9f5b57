/*
 * Stand-in for de.timroes' EnhancedListView (a ListView with swipe to dismiss and undo, not served
 * by Maven Central), written from the app's calls only. A row dragged or flung sideways, or
 * delete(position), goes to the OnDismissCallback; the Undoable it returns is offered in the undo
 * popup (R.layout.elv_undo_popup: text R.id.text, button R.id.undo) until the hide delay passes.
 * Pending undos collapse into that one popup, and its button undoes them all.
 */
package de.timroes.android.listview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.Handler;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.welnetro.pedidos.R;

import java.util.ArrayList;
import java.util.List;

public class EnhancedListView extends ListView {

    public interface OnDismissCallback {
        /** Removes the row's item; the Undoable returned (may be null) puts it back. */
        Undoable onDismiss(EnhancedListView listView, int position);
    }

    public interface Undoable {
        void undo();

        /** Text of the undo popup. */
        String getTitle();
    }

    /**
     * Only the collapsed style exists here, while the library's UndoStyle also offers SINGLE_POPUP
     * and MULTILEVEL_POPUP.
     */
    public enum UndoStyle { COLLAPSED_POPUP }

    /** START: only swipes towards the start of the line (left in left-to-right layouts). */
    public enum SwipeDirection { START }

    private OnDismissCallback mDismissCallback;
    private boolean mSwipeEnabled;
    private UndoStyle mUndoStyle = UndoStyle.COLLAPSED_POPUP;
    /**
     * Null, the default here, lets rows be swiped either way, where the library's enum also has
     * BOTH and END and defaults to BOTH.
     */
    private SwipeDirection mSwipeDirection;
    private int mSwipingLayout;
    private int mUndoHideDelay = 5000;
    private boolean mRequireTouchBeforeDismiss = true;

    private final List<Undoable> mUndoActions = new ArrayList<>();
    private PopupWindow mUndoPopup;
    private TextView mUndoPopupText;
    private final Handler mHideUndoHandler = new Handler();
    private boolean mTouchedSinceUndo;
    private boolean mHideWaitsForTouch;
    private final Runnable mHideUndo = new Runnable() {
        @Override
        public void run() {
            if (mRequireTouchBeforeDismiss && !mTouchedSinceUndo) {
                mHideWaitsForTouch = true;
            } else {
                discardUndo();
            }
        }
    };

    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private float mDownX, mDownY;
    private int mDownPosition;
    private View mSwipeView;
    private boolean mSwiping;
    private VelocityTracker mVelocityTracker;

    public EnhancedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity() * 16;
    }

    public void setDismissCallback(OnDismissCallback dismissCallback) {
        mDismissCallback = dismissCallback;
    }

    /**
     * Unlike the library, which throws IllegalStateException when no OnDismissCallback has been
     * set, this only turns swiping on without checking for a callback.
     */
    public void enableSwipeToDismiss() {
        mSwipeEnabled = true;
    }

    public void disableSwipeToDismiss() {
        mSwipeEnabled = false;
    }

    /**
     * The style is stored but never read, so every style behaves as the collapsed popup.
     */
    public void setUndoStyle(UndoStyle undoStyle) {
        mUndoStyle = undoStyle;
    }

    public void setUndoHideDelay(int hideDelay) {
        mUndoHideDelay = hideDelay;
    }

    /** With true, the undo popup outlives its delay until the list is touched again. */
    public void setRequireTouchBeforeDismiss(boolean requireTouchBeforeDismiss) {
        mRequireTouchBeforeDismiss = requireTouchBeforeDismiss;
    }

    /** Id of the view inside each row that moves with the finger (the whole row if not found). */
    public void setSwipingLayout(int swipingLayoutId) {
        mSwipingLayout = swipingLayoutId;
    }

    public void setSwipeDirection(SwipeDirection direction) {
        mSwipeDirection = direction;
    }

    /** Dismisses the row at position as a swipe would, sliding it out when it is on screen. */
    public void delete(int position) {
        View row = getChildAt(position - getFirstVisiblePosition());
        if (row != null) {
            slideOut(swipingView(row), position, false);
        } else {
            dismiss(position);
        }
    }

    /** Drops the pending undos and hides the popup. */
    public void discardUndo() {
        mHideUndoHandler.removeCallbacks(mHideUndo);
        mHideWaitsForTouch = false;
        mUndoActions.clear();
        if (mUndoPopup != null && mUndoPopup.isShowing()) {
            mUndoPopup.dismiss();
        }
    }

    private void undo() {
        for (int i = mUndoActions.size() - 1; i >= 0; i--) {
            mUndoActions.get(i).undo();
        }
        discardUndo();
    }

    private void dismiss(int position) {
        Undoable undoable = mDismissCallback.onDismiss(this, position);
        if (undoable != null) {
            showUndoPopup(undoable);
        }
    }

    private void showUndoPopup(Undoable undoable) {
        mUndoActions.add(undoable);
        if (mUndoPopup == null) {
            View layout = LayoutInflater.from(getContext()).inflate(R.layout.elv_undo_popup, null);
            mUndoPopupText = (TextView) layout.findViewById(R.id.text);
            layout.findViewById(R.id.undo).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    undo();
                }
            });
            mUndoPopup = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        mUndoPopupText.setText(undoable.getTitle());
        if (!mUndoPopup.isShowing()) {
            float density = getResources().getDisplayMetrics().density;
            mUndoPopup.setWidth((int) Math.min(400 * density, 0.9f * getWidth()));
            int yOffset = (int) getResources().getDimension(R.dimen.elv_undo_bottom_offset);
            mUndoPopup.showAtLocation(this, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        }
        mTouchedSinceUndo = false;
        mHideWaitsForTouch = false;
        mHideUndoHandler.removeCallbacks(mHideUndo);
        mHideUndoHandler.postDelayed(mHideUndo, mUndoHideDelay);
    }

    @Override
    protected void onDetachedFromWindow() {
        discardUndo();
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mTouchedSinceUndo = true;
            if (mHideWaitsForTouch) discardUndo();
        }
        return handleSwipe(ev) || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return handleSwipe(ev) || super.onTouchEvent(ev);
    }

    /** Returns true while a row is being swiped, so the list itself neither scrolls nor clicks. */
    private boolean handleSwipe(MotionEvent ev) {
        if (!mSwipeEnabled) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                resetSwipe();
                mDownX = ev.getX();
                mDownY = ev.getY();
                mDownPosition = pointToPosition((int) mDownX, (int) mDownY);
                if (mDownPosition != INVALID_POSITION) {
                    mSwipeView = swipingView(getChildAt(mDownPosition - getFirstVisiblePosition()));
                    mVelocityTracker = VelocityTracker.obtain();
                    mVelocityTracker.addMovement(ev);
                }
                return false;
            case MotionEvent.ACTION_MOVE: {
                if (mSwipeView == null) return false;
                mVelocityTracker.addMovement(ev);
                float dx = ev.getX() - mDownX;
                if (!mSwiping && Math.abs(dx) > mTouchSlop
                        && Math.abs(dx) > Math.abs(ev.getY() - mDownY) && allowed(dx)) {
                    mSwiping = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    // The list drops its own press / scroll of this gesture
                    MotionEvent cancel = MotionEvent.obtain(ev);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                }
                if (mSwiping) {
                    float x = allowed(dx) ? dx : 0;
                    mSwipeView.setTranslationX(x);
                    mSwipeView.setAlpha(Math.max(0f, 1f - Math.abs(x) / getWidth()));
                }
                return mSwiping;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                boolean swiping = mSwiping;
                if (swiping) {
                    float dx = ev.getX() - mDownX;
                    mVelocityTracker.addMovement(ev);
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    boolean dismiss = ev.getActionMasked() == MotionEvent.ACTION_UP && allowed(dx)
                            && (Math.abs(dx) > getWidth() / 2
                                || (Math.abs(vx) > mMinFlingVelocity && vx * dx > 0));
                    if (dismiss) {
                        slideOut(mSwipeView, mDownPosition, dx > 0);
                    } else {
                        mSwipeView.animate().translationX(0).alpha(1).setListener(null);
                    }
                }
                resetSwipe();
                return swiping;
            }
            default:
                return mSwiping;
        }
    }

    private void resetSwipe() {
        if (mVelocityTracker != null) mVelocityTracker.recycle();
        mVelocityTracker = null;
        mSwipeView = null;
        mSwiping = false;
    }

    private boolean allowed(float dx) {
        if (mSwipeDirection == null) return true;
        boolean rtl = ViewCompat.getLayoutDirection(this) == ViewCompat.LAYOUT_DIRECTION_RTL;
        return rtl ? dx > 0 : dx < 0;
    }

    private View swipingView(View row) {
        View view = mSwipingLayout != 0 ? row.findViewById(mSwipingLayout) : null;
        return view != null ? view : row;
    }

    private void slideOut(final View view, final int position, boolean toRight) {
        view.animate().translationX(toRight ? getWidth() : -getWidth()).alpha(0)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        view.animate().setListener(null);
                        // The row view is reused by the adapter once the item is gone
                        view.setTranslationX(0);
                        view.setAlpha(1);
                        dismiss(position);
                    }
                });
    }
}
