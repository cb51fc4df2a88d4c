package net.mivorio.dev260045.app480537;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file, given by its URL.
 */
public class StreamInfoTask extends TrackInfoTask<String, TrackInfo> {

    /**
     * The callback is not called when the task is cancelled.
     */
    private final TrackInfoCallback callback;

    public StreamInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the overload with headers takes a network URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            // A duration or bitrate that is not a whole number throws NumberFormatException, a
            // RuntimeException, so that also ends in null below.
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file can't be read: the callback gets null and shows the item's own fields.
            e.printStackTrace();
            return null;
        } finally {
            try {
                // Runs on both paths, so the retriever is always released. Its IOException is only
                // logged and does not change the result.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
