package net.mivorio.dev260045.app480537;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset audio file. The task closes the file it is given.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {

    private final TrackInfoCallback callback;

    public AssetInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    /**
     * Reads only files[0]. The retriever is released and the file closed on every path, including
     * failure.
     */
    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return new TrackInfo(retriever);
        } catch (RuntimeException e) {
            // The file can't be read: the callback gets null and shows the item's own fields.
            e.printStackTrace();
            return null;
        } finally {
            try {
                retriever.release();
                // Closed after release, so the retriever is done with the descriptor before it
                // goes.
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * info is null when the file could not be read.
     */
    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
