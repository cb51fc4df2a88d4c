package net.mivorio.dev260045.app480537;

final class Radio106916$15 implements ShoutcastInfoTask.DialogListener {
    final Radio106916 this$0;
    final AudioItem val$item;

    Radio106916$15(Radio106916 radio, AudioItem item) {
        this$0 = radio;
        val$item = item;
    }

    @Override
    public final void onFailure(String badHtml, int code) {
        // Codes -3 and -1 keep the failing HTML in lastBadHtml; other failure codes are dropped.
        if (code == -3 || code == -1) {
            this$0.lastBadHtml = badHtml;
        }
    }

    @Override
    public final void onSuccess(ShoutcastInfo shoutcastInfo) {
        Radio106916.access$3100(this$0, val$item, shoutcastInfo);
    }
}
