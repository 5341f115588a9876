/*
 * Handles the result of a track-info lookup for one audio item: it fills the owner's track-info
 * fields, refreshes their views and swaps dialog 3 for dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53200_InfoCallback implements InfoCallback
{
	final Radio53200 owner;
	final AudioItem item;

	Radio53200_InfoCallback(Radio53200 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		// With no track info, artist, album and year are blanked rather than kept from an earlier
		// item.
		if (trackInfo != null)
		{
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
