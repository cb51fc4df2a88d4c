/*
 * Listens to a Shoutcast info request for one audio item: status text with codes -3 or -1 becomes
 * the radio's track info message, and the result goes to access$3100 together with the item.
 */
package net.mivorio.dev260045.app480537;

final class Radio106944$15
implements ShoutcastInfoTask.DialogListener
{
Radio106944$15(Radio106944 radio, AudioItem item) {
this.radio = radio;
this.item = item;
}

@Override
public final void onStatus(final String infoText, final int infoCode) {
if (infoCode == -3 || infoCode == -1) {
   radio.trackInfoMessage = infoText;
}
}

@Override
public final void onResult(final ShoutcastInfo result) {
Radio106944.access$3100(radio, item, result);
}

final Radio106944 radio;
final AudioItem item;
}
