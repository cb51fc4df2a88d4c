package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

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

    /**
     * Unset means automatic, because the default is true.
     */
    public static boolean isAutoColumnCount(Context context) {
        return preferences(context).getBoolean(PREF_AUTO_COLUMN_COUNT, true);
    }

    /**
     * Stored in pixels, as the default is the dimension's pixel size. A stored value takes
     * precedence over the resource.
     */
    public static int getPreferredGridWidth(Context context) {
        return preferences(context).getInt(PREF_PREFERRED_GRID_WIDTH,
                context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width));
    }

    /** The resource a theme attribute points at (e.g. R.attr.toolbar_theme's style), or 0. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a reference to a style resolves to that style's id. An attribute
        // the theme lacks gives 0.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** context under the theme style themeResId, to read that style's colours. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's primary text colour. */
    public static int getTextColor(Context themed) {
        // A theme without textColorPrimary gives 0, a fully transparent colour.
        return getColor(themed, android.R.attr.textColorPrimary, 0);
    }

    /** The theme's tint for controls (colorControlNormal), or fallback when it sets none. */
    public static int getTintColor(Context themed, int fallback) {
        return getColor(themed, R.attr.colorControlNormal, fallback);
    }

    private static int getColor(Context themed, int attr, int fallback) {
        TypedArray values = themed.obtainStyledAttributes(new int[] { attr });
        // Read before recycle(), because the TypedArray must not be used once it goes back to the
        // pool.
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
