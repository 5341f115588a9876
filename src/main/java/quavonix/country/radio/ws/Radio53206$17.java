/*
 * Shows track info built only from the item's title and description. It closes dialog 3, blanks
 * the artist, album, year and shoutcast fields, marks track info as showing and opens dialog 2.
 */
package quavonix.country.radio.ws;

final class Radio53206$17
  implements Runnable
{
  final Radio53206 owner;
  final AudioItem item;

  Radio53206$17(Radio53206 paramRadio53206, AudioItem paramAudioItem)
  {
    this.owner = paramRadio53206;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio53206.access$5300(this.owner);
    Radio53206.access$5500(this.owner);
    // The second owner helper runs here before the fields are filled, while the lookup callback
    // calls it after filling them.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio53206.access$5000(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
