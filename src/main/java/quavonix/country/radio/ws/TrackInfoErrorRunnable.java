/*
 * Opens the track-info dialog on Radio53194 for one item without lookup details. It clears the
 * pending task, blanks artist, album, year and shoutcast, keeps the title and description, resets
 * the scroll and swaps dialog 3 for dialog 2.
 */
package quavonix.country.radio.ws;

final class TrackInfoErrorRunnable
implements Runnable {
	final Radio53194 owner;
	final AudioItem item;

	TrackInfoErrorRunnable(Radio53194 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		this.owner.infoTask = null;
		this.owner.pendingItem = null;
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		this.owner.trackInfoScrollY = 0;
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
