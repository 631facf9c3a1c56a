/*
 * Runs SetRingtoneService's intent handling under Robolectric for an asset of the Audio253199
 * folder and checks the one broadcast it sends. On success the tone's bytes are written into a new
 * MediaStore audio entry, which becomes the default sound of the requested type. For an asset that
 * can't be opened the broadcast reports an error and no default is set.
 */
package com.mivorio.dev540217.app734194;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void setsTheDefaultSoundAndBroadcastsSuccess() throws Exception {
		// Robolectric's content resolver numbers inserted rows from 1, so the first insert into
		// the primary external audio collection yields this URI.
		Uri sound = Uri.parse(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY) + "/1");
		ByteArrayOutputStream copy = new ByteArrayOutputStream();
		// Whatever the service writes to that URI lands in copy, so it can be compared byte for
		// byte with the asset.
		shadowOf(app.getContentResolver()).registerOutputStream(sound, copy);

		Intent result = handle("tone1.wav", RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, result.getAction());
		assertTrue(result.hasCategory(Intent.CATEGORY_DEFAULT));
		assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
		try (InputStream in = app.getAssets().open("Audio253199/tone1.wav")) {
			assertArrayEquals(in.readAllBytes(), copy.toByteArray());
		}
		// The first insert's values must file the tone under Notifications/ and flag it as a
		// notification sound, matching TYPE_NOTIFICATION.
		ContentValues values = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals("Notifications/", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
		assertTrue(values.getAsBoolean(MediaStore.Audio.AudioColumns.IS_NOTIFICATION));
	}

	@Test
	public void missingTrackBroadcastsFailure() {
		Intent result = handle("missing.wav", RingtoneManager.TYPE_RINGTONE);

		assertEquals(SetRingtoneService.BROADCAST_ERROR, result.getAction());
		// A failed request leaves the ringtone default unset, so it reads back as null.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/** Sends the request a screen sends for an asset of the first screen and returns the broadcast. */
	private Intent handle(String asset, int type) {
		Intent request = new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Tone", "", AudioItem.Type.AUDIO))
				.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio253199")
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
		// handleIntent runs onHandleIntent on the test thread, so the broadcast is already
		// recorded when the list is read.
		Robolectric.buildIntentService(SetRingtoneService.class, request).create().handleIntent();
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// Each request must lead to exactly one broadcast, either success or error.
		assertEquals(1, broadcasts.size());
		return broadcasts.get(0);
	}
}
