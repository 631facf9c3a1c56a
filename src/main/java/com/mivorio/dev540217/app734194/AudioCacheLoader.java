package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache index from the named app file and broadcasts it with LOADED; a file not yet
 * written gives an empty index. A failed read sends ERROR, a stop while reading CANCELLED.
 */
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST_BASE = "com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast";
	static final String BROADCAST_LOADED = BROADCAST_BASE + ".LOADED";
	static final String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";
	static final String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra(AudioCacheMap.EXTRA_FILENAME);
		Intent result = new Intent(BROADCAST_ERROR);
		if (fileName != null) {
			try {
				AudioCacheMap map = read(fileName);
				if (cancelled) {
					result.setAction(BROADCAST_CANCELLED);
				} else {
					result.setAction(BROADCAST_LOADED);
					result.putExtra(AudioCacheMap.EXTRA_AUDIO_CACHE, map);
				}
			} catch (IOException | JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheMap.EXTRA_FILENAME, fileName);
		sendBroadcast(result);
	}

	private AudioCacheMap read(String fileName) throws IOException, JSONException {
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		try (InputStream in = openFileInput(fileName)) {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
				text.write(buffer, 0, n);
			}
		} catch (FileNotFoundException e) {
			return new AudioCacheMap();
		}
		return cancelled ? null : AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
	}

	@Override
	public void onDestroy() {
		// A stop while a file is read ends the read.
		cancelled = true;
		super.onDestroy();
	}
}
