/*
 * An Android screen that lists an audio playlist, plays it through a bound AudioService, and shows
 * the seek bar, times, play and pause buttons, shuffle and repeat indicators, share actions and a
 * track info dialog. In onCreate the playlist is either built straight from four resource arrays
 * or, when those arrays can be expanded, requested from the Audio253202_PlaylistManager service.
 * The manager's result comes back as a broadcast to PlaylistManagerReceiver and is taken through
 * adoptManagerPlaylist and applyPlaylist. onStart binds the player and registers both receivers,
 * and onStop undoes this and saves the playlist. The screen's playlist field may be the very
 * object the service holds, so index and state changes on either side are seen by both.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * An audio screen in the shape of Audio253200: its playlist in a list, played through
 * AudioService, kept by Audio253202_PlaylistManager, with track info through its own helpers.
 * Only the track info and share entries are on its context menu; the sound-setting entries and
 * the cache entries stay off, as they do on Audio253200.
 */
public class Audio253202 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.TrackContextMenuListener {

    /**
     * Group ids for the track context menu. onCreateTrackContextMenu puts the track position in
     * the item id, so the group id alone tells onContextItemSelected which action was chosen.
     */
    private static final int SHARE_AUDIO_CONTEXT_MENU_GROUP_ID = 4;
    private static final int TRACK_INFO_CONTEXT_MENU_GROUP_ID = 6;

    /**
     * The helpers remove and show these dialogs by number.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Preparing this dialog starts the lookup for pendingItem (see onPrepareDialog), so showing it
     * again restarts a lookup that is still waiting.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Sent as the FILENAME extra by managerIntent on every manager request, so load, expand and
     * save all name this one file.
     */
    protected static final String Audio253202_PLAYLIST_FILENAME = "Audio253202_playlist.json";
    /**
     * Given to every playlist this screen builds, whether from resources in onCreate or in
     * expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Audio253202/playlist_734194_540217_253202";

    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000. It is sent as MAX_AGE_MILLISECS
     * on ordinary loads; onCreate sends 0 instead when it is restoring track info.
     */
    private static final long PLAYLIST_LIFESPAN = 1000L * 60 * 60 * 24;

    /**
     * Manager intents use MANAGER + "action." + name and its broadcasts use MANAGER + "broadcast."
     * + name. Extras use the separate MANAGER_EXTRA prefix, which has no screen name in it.
     */
    private static final String MANAGER = "com.mivorio.dev540217.app734194.Audio253202.PlaylistManager.";
    private static final String MANAGER_EXTRA = "com.mivorio.dev540217.app734194.PlaylistManager.extra.";
    /**
     * Prefix for AudioService names, e.g. PLAYER + "extra.TRACK_INDEX" or PLAYER +
     * "broadcast.STATE_CHANGED".
     */
    private static final String PLAYER = "com.mivorio.dev540217.app734194.";

    /**
     * Shuffle and repeat choices are shared by all audio screens through this file.
     */
    protected static final String PREFERENCES_FILE = "com.mivorio.dev540217.app734194.AudioActivity";

    /**
     * Static, so one checker serves every instance of this screen; isParentReachable asks it about
     * the "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Stays -1 until onCreate reads the application label id; the share fallback uses it for the
     * app's name.
     */
    private int appNameId = -1;
    /**
     * Created once, on the first showToast call, and reused, so each new mode message replaces the
     * text of the same toast.
     */
    private Toast toast = null;

    /**
     * Colour for active icons and the control texts. Both defaults are white with alpha 0xDF;
     * applyToolbarColors replaces them from the toolbar or theme.
     */
    private int iconColor = 0xDFFFFFFF;
    /**
     * Colour for inactive mode icons: shuffle when sequential, repeat when OFF.
     */
    private int iconColorDim = 0xDFFFFFFF;

    /**
     * Inflated anew each time onCreateDialog builds the info dialog, and null before that.
     * onPrepareDialog, showSection and onSaveInstanceState all read the dialog's views through it.
     */
    private View trackInfoView;
    /**
     * Read from the ScrollView in onSaveInstanceState and posted back onto it in onPrepareDialog,
     * so the info dialog keeps its scroll across recreation.
     */
    int trackInfoScrollY;
    /**
     * True from onStreamInfoLoaded until OK or cancel closes the dialog. onPrepareDialog fills the
     * dialog only while this is true, and it is saved in instance state.
     */
    boolean showingTrackInfo;
    /**
     * These trackInfo strings are the info dialog's contents. They are set when a lookup ends and
     * saved to the bundle, so a recreated screen can show the same dialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched. The context menu sets it, onPrepareDialog reads it,
     * and it is parcelled into instance state until clearTrackInfoLookup drops it.
     */
    AudioItem pendingItem;
    /**
     * The running lookup (an AudioLoader, AssetTrackInfoTask or FileTrackInfoTask). It is held so
     * the progress dialog's cancel and onDestroy can cancel it.
     */
    Loadable metadataTask;
    /**
     * Volatile, so a write made on another thread is seen by the main thread. isNewUrl compares
     * against it, and it is saved under "LastBad7Html".
     */
    volatile String lastBadUrl;
    /**
     * Whether the track arrays can be expanded by the manager. It decides the load path in
     * onCreate, the refresh action, saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Null until the options menu is built, and null again when refresh is removed from the menu.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh animation asked for before the menu item existed. onCreateOptionsMenu
     * starts it once the item is there.
     */
    private boolean refreshAnimating;
    /**
     * Whether the refresh menu item is kept; set for expandable playlists.
     */
    private boolean refreshVisible;

