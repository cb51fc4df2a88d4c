package net.mivorio.dev260045.app480537;

/**
 * Receives the tags an AssetInfoTask or StreamInfoTask read, on the main thread.
 */
public interface TrackInfoCallback {

    /** The file's tags, or null when the file could not be read. */
    void onTrackInfo(TrackInfo info);
}
