/*
 * Fills the track-info fields of the Radio106931 it holds when track info arrives for the captured
 * AudioItem, removing dialog 3 first and opening dialog 2 last. Title and description come from
 * the item; artist, album and year come from the info, or become empty strings when it is null,
 * and the Shoutcast text is cleared.
 */
package net.mivorio.dev260045.app480537;

final class Radio106931$16
implements TrackInfoCallback {
    final Radio106931 this$0;
    final AudioItem val$item;

    Radio106931$16(Radio106931 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = val$item.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
