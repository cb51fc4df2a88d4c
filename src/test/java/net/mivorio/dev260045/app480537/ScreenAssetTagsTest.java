/*
 * Runs once for each of three screens listed in ScreenTestBase and checks that an asset's track
 * info dialog shows the asset's title with its artist and year tags. The album row stays hidden
 * because no album tag is given.
 */
package net.mivorio.dev260045.app480537;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

/**
 * An asset's track info of the screens whose dialog shows its tags (the others are in
 * ScreenDifferencesTest).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenAssetTagsTest extends ScreenTestBase {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screensShowingTags() {
        return parameters(NO_TAGS_IN_INFO, FIRST_COMMIT, ON_STATION_ACTIVITY);
    }

    public ScreenAssetTagsTest(String screen) {
        super(screen);
    }

    @Test
    public void trackInfoShowsAnAssetsTags() throws Exception {
        // Every file descriptor maps to the key "asset", so the tags added below are what the
        // retriever returns for any asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
        ShadowMediaMetadataRetriever.addMetadata("asset", MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        open();
        int asset = driver.rowOf(AudioItem::isAsset);
        driver.contextItem(asset, R.string.audio_context_menu_track_info);
        // The wait ends once a dialog with an artist field is shown.
        driver.await(() -> dialogWith(R.id.artist_text) != null);
        assertEquals(title(asset), dialogText(R.id.title_text));
        assertEquals("Sox", dialogText(R.id.artist_text));
        assertEquals("2024", dialogText(R.id.year_text));
        assertFalse(shown(dialogWith(R.id.album_text), R.id.album_text));
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
