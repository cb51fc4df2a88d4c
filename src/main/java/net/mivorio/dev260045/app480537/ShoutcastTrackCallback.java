/*
 * Receives ShoutcastInfoTask results for one AudioItem: status codes -3 and -1 store the given
 * HTML on the Radio106916, and received info goes to its showTrackInfo.
 */
package net.mivorio.dev260045.app480537;

final class ShoutcastTrackCallback implements ShoutcastInfoTask.DialogListener {
    final Radio106916 radio;
    final AudioItem item;

    ShoutcastTrackCallback(Radio106916 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(String badHtml, int code) {
        if (code == -3 || code == -1) {
            radio.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        radio.showTrackInfo(item, shoutcastInfo);
    }
}
