/*
 * Runs an Android service that tracks downloaded audio files in a cache map keyed by source URI
 * and keeps that map in named cache files. Download, save and load work goes to the
 * FileDownloader, AudioCacheSaver and AudioCacheLoader services by intent. Their results come back
 * as broadcasts to three inner receivers registered in onCreate, which update item status in the
 * map. The map's listener rebroadcasts each status change and passes it to an optional client
 * CacheListener. The saving, loading, loaded and pending file names are shared between the public
 * entry points and the receivers, so that switching cache files saves the loaded one before the
 * pending one is loaded.
 */
package com.mivorio.dev540217.app734194;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import com.mivorio.dev540217.app734194.CacheItem.CacheItemState;
import com.mivorio.dev540217.app734194.DeleteTask.DeleteCallback;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements CacheConnectionHelper by passing each query and setter to cacheMap. While the map is
 * null, as it is after onDestroy, queries return false, NONE, empty strings or CacheItem.empty(),
 * and setters do nothing.
 */
public class AudioCacheService extends Service implements CacheConnectionHelper {

    private final Handler handler = new Handler();
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set when a save or load is started and cleared when its result broadcast arrives or the
     * receivers are registered or unregistered.
     */
    private boolean isSaving, isLoading;
    /**
     * Name of the cache file being saved. startSaving ignores a second request for the same name,
     * and the saver receiver acts only on results carrying this name, so results for other files
     * are dropped.
     */
    private String savingFileName;
    private String loadingFileName;
    /**
     * Cache file whose contents are in cacheMap. It starts empty, so the first requestCache loads
     * directly without saving first.
     */
    private String loadedFileName = "";
    /**
     * Cache file to load once the current save reports back; empty when no switch is waiting.
     */
    private String pendingFileName = "";
    private CacheListener listener;

    /**
     * Replaced wholesale by the parcel in a LOADED result and set to null in onDestroy, which is
     * why every use is null-checked.
     */
    private CacheConnectionHelper cacheMap = new AudioCacheMap();

