package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Theme and layout settings the screens and layout managers read.
 */
public final class ThemeUtils {
    public static final String PREF_AUTO_COLUMN_COUNT = "auto_column_count";
    public static final String PREF_PREFERRED_GRID_WIDTH = "preferred_grid_width";

    private ThemeUtils() {
    }

    private static SharedPreferences preferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isAutoColumnCount(Context context) {
        return preferences(context).getBoolean(PREF_AUTO_COLUMN_COUNT, true);
    }

    public static int getPreferredGridWidth(Context context) {
        return preferences(context).getInt(PREF_PREFERRED_GRID_WIDTH,
                context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width));
    }
}
