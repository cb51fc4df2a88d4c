/*
 * Passes a ShoutcastInfoTask's results to Radio106901. For status codes -3 and -1 it stores the
 * returned HTML in lastBadHtml, it ignores every other code, and it shows received info against
 * the AudioItem given to the constructor.
 */
package net.mivorio.dev260045.app480537;

final class ShoutcastDialogListener implements ShoutcastInfoTask.DialogListener {
    private final Radio106901 radio;
    private final AudioItem audioItem;

    ShoutcastDialogListener(Radio106901 owner, AudioItem source) {
        this.radio = owner;
        this.audioItem = source;
    }

    @Override
    public void onStatus(final String html, final int statusCode) {
        if (statusCode == -3) {
            radio.lastBadHtml = html;
        }
        else if (statusCode == -1) {
            radio.lastBadHtml = html;
        }
    }

    @Override
    public void onShoutcastInfo(final ShoutcastInfo info) {
        radio.showTrackInfo(audioItem, info);
    }
}
