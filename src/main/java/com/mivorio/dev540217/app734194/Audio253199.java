/*
 * Runs a playlist screen: it lists tracks built from resource arrays, drives a bound playback
 * service, and shows a seek bar, elapsed and total time, and shuffle and repeat controls. An
 * expandable playlist is loaded or expanded by Audio253199_PlaylistManager, and
 * PlaylistManagerReceiver installs the result in the adapter and hands it to the service;
 * otherwise onCreate builds it directly from the arrays. onStart binds the service and registers
 * three receivers, and onStop unbinds, unregisters and saves, so audioService may be null whenever
 * a method runs. Shuffle and repeat modes live in shared preferences and are mirrored into both
 * the local and the service playlist. Context menu groups lead to setting sounds through
 * permission steps, sharing, track info dialogs and cache actions.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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

public class Audio253199 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.TrackContextMenuListener{
    
    /**
     * Last text given to setTrackTitle, kept even when the title view is missing; saved as
     * "StatusText" and compared with R.string.no_track by AudioServiceReceiver.
     */
    private String statusText;
    /**
     * Set by playbackConnection when the bind completes and cleared in onDestroy; code here either
     * checks it for null or goes through isPlaylistPlaying, which is false while it is null.
     */
    private AudioService audioService;
    /**
     * Set by cacheConnection; while it is null, the download and delete menu actions start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    /**
     * Whether the options menu keeps the refresh item; true only for expandable playlists, and
     * carried across instance state.
     */
    private boolean needRefreshAction;
    /**
     * Whether the resource arrays describe a playlist that must be expanded by the manager service
     * rather than built in place; checked by onRestart and onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list shown by the adapter. It may be swapped for the service's own instance on connect,
     * so both can end up sharing one object.
     */
    private Playlist playlist;
    private int toolbarColor;
    private CacheConnectionHelper cacheHelper;
    private boolean cacheBound;
    /**
     * When true, setupAdapter or the service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean refreshPending;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled by onPrepareDialog; also
     * read for the scroll offset in onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is open; cleared by its OK button and cancel listener, and
     * saved so the dialog state survives recreation.
     */
    boolean showingTrackInfo;
    private CacheSyncTask cacheTask;
    /**
     * Request code 1, 2 or 3 (ringtone, notification, alarm) waiting on a permission answer, or -1
     * when nothing waits.
     */
    private int pendingRequestCode;
    /**
     * Track index paired with pendingRequestCode; -1 when nothing waits.
     */
    private int pendingTrackIndex;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Read from PodcastPreferences in onStart; the intents below send player type 0 regardless.
     */
    private PlayerType playerType;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private boolean serviceBound;
    private boolean serviceBinding;
    private TextView title;
    /**
     * Vertical scroll of the description area, captured in onSaveInstanceState and applied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * Set when the refresh progress was requested before the options menu existed;
     * onCreateOptionsMenu then expands the refresh item.
     */
    private boolean startProgressWhenReady;
    private SeekBar seekBar;
    private TextView currentTime;
    private TextView totalTime;
    private boolean retainingInstance;
    /**
     * The four context menu flags are fixed by the instance initializer: only sharing starts
     * enabled, and onCreateTrackContextMenu and onContextItemSelected both check them.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private boolean shareButtonVisible;
    /**
     * Visibility phase flipped by the blinker runnable on each run.
     */
    private boolean blinkOn;
    /**
     * Created in the instance initializer, so it posts to the thread that constructs the activity;
     * used to move dialog work onto that thread.
     */
    private final Handler uiHandler;
    private static boolean autoStartEnabled;
    /**
     * -1 until onCreate asks AppNames for an id; used for the app-name fallback in share texts.
     */
    int appNameId;
    /**
     * The six trackInfo strings feed dialog 2; each one that is null or empty hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose track info is being fetched, saved under "GettingTrackInfo"; a non-null value on
     * restore reloads the playlist with max age 0.
     */
    AudioItem pendingTrack;
    /**
     * Background lookup feeding dialog 2; cancelled by the progress dialog's cancel listener and
     * in onDestroy.
     */
    Loadable trackInfoTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Compared by isNewUrl; a live stream whose URL equals it skips the network lookup and shows
     * empty info.
     */
    volatile String lastBadUrl;
    private static MivorioActivity.ParentChecker parentChecker;
    private int displayRotation;
    /**
     * Binds AudioService; its callbacks are defined in the instance initializer at the end of the
     * class.
     */
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private BlinkController blinker;
    /**
     * Self-rescheduling poll that moves the seek bar once a second while the service reports
     * playing.
     */
    private Runnable progressUpdater;
    
    /**
     * Builds the share text "title (artist, album, year)" from the non-empty parts, then appends
     * the URI for web items, and wraps the result in R.string.listening_to. Example: title "Song",
     * artist "Band", no album, year "1999" gives "Song (Band, 1999)". With neither title nor URI
     * the result is empty.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            text = item.title;
            // A title that is null or empty falls back to the bare URI (or to ""), and the bracket
            // part and web suffix are skipped for it.
            if (text == null || text.length() <= 0)
                if ((item.uri != null) && (item.uri.length() > 0))
                    text = item.uri;
                else
                    text = "";
            else
                {String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // With only a title, e.g. "Song" and no artist, album or year, no brackets are
                // added and text stays "Song".
                if(hasArtist || hasAlbum || hasYear)
                {
                    String described = text + " (";
                    if(hasArtist)
                    {
                        described = described + artist;
                        if(hasAlbum)
                        {
                            described = described + ", " + album;
                        }
                        if(hasYear)
                        {
                            described = described + ", " + year;
                        }
                    } else
                    if(hasAlbum)
                    {
                        described = described + album;
                        if(hasYear)
                        {
                            described = described + ", " + year;
                        }
                    } else
                    if(hasYear)
                    {
                        described = described + year;
                    }
                    text = described + ")";
                }
                // The URI goes after one separating space, so a web item titled "Song" with artist
                // "Band" becomes "Song (Band) " followed by its URI.
                if(item.isWebUrl())
                {
                    if(text.length() > 0)
                    {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }}
        }
        // An empty result stays "" instead of going through listening_to, so callers can detect it
        // and use the app name instead.
        if(text.length() == 0)
            return "";
        return getString(R.string.listening_to, text);
    }
    
    private void requestStoragePermission(int requestCode, int trackIndex) {
        // Stored in fields because the answer comes later, from the dialog below, from
        // onRequestPermissionsResult or from onActivityResult, and those read these fields.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale should be shown, a choice dialog asks first; otherwise the system
            // prompt appears at once, and its result comes back in onRequestPermissionsResult
            // under the same request code.
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
                showChoiceDialog(getString(R.string.file_save_permission_request), new android.content.DialogInterface.OnClickListener() {
    
                    public final void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                        // The negative button, any other button and cancelling all drop the
                        // pending request.
                        case DialogInterface.BUTTON_POSITIVE:
                            // Reads the field rather than the parameter because the listener runs
                            // after this method has returned.
                            ActivityCompat.requestPermissions(Audio253199.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, pendingRequestCode);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new android.content.DialogInterface.OnCancelListener() {
    
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                    
            });
            else
                ActivityCompat.requestPermissions(this, new String[] {
                    "android.permission.WRITE_EXTERNAL_STORAGE"
                }, requestCode);
        } else {
            // Already granted: request codes map to sound types, 1 to 1 (ringtone), 2 to 2
            // (notification) and 3 to 4 (alarm), the types getSoundTypeName accepts.
            switch(requestCode) {
            default:
                break;

            case 1:
                setAsSound(trackIndex, 1);
                break;
    
            case 2:
                setAsSound(trackIndex, 2);
                break;
    
            case 3:
                setAsSound(trackIndex, 4);
                break;
            }
            // Cleared after acting, so a later permission callback does not replay this request.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    
    /**
     * Asks the manager service to load the saved JSON playlist; maxAge is passed along in
     * milliseconds (one day or 0 from the callers here). PlaylistManagerReceiver handles
     * PLAYLIST_LOADED and, on PLAYLIST_NOT_LOADED, expands from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.LOAD", null, this, Audio253199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253199_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }
    
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // Cleared before posting so the progress dialog's cancel listener sees no task once the
        // result is in.
        trackInfoTask = null;
        pendingTrack = null;
        if(uiHandler != null)
            uiHandler.post(new Runnable() {
    
                public final void run() {
                    // Dialog 3 is removed rather than dismissed so the next showDialog(3) builds a
                    // new one and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    String s = System.getProperty("line.separator");
                    // The != is a reference comparison with the value TrackInfo.empty() returns;
                    // anything else counts as real stream info.
                    if(info != null && info != TrackInfo.empty())
                    {
                        // A stream title is appended after two line separators, e.g. title
                        // "Station" and stream title "Now" give "Station", a blank line, then
                        // "Now".
                        if(info.getStreamTitle().length() > 0)
                            trackInfoTitle = (new StringBuilder()).append(item.title).append(s).append(s).append(info.getStreamTitle()).toString();
                        else
                            trackInfoTitle = item.title;
                        // Builds five lines: online or offline (status non-zero means online),
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // own format string.
                        trackInfoShoutcast = (new StringBuilder()).append(info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(s).append(getString(R.string.metadata_current_listeners, new Object[] {
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)
                        })).append(s).append(getString(R.string.metadata_peak_listeners, new Object[] {
                            Integer.valueOf(info.peakListeners)
                        })).append(s).append(getString(R.string.metadata_max_listeners, new Object[] {
                            Integer.valueOf(info.maxListeners)
                        })).append(s).append(getString(R.string.metadata_bitrate, new Object[] {
                            Integer.valueOf(info.bitrate)
                        })).toString();
                    } else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always cleared on this path, so onPrepareDialog
                    // hides those three sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh dialog starts at the top of the description; the value also reaches
                    // onPrepareDialog's posted scroll.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // onPrepareDialog fills trackInfoView from the fields set just above, so they
                    // must be assigned before this call.
                    showDialog(2);
                    isNewUrl(item.uri);
                }
                
            });
    }
    
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(imageButton != null)
            switch(mode) {
            case SEQUENTIAL: 
            default:
            	imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
    
            case SHUFFLE: 
                imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }
    
    /**
     * Applies the mode to the local list and to the service's list, updates the icon, stores it as
     * PLAYLIST_MODE and shows message when it is non-empty. Menu paths pass null, so they show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if(playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            // The local list is reshuffled each time SHUFFLE is chosen, even when it already was
            // in shuffle mode.
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = null;
        if(audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if(servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service list is shuffled on its own only when its order differs from the
                // freshly shuffled local list, or when there is no local list.
                boolean reshuffle;
                if(playlist != null)
                    reshuffle = !servicePlaylist.hasSameOrder(playlist);
                else
                    reshuffle = true;
                if(reshuffle)
                    servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        // This named preference file is shared with getShuffleMode and getRepeatMode; commit
        // writes synchronously before the toast.
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }
    
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageView != null)
            switch(repeatMode) {
            case OFF: 
            default:
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                break;
    
            case ONE_TRACK: 
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
    
            case ALL_TRACKS: 
                imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                break;
            }
    }
    
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Unlike shuffle, repeat goes to the service through its setter rather than through its
        // playlist object.
        if(audioService != null)
            audioService.setRepeatMode(repeatMode);
        if(playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
        {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if(message != null && message.length() > 0)
            showToast(message);
    }
    
    private void showChoiceDialog(String message, android.content.DialogInterface.OnClickListener listener, android.content.DialogInterface.OnCancelListener cancelListener) {
        (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the service
     * holds this playlist.
     */
    private void updatePlayButtons(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        // The view is looked up once and cached in the field; onStop does not clear it.
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            if(showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            if(showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
    }
    
    private boolean isNewUrl(String url) {
        // Returns false for a null URL. With lastBadUrl null, any non-null URL is new; once a URL
        // is stored there, the same string returns false.
        return url != null && !url.equals(lastBadUrl);
    }
    
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Stored so onActivityResult can continue with the storage permission once the user
        // returns from the settings screen.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showChoiceDialog(getString(R.string.write_settings_permission_request), new android.content.DialogInterface.OnClickListener() {
    
            public final void onClick(DialogInterface dialog, int which) {
                switch(which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Opens the system screen that grants writing system settings for this
                    // package; request code 50 is what onActivityResult checks for.
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev540217.app734194"));
                    startActivityForResult(intent, 50);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Declining or cancelling drops the pending request, so onActivityResult finds
                    // nothing to continue.
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
            
        }, new android.content.DialogInterface.OnCancelListener() {
    
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
            
        });
    }
    
    // Hands a freshly loaded playlist to the service, keeping the service's current track where possible.
    private void applyPlaylistToService(Playlist newPlaylist) {
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null) {
                // Called before the equals and isSamePlaylist comparisons below.
                Playlist.prepareComparison();
                // When the service already holds the activity's current list object, no index
                // recovery is needed; otherwise the new list is applied only if it is the same
                // playlist as the service's.
                if(!servicePlaylist.equals(playlist)) {
                    if(!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if its item is the service's current
                    // item; otherwise the current item is looked up in the new list, first as an
                    // item and then by URI.
                    if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if(current != null) {
                            // Example: the service is on index 3, but after reloading the playing
                            // item sits at 5; indexOf finds 5 and the new list is moved there.
                            trackIndex = newPlaylist.indexOf(current);
                            if(trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(current.uri);
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new list's own current
                    // index unchanged.
                    if(newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }
                // Copies the live playback state so the new list reports what the service is
                // doing.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // The retry counter is reset whenever the service gets a list from here.
            audioService.retryCount = 0;
        }
    }
    
    private void showToast(String message) {
        if(message != null && message.length() > 0)
        {
            // One Toast is created lazily and reused, with its text replaced on each call.
            if(toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if(toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }
    
    /**
     * color is a color, or -1 to use the toolbar theme's text color. With -1 and no toolbar theme,
     * activeColor keeps its earlier value, initially 0xdfffffff. inactiveColor is the theme's
     * secondary text color, or activeColor without a theme.
     */
    private void applyThemeColors(int color) {
        if(color == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if(toolbarTheme != 0)
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
        } else
        {
            activeColor = color;
        }
        // Starts equal to activeColor and is replaced by the theme's secondary text color when a
        // toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if(toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        // Play, pause, title, elapsed and total time, previous and next take activeColor; shuffle
        // and repeat take inactiveColor until their update methods recolor them.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if(playView != null)
            playView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if(pauseView != null)
            pauseView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if(titleView != null)
            titleView.setTextColor(activeColor);
        TextView currentTimeView = (TextView)findViewById(R.id.time_current);
        if(currentTimeView != null)
            currentTimeView.setTextColor(activeColor);
        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if(prevView != null)
            prevView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView nextView = (ImageView)findViewById(R.id.next);
        if(nextView != null)
            nextView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if(shuffleView != null)
            shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if(repeatView != null)
            repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        TextView totalTimeView = (TextView)findViewById(R.id.time_total);
        if(totalTimeView != null)
            totalTimeView.setTextColor(activeColor);
    }
    
    private void setAsSound(int trackIndex, int ringtoneType) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED; without mounted storage nothing is
        // attempted and a toast names the sound type.
        if(!"mounted".equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
                getSoundTypeName(ringtoneType)
            }), Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if(playlist != null) {
            AudioItem audioItem;
            // An index outside the list yields null and ends in the could-not-get-item toast
            // below.
            if(playlist.isValidIndex(trackIndex))
                audioItem = playlist.getItem(trackIndex);
            else
                audioItem = null;
            item = audioItem;
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if(item != null) {
            // Live streams have no file to copy, so they are refused before the service is
            // started.
            if(item.type.isLiveStream()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                    getSoundTypeName(ringtoneType)
                }), Toast.LENGTH_LONG).show();
                return;
            }
            // Type 1 (ringtone) additionally needs a phone radio; notification and alarm sounds do
            // not.
            if(!hasTelephony() && ringtoneType == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                return;
            }
            Intent intent = new Intent(this, com.mivorio.dev540217.app734194.SetRingtoneService.class);
            // The item is passed as a Parcelable.
            intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM", item);
            // The folder is sent so the service can find an asset under the playlist's subfolder.
            intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
            // The result arrives as a RINGTONE_SET or ERROR broadcast, received by
            // SetRingtoneReceiver.
            startService(intent);
            return;
        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
    }
    
    private void setTotalTimeText(String totalTime) {
        // Cached lookup; the field is not cleared in onStop, unlike title and seekBar.
        if(this.totalTime == null)
            this.totalTime = (TextView)findViewById(R.id.time_total);
        if(this.totalTime != null)
            this.totalTime.setText(totalTime);
    }
    
    private void playTrack(int trackIndex) {
        // The local index moves first, so playTrack changes it even when the adapter has no item
        // or the service is not bound.
        if(playlist != null)
            playlist.setCurrentIndex(trackIndex);
        // recyclerView is assigned in onCreate, and this line dereferences it unconditionally.
        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem audioItem = null;
        if(adapter != null)
            audioItem = ((AudioListAdapter)adapter).getItem(trackIndex);
        if(audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            // Auto-resume is switched off and retries reset so an explicit choice is not
            // overridden by a pending resume.
            audioService.setAutoResume(false);
            // The play action is sent as a started-service intent carrying the index as
            // TRACK_INDEX.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached view makes the next updateSeekBar reload the title text from the
            // service.
            title = null;
            // Without a binding yet, the same intent is bound; onServiceConnected then refreshes
            // the seek bar. Otherwise it is refreshed now.
            if(!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }
    
    private void setCurrentTimeText(String currentTime) {
        if(this.currentTime == null)
            this.currentTime = (TextView)findViewById(R.id.time_current);
        if(this.currentTime != null)
            this.currentTime.setText(currentTime);
    }
    
    private static String getEventName() {
        // Yields "audio_event".
        return (new StringBuilder()).append("Audio".toLowerCase()).append("_event").toString();
    }
    
    private String getSoundTypeName(int soundType) {
        String name;
        // Valid types are 1, 2 and 4; anything else, 3 included, throws, which is why request code
        // 3 is mapped to type 4 first.
        switch(soundType) {
        default:
            throw new IllegalArgumentException((new StringBuilder()).append("Invalid type: ").append(soundType).toString());

        case 1:
            name = getString(R.string.ringtone);
            break;

        case 2:
            name = getString(R.string.notification_sound);
            break;

        case 4:
            name = getString(R.string.alarm_sound);
            break;
        }
        return name;
    }
    
    private void setTrackTitle(String text) {
        // Saved even when the view is missing, so instance state and the receiver's comparisons
        // see the latest text.
        statusText = text;
        if(title == null)
            title = (TextView)findViewById(R.id.track_title);
        if(title != null)
            title.setText(text);
    }
    
    /**
     * The manager expands the four resource arrays, saves the result to the JSON file and
     * broadcasts PLAYLIST_EXPANDED or ERROR; the receiver installs the list and hides the
     * progress.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253199_PlaylistManager.class);
        // An expander carrying only id and modes is registered as the manager's current playlist
        // before the intent goes out.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Audio253199/playlist_734194_540217_253199";
        playlistExpander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.activityClassName = getClass().getName();
        Audio253199_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253199_track_files);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253199_track_titles);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253199_track_descriptions);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253199_track_types);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253199_playlist.json");
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress now, or on menu creation if the menu is not built yet.
        showRefreshAction();
    }
    
    private void setupAdapter() {
        if(recyclerView != null)
        {
            // The first call creates the adapter with this activity as both listeners; later calls
            // only swap in the new playlist.
            if(recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253199));
            } else {
                AudioListAdapter audioListAdapter = (AudioListAdapter)recyclerView.getAdapter();
                if(audioListAdapter != null)
                    audioListAdapter.setPlaylist(playlist);
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedPreferences != null) {
                // Restores the scroll position stored by savePosition in the activity's own
                // preferences, not the named mode file; 0 when absent.
                int listIndex = sharedPreferences.getInt("listIndex", 0);
                if(layoutManager != null)
                    layoutManager.scrollToPosition(listIndex);
            }
            // Pending refresh: track 0 starts when the service is stopped, or paused on another
            // playlist (&& binds tighter than ||). The flag clears only when both lists exist.
            if(refreshPending && playlist != null && audioService != null)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if(audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrack(0);
                refreshPending = false;
            }
        }
    }
    
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if(repeatMode == null)
            if(playlist != null)
                repeatMode = playlist.repeatMode;
            else
            if(audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        return repeatMode;
    }
    
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
        if(sharedPreferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        if(shuffleMode == null)
            if(playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
            if(audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        return shuffleMode;
    }
    
    private void savePosition() {
        if(layoutManager != null)
        {
            // NO_POSITION, returned e.g. when no row is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if(firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if(sharedPreferences != null)
            {
                android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if(playlist != null)
                    {
                        // Playback state and current index are stored beside the scroll index in
                        // the same commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    private boolean isPlaylistPlaying() {
        boolean samePlaylist = false;
        // True whenever the service holds the same playlist, whether it is playing, paused or
        // stopped.
        if(audioService != null && playlist != null)
            samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        return samePlaylist;
    }
    
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Below API 23 (M) there is no per-app switch, so writing is treated as allowed.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            canWrite = Settings.System.canWrite(this);
        return canWrite;
    }
    
    private boolean hasTelephony() {
        boolean telephony = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony.
        if(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            telephony = false;
        return telephony;
    }
    
    private void showRefreshAction() {
        // Before the menu exists the wish is remembered; onCreateOptionsMenu calls back here once
        // refreshMenuItem is set.
        if(refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
        {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if(refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        // Cleared in both cases so a later menu build does not reopen the progress.
        startProgressWhenReady = false;
    }
    
    private void updateSeekBar() {
        // Looked up on every call because onStop clears the field.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null)
            if(audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);
                if(audioService.isPrepared())
                {
                    // The maximum is the service's duration and progress its current position, so
                    // both use the service's units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is reloaded only after playTrack or onStop cleared the cached
                    // view.
                    if(title == null)
                        setTrackTitle(audioService.getNowPlayingText());
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the bar and label show 0 and "0:00".
                    if(position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    int duration = audioService.getDuration();
                    if(duration != -1)
                        setTotalTimeText(TimeFormatter.format(duration));
                    else
                        setTotalTimeText("0:00");
                    // Polling starts only while playing; progressUpdater then reposts itself each
                    // second until playback stops.
                    if(audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on each call. A user drag seeks only when
                // the service is on this playlist, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
    
                    public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if(fromUser && audioService != null)
                        {
                            if(isPlaylistPlaying())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
    
                    public final void onStartTrackingTouch(SeekBar seekbar) {
                    }
    
                    public final void onStopTrackingTouch(SeekBar seekbar) {
                    }
                    
                });
                // Play and pause buttons are synced here as well, since this runs on connect and
                // on start.
                updatePlayButtons(audioService.isPlaying());
            } else
            {
                seekBar.setEnabled(false);
            }
    }
    
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.action.SAVE", null, this, Audio253199_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253199_playlist.json");
        // The manager reads the list from its static slot, so it is set before the intent is sent.
        Audio253199_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }
    
    @Override
    public final void onTrackSelected(int i) {
        // Negative indices, as a list may report for no position, are ignored.
        if(i >= 0) {
            playTrack(i);
            // The event name and title are computed here and the results not used.
            getEventName();
            getActivityTitleForAnalytics();
        }
    }
    
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int i) {
        // Group ids encode the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
        // the item id carries the track index; onContextItemSelected decodes both.
        if(playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioItem = playlist.getItem(i);
            if(audioItem != null)
            {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtone also needs telephony, matching the refusal in setAsSound.
            if(ringtoneMenuEnabled && hasTelephony())
                contextMenu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if(notificationMenuEnabled)
                contextMenu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if(alarmMenuEnabled)
                contextMenu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if(shareMenuEnabled)
                contextMenu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }
    
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253199_activity_title);
    }
    
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    protected boolean isDetailActivity() {
        return false;
    }
    
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }
    
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsPermission.
        if(requestCode == 50)
        {
            if(canWriteSettings())
            {
                // With the permission now granted, the chain continues to storage permission with
                // the same pending request and track.
                if(pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermission(pendingRequestCode, pendingTrackIndex);
            } else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // super runs for every request code, 50 included.
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    public void onClick(View view) {
        if(view != null)
            switch(view.getId()) {
            case R.id.play: 
                // Play resends the current index (0 without a playlist), so it resumes or restarts
                // the chosen track through the service.
                if(audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int i = 0;
                    if(playlist != null)
                        i = playlist.getCurrentIndex();
                    intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", i);
                    intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause: 
                if(audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                break;

            case R.id.stop: 
                if(audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                break;

            case R.id.prev: 
                // When the service holds this list it moves tracks; otherwise only the local
                // current index moves and the list redraws to show it.
                if(isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.movePrevious();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next: 
                if(isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if(playlist != null) {
                    playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle: 
                // Toggles between the two modes; the toast text says which one is on.
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                break;

            case R.id.indicator_repeat: 
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
                switch(repeatMode) {
                case OFF: 
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK: 
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS: 
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
                }
                break;
            }
    }
    
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled;
        // The item id is a track index; -1 means the item did not come from a track menu and goes
        // to super.
        if(itemId != -1) {
            switch(item.getGroupId()) {
            // Sound groups check write-settings first, as needed from API 23 (M), then storage;
            // each path ends in setAsSound with the mapped type.
            case 1:
                if(ringtoneMenuEnabled) {
                    if(canWriteSettings())
                        requestStoragePermission(1, itemId);
                    else
                        requestWriteSettingsPermission(1, itemId);
                }
                break;

            case 2:
                if(notificationMenuEnabled) {
                    if(canWriteSettings())
                        requestStoragePermission(2, itemId);
                    else
                        requestWriteSettingsPermission(2, itemId);
                }
                break;

            case 3:
                if(alarmMenuEnabled) {
                    if(canWriteSettings())
                        requestStoragePermission(3, itemId);
                    else
                        requestWriteSettingsPermission(3, itemId);
                }
                break;

            case 4:
                if(shareMenuEnabled) {
                    Intent shareIntent;
                    if(playlist != null) {
                        // Share uses describeTrack on the chosen item, or the app name when that
                        // gives "".
                        AudioItem audioItem = playlist.getItem(itemId);
                        if(audioItem != null) {
                            String text = describeTrack(audioItem);
                            if(text.length() == 0)
                                text = getString(R.string.listening_to, new Object[] {
                                    AppNames.getAppName(this, appNameId)
                                });
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if(shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3 is the progress dialog; onPrepareDialog reads pendingTrack to
                        // start the lookup, so it must be set before showDialog.
                        pendingTrack = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    // Groups 11 and 12 download only downloadable, non-live items; 11 asks for
                    // autoplay and 12 does not, in the direct call and in the intent fallback
                    // alike.
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            case 12:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if(cacheService != null) {
                            cacheService.download(audioItem.uri, false, false);
                            // Leaves the switch, skipping the intent fallback, and then marks the
                            // item handled.
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; there is no intent fallback.
                if(playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
                break;

            // Groups 14 and 15 both start the chosen track.
            case 14:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 15:
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause (16) and stop (17) act only when the chosen row is the service's current
                // track in this playlist.
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if(audioService != null && playlist != null) {
                    boolean changed;
                    // Restart from 0: on the current track the service seeks to 0 as well; any
                    // track's stored cache progress is reset when the cache service is bound. The
                    // list redraws only if something changed.
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if(cacheService != null)
                            cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    } else if(cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(itemId), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if(changed) {
                        android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if(playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if(audioItem != null) {
                        // Delete goes to the bound cache service, else to AudioCacheService
                        // through a DELETE intent.
                        if(cacheService != null) {
                            cacheService.deleteCachedItem(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;

            default:
                // Unknown groups return super's answer directly, skipping handled = true.
                return super.onContextItemSelected(item);
            }
            handled = true;
        } else {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio253199_activity_title);
        // The music controls are inflated into a ViewStub; a missing stub leaves the layout
        // without controls, and the lookups below then return null.
        ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout.
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if(playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if(playButton != null)
            playButton.setOnClickListener(this);
        if(pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if(pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if(previousButton != null)
            previousButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null)
            repeatButton.setOnClickListener(this);
        // recyclerView is dereferenced here and later without checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean showingDetail = false;
        // -1 from the instance initializer means no app name has been chosen yet.
        if(appNameId == -1)
            appNameId = AppNames.getAppNameId(this);
        if(savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup in flight or an open info dialog counts as showing detail; this chooses the
            // max age below.
            if(pendingTrack != null)
                showingDetail = true;
            else
                showingDetail = showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if(statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        refreshPending = false;
        // When the manager is not already busy, an expandable playlist is loaded from its saved
        // file, while any other is built from the resource arrays and shown at once.
        if(!Audio253199_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio253199_track_types, R.array.Audio253199_track_files);
            if(playlistExpandable)
            {
                needRefreshAction = true;
                long maxAge;
                // While a track info dialog is open or loading, the load uses max age 0 instead of
                // one day.
                if(showingTrackInfo || showingDetail)
                    maxAge = 0L;
                else
                    maxAge = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(maxAge);
            } else
            {
                // Non-expandable path: the playlist is built synchronously, so the adapter is
                // ready before onStart binds.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Audio253199/playlist_734194_540217_253199";
                playlistExpander = playlistExpander.fromResources(this, R.array.Audio253199_track_files, R.array.Audio253199_track_titles, R.array.Audio253199_track_descriptions, R.array.Audio253199_track_types);
                playlistExpander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.activityClassName = getClass().getName();
                playlist = playlistExpander.build();
                setupAdapter();
            }
        } else
        {
            // A load is already running, so its broadcast will deliver the playlist; only a fresh
            // launch recomputes the flags, since restored values are kept.
            if(savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio253199_track_types, R.array.Audio253199_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the running job is an expansion, the refresh progress is shown again after
            // recreation.
            if(Audio253199_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }
        // The volume keys change media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // The display rotation is stored in displayRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null)
            displayRotation = display.getRotation();
        // -1 takes the toolbar theme's colors; onToolbarSwatchReady may apply other colors later.
        applyThemeColors(-1);
    }
    
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id)
        {
        default:
            dialog = super.onCreateDialog(id);
            break;

        case 2: 
            // Inflated without a parent because the AlertDialog hosts it; kept in trackInfoView
            // for onPrepareDialog.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new android.content.DialogInterface.OnClickListener() {

                // Both closing paths clear showingTrackInfo so the dialog is not considered open
                // on recreation.
                public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                }
                
            }).setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
    
                public final void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
                
            }).create();
            break;

        case 3:
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
    
                public final void onCancel(DialogInterface dialog) {
                    // Cancelling stops the lookup, drops the pending track and removes the dialog
                    // so the next request rebuilds it.
                    if(trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                    }
                }
                
            });
            break;
        }
        return dialog;
    }
    
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced onto the action bar with its icon when visible, and removed
        // otherwise.
        if(shareButtonVisible)
        {
            MenuItem menuItem = menu.findItem(R.id.share);
            if(menuItem != null)
            {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(menuItem != null)
                {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if(startProgressWhenReady)
                showRefreshAction();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Passes the inflater and menu to the base class's three-argument overload.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    protected void onDestroy() {
        super.onDestroy();
        // Cancels an unfinished lookup so it does not post into a destroyed activity; the service
        // reference is dropped too.
        if(trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }
    
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch(item.getItemId()) {
        case R.id.share: 
            String trackName = "";
            // A prepared service supplies the now-playing text (unless it is the no_track
            // placeholder) plus the URI for web items; otherwise describeTrack describes the
            // playlist's current item.
            if(audioService != null && audioService.isPrepared())
            {
                String nowPlaying = audioService.getNowPlayingText();
                if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                    trackName = getString(R.string.listening_to, nowPlaying);
                AudioItem audioItem = audioService.getCurrentItem();
                if(audioItem != null && audioItem.isWebUrl())
                {
                    if(trackName.length() > 0)
                        trackName = (new StringBuilder()).append(trackName).append(" ").toString();
                    trackName = (new StringBuilder()).append(trackName).append(audioItem.uri).toString();
                }
            } else
            if(playlist != null && playlist.getCurrentIndex() != -1)
                trackName = describeTrack(playlist.getCurrentItem());
            // With nothing to describe, the share text names the app instead.
            if(trackName.length() == 0)
                trackName = getString(R.string.listening_to, new Object[] {
                    AppNames.getAppName(this, appNameId)
                });
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.stop: 
            if(audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            handled = true;
            break;

        case R.id.refresh: 
            // The scroll is saved first so setupAdapter can restore it when the expanded list
            // arrives.
            savePosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        case R.id.shuffle_mode_on: 
            // The shuffle items leave handled false, so super.onOptionsItemSelected also receives
            // them.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off: 
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        // Repeat items count as handled only with a playlist; without one they fall through to
        // super unchanged.
        case R.id.repeat_mode_off: 
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single: 
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all: 
            if(playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
            break;

        case R.id.goto_current_track: 
            // Always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        }
        if(!handled)
            handled = super.onOptionsItemSelected(item);
        return handled;
    }
    
    protected void onPause() {
        super.onPause();
        // Saving here keeps scroll and playback position even if the process is then killed.
        savePosition();
        retainingInstance = false;
    }
    
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        default:
            break;

        case 3:
            // Dialog 3 chooses a lookup by item type: a live stream uses AudioLoader (unless its
            // URL equals lastBadUrl), an asset uses AssetTrackInfoTask and any other item
            // FileTrackInfoTask.
            final AudioItem audioItem = pendingTrack;
            if(audioItem != null)
                if(audioItem.type.isLiveStream()) {
                    if(isNewUrl(audioItem.uri)) {
                        pendingTrack = audioItem;
                        AudioLoader audioLoader = new AudioLoader(new Audio253199_TrackDownloadListener(this, audioItem));
                        trackInfoTask = audioLoader;
                        audioLoader.execute(new String[] {
                            audioItem.uri
                        });
                    } else
                    {
                        // A URL equal to lastBadUrl skips the network and shows the item's own
                        // title and description.
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else
                {
                    pendingTrack = audioItem;
                    if(audioItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(new Audio253199_TrackInfoCallback(this, audioItem));
                        trackInfoTask = assetTrackInfoTask;
                        // Before the playlist has loaded, the folder is unknown: the task waits
                        // unstarted, and the playlist's arrival shows this dialog again.
                        if(playlist == null)
                            return;
                        try
                        {
                            String fullName = audioItem.uri;
                            String s2 = playlist.folder;
                            // A folder prefixes the asset path, e.g. folder "music" and URI
                            // "a.mp3" open "music/a.mp3"; null or "" keeps the bare URI.
                            if(s2 != null && !"".equals(s2))
                                fullName = (new StringBuilder()).append(s2).append("/").append(fullName).toString();
                            assetTrackInfoTask.execute(new AssetFileDescriptor[] {
                                getAssets().openFd(fullName)
                            });
                        }
                        catch (IOException ioexception)
                        {
                            // When the asset cannot be opened, the lookup is dropped and the
                            // progress dialog removed through the handler, with no info dialog.
                            ioexception.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if(uiHandler != null)
                                uiHandler.post(new Runnable() {
                        
                                    public final void run() {
                                        removeDialog(3);
                                    }
                                            
                                });
                        }
                    } else {
                        FileTrackInfoTask fileTrackInfoTask = new FileTrackInfoTask(new Audio253199_TrackInfoCallback(this, audioItem));
                        trackInfoTask = fileTrackInfoTask;
                        fileTrackInfoTask.execute(new String[] {
                            audioItem.uri
                        });
                    }
                } else
            // With no pending track there is nothing to load, so the progress dialog closes with the
            // toast that track info can't be had.
            if(uiHandler != null)
                uiHandler.post(new Audio253199_TrackInfoErrorTask(this));
            break;

        case 2:
            // Dialog 2 shows artist, album, year, stream data and description each only when
            // non-empty, toggling heading, separator line and text together.
            if(showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if(titleText != null)
                    if(trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText.setText(trackInfoTitle);
                    else
                        titleText.setText(getString(R.string.track_has_no_title));
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if(trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(artistText != null)
                        artistText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(albumText != null)
                        albumText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if(trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(yearText != null)
                        yearText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if(trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if(heading != null)
                        heading.setVisibility(View.VISIBLE);
                    if(line != null)
                        line.setVisibility(View.VISIBLE);
                    if(descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if(scrollView != null)
                            scrollView.post(new Runnable() {
    
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                                
                            });
                    }
                } else
                {
                    if(heading != null)
                        heading.setVisibility(View.GONE);
                    if(line != null)
                        line.setVisibility(View.GONE);
                    if(descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
            break;
        }
    }
    
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle submenu item matching the stored mode each time the menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                int shuffleItemId;
                if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    shuffleItemId = R.id.shuffle_mode_off;
                else
                    shuffleItemId = R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(shuffleItemId);
                if(menuItem != null)
                    menuItem.setChecked(true);
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if(menuItem != null)
        {
            SubMenu subMenu = menuItem.getSubMenu();
            if(subMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Checks the repeat submenu item matching the stored mode; unknown modes fall back
                // to the off item.
                int repeatItemId = R.id.repeat_mode_off;
                switch(repeatMode) {
                case OFF: 
                default:
                    repeatItemId = R.id.repeat_mode_off;
                    break;

                case ONE_TRACK: 
                    repeatItemId = R.id.repeat_mode_single;
                    break;

                case ALL_TRACKS: 
                    repeatItemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkedItem = subMenu.findItem(repeatItemId);
                if(checkedItem != null)
                    checkedItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    public void onRequestPermissionsResult(int requestCode, String permissions[], int grantResults[]) {
        // Request codes 1, 2 and 3 map to sound types 1, 2 and 4 for the stored track; a denial
        // does nothing.
        switch(requestCode) {
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;

        case 1:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, 1);
            break;

        case 2:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, 2);
            break;

        case 3:
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                setAsSound(pendingTrackIndex, 4);
            break;
        }
        // The pending request is cleared after any result, including codes handled by super.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists refresh: an expanded status re-expands, a saved one reloads
        // with a one-day max age; other statuses do nothing.
        if(playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio253199_PlaylistManager.getStatus(this);
            if(playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    protected void onResume() {
        super.onResume();
    }
    
    public Object onRetainCustomNonConfigurationInstance() {
        // Set here and cleared in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Written only when non-null; on restore, the missing key reads back as null.
        if(pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live scroll offset is captured only while the info dialog shows; otherwise the key
        // is absent and restores as 0.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }
    
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBinding blocks a second bind while the first is still connecting; onStop resets
        // both flags after unbinding.
        if(!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
            // Binding creates the service if it is not running.
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered once per start and unregistered and nulled in onStop, so
        // start and stop stay paired.
        if(audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if(audioReceiver != null)
                registerReceiver(audioReceiver, intentFilter);
        }
        if(ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if(ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, intentFilter);
        }
        if(playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if(playlistReceiver != null)
                registerReceiver(playlistReceiver, intentFilter);
        }
        // The service is usually not connected yet, so this disables the bar; onServiceConnected
        // runs it again.
        updateSeekBar();
    }
    
    protected void onStop() {
        super.onStop();
        // Saves unless the manager is already saving or expanding, so two writes to the JSON file
        // are not started at once.
        if(playlistExpandable && !Audio253199_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();
        if(cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinds only when a bind was started by onStart or playTrack.
        if(serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if(audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if(ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if(playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these makes the next use look the views up again.
        title = null;
        seekBar = null;
        hideRefreshAction();
    }
    
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch color, and the controls keep their background. textColor goes to
        // applyThemeColors, where -1 again means the theme colors.
        if(swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if(linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(textColor);
        // Reapplies the icon colors after applyThemeColors set both indicators to inactiveColor.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }
    
    protected void onUserLeaveHint() {
    }
    
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    static {
        // Shared by all instances; isParentReachable uses parentChecker.
        autoStartEnabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }
    
        {
            // Runs before any constructor body; these defaults hold until onCreate and the service
            // callbacks replace them.
            appNameId = -1;
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
            playerType = PlayerType.STREAM;
            activeColor = 0xdfffffff;
            inactiveColor = 0xdfffffff;
            serviceBound = false;
            serviceBinding = false;
            ringtoneMenuEnabled = false;
            notificationMenuEnabled = false;
            alarmMenuEnabled = false;
            shareMenuEnabled = true;
            shareButtonVisible = true;
            blinkOn = false;
            uiHandler = new Handler();
            displayRotation = -1;
            // The playback connection is created here so onStart and playTrack can bind with the
            // same object.
            playbackConnection = new ServiceConnection() {
                
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    // The binder carries a reference to the service, which is taken here;
                    // serviceBound marks the connection live.
                    audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
                    serviceBound = true;
                    updateSeekBar();
                    // A service that is paused on this playlist at connect time starts the blinking
                    // of the current time, as the Paused broadcast does.
                    if(isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused)
                        if(blinker != null)
                            blinker.startBlinking();
                    // When the service already holds a non-empty copy of this playlist, the
                    // activity adopts the service's object so both share indices and state;
                    // otherwise the service receives the local list.
                    if(playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if(servicePlaylist != null && servicePlaylist.size() != 0) {
                            if(playlist.isSamePlaylist(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if(adapter != null)
                                    ((AudioListAdapter)adapter).setPlaylist(servicePlaylist);
                            }
                        } else {
                            audioService.setPlaylist(playlist);
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                        }
                        // A refresh waiting for the service starts track 0 now that it can play.
                        if(refreshPending) {
                            playTrack(0);
                            refreshPending = false;
                        }
                    }
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                }
    
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the flag is cleared; audioService keeps its reference until onDestroy.
                    serviceBound = false;
                }
                
            };
            cacheConnection = new ServiceConnection() {
    
                public final void onServiceConnected(ComponentName className, IBinder service) {
                    cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                    cacheBound = true;
                    // Once connected, the cache service is asked to use this screen's cache file.
                    cacheService.requestCache("Audio253199_cache.dat");
                }
    
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    cacheHelper = null;
                }
                
            };
            blinker = new BlinkController(new Runnable() {
    
                // Each run flips the elapsed-time label between visible and invisible; the timing
                // lies with BlinkController.
                public final void run() {
                    if(currentTime != null)
                    {
                        if(blinkOn)
                        {
                            currentTime.setVisibility(View.VISIBLE);
                        } else
                        {
                            currentTime.setVisibility(View.INVISIBLE);
                        }
                        blinkOn = !blinkOn;
                    }
                }
                
            });
            progressUpdater = new Runnable() {
    
                public final void run() {
                    // Stops silently once onStop clears seekBar; the position is read again on
                    // each tick.
                    if(audioService != null && seekBar != null) {
                        int position = audioService.getCurrentPosition();
                        if(position != -1) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.format(position));
                        } else {
                            seekBar.setProgress(position);
                            setCurrentTimeText("0:00");
                        }
                        // Reposts only while playing, so pausing or stopping ends the loop without
                        // explicit removal.
                        if(audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                
            };
        }

    /**
     * Background pass over the playlist that reconciles cache records with files and playback:
     * completed entries whose file is missing are marked incomplete, queued ones are downloaded
     * when auto-download is on, and stale PLAYING or STREAMING states are stopped. It returns
     * whether anything changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
    
        /**
         * Every member reads the activity through this field, on the background thread for
         * doInBackground.
         */
        Audio253199 activity;
    
        protected final Object doInBackground(Object params[]) {
            boolean changed = false;
            if(activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
                if(activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem audioItem;
                    // On another playlist the current item is AudioItem.empty(), used for the
                    // matches checks that follow.
                    if(samePlaylist) {
                        audioItem = activity.audioService.getCurrentItem();
                    } else {
                        audioItem = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if(trackItem != null) {
                            String fromUri = trackItem.uri;
                            boolean isCurrent = trackItem.matches(audioItem);
                            if(activity.cacheService.contains(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if(cacheItem.completed) {
                                    boolean fileExists;
                                    // A disabled cache counts as a missing file, so completed
                                    // entries are marked incomplete.
                                    if(cacheEnabled && activity.cacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.cacheService.getPath(fromUri))).exists())
                                        fileExists = true;
                                    else
                                        fileExists = false;
                                    if(!fileExists) {
                                        activity.cacheService.setCompleted(fromUri, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheItemState cacheItemState = cacheItem.state;
                                // Queued items download without autoplay; because this is an
                                // if/else, a queued item never reaches the stop check below.
                                if(autoDownload && cacheItemState == CacheItem.CacheItemState.QUEUED) {
                                    if(trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                                        activity.cacheService.download(trackItem.uri, false, false);
                                } else
                                if((cacheItemState == CacheItem.CacheItemState.PLAYING || cacheItemState == CacheItem.CacheItemState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state is set from the service: STREAMING or
                            // PLAYING while playing, PAUSED when paused; a stopped item is left as
                            // is.
                            if(samePlaylist && isCurrent)
                                if(activity.audioService.isPlaying()) {
                                    if(activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.STREAMING);
                                        changed = true;
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.PLAYING);
                                        changed = true;
                                    }
                                } else
                                if(activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheItemState.PAUSED);
                                    changed = true;
                                }
                        }
                    }
                } else {
                    // Without a bound playback service only file existence is checked; playback
                    // states are left alone.
                    int trackCount = activity.playlist.size();
                    for(int index = 0; index < trackCount && !isCancelled(); index++) {
                        AudioItem trackItem = activity.playlist.getItem(index);
                        if(trackItem != null) {
                            String fromUri = trackItem.uri;
                            if(activity.cacheService.contains(fromUri) && activity.cacheService.getItem(fromUri).completed) {
                                boolean fileExists;
                                if(cacheEnabled && activity.cacheService != null && fromUri != null && fromUri.length() > 0 && (new File(activity.cacheService.getPath(fromUri))).exists())
                                    fileExists = true;
                                else
                                    fileExists = false;
                                if(!fileExists) {
                                    activity.cacheService.setCompleted(fromUri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
    
            } else {
                if(activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            return new Boolean(changed);
        }
    
        protected final void onCancelled() {
        }
    
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean)result;
            // A cancelled task or an unchanged cache skips the redraw.
            if(!isCancelled() && changed.booleanValue() && activity.recyclerView != null) {
                android.support.v7.widget.RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if(adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
    
        public void onReceive(Context ctx, Intent intent) {
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    
        /**
         * Broadcasts from the manager service drive playlist installation after load or expansion,
         * and the hiding of refresh progress.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced: the service follows the new list only if it
                // has none or holds the same playlist as the old local one.
                boolean applyToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The current modes are read first and written onto the loaded list, so stored
                // shuffle and repeat win over those in the file.
                Playlist.RepeatMode originalRepeat = getRepeatMode();
                Playlist.ShuffleMode originalShuffle = getShuffleMode();
                Playlist newPlaylist = Audio253199_PlaylistManager.getCurrentPlaylist();
    
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;
                    applyPlaylistToService(playlist);
                    // The adapter is updated before dialog 3 reappears, since a waiting asset
                    // lookup needs playlist.folder.
                    setupAdapter();
                    // A track info lookup that waited for the playlist starts now.
                    if(trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask)trackInfoTask).getStatus() == AsyncTask.Status.PENDING)
                        showDialog(3);
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The loaded list is saved again right away.
                    savePlaylist();
                    if(applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // A service paused on this playlist starts the time blinking, as on connect.
                    if(audioService != null && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.startBlinking();
                    }
                }
            } else if("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file was usable, so the playlist is expanded from the resource arrays.
                expandPlaylist();
            } else if("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean applyToService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode originalRepeat = getRepeatMode();
                Playlist.ShuffleMode originalShuffle = getShuffleMode();
                Playlist newPlaylist = Audio253199_PlaylistManager.getCurrentPlaylist();
                if(newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = originalRepeat;
                    playlist.shuffleMode = originalShuffle;
                    applyPlaylistToService(playlist);
                    setupAdapter();
                    // A track info lookup that waited for the playlist starts now.
                    if(trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask)trackInfoTask).getStatus() == AsyncTask.Status.PENDING)
                        showDialog(3);
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if(applyToService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Progress is hidden after an expansion even when no playlist came back.
                hideRefreshAction();
            } else if("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            } else if("com.mivorio.dev540217.app734194.Audio253199.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS");
                if(statusStr != null) {
                    // valueOf throws for a status name that is not a constant; only
                    // ERROR_EXPANDING hides the progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch(status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
    
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(!"com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev540217.app734194.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver {
    
        /**
         * Service broadcasts update the controls only while the service holds this playlist; all
         * others are ignored.
         */
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if(isPlaylistPlaying()) {
                if("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(intentAction)) {
                    // The STATE extra holds a PlaybackState name, and valueOf turns it back into
                    // the enum.
                    intentAction = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
                    intent.getIntExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
                    switch(AudioService.PlaybackState.valueOf(intentAction)) {
                        case Preparing: 
                            if(audioService != null) {
                                // Preparing shows the service's title and the pause button and
                                // resets time to "0:00" with blinking stopped.
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if(currentTime != null && blinker != null) {
                                blinker.stopBlinking();
                                currentTime.setVisibility(View.VISIBLE);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
    
                        // Stopped resets bar and time, shows play, stops blinking and clears the
                        // title unless it already shows no_track.
                        case Stopped: 
                            if(seekBar == null) {
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            }
                            if(seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayButtons(false);
                            if(currentTime != null && blinker != null) {
                                blinker.stopBlinking();
                                currentTime.setVisibility(View.VISIBLE);
                            }
                            if((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                                setTrackTitle("");
                            }
                            break;
    
                        case Playing: 
                            // Playing restarts the one-second polling through updateSeekBar.
                            updateSeekBar();
                            updatePlayButtons(true);
                            if(currentTime != null && blinker != null) {
                                blinker.stopBlinking();
                                currentTime.setVisibility(View.VISIBLE);
                            }
                            break;
    
                        case Paused: 
                            // Paused shows play and blinks the elapsed time until another state
                            // stops it.
                            updatePlayButtons(false);
                            if(blinker != null) {
                                blinker.startBlinking();
                            }
                            break;
    
                        default:
                            break;
                    }
                    // Any state change redraws the list so rows can reflect the new state.
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED".equals(intentAction)) {
                    if(seekBar != null) {
                        // Moves bar and label to the broadcast position, 0 when the extra is
                        // missing.
                        int position = intent.getIntExtra("com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                    intentAction = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");
                    // An empty text shows no_track; while stopped with a real title showing, the
                    // text is blanked instead.
                    if(intentAction == null || intentAction.length() == 0) {
                        intentAction = getString(R.string.no_track);
                    } else {
                        if(audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !(statusText.equals(getString(R.string.no_track)))) {
                            intentAction = "";
                        }
                    }
                    setTrackTitle(intentAction);
                } else if("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED".equals(intentAction)) {
                    // no-op
                } else if("com.mivorio.dev540217.app734194.broadcast.ERROR".equals(intentAction)) {
                    // The error message replaces the title, and a missing message leaves it
                    // unchanged.
                    intentAction = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
                    if(intentAction != null) {
                        setTrackTitle(intentAction);
                    }
                }
            }
        }
    }

}
