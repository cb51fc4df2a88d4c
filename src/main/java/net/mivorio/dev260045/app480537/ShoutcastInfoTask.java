package net.mivorio.dev260045.app480537;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a station's Shoutcast status page, 7.html beside its stream, for the stream URL it is
 * given.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Receives the outcome on the main thread. A failed lookup reports its code to onStatus,
     * then hands ShoutcastInfo.empty() to onShoutcastInfo, so the dialog still opens.
     */
    public interface DialogListener {

        /**
         * The lookup for the stream URL failed with the code: -1 the server answered with an
         * error, -3 its answer is no status page (for both the screens skip that URL from then
         * on), -2 it did not answer (the screens try again next time).
         */
        void onStatus(String url, int code);

        void onShoutcastInfo(ShoutcastInfo info);
    }

    /**
     * Codes passed to onStatus; 0 in error means the lookup succeeded.
     */
    private static final int ANSWERED_ERROR = -1;
    private static final int NO_ANSWER = -2;
    private static final int NO_STATUS_PAGE = -3;

    private final DialogListener listener;
    private String url;
    /**
     * Set on the background thread and read in onPostExecute; it stays 0 on success.
     */
    private int error;

    public ShoutcastInfoTask(DialogListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        // Only the first URL is used; the rest are ignored.
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            // 7.html takes the place of the URL's last path segment; a URL ending in a slash gets
            // 7.html added after it.
            connection = (HttpURLConnection) new URL(new URL(url), "7.html").openConnection();
            // A Shoutcast server sends the page only to browsers, and the stream to the rest.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any answer other than 200 counts as an error answer, with no page read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ANSWERED_ERROR;
                return ShoutcastInfo.empty();
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder page = new StringBuilder();
            // readLine drops the line breaks, so the page's lines are joined with nothing between
            // them.
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
            // The text between the tags is
            // CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
            // and the song title may hold commas itself.
            String[] fields = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
            // Limit 7 keeps later commas in the title: "12,1,40,100,9,128,A, B" gives the title
            // "A, B". A page with fewer than six commas, an empty one included, fails here.
            if (fields.length < 7) {
                error = NO_STATUS_PAGE;
                return ShoutcastInfo.empty();
            }
            // A field with spaces or anything but digits throws NumberFormatException, which is
            // reported as no status page.
            return new ShoutcastInfo(Integer.parseInt(fields[0]), Integer.parseInt(fields[1]),
                    Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[5]), fields[6]);
        } catch (NumberFormatException e) {
            error = NO_STATUS_PAGE;
        } catch (IOException e) {
            // Covers a malformed URL as well as a failed connection or read.
            error = NO_ANSWER;
        } finally {
            if (connection != null) {
                // Disconnects on every path, the early returns and the failures included.
                connection.disconnect();
            }
        }
        return ShoutcastInfo.empty();
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        // onStatus always comes before onShoutcastInfo, so a failed URL is marked before the
        // dialog is shown.
        if (error != 0) {
            listener.onStatus(url, error);
        }
        listener.onShoutcastInfo(info);
    }
}
