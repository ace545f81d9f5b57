/*
 * Reads the screen and system-bar sizes from a Context's resources and theme. Sizes are in pixels,
 * except getDisplayDpSize, which divides the pixel size by the display density. Bar heights fall
 * back to 0 when the theme attribute or system dimension can't be resolved.
 */
package com.welnetro.pedidos.util;

import android.content.Context;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import com.welnetro.pedidos.R;

/**
 * Medidas de la pantalla y de las barras del sistema.
 */
public class UtilLayout {

    public static Point getDisplaySize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static Point getDisplayDpSize(Context context) {
        Point size = getDisplaySize(context);
        float density = getDisplayDensity(context);
        // Each side is rounded on its own; for example, 1080x1920 pixels at density 3.0 gives
        // 360x640 dp.
        return new Point(Math.round(size.x / density), Math.round(size.y / density));
    }

    public static float getDisplayDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    public static int getActionBarHeight(Context context) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, value, true)) {
            return TypedValue.complexToDimensionPixelSize(value.data,
                    context.getResources().getDisplayMetrics());
        }
        return 0;
    }

    public static int getStatusBarHeight(Context context) {
        // getIdentifier returns 0 when the platform defines no such dimension, and the check below
        // turns that into a height of 0.
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }
}
