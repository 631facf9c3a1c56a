package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * IntentService handles intents one at a time on a worker thread, while onStartCommand and
 * onDestroy run on the main thread; currentUri and the cancelled flags are volatile, and the set of
 * cancelled queued downloads synchronized, for that reason.
 */
public class FileDownloader extends IntentService {

	public final static String ACTION_BASE = "com.mivorio.dev540217.app734194.FileDownloader";

	private final static String EXTRA_BASE = "com.mivorio.dev540217.app734194.extra";

	//Action
	public final static String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";

	//Parameters
	public final static String EXTRA_FROM_URI = EXTRA_BASE + ".FROM_URI";
	public final static String EXTRA_TO_PATH = EXTRA_BASE + ".TO_PATH";
	public final static String EXTRA_ACCEPT_HEADER = EXTRA_BASE + ".ACCEPT_HEADER";
	public final static String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA_BASE + ".UNACCEPTABLE_MIME_TYPES";
	public final static String EXTRA_OVERWRITE = EXTRA_BASE + ".OVERWRITE";
	public final static String EXTRA_AUTOPLAY = EXTRA_BASE + ".AUTOPLAY";

	//Broadcast
	private final static String BROADCAST_BASE = ACTION_BASE + ".broadcast";
	public final static String BROADCAST_DOWNLOADING = BROADCAST_BASE + ".DOWNLOADING";
	public final static String BROADCAST_PROGRESS = BROADCAST_BASE + ".PROGRESS";
	public final static String BROADCAST_DOWNLOADED = BROADCAST_BASE + ".DOWNLOADED";
	public final static String BROADCAST_ERROR = BROADCAST_BASE + ".ERROR";
	public final static String BROADCAST_CANCELLED = BROADCAST_BASE + ".CANCELLED";

	//Extras
	public final static String EXTRA_PROGRESS_BYTES = EXTRA_BASE + ".PROGRESS_BYTES";
	public final static String EXTRA_TOTAL_BYTES = EXTRA_BASE + ".TOTAL_BYTES";
	public final static String EXTRA_ERROR_MESSAGE = EXTRA_BASE + ".ERROR_MESSAGE";

	DownloadProgressListener listener;
	private volatile String currentUri;
	private volatile boolean cancelled;
	private final Set<String> cancelledQueuedUris = Collections.synchronizedSet(new HashSet<String>());

	/**
	 * Progress callback for a single download; a new instance per download restarts the byte count
	 * at zero.
	 */
	private final class DownloadProgressListener implements DownloadHelper.ProgressCallback {

		private String fromUri;
		volatile boolean cancelled;
		private long bytesDownloaded;

		DownloadProgressListener(String fromUri) {
			this.fromUri = fromUri;
		}

		/**
		 * Sends no progress broadcasts once cancelled, and returns the flag so the caller learns
		 * of the cancellation. The TOTAL_BYTES extra carries the running sum from onBytesRead.
		 */
		@Override
		public final boolean onProgress(long progressBytes) {
			if (!cancelled) {
				broadcastProgress(fromUri, progressBytes, bytesDownloaded);
			}
			return cancelled;
		}

		@Override
		public final void onBytesRead(long n) {
			bytesDownloaded += n;
		}
	}

	public FileDownloader() {
		super("FileDownloader");
	}

