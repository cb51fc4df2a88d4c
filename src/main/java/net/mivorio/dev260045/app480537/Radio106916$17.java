package net.mivorio.dev260045.app480537;

final class Radio106916$17 implements Runnable {
    final Radio106916 this$0;
    final AudioItem val$item;

    Radio106916$17(Radio106916 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        Radio106916.access$5300(this$0);
        Radio106916.access$5500(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Radio106916.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
