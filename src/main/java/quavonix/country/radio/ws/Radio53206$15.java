/*
 * Receives downloader results for one audio item on the owner's behalf, storing the returned text
 * in lastFetchedHtml for two result codes and passing listener stats, with the item, to the owner.
 */
package quavonix.country.radio.ws;

final class Radio53206$15 implements Downloader.ResultListener
{
  final Radio53206 owner;
  final AudioItem item;

  Radio53206$15(Radio53206 paramRadio53206, AudioItem paramAudioItem)
  {
    this.owner = paramRadio53206;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(String result, int code)
  {
    // Only codes -3 and -1 store the result; any other code leaves lastFetchedHtml unchanged.
    if ((code == -3) || (code == -1))
      this.owner.lastFetchedHtml = result;
  }

  @Override
  public final void onStats(ListenerStats paramListenerStats)
  {
    Radio53206.access$3100(this.owner, this.item, paramListenerStats);
  }
}
