package com.mivorio.dev540217.app734194;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Locale;

/**
 * The HTTP side of FileDownloader: opens a connection and copies its body to a file.
 */
final class DownloadHelper {

	/**
	 * Told of each block copied; onProgress returns true to stop the copy.
	 */
	interface ProgressCallback {
		boolean onProgress(long progressBytes);

		void onBytesRead(long n);
	}

	private DownloadHelper() {
	}

	/**
	 * Connects to an http(s) url and checks that it answers 2xx.
	 *
	 * @param userAgent the User-Agent header, or null for the default
	 */
	static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
			int connectTimeoutMs, int readTimeoutMs) throws IOException {
		URLConnection connection = new URL(url).openConnection();
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP address: " + url);
		}
		HttpURLConnection conn = (HttpURLConnection) connection;
		conn.setConnectTimeout(connectTimeoutMs);
		conn.setReadTimeout(readTimeoutMs);
		if (acceptHeader != null) {
			conn.setRequestProperty("Accept", acceptHeader);
		}
		if (userAgent != null) {
			conn.setRequestProperty("User-Agent", userAgent);
		}
		int code = conn.getResponseCode();
		if (code < 200 || code >= 300) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " for " + url);
		}
		return conn;
	}

	/**
	 * True when the answer's media type is one of mimeTypes.
	 */
	static boolean hasUnacceptableContentType(HttpURLConnection conn, Collection<String> mimeTypes) {
		String type = conn.getContentType();
		if (type == null) {
			return false;
		}
		int parameters = type.indexOf(';');
		type = (parameters >= 0 ? type.substring(0, parameters) : type).trim().toLowerCase(Locale.US);
		for (String mimeType : mimeTypes) {
			if (mimeType != null && type.equals(mimeType.trim().toLowerCase(Locale.US))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Copies the body to a part file beside the target and renames it once complete; a copy
	 * stopped by the callback or by an error leaves no file.
	 */
	static void downloadToFile(HttpURLConnection conn, File file, ProgressCallback callback)
			throws IOException {
		File part = new File(file.getPath() + ".part");
		File folder = part.getParentFile();
		if (folder != null) {
			folder.mkdirs();
		}
		boolean complete = false;
		try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
			byte[] buffer = new byte[16384];
			long total = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				total += n;
				callback.onBytesRead(n);
				if (callback.onProgress(total)) {
					return;
				}
			}
			complete = true;
		} finally {
			conn.disconnect();
			if (!complete) {
				part.delete();
			}
		}
		if (!part.renameTo(file)) {
			part.delete();
			throw new IOException("Unable to write " + file);
		}
	}
}
