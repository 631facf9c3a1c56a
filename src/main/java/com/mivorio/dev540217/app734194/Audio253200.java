/*
 * Shows one audio playlist with a transport bar (play, pause, previous, next, shuffle, repeat,
 * seek bar) and plays it through a bound AudioService. The playlist is built straight from
 * resource arrays or, when expandable, loaded or expanded by Audio253200_PlaylistManager, whose
 * broadcasts set the playlist field, the list adapter and, through applyPlaylist, the service's
 * copy. AudioServiceReceiver updates the title, seek bar, buttons and blinking time only while the
 * service plays this playlist. Shuffle and repeat modes persist in preferences, and a per-track
 * context menu sets sounds, shares, shows track info and queues cache work. onStart binds and
 * registers receivers; onStop undoes both.
 */
package com.mivorio.dev540217.app734194;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for every control-bar button and receives row taps and
 * row context-menu requests from AudioListAdapter, so one instance routes all user input for the
 * screen.
 */
public class Audio253200 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.TrackContextMenuListener {

    /**
     * Context menu group ids select the action in onContextItemSelected, while the menu item id
     * carries the track position; each id must stay distinct from every other group id in this
     * block.
     */
    private static final int RINGTONE_CONTEXT_MENU_GROUP_ID = 1;
    private static final int NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID = 2;
    private static final int ALARM_SOUND_CONTEXT_MENU_GROUP_ID = 3;
    private static final int SHARE_AUDIO_CONTEXT_MENU_GROUP_ID = 4;
    /**
     * Groups 6 and 11 to 19 are protected; every one of them has a case in onContextItemSelected,
     * and onCreateTrackContextMenu adds only the track info entry from this set.
     */
    protected static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;
    protected static final int CACHE_DOWNLOAD_PLAY_CONTEXT_MENU_GROUP_ID = 11;
    protected static final int CACHE_DOWNLOAD_NOPLAY_CONTEXT_MENU_GROUP_ID = 12;
    protected static final int CACHE_CANCEL_CONTEXT_MENU_GROUP_ID = 13;
    protected static final int GOTO_FILE_CONTEXT_MENU_GROUP_ID = 14;
    protected static final int GOTO_ARTIST_CONTEXT_MENU_GROUP_ID = 15;
    protected static final int FORCE_PAUSE_CONTEXT_MENU_GROUP_ID = 16;
    protected static final int FORCE_STOP_CONTEXT_MENU_GROUP_ID = 17;
    protected static final int RESTART_TRACK_CONTEXT_MENU_GROUP_ID = 18;
    protected static final int DELETE_FROM_CACHE_CONTEXT_MENU_GROUP_ID = 19;

    /**
     * Ids for the managed dialogs built in onCreateDialog and refilled in onPrepareDialog each
     * time showDialog is called.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending ringtone, notification or alarm request.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;

    /**
     * File names handed to the playlist manager service and the cache service so both persist this
     * activity's data under fixed names.
     */
    protected static final String Audio253200_PLAYLIST_FILENAME = "Audio253200_playlist.json";
    protected static final String Audio253200_CACHE_FILENAME = "Audio253200_cache.dat";

    /**
     * -1 marks the app name id as not yet looked up; onCreate fills it once and the share actions
     * use it for their fallback text.
     */
    private int appNameId = -1;
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this activity and is used only by
     * isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Holds the persisted PLAYLIST_MODE and REPEAT_MODE names; list scroll position and player
     * state go to getPreferences instead, which is a different store.
     */
    protected static final String PREFERENCES_FILE = "com.mivorio.dev540217.app734194.AudioActivity";

    private Toast toast = null;
    /**
     * Remember which sound request (1 ringtone, 2 notification, 3 alarm) and which track position
     * wait on a permission dialog or the settings screen; -1 in either means nothing is pending,
     * and every path that ends a request resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * shareAllowed gates the share context entry and its action; shareMenuVisible decides in
     * onCreateOptionsMenu whether the toolbar share item is pinned or removed.
     */
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Full and dimmed tints for control icons; both start equal and applyToolbarColors replaces
     * them from the toolbar theme or swatch.
     */
    private int iconColor = 0xDFFFFFFF;
    private int iconColorDim = 0xDFFFFFFF;

