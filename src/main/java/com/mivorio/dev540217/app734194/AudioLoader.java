package com.mivorio.dev540217.app734194;

import android.os.AsyncTask;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a live stream's status from its server's Shoutcast status page (/7.html), whose body
 * holds seven comma-separated fields: current listeners, status, peak listeners, max listeners,
 * unique listeners, bitrate and the title now playing.
 */
public final class AudioLoader extends AsyncTask<String, Void, TrackInfo> implements Loadable {
	/** The connection failed or the server did not answer 200. */
	static final int ERROR_CONNECTION = -1;
	/** The answer is not a status page. */
	static final int ERROR_NOT_A_STATUS_PAGE = -3;
	private static final int MAX_PAGE_BYTES = 16 * 1024;
	private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	/**
	 * Receives the result on the main thread. On failure onError comes first, with the stream's
	 * address and the error code (ERROR_CONNECTION or ERROR_NOT_A_STATUS_PAGE), then onTrackInfo
	 * with TrackInfo.empty().
	 */
	public interface Listener {
		void onTrackInfo(TrackInfo info);

		void onError(String url, int code);
	}

	private Listener listener;
	private String url;
	private int errorCode;

	public AudioLoader(Listener listener) {
		this.listener = listener;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		url = urls[0];
		try {
			TrackInfo info = parse(readStatusPage(url));
			if (info == null) {
				errorCode = ERROR_NOT_A_STATUS_PAGE;
			}
			return info;
		} catch (IOException | RuntimeException e) {
			errorCode = ERROR_CONNECTION;
			return null;
		}
	}

	@Override
	protected void onCancelled() {
		listener = null;
	}

	@Override
	protected void onPostExecute(TrackInfo info) {
		if (isCancelled() || listener == null) {
			return;
		}
		if (info == null) {
			listener.onError(url, errorCode);
			info = TrackInfo.empty();
		}
		listener.onTrackInfo(info);
	}

	/**
	 * The status page of the server that serves the stream, e.g. http://host:8000/7.html for
	 * http://host:8000/;stream.mp3.
	 */
	private static String readStatusPage(String streamUrl) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(new URL(streamUrl), "/7.html").openConnection();
		// Shoutcast servers hand the status page to browsers and the stream itself to players.
		connection.setRequestProperty("User-Agent", "Mozilla/5.0");
		connection.setConnectTimeout(15000);
		connection.setReadTimeout(15000);
		try {
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				byte[] buffer = new byte[4096];
				for (int n; page.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1;) {
					page.write(buffer, 0, n);
				}
			}
			try {
				return StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(page.toByteArray())).toString();
			} catch (CharacterCodingException e) {
				// Older servers send their titles in Latin-1.
				return new String(page.toByteArray(), StandardCharsets.ISO_8859_1);
			}
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The status a page's body holds, or null when it is no status page.
	 */
	private static TrackInfo parse(String page) {
		Matcher body = BODY.matcher(page);
		String text = Html.fromHtml(body.find() ? body.group(1) : page, Html.FROM_HTML_MODE_LEGACY).toString().trim();
		String[] fields = text.split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < numbers.length; i++) {
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new TrackInfo(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5], fields[6].trim());
	}
}
