/*
 * Callback that closes dialog 3 and shows dialog 2 with the item's title and description plus the
 * artist, album and year from the received info; when the info is null those three fields are left
 * blank and shoutcast is always cleared.
 */
package quavonix.country.radio.ws;

final class Radio53192InfoListener implements InfoCallback {
	final Radio53192 owner;
	final AudioItem item;

	Radio53192InfoListener(Radio53192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		this.owner.removeDialog(3);
		Radio53192.access$5300(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio53192.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Radio53192.access$5500(this.owner);
		this.owner.showDialog(2);
	}
}
