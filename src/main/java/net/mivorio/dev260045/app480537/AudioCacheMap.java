package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, keyed by track uri. The services change it on the main
 * thread while the loader, saver and updater read or fill it on their worker threads. Saved in
 * the app's files folder under the cache file's name; downloads go to getDirectory().
 */
public class AudioCacheMap {

    public interface FileDeleteListener {
        void onFileDeleted(String eventToken, String toPath, boolean success);
    }

    /**
     * One shared instance, so anything put into it is seen by every holder.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    public FileDeleteListener deleteListener;
    public LoaderTask.StatusCallback statusCallback;

    public AudioCacheMap() {
    }

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Creates and stores an item for an untracked key, so every setter makes the key tracked.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // Never null. An untracked key gets CacheItem.empty(), which is not stored.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(String key) {
        return getItem(key).state;
    }

    /**
     * Tells the status callback only when the state really changes.
     */
    public void setStatus(String key, CacheItem.CacheState state) {
        CacheItem item = item(key);
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        item(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public String getPath(String key) {
        CacheItem item = items.get(key);
        // An empty string, not null, when the key is untracked or has no path.
        return item != null && item.localPath != null ? item.localPath : "";
    }

    /**
     * A downloaded file left behind by a new path is deleted, and the delete listener told.
     */
    public void setPath(String key, String path) {
        CacheItem item = item(key);
        String oldPath = item.localPath;
        item.localPath = path;
        // The new path is set either way. Only a downloaded item's old file is deleted, and only
        // when the path really changed and the file exists.
        if (item.downloaded && oldPath != null && !oldPath.equals(path) && new File(oldPath).exists()) {
            boolean success = new File(oldPath).delete();
            if (deleteListener != null) {
                deleteListener.onFileDeleted(key, oldPath, success);
            }
        }
    }

    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Mivorio/AudioCache").getAbsolutePath();
    }

    public String generatePath(String uri) {
        // The hex hash keeps URLs with the same file name apart. A hash of -1 gives ffffffff_
        // followed by the guessed name, such as track.mp3.
        String name = Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * The other map's items replace this map's items under the same key.
     */
    public void mergeFrom(AudioCacheMap other) {
        // The item objects are shared with the other map, not copied.
        items.putAll(other.items);
    }

    /**
     * Writes nothing when cancelled, so the saved file stays as it was.
     */
    public void save(Context context, String filename, Cancelable cancelable) throws IOException {
        // A snapshot, so the count written first matches the records that follow even if the map
        // changes meanwhile.
        List<CacheItem> list = new ArrayList<>(items.values());
        // Built in memory so a cancel part-way never touches the saved file.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeInt(list.size());
        for (CacheItem item : list) {
            if (cancelable.isCancelled()) {
                return;
            }
            // Record order is uri, path (empty for none), state name, downloaded flag, progress,
            // and load reads them back in that order. writeUTF throws for a string over 65535
            // encoded bytes.
            data.writeUTF(item.fileName);
            data.writeUTF(item.localPath != null ? item.localPath : "");
            data.writeUTF(item.state.name());
            data.writeBoolean(item.downloaded);
            data.writeInt(item.progress);
        }
        // MODE_PRIVATE replaces the previous file's contents.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            bytes.writeTo(out);
        }
    }

    /**
     * Adds the saved items this map does not hold yet, so items added while the load ran are
     * kept. A missing file throws FileNotFoundException.
     */
    public void load(Context context, String filename, Cancelable cancelable) throws IOException {
        try (DataInputStream data = new DataInputStream(context.openFileInput(filename))) {
            int count = data.readInt();
            // A cancel stops reading and leaves the items read so far in the map.
            for (int i = 0; i < count && !cancelable.isCancelled(); i++) {
                CacheItem item = new CacheItem(data.readUTF());
                String path = data.readUTF();
                // An empty saved path is read back as no path.
                item.localPath = path.length() > 0 ? path : null;
                item.state = CacheItem.CacheState.valueOf(data.readUTF());
                item.downloaded = data.readBoolean();
                item.progress = data.readInt();
                items.putIfAbsent(item.fileName, item);
            }
        }
    }
}
