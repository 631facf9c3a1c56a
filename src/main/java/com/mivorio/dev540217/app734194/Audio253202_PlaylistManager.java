/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts and a status. The status is kept both in a field and
 * in private SharedPreferences, so other components can poll it through the static helpers. A LOAD
 * reads a file through a PlaylistLoader and, if it is fresh, replaces the shared static current
 * playlist. An EXPAND builds a new playlist from the current one and four resource string arrays,
 * then may save it; a SAVE writes the current playlist. CANCEL is acted on in onStartCommand,
 * which flags the worker's loader or expander so that the running request reports a cancelled
 * status.
 */
package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio253202_PlaylistManager extends IntentService {
		
	/**
	 * Written on the worker thread and read in onStartCommand on the main thread, hence volatile;
	 * setStatus also persists each value so readStatus can see it from outside.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save; onStartCommand and onDestroy set its state to CANCELLED
	 * unless the status is SAVING.
	 */
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Only ever set to true, by a CANCEL intent, so it stays set for the rest of this service
	 * instance and makes later LOAD and EXPAND requests report a cancelled status.
	 */
	private volatile boolean cancelled;
		
	/**
	 * Shared by every instance and by other classes through the accessors below; here only a
	 * successful load or expand replaces it.
	 */
	static private Playlist currentPlaylist;
	
	public Audio253202_PlaylistManager() {
		super("Audio253202_PlaylistManager");
	}	
	
	static Playlist getCurrentPlaylist() {		
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {		
		currentPlaylist = playlist;
	}
		
	
	
	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
 
		// onStartCommand runs on the main thread while onHandleIntent may be busy on the worker,
		// so CANCEL is acted on here at once; it is still queued below, where onHandleIntent
		// ignores it.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				// As in onDestroy, a save in progress is not cancelled.
				if (fileLoader != null && getStatus() != PlaylistStatus.SAVING) {
					fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
 
		return super.onStartCommand(intent, flags, startId);
	}
	   
	@Override
	public void onDestroy() {  
		// A running load is stopped through its state field only when no save is under way.
		if (getStatus() != PlaylistStatus.SAVING) {
			if (fileLoader != null && fileLoader.isRunning()) {
				fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		// A pending expander is cancelled too, not only a running one.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}  
    
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
				// Defaults to one day, 24*60*60*1000 = 86,400,000 ms; a value of zero or less
				// turns off the age check in loadPlaylist.
				final long maxAgeMS = intent.getLongExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", (24*60*60*1000));
				
				if (filename == null || "".equals(filename)) {					
					// only overwrite the current playlist if loaded successfully
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMS);
					// Cancellation is checked before the result, so a playlist that loaded anyway
					// is dropped and CANCELLED_LOADING is reported.
					if ((fileLoader != null && fileLoader.isCancelled()) || (expander != null && expander.isCancelled()) || cancelled) {		
						// only overwrite the current playlist if loaded successfully
						
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (loadedPlaylist != null) {
						if (loadedPlaylist != null) {
							// deliver loaded playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The shared playlist is replaced before the broadcast is sent, so
							// receivers that call getCurrentPlaylist see the new one; the status
							// stays FRESH as loadPlaylist set it.
							currentPlaylist = loadedPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);	
							sendBroadcast(broadcast);
						}
					}
					else {
						// only overwrite the current playlist if loaded successfully
						
						Intent broadcast = new Intent();
						// STATUS is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.setAction("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS", getStatus().name());
						broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);	
						sendBroadcast(broadcast);			
					}
				}
			} 
			else if ("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.EXPAND".equals(action)) {		
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on whatever playlist the last load or expand left, or the one
				// passed to setCurrentPlaylist.
				Playlist playlistToExpand = getCurrentPlaylist(); 
				Playlist expandedPlaylist = null;				
				if (playlistToExpand != null) {
					String playlistId = playlistToExpand.id;
					final int filesId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
					// Only an empty filename turns saving off here; a null filename with the flag
					// set reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
										
					// A CANCEL received before this request started stops it before any resources
					// are read.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// The expanded playlist keeps the source's timestamp, activity
								// class name, folder and flags; only the id and title go through
								// the constructor.
								expander.timestamp = playlistToExpand.timestamp;
								expander.activityClassName = playlistToExpand.activityClassName;
								expander.folder = playlistToExpand.folder;
								expander.flags = playlistToExpand.flags;
								expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// Checked after expand returns, since onStartCommand may have cancelled the
					// expander from the main thread in the meantime; the result is then discarded
					// and the shared playlist is kept.
					if (cancelled || (expander != null && expander.isCancelled())) {				
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);					
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (expandedPlaylist != null) {
							// deliver expanded playlist
							Intent broadcast = new Intent();
							broadcast.setAction("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
							currentPlaylist = expandedPlaylist;
							broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);	
							sendBroadcast(broadcast);
						}						
						// Saving comes after the EXPANDED broadcast, so receivers hear of the
						// expansion even if the save then ends in ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}						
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
			else if ("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is set before the arguments are checked; a null current playlist or a
				// missing or empty filename ends as ERROR_SAVING with an error broadcast.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME"));	
			}
			else if ("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.action.CANCEL".equals(action)) {
				// ignore cancel when no operation is in progress
			}
		}		
	}

	/**
	 * Returns null unless the file opens, is valid, is not cancelled and is within maxAgeMS. The
	 * status is left unchanged when the loader is cancelled, and is ERROR_LOADING when it fails.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMS) {
		Playlist loadedPlaylist = null;
		fileLoader = new Playlist.PlaylistLoader();
		if (fileLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// A FileNotFoundException thrown here becomes NOT_FOUND; any other IOException
				// becomes ERROR_LOADING.
				fileLoader.load(this, filename);
				if (fileLoader.isCancelled() || fileLoader.hasFailed()) {
					if (fileLoader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					// Age is measured from before load(). With the default one-day limit, a file
					// written 25 hours ago has age 90,000,000 > 86,400,000, so it is STALE. A
					// negative age, from a future timestamp, is also STALE.
					final long age = now - fileLoader.timestamp; 
					if (maxAgeMS > 0 && (age < 0 || age > maxAgeMS)) {
						setStatus(PlaylistStatus.STALE);		
					}
					else {
						loadedPlaylist = fileLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);						
					}
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);		
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return loadedPlaylist;
	}
	
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);			
			// The new loader wraps the playlist and replaces fileLoader; because the status is
			// already SAVING, a CANCEL or onDestroy leaves it alone.
			fileLoader = new Playlist.PlaylistLoader(playlist);
			if (fileLoader != null) {
				try {
					fileLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					saved = true;
					// deliver saved filename
					Intent broadcast = new Intent();
					broadcast.setAction("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.broadcast.PLAYLIST_SAVED");
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
					broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);	
					sendBroadcast(broadcast);	
				} catch (IOException e) {
					e.printStackTrace();
				}				
			} else {
				return;
			}
		}
		// saved stays false on invalid arguments or on an IOException from save, and both end in
		// ERROR_SAVING, with the filename attached to the error broadcast when it is not null.
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);	
			broadcastError(filename, null);
		}
	}

	/**
	 * The field serves this instance, while the preference copy, written with the synchronous
	 * commit, lets readStatus and the helpers below see the latest status from other components,
	 * even after the service is gone.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;	
		SharedPreferences preference = getSharedPreferences("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager", Context.MODE_PRIVATE);
		if(preference != null){
		    Editor editor = preference.edit();
		    if(editor!=null){
		    	editor.putString("STATUS", status.name());
		    	editor.commit();
		    }
		}
	}

	private PlaylistStatus getStatus() {		
		return status;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise it returns the last status any
	 * instance saved, which may be a finished one such as SAVED.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = ctx.getSharedPreferences("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper ctx) {
		return readStatus(ctx) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * The STATUS extra carries the current status name, so receivers can tell which step failed or
	 * was cancelled; FILENAME and PLAYLIST_ID are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);					
		broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS", getStatus().name());
		if (filename != null) {
			broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);				
		}
		if (playlistId != null) {
			broadcast.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID", playlistId);	
		}
		sendBroadcast(broadcast);	
	}

}
