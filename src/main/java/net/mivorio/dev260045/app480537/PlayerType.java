package net.mivorio.dev260045.app480537;

/**
 * How a track is played: an asset through its file descriptor, a whole file at a URL (which can be
 * downloaded to the cache), or a live stream. A track type string of a station's
 * _track_types array names one of these in lower case.
 */
public enum PlayerType {
    /**
     * Names must stay the upper case of the track type strings, because build() maps those strings
     * with valueOf.
     */
    ASSET,
    FILE,
    STREAM;

    /**
     * True only for STREAM.
     */
    public boolean isLiveStream() {
        return this == STREAM;
    }
}
