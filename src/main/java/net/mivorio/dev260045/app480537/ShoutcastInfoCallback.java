/*
 * Callback for a ShoutcastInfoTask that records the URL on status codes -3 and -1, and hands
 * received info to the outer activity's showTrackInfo for the item.
 */
package net.mivorio.dev260045.app480537;

final class
ShoutcastInfoCallback implements ShoutcastInfoTask.DialogListener
{
@Override
public final void
onStatus(
    String  url,
    int     issue)
{
    if (issue == -3 || issue == -1) {
        outer.lastFailedUrl = url;
    }
}
@Override
public final void
onShoutcastInfo(
    ShoutcastInfo   shoutcastInfo)
{
    outer.showTrackInfo(item, shoutcastInfo);
}


final Radio106856   outer;
final AudioItem     item;
ShoutcastInfoCallback(Radio106856 r, AudioItem i) { outer = r; item = i; }
}
