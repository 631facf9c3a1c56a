/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a broadcast with CATEGORY_DEFAULT. Progress is kept in a status field
 * that is also written to SharedPreferences, so other components can query it through the static
 * getStatus, isLoading, isSaving and isExpanding helpers. A successful load or expand stores its
 * playlist in a static field that callers read with getLoadedPlaylist; EXPAND and SAVE work on
 * that field, so EXPAND needs an earlier LOAD or setLoadedPlaylist call. CANCEL is acted on in
 * onStartCommand on the main thread: it sets the cancelled flag and cancels the current loader or
 * expander, and the worker checks these after each load or expansion.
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

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio253205_PlaylistManager extends IntentService {
    /**
     * Preferences file that holds the status as an enum constant name under STATUS_KEY; setStatus
     * writes it and getStatus reads it back from any ContextWrapper.
     */
    private static final String PREFS_NAME = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Request actions handled by onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; the error broadcast always carries EXTRA_STATUS so receivers can tell
     * which step failed.
     */
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS = "com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Null until a LOAD or EXPAND succeeds or setLoadedPlaylist is called; static, so callers can
	 * read it without binding to the service.
	 */
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

    /**
     * In-memory copy of the persisted status; volatile because onStartCommand and onDestroy read
     * it on the main thread while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private static Playlist loadedPlaylist;

	/**
	 * Held in fields, not locals, so that onStartCommand and onDestroy can reach the job the
	 * worker is running and cancel it.
	 */
	private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a CANCEL request and never cleared in this class, so every later LOAD or EXPAND
     * handled by the same instance is reported as cancelled.
     */
    private volatile boolean cancelled;

	/**
	 * Returns null when the file is stale, missing, unreadable, or when opening was cancelled or
	 * failed. A failure sets ERROR_LOADING; a cancel leaves the status unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		// The loader is published to the field before load runs, so a CANCEL arriving meanwhile
		// can mark it cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                final long now;
				final long dateDiff;
				// The time is taken before loading, so age is measured from when the request
				// started. Example: maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms earlier
				// give dateDiff above the limit, so the status is STALE and null is returned.
				now = System.currentTimeMillis();
				loader.load(this, filename);
                // A cancelled load sets no status here, leaving LOADING; onHandleIntent then
                // detects the cancel through loader.isCancelled().
                if (!(loader.isCancelled() || loader.hasFailed())) {
                    dateDiff = now - loader.timestamp;
                    // A timestamp in the future (negative dateDiff) also counts as stale; a
                    // maxAgeMillis of zero or less turns the age check off.
                    if ((maxAgeMillis > 0) &&
                        ((dateDiff < 0) || (dateDiff > maxAgeMillis))) {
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
	 * Returns UNKNOWN when the key was never written; a stored string that is not a PlaylistStatus
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

		// Retrieve the shared preferences
		final SharedPreferences prefs = context.getSharedPreferences(
            PREFS_NAME,
			Context.MODE_PRIVATE
        );

        // If the shared preferences were found
		if (prefs != null) {
            // If the STATUS value in the shared preferences is set
			if (prefs.contains(STATUS_KEY)) {
                // Get the status
				playlistStatus = PlaylistStatus.valueOf(
					prefs.getString(
						STATUS_KEY,
						PlaylistStatus.UNKNOWN.name()
					)
				);
			}
		}
		return playlistStatus;
	}

	/**
	 * Replaces the playlist that later EXPAND and SAVE requests work on.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}

	/**
	 * Null playlist, null or empty filename, and an IOException all end in ERROR_SAVING plus an
	 * error broadcast; only a completed save returns early with SAVED and a PLAYLIST_SAVED
	 * broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if ((playlist != null) &&
			(filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// While the status is SAVING, neither a CANCEL request nor onDestroy cancels this
			// loader, so a started save runs to its end.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
                // Send a broadcast indicating that the playlist has been saved
				final Intent savedIntent = new Intent();
				savedIntent.setAction(
					ACTION_PLAYLIST_SAVED
				);
				savedIntent.addCategory(
					Intent.CATEGORY_DEFAULT
				);
				savedIntent.putExtra(
					EXTRA_FILENAME,
					filename
				);
				sendBroadcast(savedIntent);
				// Skips the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		//	Set the playlist manager status, and broadcast an error
		setStatus(PlaylistStatus.ERROR_SAVING);
		// broadcastError reads the status field, so ERROR_SAVING must be set before this call.
		broadcastError(filename, null);
	}

    /**
     * commit() writes synchronously, so once this returns, getStatus in other components already
     * sees the new value; this runs on the worker thread, where blocking is acceptable.
     */
    private void setStatus(final PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
		final SharedPreferences prefs = getSharedPreferences(
            PREFS_NAME,
			Context.MODE_PRIVATE
        );

        // If the shared preferences were found
		if (prefs != null) {
            // Get the editor for the shared preferences
			final SharedPreferences.Editor editor = prefs.edit();
            // If the editor was found
			if (editor != null) {
				// Set the status in shared preferences
				editor.putString(STATUS_KEY, playlistStatus.name());
				editor.commit();
			}
		}
    }

	/**
	 * Sends the current status name, so callers set the status first; filename and playlistId are
	 * added only when non-null.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(
			ACTION_PLAYLIST_ERROR
		);
		intent.addCategory(
			Intent.CATEGORY_DEFAULT
		);
		intent.putExtra(
            EXTRA_STATUS,
			status.name()
        );
		if (filename != null) {
			intent.putExtra(
				EXTRA_FILENAME,
				filename
            );
		}
		if (playlistId != null) {
			intent.putExtra(
				EXTRA_PLAYLIST_ID,
				playlistId
            );
		}
		sendBroadcast(intent);
	}

    static boolean isExpanding(final ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

	/**
	 * An expansion also counts as loading.
	 */
	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.LOADING) ||
			    (playlistStatus == PlaylistStatus.EXPANDING));
	}
		
	/**
	 * EXPANDING also counts as saving here; an EXPAND request can end with a save.
	 */
	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = getStatus(context);
		return ((playlistStatus == PlaylistStatus.SAVING) ||
			    (playlistStatus == PlaylistStatus.EXPANDING));
	}

	public Audio253205_PlaylistManager() {
		// Names the worker thread that runs onHandleIntent.
		super("Audio253205_PlaylistManager");
	}

	@Override
	public void onCreate () {
		super.onCreate();
	}

	@Override
	public void onDestroy () {
		// A running save is left alone; a pending or running load is marked cancelled by setting
		// its state directly.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() ||
			 loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
        if ((expander != null) &&
            (expander.isPending() ||
             expander.isRunning())) {
            expander.cancel();
        }
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action;
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Set first so isLoading reports true for the whole request, including the file
				// read.
				setStatus(PlaylistStatus.LOADING);
				final String filename;
				final long maxAgeMillis;
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is one day.
				maxAgeMillis = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS
                );
				if ((filename != null) && !"".equals(filename)) {
					final Playlist playlist;
					playlist = loadPlaylist(
						filename,
						maxAgeMillis
                    );
					// Cancellation wins even if a playlist was read, so a late CANCEL discards the
					// result; a cancelled expander left over from an earlier EXPAND also counts.
					if (cancelled ||
						(loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							// Send a broadcast indicating that the playlist has been loaded
                            final Intent loadedIntent;
							loadedIntent = new Intent();
							loadedIntent.setAction(
									ACTION_PLAYLIST_LOADED
							);
							loadedIntent.addCategory(
										Intent.CATEGORY_DEFAULT
							);
							// Stored before the broadcast so receivers can read it through
							// getLoadedPlaylist.
							loadedPlaylist = playlist;
							loadedIntent.putExtra(
								EXTRA_FILENAME,
								filename
							);
							sendBroadcast(loadedIntent);
						}
					} else { // playlist == null
						// Send a broadcast indicating that the playlist is not
						// loaded
                        final Intent failedIntent;
						failedIntent = new Intent();
						failedIntent.setAction(
									ACTION_PLAYLIST_NOT_LOADED
						);
						failedIntent.addCategory(
									Intent.CATEGORY_DEFAULT
						);
						// The status tells receivers why nothing was loaded: STALE, NOT_FOUND or
						// ERROR_LOADING.
						failedIntent.putExtra(
									EXTRA_STATUS,
									status.name()
						);
						failedIntent.putExtra(
									EXTRA_FILENAME,
									filename
						);
						sendBroadcast(failedIntent);
					}
				} else { // !((filename != null) && !"".equals(filename))
					// Set the playlist manager status, and broadcast an error
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Expansion works on the static loaded playlist; without one it ends in
				// ERROR_EXPANDING with only the status extra.
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist;
				playlist = loadedPlaylist;
				if (playlist != null) {
					final String playlistId;
					final int filesResId;
					final int titlesResId;
					final int descriptionsResId;
					final int typesResId;
					String filename;
					boolean saveAfterExpanding;
					Playlist expandedPlaylist;

					expandedPlaylist = null;
					playlistId = playlist.id;
					// Resource ids default to 0 when the extra is missing.
					filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID,
						0);
					typesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID,
						0);
					filename = intent.getStringExtra(
						EXTRA_FILENAME);
					saveAfterExpanding = false;
					// An empty filename keeps saveAfterExpanding false whatever the extra says.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
							EXTRA_SAVE_AFTER_EXPANDING,
							saveAfterExpanding
                        );
					}
					// If the service was cancelled
					if (cancelled) {
						// Alert the owner of the error
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						// Returns before any expander is built, so the check after the expansion
						// is not reached.
						broadcastError(null, playlist.id);
						return;
					} else {	// !cancelled
						if (playlist != null) {
                            final Resources resources;
							resources = getResources();
							if (resources != null) {
								// Built from id and title, with the other metadata copied onto it
								// below; kept in the field so a CANCEL can stop it mid-expansion.
								expander = new Playlist.PlaylistExpander(
                                    playlist.id,
                                    playlist.title
                                );
								if (expander != null) {
									final String[] filesArray;
									final String[] titlesArray;
									final String[] descriptionsArray;
									final String[] typesArray;

										// The four arrays go to expand in this order, files,
										// titles, descriptions, types; build() then produces the
										// new playlist.
										filesArray = resources.getStringArray(filesResId);
										titlesArray = resources.getStringArray(titlesResId);
										descriptionsArray = resources.getStringArray(descriptionsResId);
										typesArray = resources.getStringArray(typesResId);
										// Copy the playlist's settings to the expander
										expander.description = playlist.description;
										expander.imageUrl = playlist.imageUrl;
										expander.author = playlist.author;
										expander.category = playlist.category;
										expandedPlaylist = expander.expand(
                                            filesArray,
											    titlesArray,
											    descriptionsArray,
											    typesArray
                                        ).build();
                                }
							}
						}
					}

                    // If the expansion was cancelled
                    if (cancelled || ((expander != null) &&
                        expander.isCancelled())) {
                        // Broadcast an error
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Set the playlist manager status, and broadcast the expanded playlist
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            // Send a broadcast indicating that the playlist has been expanded
                            final Intent expandedIntent;
                            expandedIntent = new Intent();
                            expandedIntent.setAction(
                                ACTION_PLAYLIST_EXPANDED
                            );
                            expandedIntent.addCategory(
                                Intent.CATEGORY_DEFAULT
                            );
                            // The expanded playlist replaces the loaded one before the broadcast,
                            // which carries only its id.
                            loadedPlaylist = expandedPlaylist;
                            expandedIntent.putExtra(
                                EXTRA_PLAYLIST_ID,
                                expandedPlaylist.id
                            );
                            sendBroadcast(expandedIntent);
                        }
                        // savePlaylist sets SAVING and then SAVED or ERROR_SAVING, so EXPANDED is
                        // overwritten when a save follows.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else { // expandedPlaylist == null
                        // Set the playlist manager status, and broadcast an error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
				} else { // (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently loaded; savePlaylist sets SAVING again and
				// handles a null playlist or filename.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(
					loadedPlaylist,
					intent.getStringExtra(
						EXTRA_FILENAME
					)
				);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				// A save in progress is not cancelled.
				if ((loader != null) && (status != PlaylistStatus.SAVING)) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
					stopSelf();
			}
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
