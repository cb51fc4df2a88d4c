/*
 * Passes a ShoutcastInfoFetcher's results to the radio screen. Received info goes to
 * fetchTrackInfo with the stored item. Error codes -3 and -1 store the returned HTML in
 * lastBadHtml, and other codes are ignored.
 */
package net.mivorio.dev260045.app480537;

final class TrackInfoDialogListener implements ShoutcastInfoFetcher.DialogListener {
    final Radio106906 radio;
    final AudioItem item;

    TrackInfoDialogListener(Radio106906 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onError(String newLastBadHtml, int flags) {
        if (flags == -3 || flags == -1) {
            radio.lastBadHtml = newLastBadHtml;
        }
    }

    @Override
    public final void onInfoReceived(ShoutcastInfo details2) {
        radio.fetchTrackInfo(item, details2);
    }
}
