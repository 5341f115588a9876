/*
 * Shows track info for one item without any looked-up details. After removing dialog 3 and
 * clearing old data, it sets only the title and description, blanks the other fields, marks the
 * info as shown and opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53205$17 implements Runnable {
	Radio53205$17(Radio53205 radio, AudioItem audioItem) {
		outer = radio;
		item = audioItem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		outer.clearTrackInfo();
		outer.notifyTrackInfoChanged();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoState();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	final Radio53205 outer;
	final AudioItem item;
}
