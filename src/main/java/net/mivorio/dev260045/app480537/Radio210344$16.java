package net.mivorio.dev260045.app480537;

final class Radio210344$16 implements TrackInfoCallback
{
    final Radio210344 this$0;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 opens, so the two are never shown together.
        this$0.removeDialog(3);
        Radio210344.access$5300(this$0);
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
        Radio210344.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio210344.access$5500(this$0);
        this$0.showDialog(2);
    }

    Radio210344$16(Radio210344 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }
}
