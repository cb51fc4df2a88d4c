/*
 * Closes dialog 3, drops the pending info load and item, fills the outer activity's track-info
 * fields from the item's own title and description with the rest blank, then shows dialog 2.
 */
package net.mivorio.dev260045.app480537;

final class
AssetFailureRunnable implements Runnable
{
@Override
public final void
run()
{
    outer.removeDialog(3);
    outer.infoLoadTask = null;
    outer.pendingTrackInfoItem = null;
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}


final Radio106856   outer;
final AudioItem     item;
AssetFailureRunnable(Radio106856 r, AudioItem i) { outer = r; item = i; }
}
