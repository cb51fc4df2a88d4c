/*
 * Callback for a Shoutcast info request about one AudioItem: error codes -3 and -1 keep the
 * returned string in the radio's lastBadHtml, and a result is passed with the item to
 * Radio210344.access$3100.
 */
package net.mivorio.dev260045.app480537;

final class Radio210344$15 implements ShoutcastInfoTask.ResultCallback
{
    final Radio210344 this$0;
    final AudioItem item;

    @Override
    public final void onError(String s, int i)
    {
        // Any other error code is ignored.
        if (-3 == i || -1 == i)
        {
            this$0.lastBadHtml = s;
        }
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        Radio210344.access$3100(this$0, item, shoutcastinfo);
    }

    Radio210344$15(Radio210344 radio, AudioItem audioitem)
    {
        this$0 = radio;
        item = audioitem;
    }
}
