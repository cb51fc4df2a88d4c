package net.mivorio.dev260045.app480537;

/**
 * Fills the track fields from the fetched details, or blanks them when details are null, then
 * replaces dialog 3 with dialog 2.
 */
final class Radio106840$16 implements TrackDetailsListener
{

    Radio106840$16(final Radio106840 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackDetails(final TrackDetails details)
    {
        radio.removeDialog(3);
        radio.cancelTrackInfoTask();
        // Title and location always come from the item, since the details only supply artist,
        // album and genre.
        radio.trackTitle = item.title;
        if(details != null)
        {
            radio.trackArtist = details.artist;
            radio.trackAlbum = details.album;
            radio.trackGenre = details.genre;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackGenre = "";
        }
        radio.trackComment = "";
        radio.trackLocation = item.location;
        radio.prepareTrackInfo();
        // trackInfoReady is set before updateTrackInfoViews so the refreshed views include the new
        // data.
        radio.trackInfoReady = true;
        radio.updateTrackInfoViews();
        radio.showDialog(2);
    }

    final Radio106840 radio;
    final AudioItem item;
}
