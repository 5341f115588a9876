/*
 * When track info arrives for one AudioItem, fills the Radio53203 track-info fields and shows
 * dialog 2 in place of dialog 3.
 */
package quavonix.country.radio.ws;

final class Radio53203$16
  implements InfoCallback
{
  final Radio53203 radio;
  final AudioItem item;

  Radio53203$16(Radio53203 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.radio.removeDialog(3);
    Radio53203.access$5300(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year blank; title and
    // description always come from the item.
    if (trackInfo != null)
    {
      this.radio.trackInfoArtist = trackInfo.artist;
      this.radio.trackInfoAlbum = trackInfo.album;
      this.radio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.radio.trackInfoArtist = "";
      this.radio.trackInfoAlbum = "";
      this.radio.trackInfoYear = "";
    }
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio53203.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    Radio53203.access$5500(this.radio);
    this.radio.showDialog(2);
  }
}