    /**
     * State of the track info dialog, kept in fields so onSaveInstanceState can store it and
     * onCreate can restore it after recreation; onPrepareDialog reads them to fill the view.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched; set before DIALOG_GETTING_TRACK_INFO is shown and
     * cleared by showTrackInfo, a cancelled lookup or onDestroy.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup, kept so cancelling the progress dialog or destroying the activity
     * can cancel it, and so a playlist broadcast can spot an asset task still waiting to start.
     */
    Loadable metadataTask;
    /**
     * volatile so a value written on another thread is seen by isNewUrl on the UI thread; it is
     * also saved and restored with the instance state.
     */
    volatile String lastBadUrl;
    /**
     * True when the track list must be produced by the playlist manager service instead of
     * straight from resources; it decides between loadPlaylist and building in onCreate, and gates
     * saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the playlist and the service are ready;
     * onServiceConnected and refreshPlaylistView each check it and clear it after acting.
     */
    private boolean playFirstTrackWhenReady;
    /**
     * Set by onRetainCustomNonConfigurationInstance during a configuration change and cleared
     * again in onPause.
     */
    private boolean configurationChanging;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * refreshMenuItem is null until the options menu exists or when refresh is hidden;
     * refreshAnimating records an animation request made before the menu existed so
     * onCreateOptionsMenu can replay it; refreshVisible decides whether the refresh item is kept.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;
    private boolean refreshVisible;

    /**
     * The activity's playlist; it can be replaced by the service's instance when both describe the
     * same list, so position and state changes are shared.
     */
    private Playlist playlist;

    /**
     * Gate both the creation of the matching context menu entries and the handling of their
     * selection.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared against the no_track
     * string when playback stops.
     */
    private String statusText;

    /**
     * Receivers are created and registered in onStart only when null and set back to null after
     * unregistering in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private CacheConnectionHelper cacheSession;

    /**
     * blinkOn is the next visibility the blinker applies; handler posts work to the thread that
     * built the activity.
     */
    private boolean blinkOn = false;
    private final Handler handler = new Handler();

    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * serviceBound turns true in onServiceConnected; serviceBinding turns true when bindService is
     * called and stays so until onStop unbinds, so the two together stop a second bind while one
     * is pending or live.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;

    /**
     * Rotation of the default display when the activity was created; -1 until onCreate reads it.
     */
    private int displayRotation = -1;

