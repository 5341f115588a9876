package quavonix.country.radio.ws;

final class InfoCallbackHandler implements InfoCallback {
	private final Radio53209 owner;
	private final AudioItem item;

	InfoCallbackHandler(final Radio53209 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.dismissLoading();
		owner.trackInfoTitle = item.title;

		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The views are refreshed before the dialog is prepared and shown, so it opens with the
		// values just set.
		owner.refreshTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
