/*
 * Composite stat tile that shows an image, a label and a value, set from XML attributes or from
 * setters. The constructor reads the attributes into fields and inflates the children into this
 * view. onFinishInflate then finds the three children and pushes the stored values into them. Each
 * setter stores its value first and updates its child only once the child has been found, so
 * values set earlier are applied in onFinishInflate.
 */
package com.welnetro.pedidos.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welnetro.pedidos.R;

public class LadderStatView extends RelativeLayout {

  Drawable mImage;
  String mText;
  String mValue;
  float mTextSize;
  float mValueSize;

  TextView mValueView;
  TextView mTextView;
  ImageView mImageView;


  public LadderStatView(Context context, AttributeSet attrs){
    super(context, attrs);

    TypedArray xmlAttributes = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LadderStatView, 0, 0);

    try {
      mImage     = xmlAttributes.getDrawable(R.styleable.LadderStatView_image);
      mText      = xmlAttributes.getString(R.styleable.LadderStatView_text);
      mValue     = xmlAttributes.getString(R.styleable.LadderStatView_value);
      // -1 marks a size attribute that was absent, so onFinishInflate can keep the layout's own
      // size.
      mTextSize  = xmlAttributes.getDimension(R.styleable.LadderStatView_textSize, -1.0f);
      mValueSize = xmlAttributes.getDimension(R.styleable.LadderStatView_valueSize, -1.0f);
    } finally {
      // Recycling in finally returns the attribute array even if a lookup throws.
      xmlAttributes.recycle();
    }

    // Attaches the layout's children directly to this view, so findViewById in onFinishInflate can
    // find them.
    inflate(context, R.layout.item_dashboard_ladder_stat, this);
  }

  @Override protected void onFinishInflate() {
    super.onFinishInflate();

    mImageView = (ImageView) findViewById(R.id.image);
    mTextView  = (TextView)  findViewById(R.id.text);
    mValueView = (TextView)  findViewById(R.id.value);

    mImageView.setImageDrawable(mImage);
    mTextView.setText(mText);
    mValueView.setText(mValue);

    // Any negative size, including the -1 default, leaves the inflated text size unchanged. The
    // XML sizes are already in pixels.
    if(mTextSize >= 0.0f) {
      mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
    }

    if(mValueSize >= 0.0f) {
      mValueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mValueSize);
    }
  }

  public Drawable getImage() {
    return mImage;
  }

  public void setImage(Drawable image) {
    mImage = image;

    if(mImageView != null) {
      mImageView.setImageDrawable(mImage);
      // Both calls are needed because a new drawable or text can change the child's measured size,
      // not just what it draws.
      invalidate();
      requestLayout();
    }
  }

  public String getText() {
    return mText;
  }

  public void setText(String text) {
    mText = text;

    if(mTextView != null) {
      mTextView.setText(mText);
      invalidate();
      requestLayout();
    }
  }

  public String getValue() {
    return mValue;
  }

  public void setValue(String value) {
    this.mValue = value;

    if(mValueView != null) {
      mValueView.setText(mValue);
      invalidate();
      requestLayout();
    }
  }

  public float getValueSize() {
    return mValueSize;
  }

  public void setValueSize(float valueSize) {
    this.mValueSize = valueSize;

    if(mValueView != null) {
      if(mValueSize >= 0.0f) {
        // The one-argument setTextSize reads the value as scaled pixels (sp), unlike the pixel
        // sizes applied from XML. A negative value is stored and returned by getValueSize but not
        // applied.
        mValueView.setTextSize(mValueSize);
        invalidate();
        requestLayout();
      }
    }
  }

  public float getTextSize() {
    return mTextSize;
  }

  public void setTextSize(float textSize) {
    this.mTextSize = textSize;

    if(mTextView != null) {
      if(mTextSize >= 0.0f) {
        // As with the value size, this takes sp units, and a negative value is only stored.
        mTextView.setTextSize(mTextSize);
        invalidate();
        requestLayout();
      }
    }
  }
}
