package net.mivorio.dev260045.app480537;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * A station's tracks, the current one and the repeat and shuffle modes.
 *
 * A station describes its tracks in four string arrays of the same length:
 * RadioNNNNNN_track_files, _track_titles, _track_descriptions and _track_types. A track type is
 * "asset" (the file is a path below the playlist's folder in the app's assets, played through its
 * file descriptor), "file" (a whole audio file at an http URL, which can be downloaded to the
 * cache) or "stream" (a live stream at an http URL). A "file" or "stream" whose URL names an .m3u
 * playlist is expanded: the playlist is fetched and each of its entries becomes a track of that
 * type, titled by its #EXTINF line (or the array's title) and described by the array's
 * description.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the current track has ended. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** AUTOMATIC: made from the station's arrays. */
    public enum PlaylistSource { AUTOMATIC }

    /**
     * Shared by all playlists; only shuffle in next() uses it.
     */
    private static final Random random = new Random();

    /** Tells one station's playlist from another's (the screens use their class name). */
    public String id;
    /** The folder of the playlist's assets, e.g. "Radio106835/radio_playlist_480537_260045_106835". */
    public String folder;
    public String author;
    public String description;
    public String info;
    public String image;
    public PlaylistSource source;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    /** What AudioService is doing with this playlist's current track. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no current track. setCurrentIndex accepts any value, so readers go through
     * isValidIndex.
     */
    private int currentIndex = -1;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        folder = builder.folder;
        author = builder.author;
        description = builder.description;
        info = builder.info;
        image = builder.image;
        source = builder.source;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
    }

    /** Whether the station's arrays hold a track that is expanded over the network. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Loops over files and reads types at the same index, so types must be at least as long as
        // files or this throws.
        for (int i = 0; i < files.length; i++) {
            if (needsExpanding(types[i], files[i])) {
                return true;
            }
        }
        return false;
    }

    private static boolean needsExpanding(String type, String file) {
        // Assets are never fetched. The .m3u test ignores case, so "LIST.M3U" is expanded, but a
        // URL with a query after .m3u is not.
        return !"asset".equals(type) && file.toLowerCase(Locale.US).endsWith(".m3u");
    }

    /**
     * The screens call this before they hand a new playlist to AudioService; their code shows
     * nothing it has to do, and it does nothing.
     */
    public static void prepare() {
    }

    public boolean isSamePlaylist(Playlist other) {
        // Two playlists without an id never count as the same, even when they are one object.
        return other != null && id != null && id.equals(other.id);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        return isValidIndex(index) ? items.get(index).uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // False while currentIndex is -1 or past the end, even when index equals it.
        return index == currentIndex && isValidIndex(index);
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // When the same track is listed twice, the first match wins.
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri matches nothing. On duplicate uris, the first match wins.
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track and returns whether there is one to play. A track that ended
     * (AUTOMATIC) is played again under ONE_TRACK; shuffle picks another track at random; in order,
     * the end of the list wraps to the start under ALL_TRACKS or when the user asks (MANUAL), and
     * otherwise ends playback with the index left where it was.
     */
    public boolean next(AdvanceMode mode) {
        int size = items.size();
        if (size == 0) {
            return false;
        }
        // Only a track that ended repeats; a MANUAL next under ONE_TRACK still moves on.
        if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // A one-track list skips shuffle and follows the in-order rules below.
        if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
            boolean valid = isValidIndex(currentIndex);
            // Draws among the other tracks. With size 5 and current 2, nextInt(4) gives 0 to 3,
            // and 2 and 3 shift to 3 and 4, so 2 never comes back at once. With no valid current
            // track, any index can come.
            int index = random.nextInt(valid ? size - 1 : size);
            currentIndex = valid && index >= currentIndex ? index + 1 : index;
            return true;
        }
        // From -1 this starts at 0.
        if (currentIndex + 1 < size) {
            currentIndex++;
            return true;
        }
        if (mode == AdvanceMode.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /** Moves to the track before the current one, wrapping from the first to the last. */
    public void previous() {
        if (!items.isEmpty()) {
            // From -1 or 0 this goes to the last track.
            currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        }
    }

    /**
     * Builds a playlist from a station's arrays, fetching the .m3u playlists among them; build()
     * runs on a worker thread when it has to fetch, and cancel() stops it from another thread.
     */
    public static class PlaylistBuilder {

        public String id;
        public String folder;
        public String author;
        public String description;
        public String info;
        public String image;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;
        /**
         * volatile, so a cancel() from another thread is seen by the loops in build() and
         * expand().
         */
        private volatile PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        /** A builder for the given screen's playlist: its id is the screen's class name. */
        public PlaylistBuilder(Context context) {
            // folder is null here. A playlist built this way matches, through isSamePlaylist, only
            // playlists from the same screen class.
            this(context.getClass().getName(), null);
        }

        public PlaylistBuilder(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        public PlaylistBuilder addTracks(Context context, int filesResId, int titlesResId,
                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] trackTypes) {
            // The arrays are kept, not copied. All four are read at the same index, so titles,
            // descriptions and types must be at least as long as files.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist, or null when cancelled or when a playlist could not be fetched. */
        public Playlist build() {
            // A builder cancelled before it starts never becomes RUNNING.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.RUNNING;
            Playlist playlist = new Playlist(this);
            try {
                // Cancellation is checked between tracks, and between lines inside expand().
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    // Type strings are upper-cased in Locale.US to match the enum. An unknown type
                    // throws IllegalArgumentException, which this method does not catch.
                    PlayerType type = PlayerType.valueOf(trackTypes[i].toUpperCase(Locale.US));
                    if (needsExpanding(trackTypes[i], files[i])) {
                        expand(playlist, files[i], type, titles[i], descriptions[i]);
                    } else {
                        playlist.items.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                    }
                }
            } catch (IOException e) {
                // One failed fetch drops the whole playlist, including the tracks already
                // gathered.
                e.printStackTrace();
                state = PlaylistLoader.LoadState.FAILED;
                return null;
            }
            // A cancel during the loop leaves a partial list; it is dropped here and the state
            // stays CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.FINISHED;
            return playlist;
        }

        private void expand(Playlist playlist, String url, PlayerType type, String title,
                            String description) throws IOException {
            InputStream in = new URL(url).openStream();
            try {
                // The playlist is read as UTF-8 whatever the server declares.
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String entryTitle = null;
                String line;
                while (!isCancelled() && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma: "#EXTINF:123,Artist - Song"
                        // gives "Artist - Song". With no comma, indexOf gives -1 and the whole
                        // line, #EXTINF: included, becomes the title.
                        entryTitle = line.substring(line.indexOf(',') + 1);
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        playlist.items.add(new AudioItem(type, line,
                                entryTitle != null ? entryTitle : title, description));
                        // An #EXTINF title applies only to the entry right after it.
                        entryTitle = null;
                    }
                }
            } finally {
                in.close();
            }
        }

        public void cancel() {
            // build() sees this at its next check; a fetch in progress stops at its next line.
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }
    }

    /**
     * Reads and writes a playlist as JSON in a file of the app's files folder, with the time it
     * was saved. load() reads the file and its timestamp, read() makes the playlist from it.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /** Set to CANCELLED from another thread to stop a load in progress. */
        public volatile LoadState state = LoadState.PENDING;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long timestamp;

        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException. */
        public void load(Context context, String filename) throws IOException {
            // A cancel set during the read stops it early and leaves the state CANCELLED.
            state = LoadState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                try {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                    String line;
                    // Lines are joined back with '\n'; the line endings do not matter to the JSON.
                    while (!isCancelled() && (line = reader.readLine()) != null) {
                        text.append(line).append('\n');
                    }
                } finally {
                    in.close();
                }
                // On cancel, json keeps its old value (null on a fresh loader), so read() then
                // gives null.
                if (isCancelled()) {
                    return;
                }
                json = new JSONObject(text.toString());
                // A file without a timestamp fails here, reported as an IOException wrapping the
                // JSONException.
                timestamp = json.getLong("timestamp");
                state = LoadState.FINISHED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                // Callers see one exception type for both bad JSON and read errors.
                throw new IOException(e);
            }
        }

        /** The playlist of the loaded file, or null when nothing was loaded. */
        public Playlist read(Context context) throws IOException {
            // A successful read() leaves state as load() set it.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                // The null fallbacks turn absent keys back into null, because save() drops null
                // fields (put with null removes the key).
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null),
                        json.optString("folder", null));
                builder.author = json.optString("author", null);
                builder.description = json.optString("description", null);
                builder.info = json.optString("info", null);
                builder.image = json.optString("image", null);
                // The enums are stored by name(), so renaming a constant makes older files fail
                // here.
                builder.source = PlaylistSource.valueOf(json.getString("source"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist = new Playlist(builder);
                // currentIndex is taken as stored and is not checked against the items read.
                playlist.currentIndex = json.getInt("currentIndex");
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    // type is required on every track; the other fields may be absent.
                    AudioItem item = new AudioItem(PlayerType.valueOf(track.getString("type")),
                            track.optString("uri", null), track.optString("title", null),
                            track.optString("description", null));
                    item.artist = track.optString("artist", null);
                    item.album = track.optString("album", null);
                    item.year = track.optString("year", null);
                    playlist.items.add(item);
                }
                return playlist;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try {
                JSONArray tracks = new JSONArray();
                // Needs a playlist: either the one given to the constructor or one made by an
                // earlier read().
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                            .put("title", item.title).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                }
                JSONObject out = new JSONObject().put("timestamp", System.currentTimeMillis())
                        .put("id", playlist.id).put("folder", playlist.folder)
                        .put("author", playlist.author).put("description", playlist.description)
                        .put("info", playlist.info).put("image", playlist.image)
                        .put("source", playlist.source.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("items", tracks);
                // MODE_PRIVATE replaces any earlier content of the file.
                OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    stream.write(out.toString().getBytes("UTF-8"));
                } finally {
                    stream.close();
                }
                state = LoadState.FINISHED;
            } catch (IOException e) {
                state = LoadState.FAILED;
                throw e;
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }
    }
}
