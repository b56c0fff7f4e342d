/*
 * Robolectric tests that hand SetRingtoneService an intent carrying an audio item, a folder name
 * and a ringtone type, then check what it left behind: files in the public ringtones directory,
 * rows in the media field of a new AppHost, the local broadcast actions it sent, and the latest
 * toast. setUp must run first so storage is mounted and the receiver is collecting actions before
 * the service runs.
 */
package com.SelnoRen.RingtoneChirpBird;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Holds each received action in arrival order, so comparing its toString with a one-element
	 * list proves exactly one ERROR broadcast and no RINGTONE_SET.
	 */
	private final List<String> actions = new ArrayList<>();
	private AppHost.MediaStoreProvider media;

	@Before
	public void setUp() {
		// Storage is reported as mounted, so a refusal in these tests cannot come from missing
		// storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		media = new AppHost().media;
		IntentFilter filter = new IntentFilter("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_SET");
		filter.addAction("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR");
		// An intent's categories must all appear in the filter for it to match, so this lets
		// broadcasts that carry the default category still reach the receiver.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent intent) { actions.add(intent.getAction()); }
		}, filter);
	}

	private void setSound(AudioItem item, int type) {
		Intent intent = new Intent(context, SetRingtoneService.class)
				.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_ITEM", item)
				.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.AUDIO_FOLDER", "Audio132874")
				.putExtra("com.SelnoRen.RingtoneChirpBird.SetRingtoneService.RINGTONE_TYPE", type);
		// Calls onHandleIntent directly, so the service's work runs on the test thread and has
		// finished when this returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Runs work queued on the main looper, such as local broadcast delivery and toasts, before
		// the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void liveStreamIsRefused() {
		setSound(new AudioItem("http://127.0.0.1:9/live", "Live", null, AudioItem.StreamType.LIVE_STREAM), RingtoneManager.TYPE_RINGTONE);

		String[] copied = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).list();
		// list() gives null when the directory does not exist, so both null and empty count as
		// nothing copied.
		assertTrue(copied == null || copied.length == 0);
		assertTrue(media.rows.isEmpty());
		assertEquals("[com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR]", actions.toString());
		assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void anUnreadableAssetEndsInError() {
		setSound(new AudioItem("missing.ogg", "Missing", null, AudioItem.StreamType.ASSET), RingtoneManager.TYPE_ALARM);

		assertTrue(media.rows.isEmpty());
		assertEquals("[com.SelnoRen.RingtoneChirpBird.SetRingtoneService.ERROR]", actions.toString());
		// The expected toast is the unable_to_set_ringtone text filled with the alarm sound label,
		// matching the TYPE_ALARM request.
		assertEquals(context.getString(R.string.unable_to_set_ringtone, context.getString(R.string.alarm_sound)),
				ShadowToast.getTextOfLatestToast());
	}
}
