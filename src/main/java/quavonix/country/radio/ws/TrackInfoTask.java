package quavonix.country.radio.ws;

import android.os.AsyncTask;

/**
 * The base of the track-info lookups. The parameters are Objects so that a field of this type can
 * execute a URL or an AssetFileDescriptor. A cancelled task reports nothing.
 */
public abstract class TrackInfoTask extends AsyncTask<Object, Void, Object> {
}
