/*
 * Receives results from ShoutcastInfoTask for one AudioItem. Info is passed to the radio's
 * showTrackInfo. For status codes -3 and -1 only, the note is kept in radio.lastBadHtml.
 */
package net.mivorio.dev260045.app480537;

final class Radio210359ShoutcastListener implements ShoutcastInfoTask.DialogListener
{
	final Radio210359 radio;
	final AudioItem item;
	
	Radio210359ShoutcastListener(Radio210359 rdo, AudioItem it)
	{
		radio = rdo;
		item = it;
	}
	
	@Override
	public final void onShoutcastInfo(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}
	
	@Override
	public final void onStatus(String note, int forcedHttpResponseCode)
	{
		switch (forcedHttpResponseCode) {
			case -3:
			case -1:
				radio.lastBadHtml = note;
				break;
			default:
				break;
		}
	}
}
