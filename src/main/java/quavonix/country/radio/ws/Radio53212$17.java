/*
 * Shows track info for an item without fetched details: dismisses dialog 3, fills title and
 * description from the item, blanks the other fields, and shows dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53212$17 implements Runnable
{
	final Radio53212 radio;
	final AudioItem item;
	
    Radio53212$17(final Radio53212 radio, final AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void run()
    {
		radio.removeDialog(3);
        Radio53212.access$5300(radio);
		Radio53212.access$5500(radio);
		radio.trackInfoTitle = item.title;
    	radio.trackInfoArtist = "";
    	radio.trackInfoAlbum = "";
    	radio.trackInfoYear = "";
    	radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
		Radio53212.access$5000(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
    }
}
