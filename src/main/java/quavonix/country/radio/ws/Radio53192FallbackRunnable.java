/*
 * Runnable that closes dialog 3, calls two helpers on the owner, fills the owner's track info from
 * the item alone with artist, album, year and shoutcast left blank, and then shows dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53192FallbackRunnable implements Runnable {
	final Radio53192 owner;
	final AudioItem item;

	Radio53192FallbackRunnable(Radio53192 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Radio53192.access$5300(this.owner);
		Radio53192.access$5500(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio53192.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
