package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles one intent at a time on a worker thread. Status is saved to shared preferences so the
 * static helpers can read it from any component. Cancelling is the exception and is handled in
 * onStartCommand.
 */
public class Audio253200_PlaylistManager extends IntentService {
	
	// Intent actions
	private static final String ACTION_LOAD = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.CANCEL";
	
	// Broadcast messages
	private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_ERROR = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_SAVED";
	
	// Broadcast and intent extra params
	private static final String EXTRA_STATUS = "com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS";
	private static final String EXTRA_FILENAME = "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	// Default maximum playlist age: one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	public Audio253200_PlaylistManager() {
		super("Audio253200_PlaylistManager");
	}
	
	// Expander for expanding the current playlist
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	// Manager status, cancel flag and playlist file worker
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelRequested;
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	// Current loaded or expanded playlist
	private static Playlist currentPlaylist;
	
	// Return the current playlist
	static Playlist getCurrentPlaylist() {return currentPlaylist;}
	
	// Set the current playlist
	static void setCurrentPlaylist(Playlist playlist) {currentPlaylist = playlist;}
	
	// Read status property from shared preferences
	static PlaylistStatus readStatus(ContextWrapper cw) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager", MODE_PRIVATE);
		// The stored text must be a PlaylistStatus name, as setStatus writes it, because valueOf
		// rejects any other string.
		if (sp != null && sp.contains("STATUS")) status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}
	
	// Loads a playlist file. If the maxAgeMillis parameter is > 0 and the playlist is older than that (or timestamped in the future), set status to STALE.
	private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
		
		// Instantiate playlist file worker
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) try {
			
			// Load playlist from file
			long currentTimeMillis = System.currentTimeMillis();
			playlistLoader.load(this, filename);
			
			// Loading may have been cancelled or may have failed. Otherwise, set status to STALE if the file/playlist is older than specified otherwise return it
			if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
				// Example: with maxAgeMillis 86400000, a file stamped 25 h ago is 90000000 ms old
				// and is STALE. A negative age means a future timestamp, which is also STALE. A
				// maxAgeMillis of 0 or less turns the check off.
				long ageMillis = currentTimeMillis - playlistLoader.timestamp;
				if (maxAgeMillis > 0L && (ageMillis < 0 || ageMillis > maxAgeMillis)) setStatus(PlaylistStatus.STALE);
				
				else {
					pl = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		catch (FileNotFoundException fnfe) {setStatus(PlaylistStatus.NOT_FOUND);}
		
		catch (IOException ioe) {
			ioe.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		
		// Null when the file is stale, missing, unreadable or cancelled. On cancel the status is
		// left at LOADING.
		return pl;
	}
	
	// Saves a playlist to a file
	private void savePlaylist(Playlist pl, String filename) {
		
		// Validate the playlist and filename
		if (pl != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(pl);
			if (playlistLoader != null) {
				// Makes sure SAVED and its broadcast follow only a save that did not throw.
				boolean ok = true;
				try {playlistLoader.save(this, filename);}
				catch (IOException ioe) {
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					
					// broadcastError reads the status field, so the status must be set first.
					broadcastError(filename, null);
					ok = false;
				}
				
				// All good - return with a SAVED status and broadcast message
				if (ok) {
					setStatus(PlaylistStatus.SAVED);
					
					// Broadcast notification that we saved the playlist
					Intent broadcastIntent = new Intent();
		        	broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        this.sendBroadcast(broadcastIntent);
				}
			}
		}
		
		else {
			// A null playlist or a null or empty filename is reported as a save error.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	// Sets and persists playlist manager status
	private void setStatus(PlaylistStatus status) {
		// Set before persisting because the broadcasts read this field directly.
		this.status = status;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus callers see the new status as soon as
				// this returns.
				editor.commit();
			}
		}
	}
	
	// Broadcasts an error message from the playlist manager
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.sendBroadcast(broadcastIntent);
	}
	
	// Checks if the playlist manager is expanding playlist items
	static boolean isExpanding(ContextWrapper cw) {return readStatus(cw) == PlaylistStatus.EXPANDING;}
	
	// Checks if the playlist manager is loading a saved playlist, or is expanding playlist items
	static boolean isLoading(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	// Checks if the playlist manager is saving playlist items, or is expanding them
	static boolean isSavingOrExpanding(ContextWrapper cw) {
		PlaylistStatus status = readStatus(cw);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {super.onCreate();}
	
	@Override
	public void onDestroy() {
		
		// If a save is in progress, don't cancel the playlist file work
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) playlistExpander.cancel();
				
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is missing, the one-day default applies.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				
				if (filename != null && !"".equals(filename)) {
					Playlist pl = loadPlaylistFile(filename, maxAgeMillis);
					
					// Loading may have been cancelled
					if (cancelRequested || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					else if (pl != null) {
						if (pl != null) {
							final Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The playlist is stored before the broadcast so receivers can fetch
				        	// it through getCurrentPlaylist.
				        	setCurrentPlaylist(pl);
				        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					        this.sendBroadcast(broadcastIntent);
						}
					}
					
					// The playlist could not be loaded: it was not found, stale, or an error occurred while reading it
					else {
						final Intent broadcastIntent = new Intent();
			        	broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries the reason the load failed: STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.putExtra(EXTRA_STATUS, status.name());
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				        this.sendBroadcast(broadcastIntent);
					}
				}
				
				else {
					// A null or empty filename fails without any file access.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expands whatever playlist a previous load or expand left as current.
				Playlist pl = currentPlaylist;
				if (pl != null) {
					String playlistId = pl.id;
					Playlist expandedPlaylist = null;
					// Each of the four array resource ids must be supplied, because 0 is not a
					// valid resource id.
					int stringArrayResIdFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int stringArrayResIdTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int stringArrayResIdDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int stringArrayResIdTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns saving off. A null filename does not, and the later
					// save then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					// If the user cancelled the expansion, broadcast the cancellation
					if (cancelRequested) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, pl.id);
						return;
					}
					
					// Expand the playlist
					else if (pl != null) {
						Resources rsrc = getResources();
						if (rsrc != null) {
							expandedPlaylist = null;
							playlistExpander = new Playlist.PlaylistExpander(pl.id, pl.title);
							if (playlistExpander != null) {
								String[] expandedFiles = rsrc.getStringArray(stringArrayResIdFiles);
								String[] expandedTitles = rsrc.getStringArray(stringArrayResIdTitles);
								String[] expandedDescriptions = rsrc.getStringArray(stringArrayResIdDescriptions);
								String[] expandedTrackTypes = rsrc.getStringArray(stringArrayResIdTrackTypes);
								
								playlistExpander.description = pl.description;
								playlistExpander.album = pl.album;
								playlistExpander.artist = pl.artist;
								playlistExpander.imageUrl = pl.imageUrl;
								
								expandedPlaylist = playlistExpander.expand(expandedFiles, expandedTitles, expandedDescriptions, expandedTrackTypes).build();
							}
						}
					}
					
					// Expanding the playlist may have been _cancelled_, or it could be null due to _an error_
					if (cancelRequested || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						
						// Broadcast notification that we expanded the playlist
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = new Intent();
				        	broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
				        	broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				        	// The playlist is stored before the broadcast so receivers find the
				        	// expanded playlist.
				        	setCurrentPlaylist(expandedPlaylist);
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					        this.sendBroadcast(broadcastIntent);
						}
						
						// We may also be expecting to save the expanded playlist
						if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			}
			
			else if (ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    // This runs on the main thread as soon as the intent arrives, so a cancel reaches the job
	    // that is running now. onHandleIntent would only see it after that job finished.
	    if (intent != null) {
	    	String action = intent.getAction();
		    if (ACTION_CANCEL.equals(action)) {
		    	cancelRequested = true;
		    	if (playlistLoader != null && status != PlaylistStatus.SAVING) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		    	if (playlistExpander != null) playlistExpander.cancel();
		    	// Stopping quits the worker looper, so any intents still queued are dropped.
		    	stopSelf();
		    }
	    }

	    return super.onStartCommand(intent, flags, startId);
	}
}
