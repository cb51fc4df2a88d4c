/*
 * Listener for a Shoutcast info request on one audio item: it stores the returned text on the
 * activity for two result codes and passes any received info to the activity's track-info display.
 */
package net.mivorio.dev260045.app480537;

final class Radio250306$15 implements ShoutcastInfoTask.DialogListener {

	Radio250306$15(Radio250306 radio, AudioItem audioitem)
	{
        super();
        this.radio = radio;
        item = audioitem;
	}

	@Override
	public final void onResult(String s, int i)
	{
		if(i == -3 || i == -1)
			radio.lastHtml = s;
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
	{
		radio.showTrackInfo(item, shoutcastinfo);
	}

	final Radio250306 radio;
	final AudioItem item;
	
}
