/*
 * Takes a Downloader result for one AudioItem.
 */
package quavonix.country.radio.ws;

final class Radio53203$15
  implements Downloader.ResultListener
{
  final Radio53203 radio;
  final AudioItem item;

  Radio53203$15(Radio53203 radio, AudioItem item)
  {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onResponse(String response, int code)
  {
    // Only codes -3 and -1 store the response as lastInfoHtml; any other code leaves it unchanged.
    if ((code == -3) || (code == -1))
      this.radio.lastInfoHtml = response;
  }

  @Override
  public final void onStats(ListenerStats stats)
  {
    Radio53203.access$3100(this.radio, this.item, stats);
  }
}
