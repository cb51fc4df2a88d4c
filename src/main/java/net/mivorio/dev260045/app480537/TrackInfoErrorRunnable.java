package net.mivorio.dev260045.app480537;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio106916 this$0;
    final AudioItem val$item;

    TrackInfoErrorRunnable(Radio106916 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrackInfoItem = null;
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
