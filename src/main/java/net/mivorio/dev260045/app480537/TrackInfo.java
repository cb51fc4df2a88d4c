package net.mivorio.dev260045.app480537;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an audio file, as the track info dialog shows them. A tag the file lacks is null.
 */
public class TrackInfo {

    public final String title;
    public final String artist;
    public final String album;
    public final String year;
    /** The length in milliseconds, or 0 when the file doesn't say. */
    public final long duration;
    /** In bits per second, or 0 when the file doesn't say. */
    public final long bitrate;
    public final String mimeType;

    /** Reads the tags of the retriever's data source. */
    TrackInfo(MediaMetadataRetriever retriever) {
        title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Parsed as a whole number: "215000" gives 215000 ms, which is 3:35.
        duration = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        bitrate = toLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
        mimeType = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE);
    }

    /**
     * Only null maps to 0. Text that is not a whole number, such as "12.5", throws
     * NumberFormatException out of the constructor.
     */
    private static long toLong(String value) {
        return value != null ? Long.parseLong(value) : 0;
    }
}
