/*
 * Works on the IntentService worker thread, one intent at a time. onHandleIntent checks the item
 * and sound type, install opens the source through open, copies it with copy and returns a media
 * store uri, and that uri becomes the default for the type. Below Android Q the file is written by
 * path; from Q on, a pending media store entry is created, filled through its stream and then
 * published. Whatever the outcome, exactly one broadcast goes out for each intent.
 */
package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the default ringtone, notification or alarm sound: copies it to the shared
 * sound folder of that type, registers it with the media store, makes it the default and
 * broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
	static final String EXTRA_AUDIO_ITEM = "com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = "com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = "com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = "com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET";
	static final String BROADCAST_ERROR = "com.mivorio.dev540217.app734194.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	@SuppressWarnings("deprecation")
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
		// A missing type extra gives 0, which soundFolder maps to null, so the request ends in
		// ERROR without touching storage.
		int type = intent != null ? intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0) : 0;
		boolean set = false;
		if (item != null && soundFolder(type) != null) {
			try {
				// Any IOException or runtime failure from install or from setting the default
				// skips set = true, so the broadcast reports ERROR.
				RingtoneManager.setActualDefaultRingtoneUri(this, type,
						install(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type));
				set = true;
			} catch (IOException | RuntimeException e) {
				Log.w("SetRingtoneService", "cannot set " + item.uri + " as sound type " + type, e);
			}
		}
		// setPackage keeps the broadcast inside this app; it echoes the item and type so a
		// receiver can tell which request finished, and item is null when the extra was absent.
		Intent result = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR)
				.addCategory(Intent.CATEGORY_DEFAULT).setPackage(getPackageName())
				.putExtra(EXTRA_AUDIO_ITEM, item).putExtra(EXTRA_RINGTONE_TYPE, type);
		sendBroadcast(result);
	}

	/**
	 * Copies the track into the shared folder of the sound type and returns its media store uri.
	 */
	@SuppressWarnings("deprecation")
	private Uri install(AudioItem item, String folder, int type) throws IOException {
		try (InputStream in = open(item, folder)) {
			// The name is the last uri segment and the extension follows its last dot, lowercased:
			// songs/bell.MP3 gives bell.MP3 and mp3; with no dot, lastIndexOf gives -1, so the
			// extension is the whole name.
			String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
			String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US);
			String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			// A null or empty title falls back to the file name.
			values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
			// An extension MimeTypeMap does not know falls back to audio/mpeg.
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Only the flag of the requested type is true, and the file is not flagged as music.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			ContentResolver resolver = getContentResolver();
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
				// Before scoped storage the file is written to the public folder and registered by path.
				File directory = Environment.getExternalStoragePublicDirectory(soundFolder(type));
				File file = new File(directory, name);
				// mkdirs runs only when the folder is absent; failing to create it aborts before
				// any copy.
				if (!directory.isDirectory() && !directory.mkdirs()) {
					throw new IOException("cannot create " + directory);
				}
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				Uri collection = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
				// A media store row already at this path is removed first, so installing the same
				// file again replaces its entry instead of adding a second one.
				resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
				return checked(resolver.insert(collection, values), name);
			}
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, soundFolder(type) + "/");
			// IS_PENDING 1 keeps the new entry hidden from other apps until the copy is done.
			values.put(MediaStore.MediaColumns.IS_PENDING, 1);
			Uri sound = checked(resolver.insert(
					MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values), name);
			try (OutputStream out = resolver.openOutputStream(sound)) {
				if (out == null) {
					throw new IOException("cannot write " + sound);
				}
				copy(in, out);
			} catch (IOException | RuntimeException e) {
				// A failed copy deletes the half-written entry before rethrowing, so no pending
				// row is left behind.
				resolver.delete(sound, null, null);
				throw e;
			}
			// Clearing values first makes the update change only IS_PENDING, which publishes the
			// finished file.
			values.clear();
			values.put(MediaStore.MediaColumns.IS_PENDING, 0);
			resolver.update(sound, values, null, null);
			return sound;
		}
	}

	/**
	 * An asset is read from the playlist's folder, any other track by its path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			// An asset uri is relative to the playlist folder when one is given, e.g. folder tones
			// and uri bell.mp3 open tones/bell.mp3.
			return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
		}
		// A file: uri is turned into its path, since FileInputStream takes a path.
		return new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
	}

	/**
	 * The shared folder of a sound type, or null for a type that is none of the three.
	 */
	private static String soundFolder(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return Environment.DIRECTORY_RINGTONES;
			case RingtoneManager.TYPE_NOTIFICATION:
				return Environment.DIRECTORY_NOTIFICATIONS;
			case RingtoneManager.TYPE_ALARM:
				return Environment.DIRECTORY_ALARMS;
			default:
				return null;
		}
	}

	/**
	 * A null insert result becomes an IOException, so onHandleIntent reports ERROR.
	 */
	private static Uri checked(Uri sound, String name) throws IOException {
		if (sound == null) {
			throw new IOException("the media store did not take " + name);
		}
		return sound;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until read returns -1; neither stream is closed here, as the
		// callers' try blocks own both.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
	}
}
