/*
 * A background IntentService that loads a playlist from a file, expands one from string-array
 * resources and saves one to a file, handling one request intent at a time on its worker thread.
 * Each outcome is announced as a broadcast, and progress is written to private SharedPreferences
 * so the static helpers can report it to any component with a context. The resulting playlist is
 * kept in a static field, which EXPAND uses as its template and SAVE writes out. CANCEL is acted
 * on in onStartCommand on the main thread so it can reach the loader or expander running on the
 * worker thread, which is why those fields are volatile.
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

public class Audio253206_PlaylistManager extends IntentService
{
    // actions
    private static final String ACTION_LOAD_PLAYLIST =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE_PLAYLIST =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.action.CANCEL";

    // LOAD action extras
    static final String EXTRA_FILENAME =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME";
    /**
     * Read as a long; absent means one day, and zero or a negative value turns the age check in
     * loadPlaylist off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS";

    // EXPAND action extras
    static final String EXTRA_FILES_RES_ID =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only acted on when EXPAND succeeds; the save then uses EXTRA_FILENAME.
     */
    static final String EXTRA_SAVE_AFTER_EXPANDING =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // broadcasts
    static final String BROADCAST_PLAYLIST_LOADED =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.broadcast.ERROR";

    // broadcast extras
    static final String EXTRA_STATUS =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID =
	    "com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID";

    // Status preferences file and keys
    private static final String PREFS_NAME =
	    "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager";
    static final String PREF_STATUS = "STATUS";

    // the current Playlist, needs to be global so the Activities know what to play back.
    private static Playlist currentPlaylist = null;
    // for loading a Playlist from a file
    private volatile Playlist.PlaylistLoader loader;
    // for expanding a Playlist from resource arrays
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status, read on the main thread by onStartCommand and onDestroy
     * while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL and never cleared, so any later LOAD or EXPAND handled by this same
     * instance reports cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Returns the current Playlist.
     *
     * @return current Playlist.
     */
    static Playlist getCurrentPlaylist()
    {
	return currentPlaylist;
    }

    /**
     * Sets the current Playlist.
     *
     * @param playlist the new current Playlist.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
	currentPlaylist = playlist;
    }

    /**
     * Returns the status of the last operation or UNKNOWN if there was
     * no last operation.
     *
     * @return Returns the status of the last operation or UNKNOWN if there
     * was no last operation.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
	// Falls back to UNKNOWN when the key is missing; a stored value is a name written by
	// setStatus, so valueOf maps it back to the same constant.
	PlaylistStatus status = PlaylistStatus.UNKNOWN;
	SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	if (prefs != null)
	{
	    if (prefs.contains(PREF_STATUS))
		status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
	}
	return status;
    }

    /**
     * Indicates wether this service is currently expanding a Playlist.
     *
     * @return True if this service is currently expanding a Playlist, false if
     * it is not.
     */
    static boolean isExpanding(ContextWrapper context)
    {
        // Reads the persisted status, so the answer reflects the last value written even when the
        // service is not running.
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates wether this service is currently loading or expanding a Playlist.
     *
     * @return True if this service is currently loading or expanding a Playlist,
     * false if it is not.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates wether this service is currently saving or expanding a Playlist.
     *
     * @return True if this service is currently saving or expanding a Playlist,
     * false if it is not.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    /**
     * Default constructor.
     */
    public Audio253206_PlaylistManager()
    {
        // The name is handed to IntentService, which uses it for its worker thread.
        super("Audio253206_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // This runs on the main thread while onHandleIntent may still be busy, so cancellation
        // reaches a load or expansion already in progress.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            cancelled = true;
            // A loader working on a save is left alone; only loads are stopped through the
            // loader's state.
            if (loader != null && status != PlaylistStatus.SAVING)
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (expander != null)
                expander.cancel();
            // Stopping the service leads to onDestroy, which repeats the cancellation for anything
            // still pending or running.
            stopSelf();
        }
        // The CANCEL intent is still queued here; onHandleIntent later sees it and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy()
    {
        // Same rule as for CANCEL: a save is never interrupted, while a pending or running load or
        // expansion is cancelled.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (expander != null && (expander.isPending() || expander.isRunning()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action))
            {
                // Set before the filename is checked so isLoadingOrExpanding reports true for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename fails at once with ERROR_LOADING and no load is
                // attempted.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation wins over a result: even a returned playlist is dropped, and
                    // the expander test can match one left from an earlier EXPAND.
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (playlist != null)
                    {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast so receivers
                        // calling getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(loadedIntent);
                    }
                    else
                    {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status set in loadPlaylist tells receivers why nothing was loaded,
                        // such as STALE, NOT_FOUND or ERROR_LOADING.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(notLoadedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever playlist is current, so a LOAD or
                // setCurrentPlaylist must come first.
                final Playlist template = getCurrentPlaylist();
                if (template == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else
                {
                    // The id is kept separately so error broadcasts can still name the playlist.
                    final String playlistId = template.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty string blocks saving here; a null filename passes, and
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfter =
                            !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    // A CANCEL that arrived before this request started ends it without building
                    // an expander.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, template.id);
                        return;
                    }
                    else
                    {
                        Resources res = getResources();
                        if (res != null)
                        {
                            // Stored in the field before expanding so a CANCEL on the main thread
                            // can call cancel() on it.
                            expander = new Playlist.PlaylistExpander(template.id, template.title);
                            if (expander != null)
                            {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descs = res.getStringArray(descsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = template.author;
                                expander.imageUrl = template.imageUrl;
                                expander.description = template.description;
                                expander.link = template.link;
                                // The template's id, title, author, image URL, description and
                                // link carry over; only the tracks come from the four arrays.
                                playlist = expander.expand(files, titles, descs, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is tested before the null result, so a cancelled run reports
                    // CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (cancelled || (expander != null && expander.isCancelled()))
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (playlist == null)
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Set before the broadcast so receivers can read the expanded playlist
                        // through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(expandedIntent);
                        // The EXPANDED broadcast goes out first; the save then moves the status on
                        // to SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfter)
                        {
                            savePlaylist(playlist, filename);
                        }
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action))
            {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or missing filename is caught inside savePlaylist and
                // reported as ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(),
                        intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action))
            {
                // handled in onStartCommand()
            }
        }
    }

    /**
     * Handle action Load in the provided background thread with the provided
     * parameters.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        // Returns the loaded playlist only when it is fresh; every other outcome returns null and
        // leaves its reason in status.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null)
            return playlist;
        try
        {
            // Taken before loading, so time spent reading the file does not count toward the
            // playlist's age.
            long nowMillisecs = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancelled load that did not fail keeps status LOADING here; onHandleIntent then
            // turns it into CANCELLED_LOADING.
            if (loader.isCancelled() || loader.hasFailed())
            {
                playlist = null;
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
            }
            else
            {
                // For example, with maxAgeMillisecs 86400000 and a timestamp 90000000 ms before
                // now, age exceeds the limit and the result is STALE; a timestamp in the future
                // gives a negative age and is stale too.
                long age = nowMillisecs - loader.timestamp;
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs))
                {
                    setStatus(PlaylistStatus.STALE);
                }
                else
                {
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // This catch must precede the IOException one, because FileNotFoundException is a
            // subclass of it.
            setStatus(PlaylistStatus.NOT_FOUND);
            playlist = null;
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            playlist = null;
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Invalid input ends the save with ERROR_SAVING and an error broadcast before any file is
        // touched.
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Replaces any earlier loader; while status is SAVING, onStartCommand and onDestroy leave
        // this loader running.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null)
            return;
        try
        {
            loader.save(this, filename);
            // SAVED is written before the broadcast so a receiver checking isSavingOrExpanding
            // already sees the save as finished.
            setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            savedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(savedIntent);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
	    broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together so the service's own checks and the static
     * helpers agree.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null)
            {
                prefsEditor.putString(PREF_STATUS, status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows it.
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the failure status first; the filename
     * and id extras are added only when not null.
     */
    private void broadcastError(String filename, String playlistId)
    {
	Intent intent = new Intent();
	intent.setAction(BROADCAST_ERROR);
	intent.addCategory(Intent.CATEGORY_DEFAULT);
	intent.putExtra(EXTRA_STATUS, status.name());
	if (filename != null)
	    intent.putExtra(EXTRA_FILENAME, filename);
	if (playlistId != null)
	    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
	sendBroadcast(intent);
    }


}
