/*
 * Passes Shoutcast lookup results for one audio item to the activity's track-info display. Status
 * callbacks store their HTML in the activity only when the content type is -3 or -1, and any other
 * type is ignored.
 */
package net.mivorio.dev260045.app480537;

final class ItemCallbackListener implements ShoutcastInfoTask.DialogListener {
	final Radio250305 activity;
	final AudioItem item;

	ItemCallbackListener(Radio250305 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		activity.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onStatus(String html, int contentType) {
	    switch (contentType) {
		case -3:
		case -1:
			activity.lastBadHtml = html;
		}
	}
}
