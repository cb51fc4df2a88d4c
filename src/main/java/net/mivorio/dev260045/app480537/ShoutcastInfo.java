package net.mivorio.dev260045.app480537;

/**
 * A station's Shoutcast status as its server's 7.html page gives it, shown in the track info
 * dialog of a live stream.
 */
public class ShoutcastInfo {

    /**
     * All zero with an empty title. empty() always returns this one object, so == tells "no info"
     * apart from a parsed page, even one with the same values.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    /** Non-zero while the station is on the air. */
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    /** The arguments come in the order of the 7.html fields. */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The shared "no info" instance: the screens compare against it by identity. */
    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song now playing; empty, never null, when the server names none. */
    public String getSongTitle() {
        return songTitle;
    }
}
