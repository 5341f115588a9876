/*
 * Same as the info callback, but always blanks artist, album and year and keeps only the item's
 * title and description, then opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53184$17 implements Runnable {

	final Radio53184 radio;
	final AudioItem val$item;
	
	Radio53184$17(Radio53184 radio53184, AudioItem audioitem){
		radio = radio53184;
		val$item = audioitem;
	}
	
	public final void run(){
		radio.removeDialog(3);
		Radio53184.access$5300(radio);
		Radio53184.access$5500(radio);
		radio.trackInfoTitle = val$item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = val$item.description;
		Radio53184.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
