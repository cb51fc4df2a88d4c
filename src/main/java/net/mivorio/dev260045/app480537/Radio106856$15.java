package net.mivorio.dev260045.app480537;

final class
Radio106856$15 implements ShoutcastInfoTask.ResultCallback
{
@Override
public final void
onFailed(
    String  url,
    int     issue)
{
    // Only codes -3 and -1 record the URL as the last failure; any other code leaves lastFailedUrl
    // unchanged.
    if (issue == -3 || issue == -1) {
        outer.lastFailedUrl = url;
    }
}
@Override
public final void
onResult(
    ShoutcastInfo   shoutcastInfo)
{
    Radio106856.showTrackInfo(outer, item, shoutcastInfo);
}


final Radio106856   outer;
final AudioItem     item;
Radio106856$15(Radio106856 r, AudioItem i) { outer = r; item = i; }
}
