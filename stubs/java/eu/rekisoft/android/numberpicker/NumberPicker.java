/*
 * Stand-in for eu.rekisoft's NumberPicker (a NumberPicker backport, not served by Maven Central).
 * The members the app calls (min/max/value, wrap, focus) are the ones of android.widget.NumberPicker,
 * so this only gives that class the name the app's layouts and code use.
 */
package eu.rekisoft.android.numberpicker;

import android.content.Context;
import android.util.AttributeSet;

public class NumberPicker extends android.widget.NumberPicker {

    public NumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
