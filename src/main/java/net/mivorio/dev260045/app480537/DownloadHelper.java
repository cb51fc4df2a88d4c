package net.mivorio.dev260045.app480537;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP downloads for FileDownloader: opens the connection, screens its content type and copies
 * the body into a file, reporting progress to a DownloadCallback that may stop it.
 */
final class DownloadHelper {

    interface DownloadCallback {
        /** Bytes between two progress reports. */
        int getProgressStep();

        /** Returns true to stop the download. */
        boolean onProgress(long progressBytes);

        /** The body's length, or -1 when the server does not say. */
        void setTotalBytes(long totalBytes);
    }

    private DownloadHelper() {
    }

    static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
                                            int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * Compares the response's media type, without its parameters, case-insensitively.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> contentTypes) {
        String contentType = connection.getContentType();
        // A response with no content type is never rejected.
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped: "audio/mpeg; charset=x" is compared as "audio/mpeg".
        String mediaType = contentType.split(";")[0].trim();
        for (String type : contentTypes) {
            if (type.equalsIgnoreCase(mediaType)) {
                return true;
            }
        }
        return false;
    }

    /**
     * An error status throws before the file is touched. A download that fails or is stopped by
     * the callback leaves no file behind. The last bytes are reported when the body ends.
     */
    static void downloadToFile(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        try {
            // Opened before the FileOutputStream below, so an error status throws here and no file
            // is created or truncated.
            InputStream input = connection.getInputStream();
            // getContentLength is -1 when the length is unknown or above Integer.MAX_VALUE; it is
            // passed on as is.
            callback.setTotalBytes(connection.getContentLength());
            boolean complete = false;
            try (OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                boolean stopped = false;
                int count;
                while (!stopped && (count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    bytes += count;
                    // The step is read on every pass. With a step of 65536 and full 8192-byte
                    // reads, reports come at 65536, 131072 and so on; short reads can land a
                    // report past the multiple.
                    if (bytes - reported >= callback.getProgressStep()) {
                        reported = bytes;
                        stopped = callback.onProgress(bytes);
                    }
                }
                // Reports the tail after the last report. With 100000 bytes and a step of 65536,
                // reports come at 65536 and then 100000. A stop asked for here still deletes the
                // file.
                if (!stopped && bytes > reported) {
                    stopped = callback.onProgress(bytes);
                }
                // Only a full copy that was not stopped keeps the file; an exception leaves
                // complete false.
                complete = !stopped;
            } finally {
                input.close();
                if (!complete) {
                    // try-with-resources has already closed output here, so the file is deleted
                    // after it is closed.
                    file.delete();
                }
            }
        } finally {
            // Disconnects even when getInputStream threw.
            connection.disconnect();
        }
    }
}
