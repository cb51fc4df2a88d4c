/*
 * Runnable that closes dialog 3, runs two Radio210344 helpers, then fills the track-info fields
 * from the item's title and description with blank artist, album, year and Shoutcast fields.
 */
package net.mivorio.dev260045.app480537;

final class Radio210344$17 implements Runnable
{
    final Radio210344 this$0;
    final AudioItem item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Radio210344.access$5300(this$0);
        Radio210344.access$5500(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio210344.access$5000(this$0);
        // The flag and fields are set before showDialog(2) is called.
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio210344$17(Radio210344 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }
}
