/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through broadcasts and a status name persisted in private
 * SharedPreferences, which other components poll through the static readStatus helpers. LOAD reads
 * a file with PlaylistLoader, rejects it when older than a maximum age, and publishes a fresh
 * result as the static current playlist. EXPAND builds a new playlist from four string-array
 * resources plus the current playlist's metadata, publishes it, and can chain into a save; SAVE
 * writes the current playlist. CANCEL is handled on the main thread in onStartCommand, which sets
 * a flag and cancels the live loader or expander, and the worker rechecks these after each step so
 * a cancel overrides a finished result. CANCEL and onDestroy leave the file handler alone while
 * status is SAVING.
 */
package com.mivorio.dev540217.app734194;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.mivorio.dev540217.app734194.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app734194.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

import static com.mivorio.dev540217.app734194.PlaylistStatus.*;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio253203_PlaylistManager extends IntentService {
    /**
     * Holds the loader of the current LOAD, or the saver once savePlaylist runs; volatile because
     * onStartCommand and onDestroy read it on the main thread while the worker replaces it.
     */
    private volatile PlaylistLoader fileHandler;
    /**
     * Set only by CANCEL on the main thread and never reset in this class, so it stays true for
     * the rest of this service instance.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last value passed to writeStatus; the main thread reads it to tell
     * whether a save is in progress.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Expander of the current EXPAND request, kept in a field so the main thread can cancel it
     * mid-expansion.
     */
    private volatile PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; set by successful loads and expansions and
     * read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    public Audio253203_PlaylistManager() {
        super("Audio253203_PlaylistManager");
    }

    /**
     * Reads the value writeStatus persists in the same preferences file and returns UNKNOWN when
     * the key was never written; a stored name matching no PlaylistStatus constant makes valueOf
     * throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null && sharedPrefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sharedPrefs.getString("STATUS", UNKNOWN.name()));
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // Reads the preference once so both comparisons test the same value.
        PlaylistStatus status = readStatus(context);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == SAVING || status == EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Replaces the playlist that the next EXPAND or SAVE request works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * When the service instance is created, just call the superclass's onCreate method.
     */
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, before it is queued, so CANCEL
        // takes effect while an earlier request is still running on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancel everything that is running, except a save
                cancelled = true;
                // A save in progress is allowed to finish.
                if (fileHandler != null && status != SAVING) {
                    fileHandler.state = PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // The intent still goes to super and is queued, but onHandleIntent does nothing
                // for CANCEL.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancels only a load or expansion that is pending or running; the file handler is left
        // alone while status is SAVING.
        if (status != SAVING) {
            // Saving is not cancelled
            if (fileHandler != null && (fileHandler.isPending() || fileHandler.isRunning())) {
                fileHandler.state = PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     * So, if this code takes a long time, it will hold up other requests to
     * the same IntentService, but it will not hold up anything else.
     * When all requests have been handled, the IntentService stops itself,
     * so you should not call {@link #stopSelf}.
     *
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.LOAD".equals(action)) {
                // Written before the extras are read, so pollers see LOADING at once.
                writeStatus(LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
                // The default is one day. Zero or a negative value turns
                // off the staleness check in loadPlaylist.
                final long maxAge = intent.getLongExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if (filename != null && !"".equals(filename)) {
                    Playlist result = loadPlaylist(filename, maxAge);
                    // Checked after the load returns because cancel can arrive from the main
                    // thread during it; a cancel reports CANCELLED_LOADING even if a playlist was
                    // read.
                    if (cancelled || ((fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled()))) {
                        writeStatus(CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        notifyLoaderResult(result, filename);
                    } else {
                        // Reached when loadPlaylist returned null without a cancel; the broadcast
                        // carries the status it wrote, such as STALE, NOT_FOUND or ERROR_LOADING.
                        // With the default one-day age, a file stamped two days ago lands here as
                        // STALE.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                } else {
                    writeStatus(ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.EXPAND".equals(action)) {
                writeStatus(EXPANDING);
                Playlist result = null;
                boolean save = false;
                String filename = null;
                Playlist currentPlaylist = Audio253203_PlaylistManager.getCurrentPlaylist();
                String currentPlaylistId = null;
                // Expansion builds on the current playlist; without one the request reports
                // ERROR_EXPANDING with neither filename nor id.
                if (currentPlaylist != null) {
                    currentPlaylistId = currentPlaylist.id;
                    // Callers must supply all four array resource ids; each reads as 0 when the
                    // extra is absent.
                    int filesResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descsResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
                    // A null filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        save = intent.getBooleanExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    }
                    // A cancel already received skips reading resources and expanding.
                    if (cancelled) {
                        writeStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else {
                        if (currentPlaylist != null) {
                            Resources res = this.getResources();
                            if (res != null) {
                                // Stored in the field before expanding so onStartCommand and
                                // onDestroy can cancel it.
                                expander = new PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
                                if (expander != null) {
                                    String[] files = res.getStringArray(filesResId);
                                    String[] titles = res.getStringArray(titlesResId);
                                    String[] descs = res.getStringArray(descsResId);
                                    String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // The new playlist keeps the current playlist's id, title and
                                    // metadata; only the tracks come from the resources.
                                    expander.artist = currentPlaylist.artist;
                                    expander.album = currentPlaylist.album;
                                    expander.saveMode = currentPlaylist.saveMode;
                                    expander.year = currentPlaylist.year;
                                    result = expander.expand(files, titles, descs, trackTypes)
                                            .build();
                                }
                            }
                        }
                    }
                    // expander.cancel() can arrive from the main thread while expand runs, so a
                    // cancel wins over a built result.
                    if (cancelled || (expander != null && expander.isCancelled())) {
                        writeStatus(CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else if (result != null) {
                        // EXPANDED is written before notifyExpanded replaces the current playlist;
                        // a chained save then moves status on to SAVING and SAVED or ERROR_SAVING.
                        writeStatus(EXPANDED);
                        notifyExpanded(result);
                        if (save) {
                            savePlaylist(result, filename);
                        }
                    } else {
                        writeStatus(ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    writeStatus(ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.SAVE".equals(action)) {
                writeStatus(SAVING);
                String filename = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or filename ends as
                // ERROR_SAVING.
                savePlaylist(Audio253203_PlaylistManager.getCurrentPlaylist(), filename);
            } else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns the loaded playlist only when the load was not cancelled, did not fail and its
     * timestamp lies within maxAge, writing FRESH in that case. Otherwise it returns null after
     * writing STALE, NOT_FOUND or ERROR_LOADING, or nothing on cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        // Kept in the field so the main thread can cancel this load.
        fileHandler = new PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before loading, so time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // On cancel no status is written here, so status stays LOADING until the caller
                // reports CANCELLED_LOADING.
                if (fileHandler.isCancelled() || fileHandler.hasFailed()) {
                    // Cancelled or failed
                    if (fileHandler.hasFailed()) {
                        writeStatus(ERROR_LOADING);
                    }
                } else {
                    // With maxAge 86400000, an age of 90000000 exceeds it and gives STALE. A
                    // negative age, with the timestamp ahead of now, is also STALE, and any maxAge
                    // of 0 or less accepts every age.
                    long ageMillis = now - fileHandler.timestamp;
                    if (maxAge > 0 && (ageMillis < 0 || ageMillis > maxAge)) {
                        writeStatus(STALE);
                    } else {
                        result = fileHandler.getPlaylist(this);
                        writeStatus(FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                writeStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                writeStatus(ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Sets the shared playlist before broadcasting, so receivers calling getCurrentPlaylist see
     * the new one.
     */
    private void notifyLoaderResult(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio253203_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intent);
        }
    }

    /**
     * Replaces the shared playlist before broadcasting its id, so receivers can fetch it at once.
     */
    private void notifyExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            Audio253203_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            sendBroadcast(intent);
        }
    }

    /**
     * Rejects a null playlist or a null or empty filename by falling through to the ERROR_SAVING
     * broadcast, as an IOException from save also does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            writeStatus(SAVING);
            // This replaces the loader handle, so CANCEL and onDestroy now see this saver. Both
            // leave it alone while status is SAVING.
            fileHandler = new PlaylistLoader(playlist);
            if (fileHandler == null) {
                return;
            }
            try {
                fileHandler.save(this, filename);
                writeStatus(SAVED);
                notifySaved(filename);
                // Returns so the error status and broadcast below run only on failure.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        writeStatus(ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void notifySaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);
        sendBroadcast(intent);
    }

    /**
     * Updates the field first, then commits synchronously, so a readStatus right after this
     * returns sees the new value.
     */
    private void writeStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sharedPrefs = getSharedPreferences("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager", Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast carries the status field's current name, so callers write the failure status
     * first; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        sendBroadcast(intent);
    }
}
