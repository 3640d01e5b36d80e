package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours and resources from a context's theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour the theme gives attr, or 0 when it gives none. */
    public static int resolveColor(Context context, int attr) {
        return color(context, attr, 0);
    }

    /** The resource the theme's attr refers to, or 0 when it is unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.resourceId != 0) {
            return value.resourceId;
        }
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /** The context's theme with the toolbar theme themeRes laid over it, as a toolbar sees it. */
    public static Context obtainToolbarStyle(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    public static int getPrimaryTextColor(Context style) {
        return color(style, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context style, int fallback) {
        return color(style, android.R.attr.textColorSecondary, fallback);
    }

    /** A colour value or a colour (state list) resource; the latter gives its default colour. */
    private static int color(Context context, int attr, int fallback) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return fallback;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : fallback;
    }
}
