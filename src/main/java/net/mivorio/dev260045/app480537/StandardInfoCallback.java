/*
 * Closes dialog 3, clears the pending load state, fills the outer activity's track-info fields
 * from the fetched artist, album and year plus the item's title and description, then shows dialog
 * 2.
 */
package net.mivorio.dev260045.app480537;

final class
StandardInfoCallback implements TrackInfoCallback
{
@Override
public final void
onTrackInfo(
    TrackInfo    trackInfo)
{
    outer.removeDialog(3);
    outer.infoLoadTask = null;
    outer.trackInfoTitle = item.title;
    // A null result still shows the dialog, with artist, album and year left blank.
    if (trackInfo != null) {
        outer.trackInfoArtist = trackInfo.artist;
        outer.trackInfoAlbum = trackInfo.album;
        outer.trackInfoYear = trackInfo.year;
    }
    else {
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingTrackInfoItem = null;
    outer.showDialog(2);
}


final Radio106856   outer;
final AudioItem     item;
StandardInfoCallback(Radio106856 r, AudioItem i) { outer = r; item = i; }
}
