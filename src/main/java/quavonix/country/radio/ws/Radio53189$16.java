/*
 * Closes dialog 3, fills the radio's track-info fields from the AudioItem and a looked-up result,
 * then opens dialog 2.
 */
package quavonix.country.radio.ws;

// accesses the main radio object
final class Radio53189$16 implements InfoCallback
{
	final Radio53189 radio;
	final AudioItem item;

	Radio53189$16(Radio53189 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	// shows info dialog
	@Override
	public final void onTrackInfoLoaded(final TrackInfo result)
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left as empty strings.
		if (result != null)
		{
			radio.trackInfoArtist = result.artist;
			radio.trackInfoAlbum = result.album;
			radio.trackInfoYear = result.year;
		} else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		// Views refresh only after every field is set.
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
