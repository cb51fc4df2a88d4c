package net.mivorio.dev260045.app480537;

final class Radio189276$17 implements Runnable {
 	final AudioItem val$item;
	final Radio189276 this$0;

    Radio189276$17(Radio189276 radio189276, final AudioItem audioItem) {
        this.this$0 = radio189276;
		this.val$item = audioItem;
    }

	@Override
    public final void run() {
		// Fallback when no track info is available: only the title and description from the item
		// are shown.
		this$0.removeDialog(3);
		Radio189276.access$5300(this$0);
		// Here access$5500 runs before the fields are set, while $16 calls it after access$5000.
		Radio189276.access$5500(this$0);
		this$0.trackInfoTitle = this.val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = this.val$item.description;
		Radio189276.access$5000(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
    }
}
