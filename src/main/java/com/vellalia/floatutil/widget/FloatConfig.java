/*
 * Holds the size, icon, screen position and enabled flag that FloatView reads straight from the
 * package-private fields. Each FloatPosition carries the Gravity bits that FloatView passes to
 * FrameLayout.LayoutParams when it adds itself to the decor view.
 */
package com.vellalia.floatutil.widget;

import android.graphics.drawable.Drawable;
import android.view.Gravity;

/**
 * Size, icon and screen position of a FloatView.
 */
public class FloatConfig {
    public enum FloatPosition {
        LEFT_TOP(Gravity.LEFT | Gravity.TOP),
        LEFT_BOTTOM(Gravity.LEFT | Gravity.BOTTOM),
        LEFT_CENTER(Gravity.LEFT | Gravity.CENTER_VERTICAL),
        RIGHT_TOP(Gravity.RIGHT | Gravity.TOP),
        RIGHT_BOTTOM(Gravity.RIGHT | Gravity.BOTTOM),
        RIGHT_CENTER(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        final int gravity;

        FloatPosition(int gravity) {
            this.gravity = gravity;
        }
    }

    /**
     * Used as both the width and the height of the view's layout params.
     */
    final int size;
    final Drawable icon;
    final FloatPosition position;
    boolean enabled = true;

    public FloatConfig(int size, Drawable icon, FloatPosition position) {
        this.size = size;
        this.icon = icon;
        this.position = position;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
