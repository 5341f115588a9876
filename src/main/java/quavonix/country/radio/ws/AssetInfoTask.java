/*
 * Reads a bundled asset's track metadata through the inherited load, then closes the asset's
 * descriptor.
 */
package quavonix.country.radio.ws;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads a bundled asset's metadata from its AssetFileDescriptor, which it closes. */
public class AssetInfoTask extends RemoteInfoLoader {

	public AssetInfoTask(InfoCallback callback) {
		super(callback);
	}

	@Override
	protected Object doInBackground(Object... params) {
		// The finally closes the descriptor in params[0] whether the load returns or throws.
		try {
			return super.doInBackground(params);
		} finally {
			try {
				((AssetFileDescriptor)params[0]).close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	void setDataSource(MediaMetadataRetriever retriever, Object source) {
		AssetFileDescriptor afd = (AssetFileDescriptor)source;
		// Offset and length matter: an asset descriptor can span part of a larger file.
		retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
	}
}
