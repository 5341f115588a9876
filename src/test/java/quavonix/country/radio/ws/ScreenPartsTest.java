/*
 * Tests the smaller screen parts on their own, each with a bare activity or the main looper: the
 * playlist row adapter, the aspect-ratio image view, the time formatter, the blink timer and the
 * ringtone service. The nested MediaProvider serves the "media" authority and answers every insert
 * with row id 7. The ringtone test relies on that id to check the notification sound setting that
 * the service writes.
 */
package quavonix.country.radio.ws;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {

	@Test
	public void adapterMarksTheCurrentRowAndReportsClicksAndMenus() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Built straight from the station arrays without expanding, so there are four rows and row
		// 1 is current.
		Playlist playlist = new Playlist.PlaylistExpander(activity).withResources(activity,
				R.array.Radio53183_track_files, R.array.Radio53183_track_titles,
				R.array.Radio53183_track_descriptions, R.array.Radio53183_track_types).build();
		playlist.setCurrentIndex(1);
		List<Integer> clicks = new ArrayList<>();
		List<Integer> menus = new ArrayList<>();
		RecyclerView list = new RecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		// The click callback records the position, and the menu callback ignores the menu and
		// records the position.
		list.setAdapter(new AudioListAdapter(activity, clicks::add, (menu, position) -> menus.add(position),
				playlist, R.layout.audio_list_row_radio53183));
		activity.setContentView(list);
		// Idling lets the RecyclerView lay out and bind its rows before they are read.
		shadowOf(getMainLooper()).idle();

		// The list is not scrolled, so child 1 is adapter position 1.
		View row = list.getChildAt(1);
		// Only the current row is activated, and its neighbour at position 0 is not.
		assertTrue(row.isActivated());
		assertFalse(list.getChildAt(0).isActivated());
		assertEquals(playlist.getItem(1).title, ((TextView)row.findViewById(R.id.row_title)).getText().toString());
		assertEquals(playlist.getItem(1).description,
				((TextView)row.findViewById(R.id.row_description)).getText().toString());
		// A click and a long click on row 1 must each report position 1 exactly once.
		row.performClick();
		row.performLongClick();
		assertEquals(Collections.singletonList(1), clicks);
		assertEquals(Collections.singletonList(1), menus);
	}

	@Test
	public void aspectRatioImageViewFillsTheWidthWhereTheHeightIsOpen() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView image = new AspectRatioImageView(activity,
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, "3").build());
		image.setImageResource(R.drawable.ic_share_black_24dp);
		// A scrolling parent leaves the height open.
		image.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// With the width fixed at 400 and the height UNSPECIFIED, the view comes out 400 by 400
		// for this drawable and an aspectScale of "3".
		assertEquals(Arrays.asList(400, 400), Arrays.asList(image.getMeasuredWidth(), image.getMeasuredHeight()));
	}

	@Test
	public void timeFormatter() {
		// Seconds become m:ss below an hour and h:mm:ss from an hour up: 65 gives 1:05, and 3725
		// (3600 + 120 + 5) gives 1:02:05.
		assertEquals(Arrays.asList("0:00", "1:05", "59:59", "1:02:05"), Arrays.asList(TimeFormatter.format(0),
				TimeFormatter.format(65), TimeFormatter.format(3599), TimeFormatter.format(3725)));
	}

	@Test
	public void blinkTimerTicksOnlyWhileStarted() {
		// A one-element array, so the lambda can change the count.
		int[] ticks = {0};
		BlinkTimer timer = new BlinkTimer(() -> ticks[0]++);
		// A timer that was only constructed gives no ticks in 2 s.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(0, ticks[0]);

		timer.start();
		// A second start must not add a second tick chain: 1200 ms still gives exactly 3 ticks.
		timer.start();
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1200));
		assertEquals(3, ticks[0]);

		timer.stop();
		// After stop, 2 more seconds add no ticks.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(3, ticks[0]);
	}

	/** The device's media store, as far as the service and RingtoneManager use it. */
	public static class MediaProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Every insert returns its URI with "/7" appended, which is the ending that the last
			// test checks for.
			return ContentUris.withAppendedId(uri, 7);
		}

		@Override
		public String getType(Uri uri) {
			return "audio/mpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Test
	public void setRingtoneServiceSetsAnAssetAsNotificationSound_andRefusesALiveStream() {
		Context context = RuntimeEnvironment.getApplication();
		Robolectric.buildContentProvider(MediaProvider.class).create("media");
		List<String> broadcasts = new ArrayList<>();
		// The receiver records only action names, in order, so the check below also proves the
		// order.
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				broadcasts.add(intent.getAction());
			}
		}, filter);

		AudioItem song = new AudioItem();
		song.title = "Bundled song";
		song.url = "song.mp3";
		song.source = AudioItem.TrackType.ASSET;
		AudioItem live = new AudioItem();
		live.url = "http://localhost:8765/stream";
		live.source = AudioItem.TrackType.LIVE_STREAM;
		SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
		// A bundled asset with a folder, sent as a notification sound, should give RINGTONE_SET.
		service.onHandleIntent(new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, song)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Radio53183")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
		// A live stream with no folder should give ERROR.
		service.onHandleIntent(new Intent(context, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, live)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION));
		// Idling delivers both local broadcasts before they are checked.
		shadowOf(getMainLooper()).idle();

		assertEquals(Arrays.asList(SetRingtoneService.BROADCAST_RINGTONE_SET, SetRingtoneService.BROADCAST_ERROR),
				broadcasts);
		String sound = Settings.System.getString(context.getContentResolver(), Settings.System.NOTIFICATION_SOUND);
		// The sound value is the failure message, so a wrong setting shows up in the output.
		assertTrue(sound, sound.startsWith("content://media/") && sound.endsWith("/7"));
	}
}
