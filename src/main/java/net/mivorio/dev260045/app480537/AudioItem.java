package net.mivorio.dev260045.app480537;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. An asset's uri is its path below the playlist's folder in the app's
 * assets; a file's or a stream's uri is its URL.
 */
public class AudioItem implements Parcelable {

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public PlayerType type;

    public AudioItem(PlayerType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    /** An item with no uri, which is the same as no other item. */
    public static AudioItem empty() {
        return new AudioItem(PlayerType.STREAM, null, null, null);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // False when a is null, even when b is null too. An item with a null uri matches nothing.
        return a != null && a.isSameAs(b);
    }

    /** Same track: same type, uri and title (another instance, e.g. one read back from a file). */
    public boolean isSameAs(AudioItem other) {
        // Description, artist, album and year are not compared.
        return other != null && uri != null && type == other.type && uri.equals(other.uri)
                && (title == null ? other.title == null : title.equals(other.title));
    }

    public boolean isAsset() {
        return type == PlayerType.ASSET;
    }

    /** Played from the network (a file or a stream), so its URL can be shared. */
    public boolean isRemote() {
        return type != PlayerType.ASSET;
    }

    /** A whole file at a URL, which can be downloaded to the cache. */
    public boolean isCacheable() {
        return type == PlayerType.FILE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // type must not be null, because createFromParcel passes its name to valueOf.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads follow the written order.
            AudioItem item = new AudioItem(PlayerType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
