/*
 * Listener for a Shoutcast info fetch for one AudioItem on the Radio106931 it holds: status codes
 * -3 and -1 store the text they carry in lastBadHtml, other codes are ignored, and received info
 * goes to showTrackInfo with the captured item.
 */
package net.mivorio.dev260045.app480537;

final class Radio106931$15
implements ShoutcastInfoFetcher.DialogListener {
    final Radio106931 this$0;
    final AudioItem val$item;

    Radio106931$15(Radio106931 this$0, AudioItem item) {
        this.this$0 = this$0;
        this.val$item = item;
    }

    @Override
    public final void onStatus(String shoutcast, int status) {
        switch (status) {
            case -3: 
            case -1: {
                this.this$0.lastBadHtml = shoutcast;
                break;
            }
        }
    }

    @Override
    public final void onInfo(ShoutcastInfo info) {
        this.this$0.showTrackInfo(this.val$item, info);
    }
}
