package net.mivorio.dev260045.app480537;

/**
 * Used when details cannot be fetched: shows dialog 2 with only the item's title and location.
 */
final class Radio106840$17 implements Runnable
{

    Radio106840$17(final Radio106840 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        // Views are refreshed before the fields are set, so they may still show earlier values
        // until a later refresh.
        radio.updateTrackInfoViews();
        radio.trackTitle = item.title;
        radio.trackArtist = "";
        radio.trackAlbum = "";
        radio.trackGenre = "";
        radio.trackComment = "";
        radio.trackLocation = item.location;
        radio.prepareTrackInfo();
        radio.trackInfoReady = true;
        radio.showDialog(2);
    }

    final Radio106840 radio;
    final AudioItem item;
}
