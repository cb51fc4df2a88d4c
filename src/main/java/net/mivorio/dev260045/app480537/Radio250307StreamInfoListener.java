package net.mivorio.dev260045.app480537;

/**
 * Passes Shoutcast info for the given item to Radio250307.deliverTrackInfo. A status of -3 or -1
 * keeps its text in radio.lastBadHtml; other statuses are ignored.
 */
final class Radio250307StreamInfoListener implements ShoutcastInfoTask.DialogListener {
    final Radio250307 radio;
    final AudioItem item;

	Radio250307StreamInfoListener(Radio250307 r, AudioItem i) {
        this.radio = r;
        this.item = i;
    }

    @Override
    public final void onStatus(String s, int i) {
        if (i == -3 || i == -1) {
            radio.lastBadHtml = s;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
        Radio250307.deliverTrackInfo(radio, item, shoutcastinfo);
    }
}
