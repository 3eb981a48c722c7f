package com.vellalia.floatutil.util;

import android.content.Context;

public class DensityUtil {
    /** dp to whole pixels with the display's density. */
    public static int dp2px(Context ctx, float dp) {
        return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
    }
}
