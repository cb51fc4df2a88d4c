/*
 * Handles a finished track-info lookup for one AudioItem on the owning Radio106861. It closes the
 * progress dialog, refills the owner's info fields from the item and the lookup result, refreshes
 * the views and then opens the track info dialog.
 */
package net.mivorio.dev260045.app480537;

/**
 * Displays the dialog when the track info has been loaded.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Radio106861 owner;
    final AudioItem item;
    

    TrackInfoLoadedCallback(Radio106861 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(final TrackInfo trackInfo)
    {
        owner.removeDialog(R.id.dialog_getting_track_info);
        Radio106861.clearTrackInfoState(owner);
        owner.infoTitle = item.title;
        
        // A null result still opens the dialog, with artist, album and genre set to empty strings.
        if (trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        }
        else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        
        owner.infoExtra = "";
        owner.infoDescription = item.description;
        
        Radio106861.applyTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio106861.updateTrackInfoDisplay(owner);
        owner.showDialog(R.id.dialog_track_info);
    }
}
