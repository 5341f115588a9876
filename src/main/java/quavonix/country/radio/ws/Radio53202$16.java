/*
 * Callback that fills the activity's track-info fields for one AudioItem when track info arrives,
 * then removes dialog 3 and shows dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53202$16 implements InfoCallback {
    final Radio53202 radio53202;
    final AudioItem val$item;

    Radio53202$16(final Radio53202 radio53202, final AudioItem val$item) {
        this.radio53202 = radio53202;
        this.val$item = val$item;
    }

    @Override
    public final void onInfo(final TrackInfo trackInfo) {
        this.radio53202.removeDialog(3);
        // Earlier values are cleared first, so no field from the previous track survives.
        Radio53202.clearTrackInfoState(this.radio53202);
        this.radio53202.trackInfoTitle = this.val$item.title;
        // A null TrackInfo gives empty artist, album and year rather than nulls; title and
        // description always come from the item.
        if (trackInfo != null) {
            this.radio53202.trackInfoArtist = trackInfo.artist;
            this.radio53202.trackInfoAlbum = trackInfo.album;
            this.radio53202.trackInfoYear = trackInfo.year;
        }
        else {
            this.radio53202.trackInfoArtist = "";
            this.radio53202.trackInfoAlbum = "";
            this.radio53202.trackInfoYear = "";
        }
        this.radio53202.trackInfoShoutcast = "";
        this.radio53202.trackInfoDescription = this.val$item.description;
        Radio53202.refreshTrackInfoViews(this.radio53202);
        // The flag is set before updateTrackInfoControls runs, so the controls are updated with it
        // already true.
        this.radio53202.showingTrackInfo = true;
        Radio53202.updateTrackInfoControls(this.radio53202);
        this.radio53202.showDialog(2);
    }
}
