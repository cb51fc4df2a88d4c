/*
 * Passes Shoutcast info callbacks to a Radio106840 for one AudioItem: info is shown for that item,
 * and two status codes store the accompanying string.
 */
package net.mivorio.dev260045.app480537;

final class Radio106840ShoutcastListener implements ShoutcastInfoTask.DialogListener
{

    Radio106840ShoutcastListener(final Radio106840 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(final String s, final int i)
    {
        // Only codes -3 and -1 store the string in radio.lastBadHtml; every other code is ignored.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastBadHtml = s;
            return;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfo(item, shoutcastinfo);
    }

    final Radio106840 radio;
    final AudioItem item;
}