    /**
     * Generic error with an empty FILE extra, used when a saver, loader or downloader error
     * carries no message.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILE", "");
        sendBroadcast(i);
    }


    /**
     * The status travels as the enum constant's name, e.g. "DOWNLOADING", next to the file it
     * belongs to.
     */
    final void broadcastStatus(String fileName, CacheItemState status) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.STATUS", status.name());
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILE", fileName);
        sendBroadcast(i);
    }


    @Override
    public final boolean contains(String uri) {
        return cacheMap != null ? cacheMap.contains(uri) : false;
    }


    @Override
    public final boolean isCached(String uri) {
        return cacheMap != null ? cacheMap.isCached(uri) : false;
    }


    @Override
    public final CacheItemState getStatus(String uri) {
        return cacheMap != null ? cacheMap.getStatus(uri) : CacheItemState.NONE;
    }


    @Override
    public final String getPath(String uri) {
        return cacheMap != null ? cacheMap.getPath(uri) : "";
    }


    @Override
    public final String getFileName(String uri) {
        return cacheMap != null ? cacheMap.getFileName(uri) : "";
    }


    @Override
    public final CacheItem getItem(String uri) {
        return cacheMap != null ? cacheMap.getItem(uri) : CacheItem.empty();
    }


    @Override
    public final String getRoot() {
        return cacheMap != null ? cacheMap.getRoot() : "";
    }


    @Override
    public final String createPath(String uri) {
        return cacheMap != null ? cacheMap.createPath(uri) : "";
    }


    @Override
    public final void setProgress(String uri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(uri, progress);
        }
    }


    @Override
    public final void setProgressStatus(String uri, int progress, CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setProgressStatus(uri, progress, status);
        }
    }


    @Override
    public final void setStatus(String uri, CacheItemState itemStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(uri, itemStatus);
        }
    }


    @Override
    public final void setPath(String uri, String path) {
        if (cacheMap != null) {
            cacheMap.setPath(uri, path);
        }
    }


    @Override
    public final void setCompleted(String uri, boolean isCompleted) {
        if (cacheMap != null) {
            cacheMap.setCompleted(uri, isCompleted);
        }
    }


    /**
     * Starts AudioCacheLoader for fileName, whose result arrives at AudioCacheLoaderReceiver. A
     * name equal to pendingFileName clears it, so that file is not loaded a second time after a
     * later save.
     */
    final void startLoading(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        // A repeat request for the file already being loaded is dropped, as is any request after
        // onDestroy.
        if (cacheMap == null || fileName.equals(loadingFileName)) {
            return;
        }
        Intent i = new Intent(this, AudioCacheLoader.class);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILENAME", fileName);
        isLoading = true;
        loadingFileName = fileName;
        startService(i);
        if (fileName.equals(pendingFileName)) {
            pendingFileName = "";
        }
    }


    /**
     * Sends the whole map as a Parcelable extra to AudioCacheSaver, so cacheMap must be an
     * AudioCacheMap at this point or the cast throws ClassCastException. A repeat request for the
     * file already being saved is ignored.
     */
    private void startSaving(String fileName) {

        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMap == null || fileName.equals(savingFileName)) {
            return;
        }

        Intent i = new Intent(this, AudioCacheSaver.class);
        i.putExtra("com.mivorio.dev540217.app734194.extra.AUDIO_CACHE", (AudioCacheMap) cacheMap);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILENAME", fileName);
        isSaving = true;
        savingFileName = fileName;
        startService(i);
    }


    /**
     * Dispatches on the intent action. START and SET_ITEM only leave the service started. The
     * return value of download is not used.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.mivorio.dev540217.app734194.AudioCache.action.START")) {

        } else if (action.equals("com.mivorio.dev540217.app734194.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                // Missing or empty FILENAME falls back to the default cache file, for both save
                // and load.
                fileName = "com.mivorio.dev540217.app734194_cache.dat";
            }
            startSaving(fileName);

        } else if (action.equals("com.mivorio.dev540217.app734194.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = "com.mivorio.dev540217.app734194_cache.dat";
            }
            startLoading(fileName);

        } else if (action.equals("com.mivorio.dev540217.app734194.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD")) {
            String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev540217.app734194.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
            download(fileName, overwrite, autoPlay);
        } else if (action.equals("com.mivorio.dev540217.app734194.AudioCache.action.DELETE")) {
            String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FROM_URI");
            deleteCachedItem(fileName);
        }
        // START_NOT_STICKY means the system does not restart the service by itself after killing
        // it.
        return START_NOT_STICKY;
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance.
        return new ServiceBinder<>(this);
    }


    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again.
        return true;
    }


    /**
     * Returns true when a cached file is reported back or a download was queued. Returns false for
     * a null map, an empty uri, or a cache that is not available.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoPlay) {

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        // A cached entry whose file still exists is reused: its status becomes READY and the
        // existing path is broadcast. If the file is gone, the code falls through and downloads it
        // again to a newly created path.
        if (!overwrite && cacheMap.isCached(uri)) {
            String path = cacheMap.getPath(uri);
            File file = new File(path);
            if (file.exists()) {
                cacheMap.setStatus(uri, CacheItemState.READY);
                Intent i = new Intent();
                i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.ALREADY_IN_CACHE");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", uri);
                i.putExtra("com.mivorio.dev540217.app734194.extra.TO_PATH", path);
                i.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", autoPlay);
                sendBroadcast(i);
                return true;
            }
        }

        // This check comes after the reuse branch, so an existing cached file is still reported
        // when caching is unavailable.
        if (!CachePreferences.isCacheAvailable()) {
            return false;
        }

        // cancelDownload acts only on QUEUED or DOWNLOADING items, so the status is set before the
        // downloader is started.
        cacheMap.setStatus(uri, CacheItemState.QUEUED);
        File dir = new File(cacheMap.getRoot());
        // Creates the cache root for the downloader to write into. The result is not checked, and
        // a directory that already exists is fine.
        dir.mkdirs();
        // Each download gets a fresh path, which is stored in the map first and then read back for
        // TO_PATH.
        String path = cacheMap.createPath(uri);
        cacheMap.setPath(uri, path);
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", uri);
        i.putExtra("com.mivorio.dev540217.app734194.extra.TO_PATH", cacheMap.getPath(uri));
        i.putExtra("com.mivorio.dev540217.app734194.extra.ACCEPT_HEADER", "audio/*");
        i.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", autoPlay);
        // The downloader always gets OVERWRITE false. The overwrite argument here only decides
        // whether an existing cached copy is skipped.
        i.putExtra("com.mivorio.dev540217.app734194.extra.OVERWRITE", false);
        ArrayList<String> mimeBlocks = new ArrayList<>();
        mimeBlocks.add("text/html");
        i.putStringArrayListExtra("com.mivorio.dev540217.app734194.extra.UNACCEPTABLE_MIME_TYPES", mimeBlocks);
        startService(i);
        return true;
    }


    // Saves the currently loaded cache first when another cache file is requested;
    // the requested one is loaded once saving has finished.
    public final void requestCache(String fileName) {

        if (fileName.length() <= 0) {
            return;
        }

        // With nothing loaded there is nothing to save, so the requested file loads at once.
        if (loadedFileName == null || loadedFileName.length() == 0) {
            startLoading(fileName);
            return;
        }

        // Example: with a.dat loaded and b.dat requested, pending becomes b.dat and a.dat is
        // saved. AudioCacheSaverReceiver then loads b.dat on SAVED, CANCELLED or ERROR.
        if (!fileName.equals(loadedFileName)) {
            pendingFileName = fileName;
            startSaving(loadedFileName);
            return;
        }

        // Requesting the file that is already loaded drops any earlier pending switch.
        pendingFileName = "";
    }


    /**
     * Sends a CANCEL action to FileDownloader only for items that are QUEUED or DOWNLOADING. The
     * item becomes CANCELLED later, when the downloader's CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return;
        }
        CacheItemState status = cacheMap.getStatus(uri);
        if (status == CacheItemState.QUEUED || status == CacheItemState.DOWNLOADING) {
            Intent i = new Intent("com.mivorio.dev540217.app734194.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);
            i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", uri);
            startService(i);
        }
    }


    /**
     * Returns false for a null map, an empty uri, an unavailable cache or an uncached item, and
     * true otherwise. When the file exists, deletion runs in a DeleteTask and the outcome is
     * reported later as a DELETED or ERROR broadcast. The entry stays in the map with completed
     * false and status READY.
     */
    public final boolean deleteCachedItem(String uri)  {

        if (cacheMap == null || uri == null || uri.length() <= 0) {
            return false;
        }

        if (!CachePreferences.isCacheAvailable() || !cacheMap.isCached(uri)) {
            return false;
        }

        // Declared final so the callback can use it. An empty path falls through to return true
        // with the entry unchanged.
        final String path = cacheMap.getPath(uri);
        if (path != null && path.length() > 0) {
            File file = new File(path);
            if (file.exists()) {
                new DeleteTask(new DeleteCallback() {

                    @Override
                    public void onDeleteResult(boolean result) {
                        if (result) {
                            cacheMap.setCompleted(uri, false);
                            cacheMap.setStatus(uri, CacheItemState.READY);
                            broadcastItemDeleted(uri, path);
                        } else {
                            String msg = getString(R.string.unable_to_delete_file, path);
                            broadcastItemDeleteError(uri, msg);
                        }
                    }

                }).execute(new String[]{path});

            } else {
                // The file is already gone, so the entry is reset at once and no broadcast is
                // sent.
                cacheMap.setCompleted(uri, false);
                cacheMap.setStatus(uri, CacheItemState.READY);
                return true;
            }
        }

        return true;
    }


    @Override
    public final void setListener(CacheListener listener) {
        this.listener = listener;
    }


    @Override
    public void onCreate() {

        // A missing or EMPTY map is replaced so the service always starts with a usable map.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap();
        }
        // Rebroadcasts each status change as STATUS_CHANGE before passing it to the client
        // listener. Each new map needs this wrapper, which is why the loader receiver installs it
        // again.
        cacheMap.setListener(new CacheListener() {

            @Override
            public void onStatusChanged(String fileName, CacheItemState localStatus) {
                broadcastStatus(fileName, localStatus);
                if (listener != null) {
                    listener.onStatusChanged(fileName, localStatus);
                }
            }

        });

        // The null checks keep a receiver from being registered twice.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app734194.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev540217.app734194.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev540217.app734194.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540217.app734194.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, filter);
                // Clearing the save state here makes sure no earlier name blocks the first
                // startSaving.
                isSaving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, filter);
                isLoading = false;
                loadingFileName = "";
            }
        }
    }


    // The service's receivers take this app's own broadcasts only.
    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // The three-argument call goes to the Context overload, not back into this method. On API
        // levels below 33 the plain registration is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
        }
        return super.registerReceiver(receiver, filter);
    }


    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            isSaving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            isLoading = false;
            loadingFileName = "";
        }
        // The save state was cleared just above, so an earlier identical savingFileName cannot
        // block this save of the loaded file. An empty loadedFileName makes the call do nothing.
        startSaving(loadedFileName);
        if (cacheMap != null) {
            cacheMap.setListener(null);
        }
        // From here on, the delegating methods return their fallbacks, and download, startSaving
        // and startLoading return early.
        cacheMap = null;
    }


    /**
     * Reports a successful DeleteTask with the source URI and the deleted path.
     */
    void broadcastItemDeleted(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app734194.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }


    /**
     * Uses the same ERROR action as broadcastError, but adds the item's URI as FILE and the
     * message text.
     */
    void broadcastItemDeleteError(String fromUri, String errorMsg) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE", errorMsg);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILE", fromUri);
        sendBroadcast(i);
    }


    /**
     * Sent for cancelled saves and loads. A cancelled download only changes the item's status.
     */
    final void broadcastCancelled(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILENAME", fileName);
        sendBroadcast(i);
    }


    /**
     * Relays the downloader's progress start under the AudioCache action name, after the item is
     * marked DOWNLOADING.
     */
    void broadcastDownloading(String fromUri, String toPath) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app734194.extra.TO_PATH", toPath);
        sendBroadcast(i);
    }


    /**
     * Relays a finished download with its path and the autoplay flag that download passed to the
     * downloader.
     */
    void broadcastDownloaded(String fromUri, String toPath, boolean autoPlay) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", fromUri);
        i.putExtra("com.mivorio.dev540217.app734194.extra.TO_PATH", toPath);
        i.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", autoPlay);
        sendBroadcast(i);
    }


    /**
     * Error with a message but no FILE extra, used for downloader errors that carry text.
     */
    void broadcastError(String errorMsg) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE", errorMsg);
        sendBroadcast(i);
    }


    /**
     * Announces a save result that matched savingFileName.
     */
    void broadcastSaved(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILENAME", fileName);
        sendBroadcast(i);
    }


    /**
     * Announces that cacheMap now holds the named file's contents.
     */
    void broadcastLoaded(String fileName) {
        Intent i = new Intent();
        i.setAction("com.mivorio.dev540217.app734194.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.mivorio.dev540217.app734194.extra.FILENAME", fileName);
        sendBroadcast(i);
    }


    /**
     * Turns downloader broadcasts into item statuses and AudioCache broadcasts. URIs that are
     * empty or not in the map are ignored. The DOWNLOADING test stands apart from the else-if
     * chain, but the actions differ, so at most one branch runs per intent.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.contains(fileName)) {
                    String path = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.TO_PATH");
                    cacheMap.setStatus(fileName, CacheItemState.DOWNLOADING);
                    broadcastDownloading(fileName, path);
                }
            }

            if ("com.mivorio.dev540217.app734194.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.contains(fileName)) {
                    String path = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.TO_PATH");
                    // Marks the item completed and DOWNLOADED, then passes the autoplay flag
                    // through so a client can start playback.
                    cacheMap.setCompleted(fileName, true);
                    cacheMap.setStatus(fileName, CacheItemState.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
                    broadcastDownloaded(fileName, path, autoPlay);
                }

            } else if ("com.mivorio.dev540217.app734194.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.contains(fileName)) {
                    cacheMap.setStatus(fileName, CacheItemState.CANCELLED);
                }

            } else if ("com.mivorio.dev540217.app734194.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FROM_URI");
                if (fileName != null && fileName.length() > 0 && cacheMap.contains(fileName)) {
                    cacheMap.setStatus(fileName, CacheItemState.ERROR);
                    String errMessage = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
                    // Falls back to the generic error when the downloader sent no message.
                    if (errMessage != null && errMessage.length() > 0) {
                        broadcastError(errMessage);
                    } else {
                        broadcastError();
                    }
                }
            }
        }

    }


    /**
     * Counts only results whose FILENAME equals savingFileName. SAVED, CANCELLED and ERROR each
     * end the save, and each starts loading a pending file, so a failed save does not stop a
     * switch.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastSaved(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoading already clears pendingFileName when it starts. This reset
                        // also clears it when startLoading returned early, e.g. when that file was
                        // already loading.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }

            } else if ("com.mivorio.dev540217.app734194.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    isSaving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }

    }


    /**
     * Counts only results whose FILENAME equals loadingFileName. A successful load installs the
     * new map and records it as loaded.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // Later requestCache calls compare against this name to decide whether a save
                    // must come first.
                    loadedFileName = fileName;
                    cacheMap = (AudioCacheMap) intent.getParcelableExtra("com.mivorio.dev540217.app734194.extra.AUDIO_CACHE");
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    // The wrapper set in onCreate sits on the old map, so it is installed again on
                    // the new one.
                    cacheMap.setListener(new CacheListener() {

                        @Override
                        public void onStatusChanged(String fileName, CacheItemState localStatus) {
                            broadcastStatus(fileName, localStatus);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, localStatus);
                            }
                        }

                    });
                    broadcastLoaded(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
                // A cancelled or failed load leaves loadedFileName and cacheMap unchanged, so the
                // previous cache stays in use.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastCancelled(fileName);
                    isLoading = false;
                    loadingFileName = "";
                }

            } else if ("com.mivorio.dev540217.app734194.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName)) {
                    broadcastError();
                    isLoading = false;
                    loadingFileName = "";
                }
            }
        }

    }

}