	private File downloadFile(String fromUri, String toPath, String acceptHeader,
			Collection<String> unacceptableMimeTypes, boolean overwrite) {
		if ((fromUri == null) || (toPath == null)) {
			return null;
		}
		File file = new File(toPath);
		// For a directory target, the file name is guessed from the URL and the file is placed
		// inside that directory.
		if (file.isDirectory()) {
			// We have to figure out the filename from the URL.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			if (filename == null) {
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
			}
			file = new File(file, filename);
		}
		// With overwrite off, an existing file is returned untouched, and onHandleIntent reports
		// it as downloaded.
		if (!overwrite && file.exists()) {
			// File already exists.
			return file;
		}
		// Keep Wi-Fi awake while downloading
		WifiManager.WifiLock wifiLock = ((WifiManager) getSystemService(WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
		try {
			if (wifiLock != null) {
				// The lock is not reference counted, so one release frees it however many times it
				// was acquired.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					e.printStackTrace();
				}
			}
			broadcastDownloading(fromUri, file.getAbsolutePath());
			listener = new DownloadProgressListener(fromUri);
			if (fromUri == null) {
				throw new IllegalArgumentException("spec cannot be null");
			}
			HttpURLConnection conn = DownloadHelper.openConnection(fromUri, acceptHeader, null, 30000, 1 * 60 * 1000);
			// A null connection skips the transfer, yet the file is still returned and reported as
			// downloaded.
			if (conn != null) {
				// Thrown as FileNotFoundException so it reaches the IOException handler below and
				// goes out as BROADCAST_ERROR.
				if ((unacceptableMimeTypes != null) && DownloadHelper.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
					// Unacceptable content-type
					throw new FileNotFoundException("Unacceptable content-type.");
				}
				DownloadHelper.downloadToFile(conn, file, listener);
			}
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			// After an error null is returned, so onHandleIntent sends no DOWNLOADED broadcast.
			broadcastError(fromUri, e.getMessage());
		} finally {
			// The isHeld check skips release when acquire threw.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}
		return null;
	}

	private void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADING);
		// Receivers must list CATEGORY_DEFAULT in their filter, because every category on the
		// intent has to match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		sendBroadcast(intent);
	}

	private void broadcastProgress(String fromUri, long progressBytes, long totalBytes) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_PROGRESS);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
		intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
		sendBroadcast(intent);
	}

	private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		intent.putExtra(EXTRA_AUTOPLAY, autoplay);
		sendBroadcast(intent);
	}

	/**
	 * Notify listeners of a download error
	 * @param fromUri URI of file being downloaded
	 * @param errorMessage Error message
	 */
	private void broadcastError(String fromUri, String errorMessage) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
		sendBroadcast(intent);
	}

	/**
	 * Notify listeners of a download cancellation
	 * @param fromUri URI of file being downloaded
	 */
	private void broadcastCancelled(String fromUri) {
		Intent intent = new Intent();
		intent.setAction(FileDownloader.BROADCAST_CANCELLED);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		sendBroadcast(intent);
	}

	@Override
	public void onDestroy() {
		// Flags both the service and the active listener, so a running transfer sees the
		// cancellation at its next progress callback.
		this.cancelled = true;
		if (listener != null) {
			listener.cancelled = true;
		}
		super.onDestroy();
	}

	/**
	 * Performs a download. The intent is handled using this flow.
	 *
	 * @param intent The contents of the Intent can include:
	 * <ul>
	 *   <li>{@link #EXTRA_FROM_URI}: The URI of the resource to download</li>
	 *   <li>{@link #EXTRA_TO_PATH}: The output filename of where to download the file</li>
	 *   <li>{@link #EXTRA_ACCEPT_HEADER}: (optional) Contents of the 'Accept' header</li>
	 *   <li>{@link #EXTRA_UNACCEPTABLE_MIME_TYPES}: (optional) MIME Types that aren't acceptable
	 *   (i.e. a web page). If downloaded content type matches one of these, the download is
	 *   aborted with a file not found error.</li>
	 * </ul>
	 *
	 * If the intent is valid, a broadcast is sent with action BROADCAST_DOWNLOADING (containing
	 * EXTRA_FROM_URI and EXTRA_TO_PATH). The file is then downloaded. If successful, we
	 * broadcast BROADCAST_DOWNLOADED. Otherwise we broadcast BROADCAST_ERROR. If the download
	 * was cancelled, BROADCAST_CANCELLED is sent instead.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was acted on in onStartCommand; it is no download.
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		currentUri = intent.getStringExtra(EXTRA_FROM_URI);
		// A download cancelled while it waited in the queue is not started.
		if (cancelledQueuedUris.remove(currentUri)) {
			broadcastCancelled(currentUri);
			return;
		}
		String toPath = intent.getStringExtra(EXTRA_TO_PATH);
		String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
		ArrayList<String> unacceptableMimeTypes =
			intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
		// overwrite defaults to true and autoplay defaults to false.
		boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

		if ((currentUri == null) || (toPath == null)) {
			broadcastError(currentUri, getString(R.string.error_invalid_parameters));
			return;
		}
		File file = downloadFile(currentUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite);
		// Cancellation is checked first, so a cancelled download never reports DOWNLOADED even
		// when a file came back. Nothing here clears cancelled, so it stays set for this service
		// instance.
		if (cancelled) {
			broadcastCancelled(currentUri);
		}
		else if (file != null) {
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			broadcastDownloaded(currentUri, file.getAbsolutePath(), autoPlay);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if ((action != null) && action.equals(ACTION_CANCEL)) {
				//You can specify which download to cancel by specifying EXTRA_FROM_URI
				String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
				// A missing EXTRA_FROM_URI cancels whatever is current, and an empty one cancels
				// nothing. Otherwise it cancels the URI being downloaded, or one still queued.
				if ((cancelUri == null) ||
						((cancelUri.length() > 0) && cancelUri.equals(currentUri))) {
					cancelled = true;
					if (listener != null) {
						listener.cancelled = true;
					}
					broadcastCancelled(currentUri);
					stopSelf();
				} else if (cancelUri.length() > 0) {
					cancelledQueuedUris.add(cancelUri);
				}
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
