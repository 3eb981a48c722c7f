package com.vellalia.floatutil.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class DrawableLoader {
    /** The drawable of that name in the host package, looked up by name as ResourceUtil does. */
    public static Drawable loadDrawable(String name, Context ctx) {
        return ctx.getDrawable(ctx.getResources().getIdentifier(name, "drawable", ctx.getPackageName()));
    }
}
