package net.mivorio.dev260045.app480537;

/**
 * Fills the activity's track-info fields from the lookup and shows dialog 2 in place of dialog 3.
 */
final class Radio250307$16 implements TrackInfoCallback {
    final Radio250307 radio;
    final AudioItem item;

	Radio250307$16(Radio250307 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        radio.removeDialog(3);
        radio.access$5300(radio);
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left blank.
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called only after all the fields are set, so it sees the new values.
        radio.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.access$5500(radio);
        radio.showDialog(2);
    }
}
