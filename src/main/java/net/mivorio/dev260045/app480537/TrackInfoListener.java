package net.mivorio.dev260045.app480537;

/**
 * Radio210344's callback. It follows the same steps as TrackCallback, but clears trackInfoItem.
 */
final class TrackInfoListener implements TrackInfoCallback
{
    final Radio210344 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        // Cleared along with the task, because the lookup for this item is done.
        this$0.trackInfoItem = null;
        this$0.trackInfoTitle = item.title;
        // With no track info, empty strings replace any values left from an earlier item.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, as this path does not use Shoutcast data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        // Each item's dialog starts scrolled to the top.
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    TrackInfoListener(Radio210344 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }
}
