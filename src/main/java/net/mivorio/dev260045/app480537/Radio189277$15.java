/*
 * Receives the results of a Shoutcast info task for one activity and audio item. Fetched info is
 * passed to Radio189277.showTrackInfo. A dialog result of -3 or -1 stores the returned html in the
 * activity's lastBadHtml, and any other result is ignored.
 */
package net.mivorio.dev260045.app480537;

final class Radio189277$15 implements ShoutcastInfoTask.DialogListener {
    final Radio189277 activity;
    final AudioItem audioItem;

    Radio189277$15(Radio189277 activity, AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        Radio189277.showTrackInfo(activity, audioItem, shoutcastInfo);
    }

    @Override
    public final void onDialogResult(String html, int result) {
        switch (result) {
            case -3:
            case -1:
                this.activity.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
