/*
 * Fallback that opens the track info dialog using only the item's title and description, with the
 * other info fields set to empty strings.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoFallback implements Runnable
{
    final Radio106861 owner;
    final AudioItem item;
    

    TrackInfoFallback(Radio106861 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(R.id.dialog_getting_track_info);
        Radio106861.clearTrackInfoState(owner);
        // Unlike the loaded-info callback, the display is refreshed here before the fields are
        // refilled and before showingTrackInfo is set.
        Radio106861.updateTrackInfoDisplay(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        Radio106861.applyTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(R.id.dialog_track_info);
    }
}
