/*
 * Runs playlist load, expand, save and cancel requests, handling one queued intent at a time in
 * onHandleIntent on the IntentService worker thread. Each step sets a PlaylistStatus through
 * setStatus, which keeps it both in a field and in private SharedPreferences, so other components
 * can poll it through getStatus, isLoading, isSaving and isExpanding. Results reach callers only
 * as broadcasts in the DEFAULT category, carrying filename, playlist id or status extras. A loaded
 * or expanded playlist is kept in a static field, which EXPAND builds on and SAVE writes out.
 * Cancel is caught in onStartCommand, before queuing, by setting a flag and cancelling the active
 * loader or expander.
 */
package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService calls onHandleIntent on one background thread in arrival order, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields are shared between
 * them.
 */
public class Audio253204_PlaylistManager extends
		IntentService {

	public class Constants {

		public static final String INTENT_ACTION_PREFIX = "com.mivorio.dev540217.app734194.Audio253204.";

		private static final String EXTRA_PREFIX = "com.mivorio.dev540217.app734194.";

		private static final String BROADCAST_PREFIX = INTENT_ACTION_PREFIX
				+ "PlaylistManager.broadcast.";

		private static final String PREFERENCES_NAME = INTENT_ACTION_PREFIX
				+ "PlaylistManager";

		private static final String PREFERENCES_STATUS_KEY = "STATUS";

		/**
		 * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is used when a LOAD intent
		 * has no max-age extra.
		 */
		public static final long DEFAULT_MAX_AGE = 1000L * 60L * 60L * 24L;

		static final String ACTION_LOAD = INTENT_ACTION_PREFIX
				+ "PlaylistManager.action.LOAD";

		static final String EXTRA_FILENAME = EXTRA_PREFIX
				+ "PlaylistManager.extra.FILENAME";

		static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX
				+ "PlaylistManager.extra.PLAYLIST_ID";

		public static final String MAX_AGE_EXTRA_NAME = EXTRA_PREFIX
				+ "PlaylistManager.extra.MAX_AGE_MILLISECS";

		static final String EXTRA_STATUS = Constants.EXTRA_PREFIX
				+ "PlaylistManager.extra.STATUS";

		static final String ACTION_EXPAND = Constants.INTENT_ACTION_PREFIX
				+ "PlaylistManager.action.EXPAND";

		public static final String EXTRA_FILES_RES_ID = Constants.EXTRA_PREFIX
				+ "PlaylistManager.extra.FILES_RES_ID";

		public static final String EXTRA_TITLES_RES_ID = Constants.EXTRA_PREFIX
				+ "PlaylistManager.extra.TITLES_RES_ID";

		public static final String EXTRA_DESCRIPTIONS_RES_ID = Constants.EXTRA_PREFIX
				+ "PlaylistManager.extra.DESCRIPTIONS_RES_ID";

		public static final String EXTRA_TRACK_TYPES_RES_ID = Constants.EXTRA_PREFIX
				+ "PlaylistManager.extra.TRACK_TYPES_RES_ID";

		public static final String EXTRA_SAVE_AFTER_EXPANDING = Constants.EXTRA_PREFIX
				+ "PlaylistManager.extra.SAVE_AFTER_EXPANDING";

		static final String ACTION_SAVE = Constants.INTENT_ACTION_PREFIX
				+ "PlaylistManager.action.SAVE";

		static final String ACTION_CANCEL = Constants.INTENT_ACTION_PREFIX
				+ "PlaylistManager.action.CANCEL";

		static final String BROADCAST_PLAYLIST_SAVED = Constants.BROADCAST_PREFIX
				+ "PLAYLIST_SAVED";

		static final String BROADCAST_PLAYLIST_LOADED = Constants.BROADCAST_PREFIX
				+ "PLAYLIST_LOADED";

		static final String BROADCAST_PLAYLIST_NOT_LOADED = Constants.BROADCAST_PREFIX
				+ "PLAYLIST_NOT_LOADED";

		static final String BROADCAST_PLAYLIST_EXPANDED = Constants.BROADCAST_PREFIX
				+ "PLAYLIST_EXPANDED";

		static final String BROADCAST_ERROR = Constants.BROADCAST_PREFIX
				+ "ERROR";
	}

	/**
	 * Static, so the playlist outlives this service instance, which IntentService stops once its
	 * queue is empty; reads and writes are not synchronized.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Holds the loader of the current load or save, so that a cancel or onDestroy can mark it
	 * cancelled.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Set only by a CANCEL intent and never cleared in this instance, so every later request this
	 * instance handles also reports as cancelled.
	 */
	private volatile boolean cancelled;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio253204_PlaylistManager() {
		super("Audio253204_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the load neither failed nor was cancelled and the file is
	 * fresh; otherwise it returns null with status ERROR_LOADING, STALE or NOT_FOUND. A cancel
	 * leaves the status at LOADING for the caller to replace. Example: with the one-day default, a
	 * file saved 25 hours ago has fileAge 90,000,000 > 86,400,000, so it is STALE. A timestamp
	 * later than now gives a negative age, which also counts as stale unless maxAge <= 0.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {
				// The time is taken before loading, so the age is measured from the start of the
				// load.
				long currentTime = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (playlistStore.isCancelled() || playlistStore.hasFailed()) {
					// cancelled or failed: nothing to return
					if (playlistStore.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long fileAge = currentTime - playlistStore.timestamp;
					// a non-positive max age means the file never goes stale
					if ((maxAge <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAge))) {
						playlist = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the status that setStatus persisted and falls back to UNKNOWN if none was stored. A
	 * stored string that names no constant makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if ((preferences != null) && preferences.contains(Constants.PREFERENCES_STATUS_KEY)) {
			status = PlaylistStatus.valueOf(preferences.getString(Constants.PREFERENCES_STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only when the playlist is non-null and the filename is non-empty. On success it sends
	 * PLAYLIST_SAVED with the filename. If either check fails, or the save throws IOException, the
	 * status becomes ERROR_SAVING and an error broadcast goes out.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(playlist);
			if (playlistStore == null) {
				return;
			}
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(Constants.BROADCAST_PLAYLIST_SAVED);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(Constants.EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);
				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The field is set before the write, so broadcastError, which reads the field, reports the new
	 * status. commit writes synchronously, so getStatus sees the value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(Constants.PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(Constants.PREFERENCES_STATUS_KEY, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * The filename and playlist id extras are added only when non-null, so receivers must allow
	 * for either being absent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(Constants.BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(Constants.EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(Constants.EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading, and below it also counts as saving, because an expand may end
	 * in a save.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A loader is left running while a save is in progress; otherwise a running or pending loader
	 * is marked cancelled and the expander is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if ((playlistStore != null) && (playlistStore.isRunning() || playlistStore.isPending())) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String playlistFilename;
		String playlistId;

		if (intent != null) {
			final String action = intent.getAction();
			if (Constants.ACTION_LOAD.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.LOADING);
				playlistFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
				long maxAge = intent.getLongExtra(Constants.MAX_AGE_EXTRA_NAME, Constants.DEFAULT_MAX_AGE);
				if ((playlistFilename != null) && (!"".equals(playlistFilename))) {
					playlist = loadPlaylist(playlistFilename, maxAge);
					// Cancellation is checked before the result, so a cancelled request reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					} else if (playlist != null) {
						// Finished loading
						if (playlist != null) {
							// Not cancelled and file loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Constants.BROADCAST_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is stored before the broadcast, so a receiver that
							// calls getCurrentPlaylist gets the new one.
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Constants.EXTRA_FILENAME, playlistFilename);
							sendBroadcast(broadcastIntent);
						}
					} else {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(Constants.BROADCAST_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason loadPlaylist set, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						broadcastIntent.putExtra(Constants.EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(Constants.EXTRA_FILENAME, playlistFilename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// Reached when the filename extra is missing or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				}
			} else if (Constants.ACTION_EXPAND.equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist existingPlaylist = getCurrentPlaylist();
				if (existingPlaylist != null) {
					playlistId = existingPlaylist.id;
					final int filesResId = intent.getIntExtra(Constants.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(Constants.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(Constants.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(Constants.EXTRA_TRACK_TYPES_RES_ID, 0);
					playlistFilename = intent.getStringExtra(Constants.EXTRA_FILENAME);
					// A missing filename is null, which passes this empty-string check;
					// savePlaylist then rejects it and broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = ((!"".equals(playlistFilename)) && (intent.getBooleanExtra(Constants.EXTRA_SAVE_AFTER_EXPANDING, false)));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, existingPlaylist.id);
						return;
					} else if (existingPlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(existingPlaylist.id, existingPlaylist.title);
							if (expander != null) {
								// An id of 0, the default when an extra is absent, names no
								// resource, so getStringArray throws Resources.NotFoundException.
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypeCodes = resources.getStringArray(trackTypesResId);
								expander.description = existingPlaylist.description;
								expander.imageUrl = existingPlaylist.imageUrl;
								expander.author = existingPlaylist.author;
								expander.category = existingPlaylist.category;
								playlist = expander.expand(files, titles, descriptions, trackTypeCodes).build();
							}
						}
					}
					if (cancelled || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						// EXPANDED is set first; an optional save then moves the status on to
						// SAVING and then to SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						// Finished expanding
						if (playlist != null) {
							// Not cancelled and playlist expanded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(Constants.BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setCurrentPlaylist(playlist);
							broadcastIntent.putExtra(Constants.EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(playlist, playlistFilename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There is no current playlist to expand, so the error broadcast carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (Constants.ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever the static current playlist holds; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(Audio253204_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(Constants.EXTRA_FILENAME));
			} else if (Constants.ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect while an
	 * earlier request is still running. The cancel intent is still passed on to super and later
	 * reaches onHandleIntent, which ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) && (Constants.ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			// As in onDestroy, a loader that is saving is not cancelled.
			if ((playlistStore != null) && (status != PlaylistStatus.SAVING)) {
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return (super.onStartCommand(intent, flags, startId));
	}

}
