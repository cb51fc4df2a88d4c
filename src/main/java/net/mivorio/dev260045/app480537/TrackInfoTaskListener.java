/*
 * Track-info callback for one activity and audio item. It removes dialog 3, clears the activity's
 * pending task and item, copies the item and fetched fields into the activity, and then shows
 * dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoTaskListener implements TrackInfoCallback {
    final Radio189277 activity;
    final AudioItem audioItem;

    TrackInfoTaskListener(Radio189277 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.pendingTask = null;
        this.activity.pendingTrackItem = null;
        this.activity.trackInfoTitle = this.audioItem.title;
        // Null track info sets empty strings, so the dialog shows blanks instead of the previous
        // item's artist, album and year.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        // The scroll position is reset so each new result opens at the top.
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
