/*
 * Relays listener-stats results for one audio item to the radio, and keeps the error text only for
 * codes -3 and -1.
 */
package quavonix.country.radio.ws;

final class Radio53184$15 implements ListenerStatsFetcher.ResultListener {

	final Radio53184 radio;
	final AudioItem val$item;
	
	Radio53184$15(Radio53184 radio53184, AudioItem audioitem){
		radio = radio53184;
		val$item = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		if(i != -3 && i != -1)
			return;
		radio.lastBadHtml = s;
	}

	@Override
	public final void onResult(ListenerStats liststats) {
		Radio53184.access$3100(radio, val$item, liststats);
	}
}
