/*
 * Fills the station's track info fields from the item alone and shows dialog 2. Artist, album,
 * year and Shoutcast text are set to empty strings, while title and description come from the
 * item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Used when details cannot be fetched: shows dialog 2 with only the item's title and description.
 */
final class Radio106840ShowInfoRunnable implements Runnable
{

    Radio106840ShowInfoRunnable(final Radio106840 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, so it is gone before dialog 2 appears.
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }

    final Radio106840 radio;
    final AudioItem item;
}
