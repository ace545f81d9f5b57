package com.welnetro.pedidos.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welnetro.pedidos.R;

/**
 * Firma con el dedo: cada trazo se dibuja en un bitmap blanco, que getBitmap entrega para guardar.
 * Mientras se firma, el pager de la entrega no cambia de solapa y se muestran los botones de firma.
 */
public class CaptureSignatureView extends View {
    private final View mParentView;
    private final Fragment mFragment;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();
    private Bitmap mBitmap;
    private Canvas mCanvas;
    private float mLastX, mLastY;

    public CaptureSignatureView(Context context, AttributeSet attrs) {
        this(context, null, attrs, null);
    }

    /**
     * @param parentView layout holding R.id.signature_buttons_container (may be null)
     * @param fragment   fragment inside a DispatchFragment, whose pager is locked while signing
     */
    public CaptureSignatureView(Context context, View parentView, AttributeSet attrs, Fragment fragment) {
        super(context, attrs);
        mParentView = parentView;
        mFragment = fragment;
        mPaint.setColor(Color.BLACK);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Bitmap old = mBitmap;
        mBitmap = Bitmap.createBitmap(Math.max(w, 1), Math.max(h, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.drawColor(Color.WHITE);
        if (old != null) mCanvas.drawBitmap(old, 0, 0, null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mBitmap != null) canvas.drawBitmap(mBitmap, 0, 0, null);
        canvas.drawPath(mPath, mPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        float x = event.getX(), y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Los trazos horizontales no deben cambiar de solapa ni hacer scroll
                getParent().requestDisallowInterceptTouchEvent(true);
                if (mFragment != null && mFragment.getParentFragment() instanceof DispatchFragment) {
                    ((DispatchFragment) mFragment.getParentFragment()).setSwipeEnabled(false);
                }
                if (mParentView != null) {
                    View buttons = mParentView.findViewById(R.id.signature_buttons_container);
                    if (buttons != null) buttons.setVisibility(View.VISIBLE);
                }
                mPath.moveTo(x, y);
                mPath.lineTo(x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                mPath.quadTo(mLastX, mLastY, (x + mLastX) / 2, (y + mLastY) / 2);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mPath.lineTo(x, y);
                if (mCanvas != null) mCanvas.drawPath(mPath, mPaint);
                mPath.reset();
                break;
            default:
                return false;
        }
        mLastX = x;
        mLastY = y;
        invalidate();
        return true;
    }

    public void ClearCanvas() {
        mPath.reset();
        if (mCanvas != null) mCanvas.drawColor(Color.WHITE);
        invalidate();
    }

    public Bitmap getBitmap() {
        if (mBitmap == null) onSizeChanged(getWidth(), getHeight(), 0, 0);
        return mBitmap;
    }
}
