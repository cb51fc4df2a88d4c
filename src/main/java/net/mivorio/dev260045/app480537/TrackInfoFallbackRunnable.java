/*
 * Shows item-only track info on a Radio106851 screen: it drops dialog 3, resets state, fills title
 * and description with other fields blank, refreshes the views and then shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoFallbackRunnable implements Runnable {
    private final Radio106851 outer;
    private final AudioItem item;

    TrackInfoFallbackRunnable(Radio106851 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.clearTrackInfoState();
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
