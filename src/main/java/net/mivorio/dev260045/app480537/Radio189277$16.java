package net.mivorio.dev260045.app480537;

final class Radio189277$16 implements TrackInfoCallback {
    final Radio189277 activity;
    final AudioItem audioItem;

    Radio189277$16(Radio189277 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Radio189277.clearTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Radio189277.refreshTrackInfoView(this.activity);
        this.activity.showingTrackInfo = true;
        // Prepared after the fields are filled so the dialog shows this track's data.
        Radio189277.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
