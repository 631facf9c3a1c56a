package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the cache index it is sent to the named app file and broadcasts SAVED; a failed write
 * sends ERROR, a stop before the file is replaced CANCELLED. The file is replaced whole.
 */
public class AudioCacheSaver extends IntentService {

	private static final String BROADCAST_BASE = "com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast";
	static final String BROADCAST_SAVED = BROADCAST_BASE + ".SAVED";
	static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheMap.EXTRA_FILENAME);
		AudioCacheMap map = intent.getParcelableExtra(AudioCacheMap.EXTRA_AUDIO_CACHE);
		String action = BROADCAST_ERROR;
		if (fileName != null && map != null) {
			try {
				action = write(fileName, map.toJson().toString().getBytes("UTF-8"))
						? BROADCAST_SAVED : BROADCAST_CANCELLED;
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheMap.EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}

	/**
	 * Writes a temporary file and renames it over the named one; false when stopped first.
	 */
	private boolean write(String fileName, byte[] data) throws IOException {
		String partName = fileName + ".part";
		try (OutputStream out = openFileOutput(partName, MODE_PRIVATE)) {
			out.write(data);
		}
		File part = getFileStreamPath(partName);
		if (cancelled) {
			part.delete();
			return false;
		}
		if (!part.renameTo(getFileStreamPath(fileName))) {
			part.delete();
			throw new IOException("Unable to write " + fileName);
		}
		return true;
	}

	@Override
	public void onDestroy() {
		// A stop before the file is replaced leaves the old file as it was.
		cancelled = true;
		super.onDestroy();
	}
}
