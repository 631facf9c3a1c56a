/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast in the default category. Cancel requests take effect in
 * onStartCommand on the main thread: they set a flag and cancel the current loader or expander
 * while the queued work is still running. Each step of progress is written both to a volatile
 * field and to private SharedPreferences, so the static getStatus helpers can read it without a
 * service instance. A successful load or expand stores its result in the static currentPlaylist.
 * Expand and save work from that field, so a load has to succeed before either of them can do
 * anything useful.
 */
package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio253199_PlaylistManager extends IntentService {
	
	/**
	 * Shared across the process; only a successful load or expand replaces it, and expand and save
	 * read it.
	 */
	private static Playlist currentPlaylist = null;	
	static Playlist getCurrentPlaylist() {
		return Audio253199_PlaylistManager.currentPlaylist;
	}
	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio253199_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Volatile because the worker thread writes it and onDestroy and onStartCommand read it on the
	 * main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Reads the persisted value rather than the field, so it keeps answering after the service has
	 * stopped; a missing key gives UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
				context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * commit() writes synchronously, so a static getStatus call made right after this returns
	 * already sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(STATUS, status.name());
				editor.commit();
			}
		}
	}
	private static final String STATUS = "STATUS";
	private static final String PREFS_NAME = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager";
	
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.CANCEL";
	
	private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_ERROR = "com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.ERROR";
	
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * Used when a load request carries no max-age extra, so such a playlist goes stale after one
	 * day.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	
	/**
	 * Created on the worker thread but cancelled from the main thread, hence volatile;
	 * savePlaylist reuses the loader field too.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile boolean cancelled;
	
	public Audio253199_PlaylistManager() {
		super("Audio253199_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// The loader field also holds the saving loader, so it is left alone during SAVING and a
		// save in progress is not abandoned.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs before super queues the intent, so a cancel reaches work already running at
		// once; the flag is never reset for this instance.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null && status != PlaylistStatus.SAVING)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		// Every intent, including cancel, is still queued here for onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// LOAD playlist
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAge = 
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				Playlist playlist = null;
				// A null or empty filename never reaches the loader and ends as ERROR_LOADING.
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a cancelled run reports
					// CANCELLED_LOADING even if it produced a playlist; an expander left from an
					// earlier request also counts.
					if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							final Intent receipt = 
									new Intent();
							receipt.setAction(ACTION_PLAYLIST_LOADED);
							receipt.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before the broadcast so receivers can call getCurrentPlaylist
							// straight away.
							currentPlaylist = playlist;
							receipt.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(receipt);
						}
					} else {
						// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and
						// sending it in EXTRA_STATUS lets receivers tell those cases apart.
						final Intent receipt = new Intent();
						receipt.setAction(ACTION_PLAYLIST_NOT_LOADED);
						receipt.addCategory(Intent.CATEGORY_DEFAULT);
						receipt.putExtra(EXTRA_STATUS, status.name());
						receipt.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(receipt);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				// EXPAND playlist
				setStatus(PlaylistStatus.EXPANDING);
				// With no loaded playlist the branch ends as ERROR_EXPANDING and the error
				// broadcast carries neither filename nor id.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// The four ids name string-array resources supplied by the caller; the same
					// index in each array presumably describes the same track.
					final int filesId = 
							intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = 
							intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = 
							intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = 
							intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);			
					final String filename = 
							intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set savePlaylist runs,
					// rejects the null and broadcasts ERROR_SAVING.
					final boolean saveAfterExpanding =
							!"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// Returns before any resource is read when a cancel has already arrived.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
						return;
					} else if (playlist != null) {
						final Resources res = getResources();
						if (res != null) {
							// The expander takes id and title from the source playlist and copies
							// its other metadata; build() produces a new playlist rather than
							// changing the old one.
							expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = 
										res.getStringArray(filesId);
								final String[] titles = 
										res.getStringArray(titlesId);
								final String[] descriptions = 
										res.getStringArray(descriptionsId);
								final String[] trackTypes = 
										res.getStringArray(trackTypesId);
								expander.description = playlist.description;
								expander.imageUrl = playlist.imageUrl;
								expander.author = playlist.author;
								expander.info = playlist.info;
								playlist = expander.expand(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}			
					// playlistId was taken before expanding, so error broadcasts still carry the
					// id even after playlist has been set to null.
					if (cancelled || (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {

						// EXPANDED is set before the broadcast and the optional save, and the save
						// then moves the status on to SAVING and SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							final Intent receipt = 
									new Intent();
							receipt.setAction(ACTION_PLAYLIST_EXPANDED);
							receipt.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							receipt.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(receipt);
						}
						
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
						
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				// SAVE playlist
				setStatus(PlaylistStatus.SAVING);
				final String filename = 
						intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist or a missing filename makes savePlaylist report
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
		
	}
	
	/**
	 * These helpers reflect whatever was committed last, which stays in preferences until the next
	 * setStatus call.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;		
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
		
	}
	
	/**
	 * Returns a playlist only when it is FRESH. Otherwise the status is STALE, NOT_FOUND or
	 * ERROR_LOADING, or it stays LOADING when the load was cancelled.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {					
			try {
				// Taken before loading, so the age is measured from when the request started.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					// With maxAge 86,400,000 and a timestamp two days old, age is about
					// 172,800,000 and the result is STALE with a null return; a timestamp in the
					// future (negative age) is stale too, and a maxAge of 0 or less turns the
					// check off.
					final long age = now - loader.timestamp;
					if (maxAge > 0 &&
							(age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}				
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;		
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to the ERROR_SAVING tail.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && 
				filename != null && !"".equals(filename)) {
			
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader field with one that wraps the playlist; the SAVING status keeps
			// the cancel paths from touching it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent receipt = 
							new Intent();
					receipt.setAction(ACTION_PLAYLIST_SAVED);
					receipt.addCategory(Intent.CATEGORY_DEFAULT);
					receipt.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(receipt);
					// Returning here keeps the success path from reaching the error tail below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);		
	}
		
	/**
	 * Sends the current status so receivers can tell which stage failed; the filename and id
	 * extras are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent receipt = new Intent();
		receipt.setAction(ACTION_ERROR);
		receipt.addCategory(Intent.CATEGORY_DEFAULT);
		receipt.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			receipt.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			receipt.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(receipt);
	}

	
	
}
