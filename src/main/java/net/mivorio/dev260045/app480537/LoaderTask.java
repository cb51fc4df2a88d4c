package net.mivorio.dev260045.app480537;

/**
 * What holds or watches the audio cache; StatusCallback hears each item's state change.
 */
public interface LoaderTask {

    interface StatusCallback {
        /**
         * Called with an item's key and the state it moved to.
         */
        void onStatusChanged(String key, CacheItem.CacheState status);
    }
}
