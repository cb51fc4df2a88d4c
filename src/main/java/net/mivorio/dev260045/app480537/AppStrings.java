package net.mivorio.dev260045.app480537;

import android.content.Context;

/**
 * The app's name, which the screens share when they have nothing more specific.
 */
public final class AppStrings {

    private AppStrings() {
    }

    /** The string resource of the app's label in the manifest. */
    public static int getAppNameRes(Context context) {
        // Zero when the manifest gives no label resource.
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int resId) {
        return context.getString(resId);
    }
}
