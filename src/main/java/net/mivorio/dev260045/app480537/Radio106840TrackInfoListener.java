package net.mivorio.dev260045.app480537;

/**
 * Fills the track fields from the fetched details, or blanks them when details are null, then
 * replaces dialog 3 with dialog 2.
 */
final class Radio106840TrackInfoListener implements TrackInfoCallback
{

    Radio106840TrackInfoListener(final Radio106840 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo details)
    {
        radio.removeDialog(3);
        radio.clearTrackInfoState();
        // Title and description always come from the item, since the details only supply artist,
        // album and year.
        radio.trackInfoTitle = item.title;
        if(details != null)
        {
            radio.trackInfoArtist = details.artist;
            radio.trackInfoAlbum = details.album;
            radio.trackInfoYear = details.year;
        } else
        {
            // The blanks overwrite whatever clearTrackInfoState left, so both branches set all
            // three fields.
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Here prepareTrackInfoDialog runs after the fields are set and before showingTrackInfo;
        // other stations use other orders.
        radio.prepareTrackInfoDialog();
        // showingTrackInfo is set before updateTrackInfoViews so the refreshed views include the new
        // data.
        radio.showingTrackInfo = true;
        radio.updateTrackInfoViews();
        // Shown last so the dialog is prepared with the fields set above.
        radio.showDialog(2);
    }

    final Radio106840 radio;
    final AudioItem item;
}
