/*
 * Runs playlist loading, expansion and saving as queued background work, keeping one shared static
 * playlist and reporting each step two ways: a status value written to private SharedPreferences
 * and broadcast intents. onHandleIntent handles LOAD, EXPAND and SAVE on the worker thread. LOAD
 * goes through loadPlaylist. EXPAND builds a new playlist from four string-array resources and can
 * chain into savePlaylist. SAVE writes the current playlist. onStartCommand runs on the main
 * thread before an intent is queued, so a CANCEL raises flags and cancels the active loader and
 * expander, which the worker checks after each step. The static status helpers let other
 * components query progress without binding to the service.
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

public class Audio253201_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives each service instance; in this class it is replaced only after a
	 * successful load or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy read it on
	 * the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the most recent loader, whether it is loading or saving, so the main thread can reach
	 * it to cancel.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a CANCEL in onStartCommand and never cleared in this class.
	 */
	private volatile boolean cancelled;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist newPlaylist) {
		currentPlaylist = newPlaylist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; the stored string always comes from an
	 * enum name() in setStatus, so valueOf can map it back.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
			context.getSharedPreferences("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString(
					"STATUS", 
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	/**
	 * EXPANDING counts as busy in both this check and isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	public Audio253201_PlaylistManager() {
		super("Audio253201_PlaylistManager");
	}

	/**
	 * Returns null when loading is cancelled or fails, or when the playlist is stale, missing or
	 * unreadable. Status is set for stale, missing, unreadable and failed; a cancelled load leaves
	 * it as LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxPlaylistAge) {
		Playlist loadedPlaylist = null;

		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Captured before load() so that time spent reading the file does not add to the
				// playlist's age.
				long startTime = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// check playlist age
					boolean fresh = true;
					long playlistAge = startTime - playlistLoader.timestamp;
					// A maxPlaylistAge of zero or less turns the age check off. With the default
					// of 86,400,000 ms, a playlist stamped 90,000,000 ms before startTime is
					// stale, and so is one stamped in the future, because its age is negative.
					if (maxPlaylistAge > 0 &&  (playlistAge < 0 || playlistAge > maxPlaylistAge)) {
						fresh = false;
					}

					if (fresh) {
						loadedPlaylist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, a null filename or an empty filename skips straight to ERROR_SAVING and
		// an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the loader while status is SAVING keeps a CANCEL or onDestroy from marking
			// this save as cancelled.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction( 
						"com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra(
						"com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcastIntent);
				// Returning here on success skips the error status and error broadcast at the end.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The field is set before the preference is written. commit() is synchronous, so
		// readStatus in another component sees the new value once this returns.
		SharedPreferences prefs = 
			this.getSharedPreferences("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager", 
					Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", 
						newStatus.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String playlistFilename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction( 
				"com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the status field, so callers must call setStatus before broadcasting an error.
		broadcastIntent.putExtra(
				"com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS", status.name());
		if (playlistFilename != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", playlistFilename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(
					"com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone, but a running or pending expander is always
		// cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.LOAD".equals(action)) {
				// LOADING is stored before any work starts; loadPlaylist then overwrites it unless
				// the load is cancelled.
				setStatus(PlaylistStatus.LOADING);
				Playlist newPlaylist = null;

				String filename = 
					intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
				// If the intent has no max age, a playlist older than one day counts as stale.
				long maxPlaylistAge = 
					intent.getLongExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", 
							DateUtils.DAY_IN_MILLIS);
				if (filename != null && !"".equals(filename)) {
					newPlaylist = loadPlaylist(filename, maxPlaylistAge); 

					// Any of the three cancel sources turns the result into CANCELLED_LOADING,
					// even if a playlist was loaded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && 
						(playlistExpander == null || !playlistExpander.isCancelled())) {
						if (newPlaylist != null) {
							if (newPlaylist != null) {
								// broadcast load complete
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(
										"com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_LOADED");
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared playlist changes only here, on a successful load; a
								// failed load leaves the previous one in place.
								currentPlaylist = newPlaylist;
								broadcastIntent.putExtra(
										"com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", 
										filename);
								sendBroadcast(broadcastIntent);
							}
						}
						else {
							// broadcast that no playlist was loaded
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(
									"com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS", 
									status.name());
							broadcastIntent.putExtra(
									"com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", 
									filename);
							sendBroadcast(broadcastIntent);
						}
					}
					else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else {
					// A missing or empty filename never reaches loadPlaylist.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} 
			else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// expand the current playlist
				if (currentPlaylist != null) {
					// Captured before currentPlaylist can be replaced, so cancel and error
					// broadcasts name the playlist that was being expanded.
					String expandedPlaylistId = currentPlaylist.id;
					// All four ids should name string-array resources, because getStringArray
					// throws Resources.NotFoundException for an id with no resource.
					int filesResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off. A missing (null) filename still
					// passes this test, and savePlaylist then ends in ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && 
							intent.getBooleanExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					// A cancel that arrived before this point returns before any expander is
					// built.
					if (cancelled) {
						newPlaylist = null;
						// cancelled before expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					}
					else if (currentPlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							playlistExpander = new Playlist.PlaylistExpander(currentPlaylist.id, 
									currentPlaylist.title);
							if (playlistExpander != null) {
								// transfer playlist properties to expander
								String[] currentPlaylistFiles = res.getStringArray(filesResId);
								String[] currentPlaylistTitles = res.getStringArray(titlesResId);
								String[] currentPlaylistDescriptions = res.getStringArray(descriptionsResId);
								String[] currentPlaylistTrackTypes = res.getStringArray(trackTypesResId);
								playlistExpander.saveMode = currentPlaylist.saveMode;
								playlistExpander.saveMode = currentPlaylist.saveMode;
								playlistExpander.options = currentPlaylist.options;
								playlistExpander.info = currentPlaylist.info;
			
								// expand playlist
								newPlaylist = playlistExpander.expand(
										currentPlaylistFiles, 
										currentPlaylistTitles, 
										currentPlaylistDescriptions, 
										currentPlaylistTrackTypes).build();
							}
						}
					}
					// Checked before the result, so a cancel during expansion, or one that came
					// before the expander was assigned, wins over a returned playlist.
					if (cancelled || (playlistExpander != null && playlistExpander.isCancelled())) {
						// cancelled in mid-expand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
					else if (newPlaylist != null) {
						// EXPANDED is stored before the broadcast and the optional save, so status
						// then moves on to SAVING and then SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							// broadcast expand complete
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(
									"com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = newPlaylist;
							broadcastIntent.putExtra(
									"com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID", 
									newPlaylist.id);
							sendBroadcast(broadcastIntent);
						}
						if (saveAfterExpanding) {
							// Saves newPlaylist, which is by now also the shared current playlist.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						// A null result from expansion with no cancel, including the case where no
						// resources were available, is reported as an expansion error.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, expandedPlaylistId);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no current playlist, the error carries neither a filename nor a
					// playlist id.
					broadcastError(null, null);
				}

			} 
			else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is stored before reading the filename, so a CANCEL that arrives while
				// this intent runs skips the loader.
				setStatus(PlaylistStatus.SAVING);
				// save the current playlist
				
				String filename = 
					intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} 
			else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.CANCEL".equals(action)) {
				// cancel is handled in onStartCommand()
			}
		}
	}

// Implements onStartCommand() so we can stop the service if a cancel request is received.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.CANCEL".equals(action)) {
				// Runs before the intent is queued, so work already running on the worker thread
				// sees the flag at its next check.
				cancelled = true;
				// A loader that is saving is not cancelled, so an ongoing save finishes.
				if (playlistLoader != null && status != PlaylistStatus.SAVING) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
		    	if (playlistExpander != null) {
		    		playlistExpander.cancel();
		    	}
		    	// Stops the service and leads to onDestroy, which repeats the loader and expander
		    	// cancellation checks.
		    	stopSelf();
			}
		}
	    // The CANCEL intent is still queued here; onHandleIntent then treats it as a no-op.
	    return super.onStartCommand(intent, flags, startId);
    }

}
