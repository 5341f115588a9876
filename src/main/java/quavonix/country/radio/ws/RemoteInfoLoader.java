package quavonix.country.radio.ws;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads a remote file's metadata from its URL. */
public class RemoteInfoLoader extends TrackInfoTask {
	private final InfoCallback callback;

	public RemoteInfoLoader(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			setDataSource(retriever, params[0]);
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			// The retriever throws when it cannot reach or read the file: a failed lookup.
			return null;
		} finally {
			try {
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		retriever.setDataSource((String)source, new HashMap<String, String>());
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onTrackInfo((TrackInfo)info);
	}
}
