/*
 * When track info arrives for one item, refills the outer Radio53205's track-info fields from the
 * item and the info, then swaps dialog 3 for dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53205$16 implements InfoCallback {
	Radio53205$16(Radio53205 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			// A null info still opens the dialog, with artist, album and year left blank.
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoState();
		outer.showingTrackInfo = true;
		outer.notifyTrackInfoChanged();
		outer.showDialog(2);
	}

	final Radio53205 outer;
	final AudioItem item;
}
