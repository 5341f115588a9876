/*
 * Opens track info dialog 2 for one item using only its title and description, with the other
 * fields blank. Dialog 3 and the loading indicator are closed first, and the views are refreshed
 * before showing.
 */
package quavonix.country.radio.ws;

final class ShowTrackInfoRunnable implements Runnable {
	private final Radio53209 owner;
	private final AudioItem item;

	ShowTrackInfoRunnable(final Radio53209 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
