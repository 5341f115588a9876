/*
 * Shows the track-info dialog for one AudioItem with no looked-up details: closes dialog 3, fills
 * title and description from the item and opens dialog 2.
 */
package quavonix.country.radio.ws;

// accesses the main radio object
final class Radio53189$17 implements Runnable
{
	final Radio53189 radio;
	final AudioItem item;

	Radio53189$17(Radio53189 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	// shows the track info dialog without looked-up details
	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// No lookup result exists here, so these four fields are blanked.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
