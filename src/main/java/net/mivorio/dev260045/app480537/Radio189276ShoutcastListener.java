/*
 * Receives the results of a ShoutcastInfoTask for one AudioItem: info is shown on the owning
 * Radio189276, and for error codes -1 and -3 the last queried data is kept in lastBadHtml, while
 * other codes are ignored.
 */
package net.mivorio.dev260045.app480537;

final class Radio189276ShoutcastListener implements ShoutcastInfoTask.DialogListener {
 	final Radio189276 radio;
	final AudioItem item;

    Radio189276ShoutcastListener(Radio189276 radio189276, AudioItem audioItem) {
        this.radio = radio189276;
		this.item = audioItem;
    }

	@Override
    public final void onStatus(String lastQueryDatum, int error) {
		switch (error) {
			case -1: case -3:
				radio.lastBadHtml = lastQueryDatum;
				break;
		}
    }

	@Override
    public final void onShoutcastInfo(ShoutcastInfo info) {
        radio.showTrackInfo(this.item, info);
    }
}
