/*
 * Passes the Shoutcast info loader's results back to the owning Radio106861 for one AudioItem: a
 * successful load goes to the owner's static handler along with the stored item.
 */
package net.mivorio.dev260045.app480537;

/**
 * Called when the track info loader is done.
 */
final class ShoutcastListener implements IShoutcastInfoLoader.DialogListener
{
    final Radio106861 owner;
    final AudioItem item;
    

    ShoutcastListener(Radio106861 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        Radio106861.onShoutcastInfoLoaded(owner, item, shoutcastInfo);
    }
    
    @Override
    public final void onError(String url, int errorCode)
    {
        // Only error codes -3 and -1 store the URL in lastFailedUrl; any other code is ignored.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastFailedUrl = url;
        }
    }
}
