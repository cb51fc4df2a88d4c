package net.mivorio.dev260045.app480537;

/**
 * Listener for a Shoutcast info request that shows the track info dialog once the station info
 * arrives.
 */
final class Radio106840$15 implements ShoutcastInfoTask.DialogListener
{

    Radio106840$15(final Radio106840 radio, final AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onStatus(final String s, final int i)
    {
        // Only status codes -3 and -1 record the URL; all other codes are ignored.
        if(i != -3 && i != -1)
        {
            return;
        } else
        {
            radio.lastUrl = s;
            return;
        }
    }

    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastinfo)
    {
        radio.showTrackInfoDialog(item, shoutcastinfo);
    }

    final Radio106840 radio;
    final AudioItem item;
}
