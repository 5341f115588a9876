/*
 * On track info, removes dialog 3, fills the radio's track-info fields (using empty artist, album
 * and year when info is null), marks it as showing, and opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53184$16 implements InfoCallback {

	final Radio53184 radio;
	final AudioItem val$item;
	
	Radio53184$16(Radio53184 radio53184, AudioItem audioitem){
		radio = radio53184;
		val$item = audioitem;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(3);
		Radio53184.access$5300(radio);
		radio.trackInfoTitle = val$item.title;
		if(trackinfo != null){
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = val$item.description;
        Radio53184.access$5000(radio);
        radio.showingTrackInfo = true;
        Radio53184.access$5500(radio);
		radio.showDialog(2);		
	}
}
