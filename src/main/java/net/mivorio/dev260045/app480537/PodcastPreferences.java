package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * The player settings, kept in the default shared preferences.
 */
public final class PodcastPreferences {

    /** The preferred PlayerType, in lower case like the stations' track types. */
    public static final String PREF_PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** The preferred player type; a stream unless one was saved. */
    public static PlayerType getPlayerType(Context context) {
        String type = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_PLAYER_TYPE, PlayerType.STREAM.name());
        // Locale.ROOT keeps the upper-casing independent of the device language, and a saved name
        // matching no PlayerType makes valueOf throw.
        return PlayerType.valueOf(type.toUpperCase(Locale.ROOT));
    }
}
