/*
 * Downloads one URL per queued intent on the IntentService worker thread. Each stage is announced
 * by a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), and each broadcast
 * copies the request intent's extras. onHandleIntent reads the request extras and calls
 * downloadFile. downloadFile resolves the target, holds a Wi-Fi lock and passes the connection to
 * DownloadHelper with a ProgressListener, then onHandleIntent picks the final broadcast.
 * onStartCommand runs on the main thread and can set the shared cancel flags for the running
 * request, matched by URI and timestamp; onDestroy sets the same flags.
 */
package net.mivorio.dev260045.app480537;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * Assigned in onCreate; every broadcast helper depends on onCreate having run first.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Written from onStartCommand or onDestroy on the main thread and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * timestamp and fromUri describe the request in progress so a CANCEL intent can be matched
     * against it; 0 means the request carried no timestamp.
     */
    private volatile long timestamp;
    private volatile String fromUri;

    /**
     * Listener of the latest download, replaced each time downloadFile reaches the network step
     * and flagged by cancel requests.
     */
    ProgressListener listener;

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    /**
     * Returns the target file on success or when an existing file is kept. Returns null when a URI
     * is null or an IOException occurred, which is reported by an ERROR broadcast;
     * IllegalArgumentException is not caught here.
     */
    private File downloadFile(String fromUri, String toUri, String acceptHeader,
        Collection<String> unacceptableContentTypes, boolean overwrite, Intent baseIntent) {

        if (fromUri == null || toUri == null)
            return null;

        File toFile = new File(toUri);
        if (toFile.isDirectory()) {
            // A directory target takes its file name from the URL, for example a URL ending in
            // /report.pdf yields report.pdf inside that directory.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

            toFile = new File(toFile, filename);
        }

        // With overwrite off an existing file is returned untouched, before any Wi-Fi lock or
        // DOWNLOADING broadcast.
        if (!overwrite && toFile.exists()) {
            return toFile;
        }

        WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).
            createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");

        try {
            try {
                if (wifiLock != null) {
                    // Not reference counted, so the single release in the finally block frees it
                    // however many times it was acquired.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    }
                    catch (UnsupportedOperationException ex) {
                        // A failed acquire is only logged and the download continues without the
                        // lock.
                        ex.printStackTrace();
                    }
                }

                String absoluteFilePath = toFile.getAbsolutePath();

                Intent intent0 = new Intent();
                intent0.setAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.DOWNLOADING");
                intent0.addCategory(Intent.CATEGORY_DEFAULT);
                if (baseIntent != null) {
                    intent0.putExtras(baseIntent.getExtras());
                }
                intent0.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", fromUri);
                intent0.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", absoluteFilePath);
                broadcastManager.sendBroadcast(intent0);

                // The listener gets its own copy of the request intent so progress broadcasts
                // carry the same extras.
                listener = new ProgressListener(fromUri, new Intent(baseIntent));
                if (fromUri == null)
                    throw new IllegalArgumentException("spec cannot be null");

                HttpURLConnection connection = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // A rejected content type throws FileNotFoundException, an IOException, so the
                    // handler below turns it into an ERROR broadcast.
                    if (unacceptableContentTypes != null
                        && DownloadHelper.hasUnacceptableContentType(connection, unacceptableContentTypes))
                        throw new FileNotFoundException("Unacceptable content-type.");

                    DownloadHelper.downloadToFile(connection, toFile, listener);
                }

                return toFile;
            }
            catch (IOException ex) {
                ex.printStackTrace();
                broadcastError(fromUri, ex.getMessage(), baseIntent);
            }
            return null;
        }
        finally {
            // Runs on every exit path, including exceptions that escape, so the lock is not left
            // held after the request.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
    }

    private void broadcastCancelled(String fromUri, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String message, Intent baseIntent) {
        Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (baseIntent != null) {
            intent.putExtras(baseIntent.getExtras());
        }
        intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", fromUri);
        intent.putExtra("net.mivorio.dev260045.app480537.extra.ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");

        timestamp = intent.getLongExtra("net.mivorio.dev260045.app480537.extra.TIMESTAMP", 0L);

        String toUri = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.ACCEPT_HEADER");

        ArrayList<String> unacceptableContentTypes = intent.getStringArrayListExtra(
            "net.mivorio.dev260045.app480537.extra.UNACCEPTABLE_MIME_TYPES");

        // Overwrite defaults to true when the extra is absent.
        boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app480537.extra.OVERWRITE", true);

        if (fromUri == null || toUri == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toUri, acceptHeader, unacceptableContentTypes, overwrite, intent);

        // The cancel flag is checked before the result, so a cancelled request broadcasts
        // CANCELLED even if downloadFile returned a file.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
            return;
        }

        // Null means downloadFile already broadcast an error or got null URIs, so nothing further
        // is sent.
        if (toFile != null) {
            String absoluteFilePath = toFile.getAbsolutePath();

            Intent intent0 = new Intent();
            intent0.setAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.DOWNLOADED");
            intent0.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                intent0.putExtras(intent.getExtras());
            }
            intent0.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", fromUri);
            intent0.putExtra("net.mivorio.dev260045.app480537.extra.TO_PATH", absoluteFilePath);
            broadcastManager.sendBroadcast(intent0);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null) {
                // Cancel requests are handled here on the main thread because onHandleIntent may
                // be busy with the running download.
                if (action.equals("net.mivorio.dev260045.app480537.FileDownloader.action.CANCEL")) {
                    String downloadId = intent.getStringExtra("net.mivorio.dev260045.app480537.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("net.mivorio.dev260045.app480537.extra.TIMESTAMP", 0L);
                    // A timestamp of 0 on either side skips the check; otherwise the cancel must
                    // be no older than the request, e.g. a cancel stamped 900 does not stop a
                    // download stamped 1000.
                    boolean ok = (timestamp == 0L || this.timestamp == 0L || timestamp >= this.timestamp);
                    // A cancel without FROM_URI stops whatever is running; one with a URI must
                    // equal the current URI exactly and pass the timestamp check.
                    if (downloadId == null || (downloadId.length() > 0 && downloadId.equals(this.fromUri) && ok)) {
                        cancelled = true;
                        if (listener != null) {
                            listener.cancelled = true;
                        }
                        broadcastCancelled(fromUri, intent);
                        stopSelf();
                    }
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressListener implements DownloadHelper.DownloadCallback {

        /**
         * Set by the service's cancel paths; onProgress returns it to DownloadHelper.
         */
        boolean cancelled;

        private String fromUri;
        private Intent intent;

        private long totalBytes;

        ProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final int getProgressStep() {
            // The step is 5% of the total size but at least 2 MiB: 100 MiB gives 5,242,880 bytes,
            // while 10 MiB or an unknown size of 0 gives 2,097,152.
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024);
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // No progress broadcast is sent once cancelled, but the flag is still returned.
            if (!cancelled) {
                Intent intent;
                intent = new Intent();
                intent.setAction("net.mivorio.dev260045.app480537.FileDownloader.broadcast.PROGRESS");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (this.intent != null) {
                    intent.putExtras(this.intent.getExtras());
                }
                intent.putExtra("net.mivorio.dev260045.app480537.extra.FROM_URI", fromUri);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.PROGRESS_BYTES", progressBytes);
                intent.putExtra("net.mivorio.dev260045.app480537.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // totalBytes stays 0 until this is called, so the step uses the 2 MiB floor until
            // then.
            this.totalBytes = totalBytes;
        }
    }
}