    /**
     * Null until a playlist is built or adopted. After onServiceConnected or applyPlaylist it may
     * be the same instance as audioService.getPlaylist().
     */
    private Playlist playlist;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with no_track by the receivers.
     */
    private String statusText;

    /**
     * Both receivers are non-null only between onStart and onStop, so each is registered at most
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Flipped on each blink tick; it says whether the next tick shows or hides the current time.
     */
    private boolean blinkOn = false;
    /**
     * Created while the activity is being built, so it posts onto that thread's looper. Lookup
     * results use it to reach the main thread.
     */
    private final Handler handler = new Handler();

    /**
     * The time, seek bar and title views are looked up lazily. onStop and playTrack null some of
     * them to force a fresh lookup.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Set once bindService has been called; onStop unbinds only when this is true. serviceBound
     * becomes true only when the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it may still
     * point at the service after a disconnect.
     */
    private AudioService audioService;

    /**
     * Handles the bind to AudioService: it stores the service, syncs the seek bar and blink state,
     * and makes the screen and service agree on one playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder holds a reference to the running AudioService
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // Marks the bind complete; onStart checks this with serviceBinding to avoid binding
            // twice.
            serviceBound = true;

            // Needs audioService, so it runs after the field is set; it enables the bar only if
            // the service plays this playlist.
            updateSeekBar();

            // A paused player of this playlist is shown by blinking the current time.
            if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // If the service already holds a non-empty copy of this playlist, the screen
                // adopts the service's instance so both share the current index and state. If the
                // service holds a different playlist, nothing is replaced.
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Resetting retryCount and turning auto resume off happen on both
                        // branches, whenever the screen hands over or adopts a playlist.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so it takes this one without resuming on
                    // its own.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
            }

            // The indicators are read from the shared preferences, not from the service.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Each run the BlinkController makes flips the current time's visibility. Nothing happens
     * while the view has not been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position and reposts itself one second later while the service is playing.
     * The chain ends once playback stops or the service or seek bar is null.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            if ((audioService != null) && (seekBar != null)) {
                showPosition(audioService.getCurrentPosition());

                if (audioService.isPlaying()) {
                    // Run again in one second if updating current time.
                    seekBar.postDelayed(seekUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. A blank title gives the uri alone, or "" when the uri is
     * null too. Otherwise it gives the title followed by the non-empty artist, album and year in
     * brackets. Example: title "Song", artist "A", album null, year "1999" gives "Song (A, 1999)";
     * a web uri is then appended after a space.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            if ((item.title == null) || (item.title.length() == 0)) {
                if (item.uri != null) {
                    text = item.uri;
                }
            } else {
                String parts = "";
                for (String part : new String[]{item.artist, item.album, item.year}) {
                    if ((part != null) && (part.length() > 0)) {
                        // Joins the parts with ", ", so the first part has no separator before it.
                        parts = (parts.length() > 0) ? parts + ", " + part : part;
                    }
                }

                text = item.title;
                if (parts.length() > 0) {
                    text = text + " (" + parts + ")";
                }
                if (item.isWebUrl()) {
                    text = text + " " + item.uri;
                }
            }
        }

        // The text is placed into the listening_to format string, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * An intent for the playlist manager, naming this screen's playlist file.
     */
    private Intent managerIntent(String action, Context context) {
        // Example: action "LOAD" gives MANAGER + "action.LOAD", addressed explicitly to
        // Audio253202_PlaylistManager.
        Intent intent = new Intent(MANAGER + "action." + action, null, context, Audio253202_PlaylistManager.class);
        intent.putExtra(MANAGER_EXTRA + "FILENAME", Audio253202_PLAYLIST_FILENAME);
        return intent;
    }

    private void loadPlaylist(long lifespan) {
        Intent intent = managerIntent("LOAD", this);
        // The age limit goes with the load request; onCreate passes 0 while restoring track info
        // and PLAYLIST_LIFESPAN otherwise.
        intent.putExtra(MANAGER_EXTRA + "MAX_AGE_MILLISECS", lifespan);
        this.startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent, unlike the load and save requests.
        Intent intent = managerIntent("EXPAND", getApplicationContext());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = this.getClass().getName();
        // The built playlist is handed to the manager through a static setter before the intent is
        // sent, so the manager finds it when the EXPAND request arrives.
        Audio253202_PlaylistManager.setCurrentPlaylist(expander.build());

        // The manager gets the same four resource arrays that onCreate reads when it builds the
        // list directly.
        intent.putExtra(MANAGER_EXTRA + "FILES_RES_ID", R.array.Audio253202_track_files);
        intent.putExtra(MANAGER_EXTRA + "TITLES_RES_ID", R.array.Audio253202_track_titles);
        intent.putExtra(MANAGER_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio253202_track_descriptions);
        intent.putExtra(MANAGER_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio253202_track_types);
        intent.putExtra(MANAGER_EXTRA + "SAVE_AFTER_EXPANDING", true);

        this.startService(intent);
        // The refresh spinner runs until PLAYLIST_EXPANDED, or an ERROR broadcast with status
        // ERROR_EXPANDING, stops it.
        this.startRefreshAnimation();
    }

