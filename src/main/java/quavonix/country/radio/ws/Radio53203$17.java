/*
 * Shows the track-info dialog for one AudioItem without looked-up details: only title and
 * description are filled, the rest blank.
 */
package quavonix.country.radio.ws;

final class Radio53203$17
  implements Runnable
{
  final Radio53203 radio;
  final AudioItem item;

  Radio53203$17(Radio53203 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.radio.removeDialog(3);
    Radio53203.access$5300(this.radio);
    // Unlike the InfoCallback path, access$5500 runs here before the fields are set and
    // showingTrackInfo is raised.
    Radio53203.access$5500(this.radio);
    this.radio.trackInfoTitle = this.item.title;
    this.radio.trackInfoArtist = "";
    this.radio.trackInfoAlbum = "";
    this.radio.trackInfoYear = "";
    this.radio.trackInfoShoutcast = "";
    this.radio.trackInfoDescription = this.item.description;
    Radio53203.access$5000(this.radio);
    this.radio.showingTrackInfo = true;
    this.radio.showDialog(2);
  }
}
