package quavonix.country.radio.ws;

final class AudioAssetInfoListener implements InfoCallback {
	private final Radio53209 owner;
	private final AudioItem item;

	AudioAssetInfoListener(final Radio53209 radio, final AudioItem item) {
		owner = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.gettingTrackInfoItem = null;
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
		// The dialog is scrolled to the top and filled from the values just set when it is shown.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
