/*
 * Receives the results of a ShoutcastInfoTask for one item: on success it shows that item's track
 * info on the Radio106851 screen, and for status codes -3 and -1 it keeps the returned HTML.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoDialogListener implements ShoutcastInfoTask.DialogListener {
    private final Radio106851 outer;
    private final AudioItem item;

    TrackInfoDialogListener(Radio106851 radio, AudioItem item) {
        outer = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String html, int result) {
		if (result != -3 && result != -1)
			return;
		outer.lastBadHtml = html;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        outer.showTrackInfo(item, shoutcastInfo);
    }
}
