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
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Views are refreshed before the fields are set, so they may still show earlier values
        // until a later refresh.
        radio.updateTrackInfoViews();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.prepareTrackInfoDialog();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio106840 radio;
    final AudioItem item;
}
