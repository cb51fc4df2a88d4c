package net.mivorio.dev260045.app480537;

/**
 * Anonymous class implementing DialogListener that is used by the Radio106845.
 *
 * @see Radio106845
 */
final class Radio106845$15 implements ShoutcastInfoTask.DialogListener
{
	final AudioItem item;
	final Radio106845 radio;

	Radio106845$15(Radio106845 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 record the URL as bad; other errors are ignored.
		if(i == -3 || i == -1){
			radio.lastBadUrl = s;
		}
	}

	@Override
	public final void onInfoReceived(ShoutcastInfo shoutcastinfo)
	{
		// Passes the received info back to the activity together with the item that was queried.
		Radio106845.access$3100(radio, item, shoutcastinfo);
	}
}
