/*
 * onHandleIntent reads the item, its asset folder and the sound type, runs setSound and then sends
 * one of two local broadcasts. setSound picks the folder, copies the file through openItem and
 * copy, replaces the file's MediaStore row and makes the new row the default.
 */
package quavonix.country.radio.ws;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets an item as the ringtone, notification or alarm sound: its file (a bundled asset or a
 * remote file) is copied into the public folder of that sound type, added to the MediaStore and
 * made the default. Broadcasts RINGTONE_SET, or ERROR when any step fails or the item is a live
 * stream.
 */
public class SetRingtoneService extends IntentService {
	public static final String EXTRA_AUDIO_ITEM = "quavonix.country.radio.ws.SetRingtoneService.AUDIO_ITEM";
	public static final String EXTRA_AUDIO_FOLDER = "quavonix.country.radio.ws.SetRingtoneService.AUDIO_FOLDER";
	public static final String EXTRA_RINGTONE_TYPE = "quavonix.country.radio.ws.SetRingtoneService.RINGTONE_TYPE";
	public static final String BROADCAST_RINGTONE_SET = "quavonix.country.radio.ws.SetRingtoneService.RINGTONE_SET";
	public static final String BROADCAST_ERROR = "quavonix.country.radio.ws.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// Without a type extra, the item is set as the ringtone.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Stays false when the item is missing, is live, or a step throws or returns false, and
		// BROADCAST_ERROR is sent.
		boolean set = false;
		if (item != null && !item.source.isLive()) {
			try {
				set = setSound(item, folder, type);
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		// Lets receivers whose filters add CATEGORY_DEFAULT match the broadcast.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private boolean setSound(AudioItem item, String folder, int type) throws IOException {
		String directory;
		switch (type) {
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			// Any type other than notification or alarm is copied into the ringtones folder.
			default:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
		}
		File dir = Environment.getExternalStoragePublicDirectory(directory);
		// A missing folder is created; if that fails, nothing is copied.
		if (!dir.isDirectory() && !dir.mkdirs()) {
			return false;
		}
		// The file is named after the URL's last segment: a url of a/b/song.mp3 gives song.mp3,
		// which also drives the MIME type guess below.
		String name = Uri.parse(item.url).getLastPathSegment();
		File file = new File(dir, name);
		// A file of the same name is overwritten.
		copy(openItem(item, folder), file);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, item.title);
		values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
		// Only the chosen type's flag is true; a type outside the three sets none.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		// The row is deleted from and inserted into the same table, the one for the file's volume.
		Uri table = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
		// A file set before is replaced, not listed twice.
		getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?",
				new String[]{file.getAbsolutePath()});
		Uri uri = getContentResolver().insert(table, values);
		// A failed insert changes no default.
		if (uri == null) {
			return false;
		}
		RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
		return true;
	}

	/** An asset opens as folder/url (url alone without a folder); any other item is downloaded. */
	private InputStream openItem(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// Folder music and url a.mp3 open music/a.mp3.
			String path = folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url;
			return getAssets().open(path);
		}
		HttpURLConnection connection = (HttpURLConnection)new URL(item.url).openConnection();
		// Any status but 200 fails: the connection is dropped and the IOException ends setSound.
		if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
			connection.disconnect();
			throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.url);
		}
		// copy closes this stream.
		return connection.getInputStream();
	}

	private static void copy(InputStream in, File file) throws IOException {
		try {
			// Both streams close even when a read or write throws: the output in the inner
			// finally, the input in the outer.
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// Bytes move in 8 KB chunks until read returns -1 at the end of the stream.
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
