package net.mivorio.dev260045.app480537;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (stubs/: ads are not rebuilt). It shows no ads: the screens' ad
 * layout stays empty.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /** Would fill adLayout with a content ad; leaves it empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would drop the loaded ads so the next load fetches new ones; there are none. */
    public static void reset() {
    }
}
