/*
 * Receives a track lookup result for one AudioItem: closes dialog 3, clears the radio's pending
 * trackInfoTask and trackInfoItem, fills the track-info fields and shows dialog 2 scrolled to the
 * top.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoListener implements TrackInfoCallback
{
    final Radio210344 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.trackInfoTask = null;
        radio.trackInfoItem = null;
        radio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year; title and description always come from the
        // item itself.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    TrackInfoListener(Radio210344 radio, AudioItem audioitem)
    {
        this.radio = radio;
        item = audioitem;
    }
}
