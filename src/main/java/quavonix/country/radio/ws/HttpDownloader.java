package quavonix.country.radio.ws;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Downloads a URL to a file over HTTP, reporting progress to a listener.
 */
public final class HttpDownloader {

	public interface Listener {
		/** Bytes between progress reports. */
		int getProgressInterval();

		/** The content length, 0 if unknown. Called before the first report. */
		void setTotalBytes(long bytes);

		/** Returns true to stop the download. Also called once at the end. */
		boolean onProgress(long bytesSoFar);
	}

	private HttpDownloader() {
	}

	/**
	 * A failed request, an answer of one of the unacceptable MIME types or a failed write throws
	 * IOException. A listener that stops the download ends it without an exception. The file is
	 * kept only when the download is complete.
	 */
	public static void download(String url, File dest, String acceptHeader, Collection<String> unacceptableMimeTypes, Listener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code >= 300) throw new IOException("HTTP " + code + ": " + url);
			String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null) {
				String mimeType = type.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType)) throw new IOException("Unacceptable content type " + mimeType + ": " + url);
			}
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			int interval = listener.getProgressInterval();
			InputStream in = connection.getInputStream();
			OutputStream out = null;
			boolean complete = false;
			try {
				out = new FileOutputStream(dest);
				byte[] buffer = new byte[8192];
				long done = 0;
				long reported = 0;
				boolean stopped = false;
				int n;
				while (!stopped && (n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (done - reported >= interval) {
						reported = done;
						stopped = listener.onProgress(done);
					}
				}
				if (!stopped && done != reported) stopped = listener.onProgress(done);
				complete = !stopped;
			} finally {
				in.close();
				if (out != null) out.close();
				if (!complete) dest.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
