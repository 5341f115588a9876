package quavonix.country.radio.ws;

final class Radio53194$17
implements Runnable {
	final Radio53194 owner;
	final AudioItem item;

	Radio53194$17(Radio53194 radio, AudioItem audioItem) {
		this.owner = radio;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		// This fallback fills only title and description from the item and clears the rest.
		this.owner.removeDialog(3);
		Radio53194.clearTrackInfoRequest(this.owner);
		// Here the dialog is prepared before the fields are set.
		Radio53194.prepareTrackInfoDialog(this.owner);
		this.owner.trackInfoTitle = this.item.title;
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		Radio53194.updateTrackInfoText(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
