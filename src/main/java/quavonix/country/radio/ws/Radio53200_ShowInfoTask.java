/*
 * Runnable that removes dialog 3, calls clearTrackInfoTask and opens dialog 2 showing only the
 * item's title and description. Artist, album, year and the shoutcast field are blanked.
 */
package quavonix.country.radio.ws;

final class Radio53200_ShowInfoTask implements Runnable
{
	final Radio53200 owner;
	final AudioItem item;

	Radio53200_ShowInfoTask(Radio53200 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		this.owner.removeDialog(3);
		this.owner.clearTrackInfoTask();
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.updateTrackInfoViews();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
