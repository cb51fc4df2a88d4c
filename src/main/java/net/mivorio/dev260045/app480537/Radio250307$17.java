package net.mivorio.dev260045.app480537;

/**
 * Shows track info for an item with only its title and description, clearing the other fields.
 */
final class Radio250307$17 implements Runnable {
    final Radio250307 radio;
    final AudioItem item;

	Radio250307$17(Radio250307 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.access$5300(radio);
        radio.access$5500(radio);
        // Unlike the callback path, access$5500 runs here before the fields are filled.
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
