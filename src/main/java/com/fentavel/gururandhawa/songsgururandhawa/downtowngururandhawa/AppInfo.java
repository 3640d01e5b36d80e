package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.content.Context;

/** The app's stations. The app has one, id 0, which is named after the app. */
public final class AppInfo {
    private static final int DEFAULT_ID = 0;

    private AppInfo() {
    }

    public static int getDefaultId(Context context) {
        return DEFAULT_ID;
    }

    /** The name of station id: the app's label, since the one station is the app itself. */
    public static String getName(Context context, int id) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