    /**
     * On connection the activity takes the service from the binder, refreshes the seek bar, blinks
     * if this playlist is paused, then reconciles playlists: a same non-empty service list
     * replaces ours, an empty or missing one receives ours, and a different one is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the running AudioService
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // A service playlist of the same identity wins so that its current index and
                // state, which the service keeps moving, are what the list shows.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting retryCount and switching auto resume off puts the service in a
                        // plain state for this activity's list.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service had nothing to play, so it gets this activity's list without
                    // starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }

                // playTrack only works now that audioService is set, which is why the deferred
                // first-track request is served here.
                if (playFirstTrackWhenReady) {
                    playTrack(0);
                    playFirstTrackWhenReady = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * On connection it keeps the cache service and asks it to load this activity's cache file; on
     * disconnect it drops the cache session too.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the running AudioCacheService
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            cacheService.requestCache(Audio253200_CACHE_FILENAME); // Load the cache
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheSession = null;
        }
    };

    /**
     * Each run flips the current time text between visible and invisible; BlinkController decides
     * when runs happen, and stopBlinking leaves the text visible.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reads the service position each run; -1 means no position, which shows 0:00. It reposts
     * itself every 1000 ms only while the service is playing, so the loop ends on its own once
     * playback stops.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Run again in one second if updating current time.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item. With a title it is "Title (Artist, Album, Year)" using only
     * non-empty parts, plus the uri when the item is a web url; with no title it is the uri alone.
     * For title "Song", artist "A" and year "1999" the inner text is "Song (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String name = item.title;
            if ((name == null) || (name.length() == 0)) {
                String link = item.uri;
                if ((link != null) && (link.length() > 0)) {
                    text = item.uri;
                }
            } else {
                text = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // The first part present opens the bracket without a comma, so artist missing and
                // album "B" gives "Song (B)" and never "Song (, B)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = text + " (";
                    if (haveArtist) {
                        text = text + artist;
                        if (haveAlbum) {
                            text = text + ", " + album;
                        }
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveAlbum) {
                        text = text + album;
                        if (haveYear) {
                            text = text + ", " + year;
                        }
                    } else if (haveYear) {
                        text = text + year;
                    }

                    text = text + ")";
                }

                if (item.isWebUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }

            }
        }

        // The result is wrapped in the listening_to string. An empty text stays empty, so callers
        // share the app name instead.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Records the request, then acts at once when storage permission is granted or asks for it.
     * The permission request code is the request type 1, 2 or 3, which onRequestPermissionsResult
     * maps back to ringtone, notification or alarm.
     */
    private void ensureStoragePermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation, and after that request the permission

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog wires this one listener to both buttons, so the button
                        // id decides between asking the system and dropping the pending request.
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time, which
                                // still holds the type stored above.
                                ActivityCompat.requestPermissions(Audio253200.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        Audio253200.this.pendingPermissionType);

                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio253200.this.pendingPermissionType = -1;
                                Audio253200.this.pendingPermissionTrack = -1;
                                break;
                            default:
                                Audio253200.this.pendingPermissionType = -1;
                                Audio253200.this.pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    // Back or a touch outside the dialog counts as refusal and clears the pending
                    // request.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;

                    }

                });
            } else {
                // Request the permission directly
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type
                );
            }
        } else {
            // Permission already held: the stored type maps to its RingtoneManager constant, and
            // the pending fields are cleared because no callback will arrive.
            switch (type){
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * True only when the cache service is connected, the uri is non-empty and the file at the
     * cache path for that uri exists on disk.
     */
    private boolean fileExists(String uri) {
        return (cacheService != null) && (uri != null) && (uri.length() > 0)
                && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Background pass that brings cache entries for this playlist in line with the files on disk
     * and with the player's state, returning whether any entry changed so onPostExecute can redraw
     * the list. owner must be set before execute, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio253200 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] notused) {
            boolean result;

            // Without a playlist or a connected cache service there is nothing to compare, so the
            // task reports no change.
            if ((owner.playlist != null) && (owner.cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean restartQueued = CachePreferences.isAutoDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());

                    // When the service plays another list, the empty item stands in as the current
                    // item so the comparison below runs against it.
                    AudioItem currentItem;
                    if (isCurrentPlaylist) {
                        currentItem = owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int count = owner.playlist.size();

                    result = false;
                    // Cancellation is checked before each item so onStop can end a long pass
                    // early; the result then covers only the items seen.
                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            boolean isPlayingItem = item.matches(currentItem);

                            if (owner.cacheService.contains(uri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(uri);

                                // A completed entry whose file cannot be confirmed is marked incomplete
                                if (cacheItem.completed && !(cacheEnabled && owner.fileExists(uri))) {
                                    owner.cacheService.setCompleted(uri, false);
                                    result = true;
                                }

                                CacheItem.CacheItemState status = cacheItem.state;

                                // Queued entries are restarted only when auto download is on, and
                                // never for live streams or items that cannot be downloaded.
                                if (restartQueued && (status == CacheItem.CacheItemState.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        owner.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheItemState.PLAYING)
                                        || (status == CacheItem.CacheItemState.STREAMING)) {
                                    if (!(isCurrentPlaylist && isPlayingItem)) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The item the service is on gets STREAMING or PLAYING while playing,
                            // or PAUSED while paused; a stopped service leaves its status as is.
                            if (isCurrentPlaylist) {
                                if (isPlayingItem) {
                                    if (owner.audioService.isPlaying()) {
                                        if (owner.audioService.isStreaming()) {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
                                        } else {
                                            owner.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
                                        }
                                        result = true;
                                    } else if (owner.audioService.isPaused()) {
                                        owner.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    result = false;

                    int count = owner.playlist.size();

                    for (int index = 0; index < count; ++index) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = owner.playlist.getItem(index);
                        if (item != null) {
                            String uri = item.uri;

                            if (owner.cacheService.contains(uri)
                                    && owner.cacheService.getItem(uri).completed
                                    && !(cacheEnabled && owner.fileExists(uri))) {
                                owner.cacheService.setCompleted(uri, false);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                if (owner.playlist != null) {
                    if (owner.cacheService != null) {
                    }
                }

                // No playlist or no cache service means nothing to sync.
                result = false;
            }

            return result;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Every path of doInBackground returns a boxed boolean, so this cast holds.
            boolean modified = (Boolean) result;

            // A cancelled task leaves the list alone, and an unchanged pass skips the redraw.
            if (!isCancelled()) {
                if (modified) {
                    // Notify adapter
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing lifespan as the
     * maximum age in milliseconds; the answer comes back as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     */
    private void loadPlaylist(long lifespan) {
        Intent i = new Intent(
                "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.LOAD",
                null,
                this,
                Audio253200_PlaylistManager.class
        );
        i.putExtra(
            "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
                Audio253200_PLAYLIST_FILENAME
        );
        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS",
                lifespan
        );
        this.startService(i);
    }

    /**
     * Entry point for finished lookups and for the no-lookup paths in onPrepareDialog. The pending
     * fields are cleared at once, and the dialog work is posted to the handler so it runs on the
     * UI thread whatever thread called in.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // builds it afresh and runs onPrepareDialog again.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String newline = System.getProperty("line.separator");

                    // TrackInfo.empty() is compared by reference, so only that shared instance
                    // counts as no stream data.
                    if ((info == null) || (info == TrackInfo.empty())) {
                        // If no shoutcast metadata was found, then use only the info from the playlist
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // If shoutcast metadata was found, append it to the title from the playlist
                        if (info.getStreamTitle().length() > 0) {
                            // Two line separators put the stream title in its own paragraph under
                            // the playlist title.
                            trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status reads as online; then come current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast =
                                ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections for every lookup result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A fresh dialog starts at the top; only a restored dialog uses a saved scroll
                    // offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the view only when it is true.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps the current drawable and tints it fully; SEQUENTIAL and anything else set the
     * shuffle drawable and tint it dim.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode){
                case SHUFFLE:
                    shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, persists it and
     * shows the message if there is one. The service list is reshuffled only when it has a
     * different order from ours or we have no playlist, so a shared instance that was just
     * shuffled is not shuffled a second time.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                // Stored by enum name so getPlaylistMode can turn it back with valueOf.
                prefsedit.putString("PLAYLIST_MODE", mode.name());
                prefsedit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one drawable in full colour, ALL_TRACKS the plain repeat drawable
     * in full colour, and OFF or anything else the plain drawable dimmed.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (mode){
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    // This SRC_IN filter replaces the one set on the previous line, so the icon
                    // ends up in iconColor.
                    repeatIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on the playlist separately, since the two can be
     * different objects, then updates the icon, persists the mode name and shows the message if
     * there is one.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_FILE,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsedit = prefs.edit();
            if (prefsedit != null) {
                prefsedit.putString("REPEAT_MODE", mode.name());
                prefsedit.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one click listener, so callers must switch on the button id; the cancel
     * listener covers back and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener action, DialogInterface.OnCancelListener cancelled) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, action)
                .setNegativeButton(android.R.string.cancel, action)
                .setOnCancelListener(cancelled)
                .create()
                .show();
    }

    /**
     * Pause is shown, and play hidden, only when playing is true and the service is on this
     * playlist; in every other case play is shown. The buttons are looked up lazily because the
     * control views may not be cached yet.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Null gives false. Any other uri is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Stores the pending request, then offers to open the system write-settings screen for this
     * package; onActivityResult picks up the result and continues with ensureStoragePermission.
     * Refusing or cancelling clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int position) {
        pendingPermissionType = type;
        pendingPermissionTrack = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app734194"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Hands a newly loaded playlist to the service. When the service holds a list that differs
     * from ours and is not the same playlist as the new one, nothing changes. Otherwise the new
     * list keeps the service's track selected, takes the service's playback state and is set on
     * the service.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // prepareComparison runs before equals and before isSamePlaylist; the comparisons
                // in this method rely on that order.
                Playlist.prepareComparison();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the track the service is on selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service index is kept only if the item there is still the service's
                    // current item. Example: index 3 now holds another item while the current item
                    // sits at 5 in the new list, so index becomes 5; lookup by item falls back to
                    // lookup by uri.
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index of -1 or one out of range leaves the new playlist's own selection
                    // in place.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queuing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means no swatch colour, so the full tint comes from the toolbar theme's text colour; the
     * dim tint is always derived from the theme when one exists. Shuffle and repeat are tinted dim
     * here, which is why onToolbarSwatchReady calls updateModeIndicators afterwards.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        // Call setTextColor for TextViews and setColorFilter for ImageViews
        if (toolbarTextColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        } else {
            iconColor = toolbarTextColor;
        }

        iconColorDim = iconColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            iconColorDim = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(iconColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(iconColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(iconColor);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-live item and
     * telephony for ringtones, showing a toast for each failure; when all pass it starts
     * SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int track, int type) {
        // Setting a sound requires external storage.

        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
                AudioItem item = null;

                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra(
                                "com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM",
                                item
                        );
                        intent.putExtra(
                                "com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder
                        );
                        intent.putExtra(
                                "com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE",
                                type
                        );
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Selects the position in the playlist, then, when the adapter has an item there and the
     * service is set, gives the service this playlist and asks it to play that index. Without a
     * connected service nothing is started; callers that need a deferred start use
     * playFirstTrackWhenReady.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null) {
            item = adapter.getItem(position);
        }

        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioService.setAutoResume(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", position);
                startService(intent);

                // Clearing the cached title view makes updateSeekBar reload the now-playing title,
                // since it sets the title only when titleView is null.
                titleView = null;

                // Binds if no connection exists yet; otherwise the seek bar is refreshed straight
                // away.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Only the ringtone, notification and alarm types are accepted; any other value throws, and
     * every caller here passes one of those three.
     */
    private String getSoundTypeName(int type) {
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return typeName;
    }

    /**
     * statusText is stored before the view is touched, so the text survives even when the title
     * view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Starts the playlist manager expanding the playlist from the resource arrays. A playlist
     * built with the current id, modes and activity class is handed to the manager first, and the
     * answer arrives as PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, which also ends the
     * refresh animation begun here.
     */
    private void expandPlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio253200_PlaylistManager.class
        );

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio253200/playlist_734194_540217_253200";
        expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        Audio253200_PlaylistManager.setCurrentPlaylist(expander.build());

        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio253200_track_files
        );
        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio253200_track_titles
        );
        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio253200_track_descriptions
        );
        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio253200_track_types
        );
        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
                Audio253200_PLAYLIST_FILENAME
        );

        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true
        );

        this.startService(i);
        this.startRefreshAnimation();
    }

    /**
     * Creates the list adapter on first use and otherwise swaps the playlist into the existing
     * adapter, scrolls back to the saved row and serves a pending first-track request.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(
                        this,
                        this,
                        this,
                        playlist,
                        R.layout.audio_list_row_audio253200
                ));
            } else {
                AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Restore position of list if needed
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            // listIndex is written by savePosition and defaults to the first row.
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }

            if (playFirstTrackWhenReady && (playlist != null) && (audioService != null)) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // The first track starts only when the service is stopped, or paused on another
                // playlist, so playback already running here is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                playFirstTrackWhenReady = false;
            }
        }
    }

    /**
     * The persisted name wins and defaults to OFF when unset; an unknown stored name makes valueOf
     * throw. The playlist, service and OFF fallbacks apply only when no preferences object is
     * returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode =
                    Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
                    );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs =
                this.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (prefs != null) {
            mode =
                    Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
                    );
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible, together with the
     * playlist's playback state and current index.
     */
    private void savePosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null) {
                    edit.putInt("listIndex", position);

                    if (playlist != null) {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    edit.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // Whether the service is playing this activity's playlist
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the permission is granted at install, so writing is assumed possible.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * The time text is forced visible after stopping so blinking never leaves it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A null telephony manager counts as having telephony; only a PHONE_TYPE_NONE device is
     * treated as without it.
     */
    private boolean hasTelephony() {
        TelephonyManager telephony = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return (telephony == null) || (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it records the
     * request so onCreateOptionsMenu can start it later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Looks the seek bar up again on every call. With the service on this playlist it enables the
     * bar, sets max and position from the service when prepared, reloads the title only if
     * titleView was cleared, starts the one-second updater while playing and installs the drag
     * listener; otherwise the bar is disabled.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    // -1 means the service has no position yet; the bar and text then show 0 and
                    // 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.format(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Run every second and update the seek bar and current time text.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service is on this playlist;
                        // the time text follows the drag either way.
                        if (fromUser && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }

                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    private void savePlaylist() {
        Intent i = new Intent(
                "com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.action.SAVE",
                null,
                this,
                Audio253200_PlaylistManager.class
        );
        i.putExtra(
                "com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
                Audio253200_PLAYLIST_FILENAME
        );

        Audio253200_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(i);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.startBlinking();
        }
    }

    /**
     * Redraws both indicators from the persisted modes, so they show what the next service
     * playlist will receive.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Negative positions from the adapter are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);

            String event = getEventName();
            String activity = getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry uses the position as its item id so onContextItemSelected knows the row. A
     * missing item gets a generic header and no track info entry, while the sound and share
     * entries still depend only on their flags and telephony.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);

                    menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed && hasTelephony()) {
                    menu.add(RINGTONE_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationAllowed) {
                    menu.add(NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmAllowed) {
                    menu.add(ALARM_SOUND_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed) {
                    menu.add(SHARE_AUDIO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio253200_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this
                .getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returning from the write-settings screen resumes the pending request with the storage check
     * only when writing is now allowed and both pending values are set; a refusal clears them.
     * super still runs for every request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode ==  REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1)) {
                    ensureStoragePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes control-bar taps by view id. Play gives the service this playlist and plays its
     * current index, 0 when there is no playlist; pause and stop send service actions. Previous
     * and next go to the service when it is on this playlist, or else only move the local
     * selection and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }

                    intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                }

                return;
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                return;
            } else if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                return;
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL
                // counts as on.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();

                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
                // own message.
                switch (mode){
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }

                return;
            }

            return;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean rc = true;
        // The item id carries the track position, because onCreateTrackContextMenu passes the position
        // as the item id. The group id selects the action. A position of -1 goes straight to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            switch (item.getGroupId()) {
                // The three sound entries follow one chain: without write-settings permission the
                // settings screen is offered first, then storage permission is checked, then
                // setAsSound runs; the numbers 1, 2 and 3 travel as pending type and permission
                // request code.
                case RINGTONE_CONTEXT_MENU_GROUP_ID:
                    if (ringtoneAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(1, position);
                        } else {
                            this.requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;

                case NOTIFICATION_SOUND_CONTEXT_MENU_GROUP_ID:
                    if (notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(2, position);
                        } else {
                            this.requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;

                case ALARM_SOUND_CONTEXT_MENU_GROUP_ID:
                    if (alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.ensureStoragePermission(3, position);
                        } else {
                            this.requestWriteSettingsPermission(3, position);
                        }
                    }

                    break;

                // Shares the row's own now-playing text, falling back to a line naming the app
                // when the item yields no text.
                case SHARE_AUDIO_CONTEXT_MENU_GROUP_ID:
                    Intent intent = null;
                    if (shareAllowed) {
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(position);
                            if (current != null) {
                                String text = buildNowPlayingText(current);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Setting pendingItem before showDialog matters because onPrepareDialog reads it
                // to start the lookup.
                case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            pendingItem = item1;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Live streams and non-downloadable items are skipped. With the cache service
                // bound the download is asked for directly; otherwise an intent starts the cache
                // service with the uri and AUTOPLAY true.
                case CACHE_DOWNLOAD_PLAY_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);

                        if (item1 != null ) {
                            boolean enqueued = false;

                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri, false, true);
                                    } else {
                                        Intent i = new Intent(
                                                "com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", item1.uri);
                                        i.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", true);
                                        startService(i);
                                    }

                                    enqueued = true;
                                }
                            }

                            if (enqueued) {
                                String event = getEventName();
                                String activity = getActivityTitleForAnalytics();
                            }
                        }
                    }

                    break;

                // Same as the download-and-play entry but with autoplay off.
                case CACHE_DOWNLOAD_NOPLAY_CONTEXT_MENU_GROUP_ID:
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (item1.isDownloadable()) {
                                if (!item1.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(item1.uri, false, false);
                                    } else {
                                        Intent i = new Intent(
                                                "com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class
                                        );
                                        i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", item1.uri);
                                        i.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
                                        startService(i);
                                    }
                                }
                            }
                        }
                    }

                    break;

                // Cancelling works only through a bound cache service; without one the selection
                // does nothing.
                case CACHE_CANCEL_CONTEXT_MENU_GROUP_ID:
                    if ((playlist != null) && (cacheService != null)) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }

                    break;

                // Both go-to entries just play the row.
                case GOTO_FILE_CONTEXT_MENU_GROUP_ID: {
                    playTrack(position);
                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    break;
                }

                case GOTO_ARTIST_CONTEXT_MENU_GROUP_ID: {
                    playTrack(position);
                    String event = getEventName();
                    String activity = getActivityTitleForAnalytics();
                    break;
                }

                // Force stop and force pause act only when the service is on this playlist and the
                // row is its current track; other rows are ignored.
                case FORCE_STOP_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                            if (same && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);

                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                            }
                        }
                    }

                    break;

                case FORCE_PAUSE_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                            if (same && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);

                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                            }
                        }
                    }

                    break;

                // On the current track of the service's playlist the service seeks to 0 and the
                // saved cache progress is reset; on any other row only the cache progress is
                // reset, which needs the cache service. The list is redrawn only if something
                // changed.
                case RESTART_TRACK_CONTEXT_MENU_GROUP_ID:
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean same = playlist.isSamePlaylist(audioService.getPlaylist());

                            boolean doUpdate = false;
                            if (same && playlist.isCurrentIndex(position)) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                doUpdate = true;

                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(position), 0);
                                }

                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(position), 0);
                                doUpdate = true;

                            }

                            if (doUpdate) {
                                // Notify adapter
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }

                    break;

                // Deletes through the bound cache service, or starts it with a DELETE intent for
                // the uri when not bound.
                case DELETE_FROM_CACHE_CONTEXT_MENU_GROUP_ID:
                    if ((playlist != null)) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedItem(item1.uri);
                            } else {
                                Intent i = new Intent(
                                        "com.mivorio.dev540217.app734194.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class
                                );
                                i.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", item1.uri);
                                startService(i);
                            }
                        }
                    }

                    break;
                default:
                    rc = super.onContextItemSelected(item);
                    break;
            }
            return rc;
        } else {
            rc = super.onContextItemSelected(item);
        }

        return rc;
    }

    /**
     * Builds the control bar and list, restores dialog and refresh state, then picks the playlist
     * source. When the manager is not already loading, an expandable list is requested with
     * loadPlaylist and any other list is built from resources and shown at once; when it is
     * loading, only the refresh state is set up and the broadcast fills the list later.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio253200_activity_title);

        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps the id its own root declares.
            musicControlsViewStub.setInflatedId(ViewStub.NO_ID);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // recyclerView is used without a null check here and in later methods, so the layout must
        // contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getAppNameId(this);
        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A pending lookup or an open info dialog both count as restoring, which changes the
            // lifespan passed to loadPlaylist below.
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        } else {
            restoringTrackInfo = false;
        }

        playFirstTrackWhenReady = false;

        if (!Audio253200_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio253200_track_types,
                    R.array.Audio253200_track_files
            );

            if (playlistExpandable) {
                refreshVisible = true;

                // One day in milliseconds: 1000 x 60 x 60 x 24 = 86,400,000; a lifespan of 0 is
                // passed instead while the track info dialog is being restored.
                long lifespan = 1000L * 60 * 60 * 24;
                if (showingTrackInfo || restoringTrackInfo) {
                    lifespan = 0;
                }

                loadPlaylist(lifespan);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio253200/playlist_734194_540217_253200";
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio253200_track_files,
                        R.array.Audio253200_track_titles,
                        R.array.Audio253200_track_descriptions,
                        R.array.Audio253200_track_types
                );
                loaded.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = this.getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start expandability is read from resources; after recreation the restored
            // flag is kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio253200_track_types,
                        R.array.Audio253200_track_files
                );
                refreshVisible = playlistExpandable;
            }

            if (Audio253200_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAds(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady supplies swatch colours.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset; OK and cancel both clear showingTrackInfo.
     * Cancelling the progress dialog cancels a running lookup and removes the dialog so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                @Override
                                public final void onClick(DialogInterface dialog, int which) {
                                    Audio253200.this.showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    Audio253200.this.showingTrackInfo = false;
                                }
                            }
                        )
                        .create()
                ;

                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                if (Audio253200.this.metadataTask != null) {
                                    Audio253200.this.metadataTask.cancel(true);
                                    Audio253200.this.metadataTask = null;
                                    Audio253200.this.pendingItem = null;
                                    Audio253200.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share item is pinned as an action or removed, and refresh is kept only when
     * refreshVisible; a refresh animation asked for before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (refreshVisible) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels any running lookup and drops the service reference so no callback after destruction
     * acts on the service.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingItem = null;

        audioService = null;

    }

    /**
     * Options menu handler; items that return false also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean rc;

        switch (item.getItemId()) {
            case R.id.share:
                String text = "";

                // Share prefers the service's now-playing text when the service is prepared,
                // skipping the no_track placeholder and adding the uri for web items; otherwise it
                // uses the playlist's current item. Empty text falls back to a line naming the
                // app.
                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();

                    if ((title != null) && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null) {
                        if (currentItem.isWebUrl()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) { // current track
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                rc = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                rc = true;
                break;

            // Shuffle items return false, so super.onOptionsItemSelected also receives them after
            // the mode is set.
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                rc = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                rc = false;
                break;

            // Repeat items change the mode only when a playlist exists; without one they fall
            // through to super.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    rc = true;
                } else {
                    rc = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                rc = true;
                break;

            // The scroll position is saved before expanding so refreshPlaylistView can restore it
            // when the expanded list arrives.
            case R.id.refresh:
                savePosition();

                expandPlaylist();

                String event = getEventName();
                String activity = getActivityTitleForAnalytics();
                rc = true;
                break;

            default:
                rc = false;
                break;
        }

        return rc || super.onOptionsItemSelected(item);
    }

    /**
     * Saves list position and playback state each time the activity leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePosition();
        configurationChanging = false;
    }

    /**
     * Fills the info dialog from the stored fields, or starts the lookup when the progress dialog
     * appears. Each section (artist, album, year, stream data, description) shows its heading,
     * separator line and text only when its text is non-empty and otherwise hides all three.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo) {
                if (trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title.setText(trackInfoTitle);
                        } else {
                            // An empty title shows the track_has_no_title string instead.
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // The scroll is posted so it runs after layout, when the
                                // description's height is known.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }

                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The lookup type depends on the item: live streams ask the stream for metadata,
            // assets read their file descriptor, and anything else is read as a file. Every branch
            // ends in showTrackInfo, directly or through its listener.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Live streams are queried for stream metadata unless the uri equals
                    // lastBadUrl. That uri, or a null uri, shows only the playlist fields.
                    if (isNewUrl(item.uri)) {
                        pendingItem = item;
                        AudioLoader loader = new AudioLoader(new Audio253200_TrackDownloadListener(this, item));
                        metadataTask = loader;
                        loader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio253200_TrackInfoLoadedListener(this, item));
                        metadataTask = assetTask;

                        // Before the playlist has loaded, the folder is unknown: the task waits
                        // unstarted, and the playlist's arrival shows this dialog again.
                        if (playlist == null) {
                            return;
                        }

                        try {
                            String file = item.uri;
                            String folder = playlist.folder;

                            // A non-empty folder is prefixed, so folder "music" and uri "a.mp3"
                            // open "music/a.mp3" from the assets.
                            if (folder != null && !"".equals(folder)) {
                                file = folder + "/" + file;
                            }

                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, TrackInfo.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        FileTrackInfoTask fileTask = new FileTrackInfoTask(new Audio253200_TrackInfoLoadedListener(this, item));
                        metadataTask = fileTask;
                        fileTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing to look up, the progress dialog is removed with the toast that track
                // info can't be had. The removal is posted so it runs after this prepare call has
                // returned.
                if (handler != null) {
                    handler.post(new Audio253200_TrackInfoErrorTask(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the persisted modes; any shuffle mode other than
     * SEQUENTIAL checks the on entry, and an unmatched repeat mode checks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getPlaylistMode();

                int itemId;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                } else {
                    itemId = R.id.shuffle_mode_on;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;

                Playlist.RepeatMode mode = getRepeatMode();

                switch (mode){
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem subItem = subMenu.findItem(itemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the types passed by ensureStoragePermission; each calls
     * setAsSound for the stored track only when the first result is granted. Other codes go to
     * super, and the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * On return to an expandable list, ads refresh and the playlist is brought up to date: a list
     * last expanded is expanded again, a saved one is reloaded with the one-day age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio253200_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60 * 60 * 24);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Every key here is read back in onCreate; the scroll offset is stored only while the info
     * dialog is open and its scroll view is found.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the service with the START action unless bound or binding, registers each receiver
     * only if not already registered, then refreshes the seek bar for whatever the service is
     * doing now.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null, this, AudioService.class);

            intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter playerStateFilter = new IntentFilter("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
            playerStateFilter.addAction("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playerStateFilter.addAction("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED");
            playerStateFilter.addAction("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED");
            playerStateFilter.addAction("com.mivorio.dev540217.app734194.broadcast.ERROR");

            playerStateFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                this.registerReceiver(audioServiceReceiver, playerStateFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter ringtoneSetFilter =
                    new IntentFilter("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET");
            ringtoneSetFilter.addAction("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR");
            ringtoneSetFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                this.registerReceiver(ringtoneReceiver, ringtoneSetFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistManagerFilter =
                    new IntentFilter("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                this.registerReceiver(playlistReceiver, playlistManagerFilter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is busy saving or expanding, cancels the
     * cache sync, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio253200_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is keyed on serviceBinding, which stays true from the bind call onward, so a
        // bind still pending is also released.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            this.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * -1 means no swatch colour, so the control bar keeps its background. Mode indicators are
     * redrawn after applyToolbarColors because that call tints both of them dim.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
        updateModeIndicators();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Recognises the ringtone service's success and error broadcasts without changing the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager. Loaded or expanded playlists replace the field, take the
     * persisted modes, go through applyPlaylist and refresh the list; a load that found nothing
     * starts an expansion; an expansion error stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the service gets the new list only if it
                // exists and holds no playlist or the same playlist as the old field.
                boolean applyLivePlaylist = true;

                // Only hand the playlist to the service when it is not playing a different one
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    applyLivePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newAudioPlaylist = Audio253200_PlaylistManager.getCurrentPlaylist();

                if (newAudioPlaylist != null) {
                    playlist = newAudioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // A track info lookup that waited for the playlist starts now.
                    if ((metadataTask instanceof AssetTrackInfoTask) && (((AssetTrackInfoTask) metadataTask).getStatus() == AsyncTask.Status.PENDING)) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                    updateModeIndicators();

                    // A loaded playlist is saved again straight away; the expanded branch below
                    // does not save.
                    savePlaylist();

                    if (applyLivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyLivePlaylist = true;

                if ((audioService == null)
                        || ((audioService.getPlaylist() != null) && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    applyLivePlaylist = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist newAudioPlaylist = Audio253200_PlaylistManager.getCurrentPlaylist();
                if (newAudioPlaylist != null) {
                    playlist = newAudioPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    applyPlaylist(playlist);
                    refreshPlaylistView();
                    // A track info lookup that waited for the playlist starts now.
                    if ((metadataTask instanceof AssetTrackInfoTask) && (((AssetTrackInfoTask) metadataTask).getStatus() == AsyncTask.Status.PENDING)) {
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }

                    updateModeIndicators();

                    if (applyLivePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev540217.app734194.Audio253200.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // The status extra must be a PlaylistStatus name, since valueOf throws for
                    // anything else.
                    PlaylistStatus errorStatus = PlaylistStatus.valueOf(status);
                    switch (errorStatus){
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this activity's playlist. State changes
     * set buttons, blinking, progress and title, then redraw the list; position changes move the
     * seek bar; text changes set the title; errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
                    // The state extra must be a PlaybackState name; valueOf throws for anything
                    // else.
                    AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                    switch (playbackState){
                        case Stopped:
                            resetProgress();
                            updatePlayPauseButtons(false);
                            stopBlinking();

                            // On stop the title is blanked, unless it is the no_track placeholder,
                            // which is left as it is.
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;
                        case Paused:
                            updatePlayPauseButtons(false);
                            startBlinking();
                            break;
                        case Playing:
                            updateSeekBar();

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            break;
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);
                            stopBlinking();
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        default:
                            break;
                    }

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");

                    String title = nowPlayingText;

                    // Empty text shows no_track. While stopped, a title other than no_track is
                    // blanked instead of showing the new text.
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }

                    setTrackTitle(title);
                } else if ("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev540217.app734194.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }
}
