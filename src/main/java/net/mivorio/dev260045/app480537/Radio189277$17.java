/*
 * Runnable that shows the track-info dialog using only the audio item's title and description. It
 * blanks the artist, album, year and Shoutcast fields so no values from an earlier item remain,
 * refreshes the view, and then shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class Radio189277$17 implements Runnable {
    final Radio189277 activity;
    final AudioItem audioItem;

    Radio189277$17(Radio189277 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Radio189277.clearTrackInfo(this.activity);
        Radio189277.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio189277.refreshTrackInfoView(this.activity);
        // The flag is set before showDialog, so the dialog code sees track info as showing.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