    private void savePlaylist() {
        // Like expand, save passes the playlist through the static setter, and the intent carries
        // only the file name.
        Audio253202_PlaylistManager.setCurrentPlaylist(playlist);

        this.startService(managerIntent("SAVE", this));
    }

    /**
     * The stream lookup's result, from Audio253202_TrackDownloadListener. Callbacks may arrive off
     * the main thread, so the dialog work is posted to the handler.
     */
    void onStreamInfoLoaded(final AudioItem item, final TrackInfo info) {
        // Cleared first, so the finished task is no longer cancelled by the progress dialog or
        // onDestroy, and pendingItem is no longer saved.
        clearTrackInfoLookup();

        handler.post(new Runnable() {
            @Override
            public final void run() {
                // Removed rather than dismissed, so the next showDialog builds a fresh progress
                // dialog.
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                String newline = System.getProperty("line.separator");

                // TrackInfo.empty() is compared by reference, so only that shared instance
                // counts as no stream data.
                if ((info == null) || (info == TrackInfo.empty())) {
                    // If no shoutcast metadata was found, then use only the info from the playlist
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                } else {
                    trackInfoTitle = item.title;
                    if (info.getStreamTitle().length() > 0) {
                        // With a stream title the heading becomes the playlist title, a blank
                        // line, then the stream title.
                        trackInfoTitle = item.title + newline + newline + info.getStreamTitle();
                    }

                    // Five lines: online when status is non-zero and offline otherwise, then
                    // current and unique listeners, peak listeners, max listeners and bitrate.
                    trackInfoShoutcast =
                            ((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + newline +
                                    getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline +
                                    getString(R.string.metadata_peak_listeners, info.peakListeners) + newline +
                                    getString(R.string.metadata_max_listeners, info.maxListeners) + newline +
                                    getString(R.string.metadata_bitrate, info.bitrate);
                }

                // Streams give no artist, album or year, so those three dialog sections are hidden
                // by showSection.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description always comes from the playlist item, with or without stream
                // data.
                trackInfoDescription = item.description;

                resetTrackInfoScroll();
                showingTrackInfo = true;
                // onPrepareDialog fills the dialog from the fields just set, because
                // showingTrackInfo is now true.
                showDialog(DIALOG_TRACK_INFO);
            }
        });
    }

    /**
     * Drops the finished lookup, so the progress dialog's task and track are no longer saved or
     * cancelled.
     */
    void clearTrackInfoLookup() {
        // After this, a recreated screen has nothing to resume, since pendingItem is saved only
        // when it is non-null.
        metadataTask = null;
        pendingItem = null;
    }

    /**
     * Nothing is built ahead of showDialog: onCreateDialog creates the info dialog and
     * onPrepareDialog fills it from the trackInfo fields.
     */
    void createTransientDialog() {
    }

    /**
     * The info dialog opens scrolled to its top.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * In SHUFFLE the current drawable is only tinted with the full colour. Otherwise the shuffle
     * drawable is set again and dimmed.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                shuffleIcon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            } else {
                shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIcon.setColorFilter(iconColorDim, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // ONE_TRACK uses the repeat-one icon; OFF and ALL_TRACKS share the plain repeat icon
            // and differ only in tint.
            int icon = (mode == Playlist.RepeatMode.ONE_TRACK) ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp;
            repeatIcon.setImageDrawable(getResources().getDrawable(icon));
            repeatIcon.setColorFilter((mode == Playlist.RepeatMode.OFF) ? iconColorDim : iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both modes come from preferences, so the icons match the stored choice even before a
        // playlist exists.
        updateShuffleIndicator(getPlaylistMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Sets shuffle mode on both the screen's playlist and the service copy, updates the icon,
     * stores the choice and shows an optional toast.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toast) {
        // The screen copy is reshuffled every time SHUFFLE is chosen, even when it was already
        // shuffling.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // With no bound service there is no service copy, and only the screen's playlist changes.
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service copy is reshuffled only when its order differs from the screen's, so a
            // shared instance is not shuffled twice.
            if ((mode == Playlist.ShuffleMode.SHUFFLE) && ((playlist == null) || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);
        // Stored by enum name, e.g. "SHUFFLE", under the key "PLAYLIST_MODE".
        storeMode("PLAYLIST_MODE", mode.name());
        showToast(toast);
    }

    /**
     * Sets repeat on the service through setRepeatMode and on the screen's playlist field
     * directly, then stores it under "REPEAT_MODE".
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);
        storeMode("REPEAT_MODE", mode.name());
        showToast(toast);
    }

    /**
     * Modes are stored by enum name and read back with valueOf, so renaming a constant breaks
     * stored settings.
     */
    private void storeMode(String key, String name) {
        // commit writes synchronously on the calling thread, so a getRepeatMode or getPlaylistMode
        // right after sees the new value.
        getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE).edit().putString(key, name).commit();
    }

    /**
     * With nothing stored, the repeat mode is OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.valueOf(getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * With nothing stored, the shuffle mode is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        return Playlist.ShuffleMode.valueOf(getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE)
                .getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    private void showToast(String message) {
        // Null or empty means no toast; the options menu mode items pass null.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Exactly one of play and pause is shown. Pause appears only while playing this screen's
     * playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service plays another screen's playlist, playing is true, but showPause is
        // false, so play stays visible.
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Null gives false. Any other uri is new unless it equals lastBadUrl.
     */
    private boolean isNewUrl(String url) {
        // Example: lastBadUrl null and url "x" gives true; url equal to lastBadUrl gives false.
        return (url != null) && !url.equals(lastBadUrl);
    }

    /**
     * Hands a fresh playlist to the service while keeping its place. If the service holds no
     * playlist, the new one is given straight over. If the service's playlist differs from the new
     * one but is the same list, the current track is carried over. If it is a different list
     * altogether, the method returns and the service keeps its own.
     */
    private void applyPlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareComparison();
                // Callers pass playlist itself here (adoptManagerPlaylist sets the field first),
                // so this tests the service's copy against the new playlist.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service index is trusted only if its item is the service's current item.
                    // Otherwise the current item is looked up in the new playlist, first as an
                    // item and then by uri. Example: the service is at 3 but plays a track found
                    // at 5 in the new list, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    AudioItem current = audioService.getCurrentItem();
                    if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), current)) {
                        index = -1;
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        }
                    }

                    // An index of -1 (nothing found) leaves the new playlist's own current index
                    // untouched.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes on the service's playback state, so the list shows the
                // same state after the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Takes the playlist the manager has just loaded or expanded. The stored shuffle and repeat
     * choices override whatever modes it carries. False when the manager holds none.
     */
    private boolean adoptManagerPlaylist() {
        // The manager holds the last loaded or expanded playlist in a static field; null means it
        // holds none.
        Playlist newPlaylist = Audio253202_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist == null) {
            return false;
        }

        playlist = newPlaylist;
        playlist.repeatMode = getRepeatMode();
        playlist.shuffleMode = getPlaylistMode();

        applyPlaylist(playlist);
        // The list is shown before the service state is checked, and refreshPlaylistView restores
        // the saved scroll position.
        refreshPlaylistView();
        // A track info lookup that waited for the playlist starts now.
        if ((metadataTask instanceof AssetTrackInfoTask) && (((AssetTrackInfoTask) metadataTask).getStatus() == AsyncTask.Status.PENDING)) {
            // Showing the progress dialog again runs onPrepareDialog, which rebuilds and starts
            // the asset task now that playlist.folder is known.
            showDialog(DIALOG_GETTING_TRACK_INFO);
        }
        updateModeIndicators();
        return true;
    }

    /**
     * A toolbarTextColor of -1 means none was given, so the theme's text colour is used. With no
     * theme either, iconColor keeps its current value. The dim colour is the theme's secondary
     * text colour, or iconColor itself when there is no theme.
     */
    private void applyToolbarColors(int toolbarTextColor) {
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTextColor != -1) {
            iconColor = toolbarTextColor;
        } else if (theme != 0) {
            iconColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
        }

        iconColorDim = iconColor;
        if (theme != 0) {
            iconColorDim = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }

        // Call setColorFilter for ImageViews and setTextColor for TextViews
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next}) {
            // The play, pause, previous and next icons are tinted with the full colour; the mode
            // icons are tinted by updateModeIndicators.
            ImageView icon = (ImageView) findViewById(id);
            if (icon != null) {
                icon.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
            }
        }
        for (int id : new int[]{R.id.track_title, R.id.time_current, R.id.time_total}) {
            TextView text = (TextView) findViewById(id);
            if (text != null) {
                text.setTextColor(iconColor);
            }
        }
        updateModeIndicators();
    }

    /**
     * Moves the list's current index even when no service is bound. Playback starts only when the
     * service is bound and the position holds an item.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        if ((playlist != null) && (audioService != null) && (playlist.getItem(position) != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            // The track index travels in the play intent, so the service starts at the tapped row.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(PLAYER + "extra.TRACK_INDEX", position);
            startService(intent);

            // Nulling titleView makes updateSeekBar look it up again and set the title from the
            // service.
            titleView = null;
            updateSeekBar();
        }
    }

    private void setCurrentTimeText(String text) {
        // Looked up on first use and again after onStop, which does not null this field.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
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
     * A position of -1 means none is known; the bar then stands at 0 and the time reads "0:00".
     */
    private void showPosition(int position) {
        if (seekBar != null) {
            seekBar.setProgress(Math.max(position, 0));
        }
        // The time text uses the raw position, so -1 gives "0:00" instead of a formatted negative
        // time.
        setCurrentTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");
    }

    private void setTrackTitle(String title) {
        statusText = title;

        if (titleView == null) {
            // Looked up again after onStop or playTrack null the field.
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    private void refreshPlaylistView() {
        // The adapter is created once with this screen as track, context menu and click listener;
        // later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253202));
        } else {
            ((AudioListAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
        }

        // Restore position of list if needed
        layoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
    }

    /**
     * Saves the list scroll position in the screen's own preferences, not in PREFERENCES_FILE.
     * No fully visible row, for example an empty list, is stored as 0.
     */
    private void savePosition() {
        int position = Math.max(layoutManager.findFirstCompletelyVisibleItemPosition(), 0);
        // commit writes synchronously, so the refresh that follows in onOptionsItemSelected reads
        // the saved value.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", position).commit();
    }

    private boolean isPlayingCurrentPlaylist() {
        // False when unbound or without a playlist, which disables the seek bar and the
        // play-to-pause swap.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        blinker.startBlinking();
    }

    /**
     * Only when the time view has been looked up; the view is then made visible, so it does not
     * stay hidden after a blink.
     */
    private void stopBlinking() {
        if (currentTimeView != null) {
            blinker.stopBlinking();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With the menu item present the action view expands at once and the pending flag clears.
     * Otherwise the flag asks onCreateOptionsMenu to start the animation later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * The flag is cleared even without a menu item, so a later menu build does not restart the
     * spinner.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    private void updateSeekBar() {
        // The seek bar is looked up again on each call, because onStop nulls it.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's range is the track duration, so its progress is the service
                    // position in the same units.
                    seekBar.setMax(audioService.getDuration());

                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    showPosition(audioService.getCurrentPosition());

                    int duration = audioService.getDuration();
                    // A duration of -1, meaning unknown, shows as "0:00".
                    setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Run every second and update the seek bar and current time text.
                        seekBar.postDelayed(seekUpdater, 1000);
                    }
                } else {
                    // Bound to this playlist but not yet prepared, so the bar is enabled at zero
                    // and the buttons are still updated below.
                    seekBar.setProgress(0);
                }

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Another playlist, or none, is playing; the bar cannot be dragged and its
                // progress is left as it was.
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * A plain-text ACTION_SEND with the text as EXTRA_TEXT.
     */
    private void share(String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
    }

    /**
     * Starts a service action on the bound player, e.g. its pause or stop action.
     */
    private void sendPlayerAction(String action) {
        if (audioService != null) {
            // The intent is addressed to the running service's own class with the given action
            // name.
            startService(new Intent(action, null, this, audioService.getClass()));
        }
    }

    /**
     * Registers a receiver for the broadcasts prefix + "broadcast." + name, in the default
     * category the senders use.
     */
    private void register(BroadcastReceiver receiver, String prefix, String... broadcasts) {
        IntentFilter filter = new IntentFilter();
        for (String broadcast : broadcasts) {
            // Example: prefix PLAYER with "ERROR" listens for PLAYER + "broadcast.ERROR".
            filter.addAction(prefix + "broadcast." + broadcast);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        this.registerReceiver(receiver, filter);
    }

    /**
     * Shows one section of the info dialog (heading, rule and text) with its value, or hides it
     * when the value is empty.
     */
    private void showSection(int headingId, int lineId, int textId, String value) {
        // Example: value "" hides the heading, the rule and the text; "1999" shows all three and
        // fills the text.
        boolean present = (value != null) && (value.length() > 0);
        for (int id : new int[]{headingId, lineId, textId}) {
            View view = trackInfoView.findViewById(id);
            if (view != null) {
                view.setVisibility(present ? View.VISIBLE : View.GONE);
            }
        }
        TextView text = (TextView) trackInfoView.findViewById(textId);
        if (present && (text != null)) {
            text.setText(value);
        }
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, e.g. when no row is under the tap, are ignored.
        if (position >= 0) {
            playTrack(position);
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Out-of-range positions get no menu entries at all.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The track info entry needs a track to look up, so it is added only for a
                // non-null item.
                menu.add(TRACK_INFO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The share entry is added for any valid index, and onContextItemSelected shows an
            // error toast if the item is missing.
            menu.add(SHARE_AUDIO_CONTEXT_MENU_GROUP_ID, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return this
                .getResources()
                .getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check is done by the static ParentChecker for the "material" parent.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onClick(View v) {
        // One listener serves all six control buttons, so the branch is chosen by view id.
        int id = v.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service takes this screen's playlist before playing, which replaces whatever
                // playlist it held.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                // Plays the list's current index, or 0 when there is no playlist; player type 0
                // matches the bind intent in onStart.
                intent.putExtra(PLAYER + "extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra(PLAYER + "extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent only as a service action; the buttons change when the
                // STATE_CHANGED broadcast arrives.
                sendPlayerAction(audioService.getPauseAction());
            }
        } else if ((id == R.id.prev) || (id == R.id.next)) {
            // While the service plays this playlist it moves; otherwise only the list's current
            // track moves.
            if (this.isPlayingCurrentPlaylist()) {
                sendPlayerAction((id == R.id.prev) ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    // Previous and next follow the playlist's own rules; the next step is marked
                    // as MANUAL.
                    playlist.movePrevious();
                } else {
                    playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
                }
                // The list redraws so it shows the moved current track.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored choice, not the playlist's mode, so it flips what the
            // preferences hold.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Tapping cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            switch (getRepeatMode()) {
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position, because onCreateTrackContextMenu passes the
        // position as the item id. The group id selects the action.
        AudioItem track = (playlist != null) ? playlist.getItem(item.getItemId()) : null;

        // Groups not added by this screen go to the superclass.
        switch (item.getGroupId()) {
            case SHARE_AUDIO_CONTEXT_MENU_GROUP_ID:
                if (track != null) {
                    // Shares the track as buildNowPlayingText renders it.
                    share(buildNowPlayingText(track));
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                return true;

            case TRACK_INFO_CONTEXT_MENU_GROUP_ID:
                // The progress dialog starts the lookup for pendingItem in onPrepareDialog.
                if (track != null) {
                    // The lookup itself starts when the progress dialog is prepared, so
                    // pendingItem must be set before showDialog.
                    pendingItem = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio253202_activity_title);

        // The controls come from a ViewStub. NO_ID keeps the inflated root's id from its own
        // layout, which onToolbarSwatchReady looks up as R.id.music_controls.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.music_controls);
            musicControlsViewStub.setInflatedId(ViewStub.NO_ID);
            musicControlsViewStub.inflate();
        }

        playButton = (ImageButton) findViewById(R.id.play);
        pauseButton = (ImageButton) findViewById(R.id.pause);
        for (int id : new int[]{R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            // Each of these views must exist in the inflated layouts; a missing one makes
            // findViewById return null and this call throw.
            findViewById(id).setOnClickListener(this);
        }

        ((SeekBar) findViewById(R.id.seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                // Only drags by the user seek; setProgress calls from this code arrive with
                // fromUser false.
                if (fromUser && (audioService != null)) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }

                    // The time text follows the drag even when the service plays another playlist
                    // and no seek is sent.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the list skip relayout of the RecyclerView itself when its contents
        // change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The label id is read now, for use later in the share fallback.
        appNameId = AppNames.getAppNameId(this);

        // True when the saved state holds a pending lookup or an open info dialog. The load then
        // asks for max age 0 instead of a day.
        boolean restoringTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            restoringTrackInfo = (pendingItem != null) || showingTrackInfo;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is set straight away from the saved text, before the service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The refresh flags and expandability are restored here and may be overwritten below
            // when the manager is idle.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshVisible = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // When the manager is already loading or expanding, no new request is sent; its result
        // arrives later as a broadcast.
        if (!Audio253202_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the list can be expanded is decided from the track type and file arrays.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio253202_track_types, R.array.Audio253202_track_files);

            if (playlistExpandable) {
                refreshVisible = true;
                // Load uses max age 0 while restoring track info, and PLAYLIST_LIFESPAN otherwise.
                loadPlaylist(restoringTrackInfo ? 0 : PLAYLIST_LIFESPAN);
            } else {
                // Not expandable: the playlist is built here from the four arrays with the stored
                // modes, and the manager is not used.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                Playlist.PlaylistExpander loaded = expander.fromResources(
                        this,
                        R.array.Audio253202_track_files,
                        R.array.Audio253202_track_titles,
                        R.array.Audio253202_track_descriptions,
                        R.array.Audio253202_track_types
                );
                loaded.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = getRepeatMode();
                loaded.activityClassName = this.getClass().getName();
                playlist = loaded.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start these flags must be set here; after recreation they came from the
            // bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio253202_track_types, R.array.Audio253202_track_files);
                refreshVisible = playlistExpandable;
            }

            // An expand already in progress keeps its spinner across recreation.
            if (Audio253202_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // -1 means no toolbar text colour yet, so the theme colour applies until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(-1);
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // A new view each time the dialog is created, so trackInfoView always matches the
                // dialog on screen.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public final void onClick(DialogInterface dialog, int id) {
                                    // Both OK and cancel clear the flag, so a recreated screen
                                    // does not reopen the dialog.
                                    Audio253202.this.showingTrackInfo = false;
                                }
                            }
                        )
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog) {
                                    Audio253202.this.showingTrackInfo = false;
                                }
                            }
                        )
                        .create();

            case DIALOG_GETTING_TRACK_INFO:
                // An indeterminate spinner that stays until the lookup's result arrives, the
                // lookup is cancelled or an error task removes it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Cancel acts only while a task exists. An asset task that is
                                // still waiting for the playlist also counts as a task, so it is
                                // cancelled too.
                                if (Audio253202.this.metadataTask != null) {
                                    Audio253202.this.metadataTask.cancel(true);
                                    Audio253202.this.clearTrackInfoLookup();
                                    // Removed so the next lookup builds a new dialog and prepares
                                    // it again.
                                    Audio253202.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        MenuItem shareItem = menu.findItem(R.id.share);
        // The share action is always shown as an icon in the bar.
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);

        // Refresh is kept only for expandable playlists; a pending animation starts now that its
        // item exists.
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

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The metadata task is cancelled, so its callback does not show dialogs for a destroyed
        // screen.
        if (metadataTask != null) {
            // Cancelling stops the lookup from showing dialogs on this destroyed screen; the
            // fields are cleared whether or not a task existed.
            metadataTask.cancel(true);
        }
        clearTrackInfoLookup();

        // Dropped here, so callbacks that arrive later find no service.
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.share:
                // The share text comes from the first source that gives one: the service's
                // now-playing text when prepared (not no_track), plus a web uri; then the
                // playlist's current item; then the app's name. Example: an unprepared service
                // with current index -1 gives listening_to with the app name.
                String text = "";

                if ((audioService != null) && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isWebUrl()) {
                        text = (text.length() > 0) ? text + " " + current.uri : current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
                }

                share(text);
                return true;

            case R.id.goto_current_track:
                // This screen shows only a toast for the go-to-current-track item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.shuffle_mode_on:
                // The shuffle items break instead of returning, so super.onOptionsItemSelected
                // still runs for them.
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // With no playlist the repeat items fall through to the superclass and change
                // nothing here.
                if (playlist != null) {
                    setRepeatMode((item.getItemId() == R.id.repeat_mode_off) ? Playlist.RepeatMode.OFF
                            : (item.getItemId() == R.id.repeat_mode_single) ? Playlist.RepeatMode.ONE_TRACK
                            : Playlist.RepeatMode.ALL_TRACKS, null);
                    return true;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    sendPlayerAction(audioService.getStopAction());
                }
                return true;

            case R.id.refresh:
                // The scroll is saved first, because the expanded playlist's refreshPlaylistView
                // restores it.
                savePosition();
                expandPlaylist();
                return true;

            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saved on every pause, so the list returns to the same row later.
        savePosition();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // The dialog is filled only while the flag is set and its view exists; otherwise it
            // keeps its old contents.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        title.setText(trackInfoTitle);
                    } else {
                        // An empty or null title shows the track_has_no_title string instead.
                        title.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Sections with no value are hidden, so for a stream only the shoutcast and
                // description sections can appear.
                showSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
                showSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);

                // The scroll is posted because the ScrollView has not been laid out yet. This
                // restores trackInfoScrollY from before the screen was recreated.
                final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    scroll.post(new Runnable() {
                        @Override
                        public final void run() {
                            scroll.scrollTo(0, trackInfoScrollY);
                        }
                    });
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is copied to a final local because the callbacks below capture it.
            final AudioItem item = pendingItem;
            if (item == null) {
                // With nothing to look up, the progress dialog is removed with the toast that track
                // info can't be had. The removal is posted so it runs after this prepare call has
                // returned.
                handler.post(new Audio253202_TrackInfoErrorTask(this));
            } else if (item.type.isLiveStream()) {
                // Live streams are queried for stream metadata unless the uri equals lastBadUrl.
                // That uri, or a null uri, shows only the playlist fields.
                if (isNewUrl(item.uri)) {
                    // The stream lookup runs on the AudioLoader, and its listener calls back into
                    // onStreamInfoLoaded.
                    AudioLoader loader = new AudioLoader(new Audio253202_TrackDownloadListener(this, item));
                    metadataTask = loader;
                    loader.execute(new String[]{item.uri});
                } else {
                    onStreamInfoLoaded(item, TrackInfo.empty());
                }
            } else if (item.isAsset()) {
                // The task is stored before the playlist check, so adoptManagerPlaylist finds it
                // PENDING and shows the dialog again.
                AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio253202_TrackInfoLoadedListener(this, item));
                metadataTask = assetTask;

                // Before the playlist has loaded, the folder is unknown: the task waits unstarted,
                // and the playlist's arrival shows this dialog again.
                if (playlist == null) {
                    return;
                }

                String file = item.uri;
                // The playlist folder is put before the asset name. Example: folder "music" and
                // uri "a.mp3" give "music/a.mp3"; a null or empty folder leaves the uri as it is.
                if ((playlist.folder != null) && !"".equals(playlist.folder)) {
                    file = playlist.folder + "/" + file;
                }

                try {
                    // openFd throws IOException when the asset can't be opened, and the catch
                    // below handles it.
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(file)});
                } catch (IOException e) {
                    e.printStackTrace();

                    // When the asset can't be opened, the dialog is shown through a posted task
                    // with only the playlist's fields.
                    handler.post(new Audio253202_ShowTrackInfoTask(this, item));
                }
            } else {
                FileTrackInfoTask fileTask = new FileTrackInfoTask(new Audio253202_TrackInfoLoadedListener(this, item));
                metadataTask = fileTask;
                // Tracks that are neither streams nor assets are looked up from their uri by
                // FileTrackInfoTask.
                fileTask.execute(new String[]{item.uri});
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked shuffle and repeat items are taken from the stored preferences each time the
        // menu opens.
        SubMenu shuffleMenu = menu.findItem(R.id.shuffle_mode).getSubMenu();
        shuffleMenu.findItem((getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);

        int repeatItemId;
        switch (getRepeatMode()) {
            case ONE_TRACK:
                repeatItemId = R.id.repeat_mode_single;
                break;
            case ALL_TRACKS:
                repeatItemId = R.id.repeat_mode_all;
                break;
            default:
                repeatItemId = R.id.repeat_mode_off;
                break;
        }
        // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the OFF item.
        menu.findItem(R.id.repeat_mode).getSubMenu().findItem(repeatItemId).setChecked(true);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status is expanded
        // again, SAVED is reloaded with the one-day limit, and any other status changes nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio253202_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(PLAYLIST_LIFESPAN);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a lookup is pending; onCreate reads it back as "GettingTrackInfo".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadUrl);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is read only while the dialog is shown; otherwise the last stored
        // offset is kept.
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
            }
        }
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Saved so a recreated screen starts the refresh animation and keeps or removes the
        // refresh item.
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshVisible);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Restored in onCreate and shown with setTrackTitle before the service is bound.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binding starts once per start; the flags stop a second bind while one is pending or
        // bound.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent(PLAYER + "audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER + "extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries player
            // type 0.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            audioServiceReceiver = new AudioServiceReceiver();
            // Player and manager broadcasts are told apart by their prefixes, and each receiver
            // checks the full action name.
            register(audioServiceReceiver, PLAYER, "STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "ERROR");
        }
        if (playlistReceiver == null) {
            playlistReceiver = new PlaylistManagerReceiver();
            register(playlistReceiver, MANAGER, "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR");
        }

        // Shows the current state at once if the service is already bound from before.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // No save is sent while the manager is still saving or expanding.
        if (playlistExpandable && !Audio253202_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Unbinds only after a bind was made; both flags are cleared, so the next onStart binds
        // again.
        if (serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            this.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistReceiver != null) {
            this.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Nulled so onStart and updateSeekBar look the views up again.
        titleView = null;
        seekBar = null;

        // The refresh spinner stops; an expand that is still running restarts it in onCreate only
        // after recreation.
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        // -1 means no toolbar colour; otherwise the control bar takes the toolbar's background
        // colour.
        if (toolbarColor != -1) {
            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (buttonLayout != null) {
                buttonLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(toolbarTextColor);
    }

    /**
     * Handles the manager's results. A loaded playlist is adopted and saved back; not loaded
     * triggers an expand; expanded is adopted and the spinner stops; an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
                if (adoptManagerPlaylist()) {
                    // The adopted playlist is saved again right away, with the stored modes it now
                    // carries.
                    savePlaylist();

                    updateSeekBar();
                    if (isPlayingCurrentPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When nothing can be loaded, the list is built by expanding the resource arrays
                // instead.
                expandPlaylist();
            } else if ((MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // An expanded playlist is adopted but not saved here, since expandPlaylist already
                // asked the manager to save after expanding.
                adoptManagerPlaylist();
                stopRefreshAnimation();
            } else if ((MANAGER + "broadcast.ERROR").equals(action)) {
                String status = intent.getStringExtra(MANAGER_EXTRA + "STATUS");
                // The status is parsed with valueOf, so it must be a PlaylistStatus name; only
                // ERROR_EXPANDING stops the spinner.
                if ((status != null) && (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING)) {
                    stopRefreshAnimation();
                }
            }
        }
    }

    /**
     * Keeps the controls in step with the player's broadcasts: state changes, position,
     * now-playing text and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Player broadcasts are ignored unless the service is playing this screen's playlist,
            // so another playlist's progress never shows here.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ((PLAYER + "broadcast.STATE_CHANGED").equals(action)) {
                // The state extra holds a PlaybackState name, parsed with valueOf.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra(PLAYER + "extra.STATE"))) {
                    case Stopped:
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();

                        // On stop the title is cleared unless it is the no_track text.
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
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        showPosition(0);
                        break;
                    default:
                        break;
                }

                // The list redraws after every state change, so rows reflect the new playback
                // state.
                recyclerView.getAdapter().notifyDataSetChanged();
            } else if ((PLAYER + "broadcast.POSITION_CHANGED").equals(action)) {
                if (seekBar != null) {
                    // The position is shown only while the seek bar is looked up; the time text
                    // alone is not updated here.
                    showPosition(intent.getIntExtra(PLAYER + "extra.SEEK_POSITION", 0));
                }
            } else if ((PLAYER + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String title = intent.getStringExtra(PLAYER + "extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. When the player is stopped and the title is not
                // no_track, the title is cleared instead.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }

                setTrackTitle(title);
            } else if ((PLAYER + "broadcast.ERROR").equals(action)) {
                String errorMessage = intent.getStringExtra(PLAYER + "extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // A null error message leaves the title unchanged.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
