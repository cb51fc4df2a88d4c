package net.mivorio.dev260045.app480537;

/**
 * One track in an AudioCacheMap: its key (the track's uri, kept as fileName), its state, whether
 * its download is on disk, where, and its stored playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED, STREAMING
    }

    /**
     * The track's uri and the map's key for this item; final, so an item is never re-keyed.
     */
    public final String fileName;
    /**
     * Every item starts as NONE.
     */
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String localPath;
    public int progress;

    public CacheItem(String fileName) {
        this.fileName = fileName;
    }

    public static CacheItem empty() {
        return new CacheItem("");
    }
}
