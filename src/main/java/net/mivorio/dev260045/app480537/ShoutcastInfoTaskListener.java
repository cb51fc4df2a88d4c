package net.mivorio.dev260045.app480537;

/**
 * Receives a Radio106835 stream's Shoutcast status for the track info dialog.
 */
final class ShoutcastInfoTaskListener implements ShoutcastInfoTask.DialogListener {

    private final Radio106835 activity;
    private final AudioItem item;

    ShoutcastInfoTaskListener(Radio106835 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onStatus(String url, int code) {
        // An error answer (-1) or no status page (-3) marks the URL, so it is not asked again.
        if (code == -1 || code == -3) {
            activity.lastBadHtml = url;
        }
    }

    /**
     * On a failure this follows onStatus and receives ShoutcastInfo.empty().
     */
    @Override
    public void onShoutcastInfo(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }
}
