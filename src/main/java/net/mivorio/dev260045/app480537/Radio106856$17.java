package net.mivorio.dev260045.app480537;

final class
Radio106856$17 implements Runnable
{
@Override
public final void
run()
{
    // Fallback that shows the item's own title and description with every lookup field cleared.
    outer.removeDialog(3);
    Radio106856.hideProgress(outer);
    Radio106856.prepareTrackInfoDialog(outer);
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    Radio106856.refreshTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
}


final Radio106856   outer;
final AudioItem     item;
Radio106856$17(Radio106856 r, AudioItem i) { outer = r; item = i; }
}
