package quavonix.country.radio.ws;

final class Radio53194$16
implements InfoCallback {
	final Radio53194 owner;
	final AudioItem item;

	Radio53194$16(Radio53194 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this.owner.removeDialog(3);
		Radio53194.clearTrackInfoRequest(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		// Without track info, artist, album and year are cleared so no stale values remain.
		if (trackInfo != null) {
			this.owner.trackInfoArtist = trackInfo.artist;
			this.owner.trackInfoAlbum = trackInfo.album;
			this.owner.trackInfoYear = trackInfo.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio53194.updateTrackInfoText(this.owner);
		this.owner.showingTrackInfo = true;
		Radio53194.prepareTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
