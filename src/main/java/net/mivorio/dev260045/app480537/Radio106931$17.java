/*
 * Shows the track-info dialog for the captured AudioItem with only its title and description,
 * clearing artist, album, year and Shoutcast text; dialog 3 is removed first and dialog 2 is
 * opened once the views have been refreshed.
 */
package net.mivorio.dev260045.app480537;

final class Radio106931$17
implements Runnable {
    final Radio106931 this$0;
    final AudioItem val$item;

    Radio106931$17(Radio106931 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
