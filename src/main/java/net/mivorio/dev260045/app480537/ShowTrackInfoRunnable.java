/*
 * Shows track info for one AudioItem on Radio106901. It removes dialog 3, resets and prepares the
 * track-info state, fills in only the item's title and description with the other fields blanked,
 * then refreshes the views, marks track info as showing and opens dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class ShowTrackInfoRunnable implements Runnable {
    private final Radio106901 radio;
    private final AudioItem audioItem;

    ShowTrackInfoRunnable(Radio106901 owner, AudioItem source) {
        this.radio = owner;
        this.audioItem = source;
    }

    @Override
    public void run() {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
