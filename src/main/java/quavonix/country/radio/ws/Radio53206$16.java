/*
 * Shows track info for one audio item once a lookup returns. It closes dialog 3, fills the owner's
 * track-info fields from the item's title and description plus the result's artist, album and
 * year, marks track info as showing and opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53206$16 implements InfoCallback
{
  final Radio53206 owner;
  final AudioItem item;

  Radio53206$16(Radio53206 paramRadio53206, AudioItem paramAudioItem)
  {
    this.owner = paramRadio53206;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    this.owner.removeDialog(3);
    Radio53206.access$5300(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result sets artist, album and year to empty strings.
    if (paramTrackInfo != null)
    {
      this.owner.trackInfoArtist = paramTrackInfo.artist;
      this.owner.trackInfoAlbum = paramTrackInfo.album;
      this.owner.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio53206.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    Radio53206.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
