/*
 * Listener for a Shoutcast info lookup on one audio item: a result goes with the item to
 * Radio210358.showTrackInfo, and for button codes -3 and -1 the given string is stored in the
 * owner's lastBadHtml field.
 */
package net.mivorio.dev260045.app480537;

final class Radio210358$15 implements ShoutcastInfoTask.DialogListener
{
	final Radio210358 this_0;
	final AudioItem val$item;

	Radio210358$15(Radio210358 radio210358, AudioItem audioitem)
	{
		this_0 = radio210358;
		val$item = audioitem;
	}

	@Override
	public final void onDialogButton(String s, int i)
	{
		switch (i)
		{
		case -3:
		case -1:
			this_0.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo)
	{
		Radio210358.showTrackInfo(this_0, val$item, shoutcastinfo);
	}
}
