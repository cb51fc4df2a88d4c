package net.mivorio.dev260045.app480537;

/**
 * Receives the tags of a Radio106835 track for the track info dialog.
 */
final class AudioInfoTaskListener implements TrackInfoCallback {

    private final Radio106835 activity;
    private final AudioItem item;

    AudioInfoTaskListener(Radio106835 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo info) {
        // The progress dialog (3) goes before the info dialog (2) is shown.
        activity.removeDialog(3);
        // Cleared so the activity no longer holds the finished task or its item.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
        // The title and description always come from the item, never from the tags.
        activity.trackInfoTitle = item.title;
        // Unreadable tags still open the dialog, with artist, album and year left empty.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always blank here. Only artist, album and year come from the tags.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        // The dialog opens scrolled to the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
