/*
 * Looks up resource IDs by name for the layout, string, style and id types in the given context's
 * own package through Resources.getIdentifier; an unknown name yields 0.
 */
package com.vellalia.floatutil;

import android.content.Context;

public class ResourceUtil {

    public static int getLayoutId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "layout", ctx.getPackageName());
    }

    public static int getStringId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
    }

    public static int getStyleId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "style", ctx.getPackageName());
    }

    public static int getIdId(Context ctx, String name) {
        return ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
    }
}
