package quavonix.country.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled asset's metadata from its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends TrackInfoTask {
	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		AssetFileDescriptor afd = (AssetFileDescriptor)params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			return TrackInfo.from(retriever);
		} catch (RuntimeException e) {
			// The retriever throws when it cannot read the file: no metadata.
			return null;
		} finally {
			try {
				retriever.release();
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onPostExecute(Object info) {
		callback.onTrackInfo((TrackInfo)info);
	}
}
