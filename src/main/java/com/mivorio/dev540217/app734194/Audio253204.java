/*
 * Runs the track-list screen for one playlist and drives a bound audio playback service through
 * intents. onCreate builds the playlist in one of two ways: directly from resource arrays, or
 * through a playlist manager service that loads a saved JSON file or expands the resources. The
 * manager reports back through broadcasts handled by PlaylistManagerReceiver. onStart binds the
 * playback service and registers the receivers, and onStop saves, unbinds and unregisters them.
 * Playback broadcasts update the seek bar, the play/pause buttons and the title, and a blinker
 * runs while paused. Row context menus cover sharing, track info, cache downloads and setting a
 * sound, and shuffle and repeat modes are stored in shared preferences and mirrored to both the
 * playlist and the service.
 */
package com.mivorio.dev540217.app734194;

import android.Manifest;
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
import android.view.OrientationEventListener;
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

import com.mivorio.dev540217.app734194.AudioService.PlaybackState;
import com.mivorio.dev540217.app734194.Playlist.PlaylistAdvance;
import com.mivorio.dev540217.app734194.Playlist.PlaylistExpander;
import com.mivorio.dev540217.app734194.Playlist.PlaylistSaveMode;
import com.mivorio.dev540217.app734194.Playlist.RepeatMode;
import com.mivorio.dev540217.app734194.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public class Audio253204 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener,
    AudioListAdapter.TrackContextMenuListener {

	/**
	 * Static, so one checker is shared by every instance of this screen; isParentReachable passes
	 * it this activity and the "material" key.
	 */
	private static MivorioActivity.ParentChecker navChecker = new MivorioActivity.ParentChecker();

    /**
     * Context menu group (1 ringtone, 2 notification, 3 alarm) that is waiting for a permission;
     * -1 means nothing is pending. It is set in the request helpers and cleared once the request
     * is granted, denied or cancelled.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index paired with pendingPermissionRequest, so the action can be resumed from
     * onActivityResult or onRequestPermissionsResult after the system screens return.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Last text passed to setTrackTitle, even when the view was missing. It is saved in the
     * instance state and compared with the no_track string when playback stops.
     */
    private String statusText;

	/**
	 * Playlist shown by the list adapter. It may be replaced by the service's own instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast reused by showToast, so quick mode toggles replace the text instead of queuing
     * new toasts.
     */
    private Toast toast = null;

    /**
     * Tint for the controls and for active indicators; applyThemeColors replaces this starting
     * value from the theme or the swatch.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for inactive shuffle and repeat indicators; applyThemeColors derives it from
     * activeColor.
     */
    private int inactiveColor = 0xdfffffff;

	/**
	 * Set when the playback service connects and cleared in onDestroy; most methods null-check it
	 * because the binding completes asynchronously.
	 */
	private AudioService audioService;
	/**
	 * True between a completed connection and onStop or a disconnect.
	 */
	private boolean serviceBound = false;
	/**
	 * Set as soon as bindService is called. It stops onStart from binding twice while a connection
	 * is in flight, and onStop only unbinds when it is set.
	 */
	private boolean serviceBinding = false;
	/**
	 * The three receivers are registered in onStart and unregistered and nulled in onStop, so each
	 * start registers exactly one fresh instance.
	 */
	private AudioServiceReceiver serviceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Set by cacheConnection. Where it is null, the download and delete actions fall back to
	 * sending intents to AudioCacheService.
	 */
	private AudioCacheService cacheService;
    private AudioCacheLoader cacheLoader;
	private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;

	/**
	 * These flags gate both adding and handling the ringtone, notification, alarm and share
	 * entries; with these starting values only share is on.
	 */
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	/**
	 * Decides in onCreateOptionsMenu whether the share action is kept in the toolbar or removed.
	 */
	private boolean shareOptionVisible = true;

	/**
	 * Play and pause are found lazily and cached; only one of the two is visible at a time, as
	 * updatePlayPauseButtons decides.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Nulled in onStop, which makes a pending progressUpdater run exit; updateSeekBar looks it up
	 * again.
	 */
	private SeekBar seekBar;

	/**
	 * Toggled by each blinker tick, so the current-time text alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so posted runnables run on the UI looper; used to swap dialogs
	 * after background callbacks.
	 */
	private final Handler handler = new Handler();
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;

	/**
	 * When true, track 0 is started once both a playlist and the service are available. onCreate
	 * sets it false, and both start paths clear it after use.
	 */
	private boolean refreshPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Whether the track resources must be expanded by the playlist manager; it selects the load,
     * save and restart paths and is saved across recreation.
     */
    private boolean playlistExpandable;

	/**
	 * Package-visible track info state, written by the info callbacks and read by onPrepareDialog;
	 * the strings and the scroll offset survive recreation through the instance state.
	 */
	boolean showingTrackInfo;
	/**
	 * URL of the last live stream whose online lookup gave no info. It is volatile because
	 * callbacks write it, and isNewUrl uses it to skip repeat lookups.
	 */
	volatile String lastBadUrl;
    /**
     * Item whose info the progress dialog 3 is fetching. A saved value makes onCreate treat the
     * info dialog as pending.
     */
    AudioItem pendingTrack;
    private View trackInfoView;
    /**
     * Lookup in progress for pendingTrack. It is cancelled by onDestroy or by cancelling the
     * progress dialog, and nulled by showTrackInfo.
     */
    Loadable trackInfoTask;
	String trackInfoTitle;
	String trackInfoShoutcast;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * Scroll offset of the info dialog, captured in onSaveInstanceState and reapplied after layout
	 * in onPrepareDialog.
	 */
	int trackInfoScrollY;
	String trackInfoDescription;

    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;

    /**
     * Only kept while needRefreshAction holds; null means the spinner cannot be shown yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it later; it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the menu; onCreate sets it for expandable playlists.
     */
    private boolean needRefreshAction;

	/**
	 * Display rotation captured in onCreate; unknown until then.
	 */
	private int rotation = OrientationEventListener.ORIENTATION_UNKNOWN;

    private int toolbarColor;
    /**
     * Resolved once through AppNames; -1 means not resolved yet. The app name is used as fallback
     * share text.
     */
    int appNameId = -1;

    /**
     * Reconciles this screen's playlist with whatever the service already holds when the binding
     * completes.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
            IBinder serviceBinder) {
            // The binder is expected to be a ServiceBinder whose reference holds the AudioService;
            // the cast fails for any other binder.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // If the service is paused on this playlist, the time text starts blinking again, just
            // as the Paused broadcast would make it.
            if (isServicePlayingPlaylist() && audioService.getState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.startBlinking();
                }
            }

            // The service keeps its own playlist when it holds a different, non-empty one. When it
            // has none or an empty one it takes ours. When it holds the same playlist, this screen
            // adopts the service's instance so the current index and state match playback.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    // Each handover resets the retry counter and turns auto-resume off, which the
                    // play and context actions also do.
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);

                    // The adapter must switch to the adopted instance too, or the rows would show
                    // a stale current index.
                    AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // A start deferred by refreshPending happens here, once both the playlist and the
                // service exist.
                if (refreshPending) {
                    playTrackAt(0);
                    refreshPending = false;
                }
            }

            // Indicators are redrawn from the stored preferences because they may have changed
            // while unbound.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService stays referenced and serviceBinding stays
            // true, so onStart does not bind again until onStop has unbound.
            serviceBound = false;
        }

    };

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder serviceBinder) {
			// Same binder convention as the playback connection; once connected it asks the cache
			// service for the "Audio253204_cache.dat" data.
			cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceReference.get();
			cacheBound = true;
			cacheService.requestCache("Audio253204_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheLoader is dropped together with the binding.
			cacheBound = false;
            cacheLoader = null;
		}

	};

	/**
	 * Each tick flips the time text. Starting from blinkVisible false, the first tick hides the
	 * text and sets the flag true, and the next tick shows it again.
	 */
	private BlinkController blinker = new BlinkController(new Runnable() {

		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}

	});

	/**
	 * Mirrors the playback position once per second. It reposts itself only while the service is
	 * playing, so pausing or stopping ends the loop, and a null seekBar after onStop ends it too.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();
					// A position of -1 shows as "0:00" instead of a formatted negative time.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}

	};

    @Override
    protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            // Relies on the stub inflated in onCreate keeping this id; see the note there.
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        // applyThemeColors tints both indicators as inactive, so they are redrawn right after to
        // restore the active tint of the current modes.
        applyThemeColors(textColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
	}

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
		return false;
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	private static String getEventName() {
		// Builds "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

    @Override
    protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio253204_activity_title);
	}

	@Override
    protected boolean isParentReachable() {
		// Delegates to the shared checker with this activity and the "material" key.
		return navChecker.isReachable(this, "material");
	}

    @Override
    public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshIcon();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the base class's three-argument overload to finish building the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio253204_activity_title);

        // with View.NO_ID the inflated root keeps the id from its own layout.
        // onToolbarSwatchReady looks up R.id.music_controls as a LinearLayout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                // A stub that inflates nothing is hidden so it takes no space.
                stub.setVisibility(View.GONE);
            }
        }

		// Fields may already hold the buttons, so lookups only happen when they are null; the same
		// lazy pattern is used in updatePlayPauseButtons.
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

        ImageButton ib = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        ib = (ImageButton) findViewById(R.id.indicator_repeat);
        if (ib != null) {
            ib.setOnClickListener(this);
        }

        // The layout must contain the recycler: later code calls getAdapter on it without a null
        // check.
        recycler = (RecyclerView) findViewById(R.id.recycler);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppNames.getAppNameId(this);
        }

        // The info dialog counts as pending when it was visible or when a lookup was in progress
        // at save time, because a restored pendingTrack means dialog 3 will reopen.
        boolean pendingShowTrackInfo = false;
        if (savedInstanceState != null) {
            pendingShowTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Saved under the key "LastBad7Html" in onSaveInstanceState; the two key strings must
            // stay identical.
            lastBadUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null) {
                pendingShowTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored at once so the control strip is not blank until the service
            // reports.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // A fresh create never carries a deferred start over.
        refreshPending = false;

        // When the manager is not already loading, the playlist is either fetched from the manager
        // or built here. When a load is in progress, for example after rotation, the manager's
        // broadcast will deliver it, and this screen only restores the flags and spinner.
        if (!Audio253204_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio253204_track_types, R.array.Audio253204_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // use a cached playlist if it is less than a day old,
                // unless a track info dialog is being restored
                int maxAge = (showingTrackInfo || pendingShowTrackInfo) ? 0 : 24 * 3600 * 1000;
                // 24 * 3600 * 1000 is 86,400,000 ms; the dialog case passes 0 instead.
                startPlaylistLoad(maxAge);
            } else {
                // A playlist that needs no expanding is built synchronously from the title,
                // description, file and type arrays, with the stored shuffle and repeat modes.
                PlaylistExpander expander = new PlaylistExpander(this);
                expander.id = "Audio253204/playlist_734194_540217_253204";
                expander = expander.fromResources(this, R.array.Audio253204_track_files,
                    R.array.Audio253204_track_titles, R.array.Audio253204_track_descriptions,
                    R.array.Audio253204_track_types);
                expander.saveMode = PlaylistSaveMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The activity class name is stored on the playlist, tying it to this screen.
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                // Creates or updates the adapter and restores the saved scroll position.
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Flags are only recomputed on a fresh start; after recreation the saved values
                // are kept.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio253204_track_types, R.array.Audio253204_track_files);
                needRefreshAction = playlistExpandable;
            }
            // If the manager is expanding, the spinner is requested; it starts now or once the
            // menu exists.
            if (Audio253204_PlaylistManager.isExpanding(this)) {
                showRefreshIcon();
            }
        }

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
			.getDefaultDisplay();
		if (display != null) {
			// Only read when a display is available; otherwise it stays unknown.
			rotation = display.getRotation();
		}

        // -1 asks applyThemeColors to take the text colour from the toolbar theme.
        applyThemeColors(-1);
	}

	@Override
    public boolean onContextItemSelected(MenuItem item) {
		boolean handled = false;
		int index = item.getItemId();
		// Items without a track position fall through to the base class.
		if (index != RecyclerView.NO_POSITION) {
			switch (item.getGroupId()) {
				case 1:
					if (ringtoneMenuEnabled) {
                        // Setting a sound needs two grants in order. Without write-settings
                        // access, the settings screen is requested first, and onActivityResult
                        // then continues with the storage permission.
                        if (canWriteSettings()) {
                            requestStoragePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
					break;
				case 2:
					if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
					break;
				case 3:
					if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
					break;
				case 4:
					if (shareMenuEnabled) {
                        // Shares plain text describing the chosen row. When the item gives no
                        // text, for example with neither title nor uri, the app name is shared
                        // instead.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String nowPlayingText = buildNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                        AppNames.getAppName(this, appNameId));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
					break;
                case 6:
                    // Opens the progress dialog 3; onPrepareDialog reads pendingTrack to start the
                    // matching lookup.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    // Downloads only non-live items that allow downloading. With the cache service
                    // bound it is called directly; otherwise a DOWNLOAD intent carries the uri and
                    // an autoplay flag of true.
                    if(playlist != null) {
                        AudioItem saveItem = playlist.getItem(index);
                        if (saveItem != null &&
                            saveItem.isDownloadable() && !saveItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(saveItem.uri, false, true);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI",
                                    saveItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                case 12:
                    // Same download path as group 11 but with autoplay false.
                    if(playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null &&
                                downloadItem.isDownloadable() && !downloadItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(downloadItem.uri, false, false);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", downloadItem.uri);
                                intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs a bound cache service; there is no intent fallback.
                    if(playlist != null && cacheService != null) {
                        AudioItem cancelItem = playlist.getItem(index);
                        if (cancelItem != null) {
                            cacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
				case 14:
					// Groups 14 and 15 both start the chosen track, like tapping the row.
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
                case 15:
					playTrackAt(index);
					getEventName();
					getActivityTitleForAnalytics();
					break;
                case 16:
                    // Pause only applies when the row is the service's current track on this same
                    // playlist; for any other row nothing is sent.
                    if (audioService != null && playlist != null) {
                        boolean pause = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index));
                        if (pause) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
							startService(intent);
                        }
                    }
                    break;
				case 17:
					// Stop follows the same current-track rule as pause.
					if (audioService != null && playlist != null) {
						boolean stop = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index));
						if (stop) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
							startService(intent);
						}
					}
					break;
                case 18:
					// For the current track, playback seeks to 0 and the cached progress is
					// zeroed. For another track only its cached progress is zeroed, which needs
					// the cache service. The list is redrawn only when something changed.
					boolean changed = false;
					if (audioService != null && playlist != null) {
						boolean reset = (playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(index));
						if (reset) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
                            if(cacheService != null){
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }
							changed = true;
						} else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(index), 0);
							changed = true;
						}

					}

					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
                case 19:
                    // Deletes the cached copy, directly when bound or through a DELETE intent
                    // carrying the uri.
                    if(playlist != null) {
						AudioItem deleteItem = playlist.getItem(index);
						if (deleteItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedItem(deleteItem.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI",
									deleteItem.uri);
								startService(intent);
							}
						}
					}
					break;
				default:
					// Returns straight away, so handled is not forced to true for unknown groups.
					return super.onContextItemSelected(item);
			}
			handled = true;
		} else {
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
    protected void onPause() {
		super.onPause();
        savePosition();
        retainingInstance = false;
	}

   	@Override
   	protected void onRestoreInstanceState(Bundle savedInstanceState) {
   		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrack = null;
        audioService = null;
    }

	@Override
    public void onBackPressed() {
        super.onBackPressed();
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		AudioItem shareItem = null;
		Intent shareIntent = null;
		String shareText = "";
		String songTitle = "";
		switch (item.getItemId()) {
            case R.id.share:
				// A prepared service gives the live now-playing text, unless it is the no_track
				// placeholder; web items get their uri appended after a space. Example: title
				// "Song" on a web item gives listening_to("Song") then a space and the uri.
				// Otherwise the playlist's current item is described.
				if (audioService != null && audioService.isPrepared()) {
					songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, songTitle);
					}
					shareItem = audioService.getCurrentItem();
					if (shareItem != null && shareItem.isWebUrl()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + shareItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildNowPlayingText(playlist.getCurrentItem());
				}
				
				// With nothing known, the app name is shared.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
				}
				shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
            case R.id.stop:
				if (audioService != null) {
					// Stop is sent through the service even when it plays another playlist.
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
            case R.id.refresh:
                // The scroll position is saved first so refreshList can restore it once the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
			case R.id.shuffle_mode_on:
				// Shuffle changes from the menu show no toast, unlike the indicator button.
				setPlaylistMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				// Repeat entries do nothing until a playlist exists.
				if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
                // This entry only shows a toast that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}
		
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio253204_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000); // 1 day
            }
        }
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

        if (pendingTrack != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrack);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		// The scroll offset is only captured while the info dialog is shown; otherwise the key is
		// absent and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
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

	@Override
    protected void onStart() {
		super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null,
				this, AudioService.class);
			// The bind intent carries a player type extra of 0.
			intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (serviceReceiver == null) {
			// Service state, now-playing text, position, track change and error broadcasts all go
			// to one receiver, which acts only while the service plays this playlist.
			IntentFilter stateChangedFilter = new IntentFilter(
				"com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED");
            stateChangedFilter.addAction("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED");
			stateChangedFilter.addAction("com.mivorio.dev540217.app734194.broadcast.ERROR");
			stateChangedFilter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) {
				registerReceiver(serviceReceiver, stateChangedFilter);
			}
		}

        if (ringtoneReceiver == null) {
            // Result and error broadcasts of SetRingtoneService.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

		// The service may have changed while stopped, so the seek bar, times and buttons are
		// synced on every start.
		updateSeekBar();
	}

	@Override
    protected void onStop() {
		super.onStop();
        if (playlistExpandable && !Audio253204_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

		// Unbinding only when a bind was started keeps it balanced with onStart; both flags are
		// reset so the next start binds again.
		if (serviceBinding) {
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (serviceReceiver != null) {
			unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

		// A null title view makes updateSeekBar rewrite the title, and a null seek bar stops a
		// pending progressUpdater.
		trackTitleView = null;
		seekBar = null;

        // The spinner stops because the manager's broadcasts can no longer arrive once the
        // receiver is gone.
        hideRefreshIcon();
	}

	@Override
    protected void onUserLeaveHint() {
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

	@Override
    public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					// Play always gives the service this screen's playlist, replacing whatever it
					// held.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					int currentTrackIndex = 0;
					if (playlist != null) {
						currentTrackIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX",
						currentTrackIndex);
					intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
                // When the service is not on this playlist, prev and next only move the
                // highlighted row; no playback starts.
                if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null,
						this, audioService.getClass());
					startService(intent);
                } else if (playlist != null) {
                    playlist.movePrevious();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					startService(intent);
                } else if (playlist != null) {
                    playlist.moveNext(PlaylistAdvance.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
					}
                } else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				// The indicator toggles between sequential and shuffle and confirms the change
				// with a toast.
				ShuffleMode playlistMode = getShuffleMode();
				if (playlistMode == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
				} else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				RepeatMode repeatMode = getRepeatMode();
				// Each tap cycles the repeat mode: OFF, then ONE_TRACK, then ALL_TRACKS, then back
				// to OFF.
				switch (repeatMode) {
					case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
            getEventName();
            getActivityTitleForAnalytics();
		}
	}

	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem audioItem = playlist.getItem(index);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

            if (ringtoneMenuEnabled && hasPhoneHardware()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
			if (notificationMenuEnabled) {
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}	

	}

    private boolean isServicePlayingPlaylist() {
        // True only when the service is known and holds a playlist that isSamePlaylist says
        // matches ours; this is the guard for routing controls and broadcasts.
        return
            (audioService != null) &&
            (playlist != null) &&
            (playlist.isSamePlaylist(audioService.getPlaylist()));
    }

	private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it can be saved and restored.
        statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// The view is cached after the first successful lookup.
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

	private void updateSeekBar() {
        // Looked up again each time because onStop nulls the field. The seek bar is enabled only
        // while the service plays this playlist, and with a prepared track it shows the duration,
        // the position and both times.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
            if ((audioService != null) && isServicePlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is only refreshed when the cached view was dropped, as onStop and
					// playTrackAt do.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int seekPos = audioService.getCurrentPosition();
					// Positions and durations of -1 are shown as "0:00".
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(TimeFormatter.format(seekPos));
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
					
					// The one-second updater is started only while playing; it stops itself once
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}				
				// A new listener is set on each call. Only user drags seek, and only while the
				// service is still on this playlist, but the time text follows the thumb in both
				// cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
						int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
                            if (isServicePlayingPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});
				// Button visibility follows the service's playing state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

    private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service is playing this playlist; every other case shows
		// play.
		boolean showPause = playing && isServicePlayingPlaylist();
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

	public class AudioServiceReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if (isServicePlayingPlaylist()) {
                String currentTrackTitle = "";
                if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(action)) {
					String sourceText = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
					// The STATE extra must be a PlaybackState constant name; valueOf throws for
					// any other name and for null.
					PlaybackState sourceState = PlaybackState.valueOf(sourceText);
					switch (sourceState) {
						// Preparing shows the new title and the pause button, stops blinking and
						// resets the position to 0:00.
						case Preparing:
							if (audioService != null) {
								currentTrackTitle = audioService.getNowPlayingText();
								setTrackTitle(currentTrackTitle);
							}
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stopBlinking();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Stopped:
							// Stopped resets the position, shows play and stops blinking. A real
							// title is blanked, while the no_track placeholder stays.
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinker != null && currentTimeView != null) {
								blinker.stopBlinking();
								currentTimeView.setVisibility(View.VISIBLE);
							}
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// Playing resyncs the seek bar, which also restarts the one-second
							// updater.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinker != null && currentTimeView != null) {
								blinker.stopBlinking();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						case Paused:
							// Paused shows play and starts blinking the time.
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.startBlinking();
							}
							break;
						default:
							break;
					}
					
					// The rows are redrawn after any state change so their state marks follow
					// playback.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
                        adapter.notifyDataSetChanged();
					}
                } else if ("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing SEEK_POSITION extra counts as 0.
                        int pos = intent.getIntExtra("com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                } else if ("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String title = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");
                    // An empty title becomes the no_track placeholder. While stopped, a new title
                    // replaces a shown real title with "", matching the Stopped handling.
                    if (title == null || title.length() == 0) {
                        title = getString(R.string.no_track);
                    } else if (audioService != null &&
                            audioService.getState() == PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                    setTrackTitle(title);
                } else if ("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED".equals(action)) {

                } else if ("com.mivorio.dev540217.app734194.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
                    // An error message replaces the title; a null message leaves it alone.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
		}
		
	}

    private void playTrackAt(int index) {

        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
		AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", index);
            startService(intent);

            // Cleared so the next updateSeekBar writes the new track's title.
            trackTitleView = null;
            // If not yet bound, the same play intent is used to bind; otherwise the seek bar is
            // synced at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

	@Override
    protected void onResume() {
        super.onResume();
	}


    private String buildNowPlayingText(AudioItem audioItem) {
        // A titled item becomes "title (artist, album, year)", listing only the non-empty parts,
        // with the uri appended for web items. Example: "Song", artist "A", no album, year "1999"
        // gives "Song (A, 1999)". An untitled item uses its uri alone, without the extras.
        String itemTitle = "";
        if (audioItem != null) {
            itemTitle = audioItem.title;
            if (itemTitle == null || itemTitle.length() <= 0) {
                itemTitle = audioItem.uri;
                if (itemTitle == null || itemTitle.length() <= 0) {
                    itemTitle = "";
                } else {
                    itemTitle = audioItem.uri;
                }
            } else {
                boolean showArtist, showAlbum, showYear;
                String artist = audioItem.artist;
                showArtist = (artist != null && artist.length() > 0);
                String album = audioItem.album;
                showAlbum = (album != null && album.length() > 0);
                String year = audioItem.year;
                showYear = (year != null && year.length() > 0);
                if (showArtist || showAlbum || showYear) {
                    itemTitle = itemTitle + " (";
                    if (showArtist) {
                        itemTitle = itemTitle + artist;
                        if (showAlbum) {
                            itemTitle = itemTitle + ", " + album;
                        }
                        if (showYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (showAlbum) {
                        itemTitle = itemTitle + album;
                        if (showYear) {
                            itemTitle = itemTitle + ", " + year;
                        }
                    } else if (showYear) {
                        itemTitle = itemTitle + year;
                    }
                    itemTitle = itemTitle + ")";
                }

                if (audioItem.isWebUrl()) {
                    if (itemTitle.length() > 0) {
                        itemTitle = itemTitle + " ";
                    }
                    itemTitle += audioItem.uri;
                }
            }
        } else {
            itemTitle = "";
        }
        // with neither title nor uri the text stays empty, so callers share the app name.
        return (itemTitle.length() > 0) ? getString(R.string.listening_to, itemTitle) : "";
    }

    private void requestWriteSettingsPermission(final int requestCode, int index) {
        // Remembers the request, then asks for confirmation. OK opens the system write-settings
        // screen for this package under request code 50, and any other button or a cancel drops
        // the request.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;

        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int buttonID) {
                switch (buttonID) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                            "android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev540217.app734194"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    private void requestStoragePermission(final int requestCode, int index) {
        // With storage access already granted, the sound is set at once and the pending request
        // cleared. Otherwise the permission is requested with the group number as request code,
        // which is how onRequestPermissionsResult tells ringtone, notification and alarm apart.
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 1:
                    setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(
                    msg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int buttonID) {
                            switch (buttonID) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the pending field, which holds
                                    // the same group number passed in.
                                    ActivityCompat.requestPermissions(Audio253204.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    }
                );
            } else {
                // No explanation needed, request the permission.
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        }
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    private void startPlaylistLoad(long maxAge) {
        // Asks the playlist manager to load the saved playlist file with the given maximum age in
        // milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
        // triggers an expansion.
        Intent i = new Intent("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.action.LOAD",
                null, this, Audio253204_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
            "Audio253204_playlist.json");
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(i);
    }
	
	private static boolean firstRun = true;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
                trackInfoBuilder.setCancelable(true);

                trackInfoBuilder.setView(trackInfoView);

                DialogInterface.OnClickListener trackInfoListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                trackInfoBuilder.setPositiveButton(android.R.string.ok, trackInfoListener);

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                trackInfoBuilder.setOnCancelListener(cancelListener);
                dialog = trackInfoBuilder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next showDialog(3) builds it fresh.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			if (showingTrackInfo && trackInfoView != null) {


                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					// An empty or missing title shows the no-title text instead.
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

                View scHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View scLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView scView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (scHeadingView != null) {
						scHeadingView.setVisibility(View.VISIBLE);
					}
					if (scLineView != null) {
						scLineView.setVisibility(View.VISIBLE);
					}
					if (scView != null) {
						scView.setText(trackInfoShoutcast);
						scView.setVisibility(View.VISIBLE);
					}
				} else {
					if (scHeadingView != null) {
						scHeadingView.setVisibility(View.GONE);
					}
					if (scLineView != null) {
						scLineView.setVisibility(View.GONE);
					}
					if (scView != null) {
						scView.setVisibility(View.GONE);
					}
				}

                View headingDescription = trackInfoView.findViewById(R.id.description_heading);
                View lineDescription = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headingDescription != null) {
						headingDescription.setVisibility(View.VISIBLE);
					}
					if (lineDescription != null) {
						lineDescription.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView
                            .findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Posted so the saved offset is applied after the new description text
							// has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (headingDescription != null) {
						headingDescription.setVisibility(View.GONE);
					}
					if (lineDescription != null) {
						lineDescription.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}

				}
			}
		} else if (id == 3) {
            AudioItem item = pendingTrack;
            if (item != null) {
                // A live stream is looked up online unless its URL equals lastBadUrl; in that case
                // the dialog shows at once with empty info.
                if (item.type.isLiveStream()) {
                    if (isNewUrl(item.uri)) {
                        pendingTrack = item;
                        AudioLoader.Listener callback = new Audio253204_TrackDownloadListener(this, item);
                        AudioLoader audioLoader = new AudioLoader(callback);
                        trackInfoTask = audioLoader;
                        audioLoader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingTrack = item;
                    InfoCallback callback = new Audio253204_TrackInfoCallback(this, item);
                    // Bundled assets are opened through the asset manager, and other items are
                    // read by a file task from their uri.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetLoadTask = new AssetTrackInfoTask(callback);
                        trackInfoTask = assetLoadTask;
                        // before the playlist has loaded, the folder is unknown: the task waits
                        // unstarted, and the playlist's arrival shows this dialog again.
                        if (playlist == null) {
                            return;
                        }
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // The playlist folder prefixes asset paths. Example: folder "music"
                            // and uri "a.mp3" open "music/a.mp3"; a null or empty folder leaves
                            // the uri as it is.
                            if (folder != null && !"".equals(folder)) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetLoadTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // A missing asset clears the lookup and posts a fallback that shows
                            // the dialog with empty info.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;
                            if (handler != null) {
                                handler.post(new FallbackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileTrackInfoTask streamInfoTask = new FileTrackInfoTask(callback);
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // with no track pending, for example after a restore, the progress dialog is
                // closed on the next loop pass with the toast that track info can't be had.
                if (handler != null) {
                    // Posted so the dialog being prepared is already on screen when it is closed.
                    handler.post(new Audio253204_TrackInfoErrorTask(this));
                }
            }
        }
    }

	private boolean isNewUrl(String url) {
		// A null URL is never new; any other URL is new unless it matches the last one that gave
		// no info.
		return url != null && !url.equals(lastBadUrl);
	}

	// true when the cached file of the given uri is present on storage
	private boolean cacheFileExists(String uri) {
		// The path comes from the cache service for the uri and is checked on storage.
		return cacheService != null && uri != null && uri.length() > 0
			&& new File(cacheService.getPath(uri)).exists();
	}

	final class CacheSyncTask
		extends AsyncTask {
		Audio253204 activity;

		@Override
		protected final Object doInBackground(
			Object[] params) {
			boolean cacheChanged;
			// Without a playlist or a bound cache service nothing is checked, and the result is
			// false.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean deleteExpired = CachePreferences.isCacheEnabled();
				boolean autoCache = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null) {
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item stands in, so no row
					// matches as playing.
					AudioItem playingItem = (playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
					int count = activity.playlist.size();
					cacheChanged = false;
					// The loop checks cancellation before each item, so cancelling in onStop ends
					// it early.
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isPlayingItem = item.matches(playingItem);
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A completed record is reset unless the cache is enabled and its
								// file exists. Example: with the cache disabled, every completed
								// record is reset.
								if (cacheItem.completed && !(deleteExpired && activity.cacheFileExists(uri))) {
									activity.cacheService.setCompleted(uri, false);
									cacheChanged = true;
								}

								CacheItem.CacheItemState state = cacheItem.state;
								// With auto download on, queued downloadable non-live items are
								// started. Otherwise a record still marked playing or streaming
								// that is no longer the service's current item is set to stopped.
								if (autoCache && (state == CacheItem.CacheItemState.QUEUED)) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								} else if (((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) && !(playingPlaylist && isPlayingItem)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									cacheChanged = true;
								}
							}
							// The current item's record follows the service: streaming or playing
							// while playing, paused while paused, unchanged when stopped.
							if (playingPlaylist && isPlayingItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										cacheChanged = true;
									} else {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										cacheChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				} else {
					// Without the playback service only the completed-file check runs.
					int count = activity.playlist.size();
					cacheChanged = false;
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								if (cacheItem.completed && !(deleteExpired && activity.cacheFileExists(uri))) {
									activity.cacheService.setCompleted(uri, false);
									cacheChanged = true;
								}

							}
						}
					}
				}
			} else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				cacheChanged = false;
			}
			// Reports whether any record was changed.
			return Boolean.valueOf(cacheChanged);
		}

		@Override
		protected final void onCancelled() {}

		@Override
		protected final void onPostExecute(Object o) {
			Boolean result = (Boolean) o;
			// The list is redrawn only for an uncancelled pass that changed something.
			if (!isCancelled() && result) {
				if (activity.recycler != null) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET".equals(action)) {

			} else if ("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR".equals(action)) {

			}
		}

	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
            if ("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: the service counts as on the old
                // playlist when it has none or holds the same one.
                boolean oldPlayingPlaylist = (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist))));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio253204_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    // The manager's playlist replaces ours, with the stored repeat and shuffle
                    // modes applied, before it is synced with the service.
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistState(playlist);

                    refreshList();
                    // a track info lookup that waited for the playlist starts now.
                    if (trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoTask).getStatus() == AsyncTask.Status.PENDING) {
                        // Reopening dialog 3 runs onPrepareDialog again, which starts the waiting
                        // asset task now that the folder is known.
                        showDialog(3);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The loaded playlist, with its new modes, is written back through the
                    // manager.
                    savePlaylist();

                    // The service is switched to the new instance only if it was on the old
                    // playlist or had none.
                    if (oldPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    // Blinking resumes when the service sits paused on this playlist.
                    if ((audioService != null) &&
                        isServicePlayingPlaylist() &&
                        audioService.getState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                }
            } else if ("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file means the playlist is rebuilt from the resources.
                expandPlaylist();
            } else if ("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED, without the save or the seek bar sync; the
                // spinner stops either way.
                boolean oldPlayingPlaylist = (audioService != null &&
                    ((audioService.getPlaylist() == null) ||
                    (audioService.getPlaylist().isSamePlaylist(playlist))));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                Playlist currentPlaylist = Audio253204_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    applyPlaylistState(playlist);

                    refreshList();
                    // a track info lookup that waited for the playlist starts now.
                    if (trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoTask).getStatus() == AsyncTask.Status.PENDING) {
                        showDialog(3);
                    }
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (oldPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                hideRefreshIcon();
            } else if ("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // is acted on, by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshIcon();
                            break;
                        default:
                            break;
                    }
                }
            }
		}

	}

    private void savePlaylist() {
        // The SAVE intent carries only the file name, so the playlist to save is handed over
        // through setCurrentPlaylist before the service starts.
        Intent i = new Intent("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.action.SAVE",
                null, this, Audio253204_PlaylistManager.class);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
            "Audio253204_playlist.json");
        Audio253204_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    private void applyPlaylistState(Playlist newPlaylist) {
        // Gives the service the new playlist while keeping its place. A service playing an
        // unrelated playlist is left alone. For the same playlist, the current index is carried
        // over, found by item and then by uri when the old index no longer points at the playing
        // item. The playback state is copied over as well.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepareComparison();
                if (!oldPlaylist.equals(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // sync the playing track index with the new playlist
                    int lastIndex = oldPlaylist.getCurrentIndex();
                    // Example: the old index is -1 and the service plays item X, which is at
                    // position 5 in the new list, so the new current index becomes 5. When X is
                    // not found, the index stays -1, fails isValidIndex and the new index is left
                    // as it was.
                    if (lastIndex == -1 ||
                        !AudioItem.areSame(oldPlaylist.getItem(lastIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            lastIndex = newPlaylist.indexOf(currentItem);
                            if (lastIndex == -1) {
                                lastIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            lastIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(lastIndex)) {
                        newPlaylist.setCurrentIndex(lastIndex);
                    }
                }

                // The service's playback state is stored on the new playlist before the handover.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
        public void onReceive(Context context, Intent intent) {
		}

	}

	private void setAsRingtone(int index, int type) {
		// Checks in order that external storage is mounted, a playlist exists, the index holds an
		// item, the item is not a live stream, and a ringtone has phone hardware. It then asks
		// SetRingtoneService to set the item, with the playlist folder and the sound type.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (playlist != null) {
				AudioItem selectedItem = null;
                if (playlist.isValidIndex(index)) {
                    selectedItem = playlist.getItem(index);
				}
					
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
							getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneHardware() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    } else {
						Intent intent = new Intent(this,
							SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM",
							selectedItem);
                        intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                        intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE",
							type);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, 
						Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getTypeName(type)), Toast.LENGTH_LONG).show();
		}

	}

	private String getTypeName(int type) {
		// Maps the three RingtoneManager types used by the menus to names for messages; any other
		// type throws IllegalArgumentException.
		String result = null;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return result;
	}

    private void expandPlaylist() {
        // Resets the manager's current playlist to an empty one with this playlist's id and modes.
        // It then sends the four resource array ids and the file name, asking the manager to save
        // after expanding, and shows the spinner until PLAYLIST_EXPANDED or an error.
        Intent i = new Intent("com.mivorio.dev540217.app734194.Audio253204.PlaylistManager.action.EXPAND",
            null,
            getApplicationContext(), Audio253204_PlaylistManager.class);
        PlaylistExpander expander = new PlaylistExpander(this);
        expander.id = "Audio253204/playlist_734194_540217_253204";
        expander.saveMode = PlaylistSaveMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Playlist empty = expander.build();
        Audio253204_PlaylistManager.setCurrentPlaylist(empty);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio253204_track_files);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio253204_track_titles);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio253204_track_descriptions);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio253204_track_types);
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
            "Audio253204_playlist.json");
        i.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(i);

        showRefreshIcon();
    }

    private void showRefreshIcon() {
        // With the menu item present the spinner starts now. Otherwise the flag is set and
        // onCreateOptionsMenu starts it once the menu is built.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshIcon() {
        // The flag is cleared even without a menu item, so a delayed request is dropped as well.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void refreshList() {
        // The first call creates the adapter with this activity as context and as both listeners;
        // later calls only swap the playlist. The list then scrolls to the position saved by
        // savePosition, 0 by default.
        if (recycler != null) {
            if (recycler.getAdapter() == null) {
                recycler.setAdapter(new AudioListAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_audio253204));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            // restore list position
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // A deferred start plays track 0 only when the service is stopped, or paused on
            // another playlist, so a paused session on this playlist is not restarted.
            if (refreshPending && playlist != null && audioService != null) {
                boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !playingPlaylist)) {
                    playTrackAt(0);
                }
                refreshPending = false;
            }
        }
    }

    private RepeatMode getRepeatMode() {
        // The mode comes from the REPEAT_MODE preference, defaulting to OFF. valueOf returns a
        // constant or throws, so the playlist and service fallbacks run only if no preferences
        // object is returned.
        RepeatMode repeatMode = null;
        SharedPreferences repeatSettings = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
        if (repeatSettings != null) {
            String repeatModeName = repeatSettings.getString("REPEAT_MODE",
                RepeatMode.OFF.name());
            repeatMode = RepeatMode.valueOf(repeatModeName);
        }
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private ShuffleMode getShuffleMode() {
        // Same scheme as getRepeatMode, using the PLAYLIST_MODE key with a SEQUENTIAL default.
        ShuffleMode shuffleMode = null;
        SharedPreferences shuffleSettings = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
        if (shuffleSettings != null) {
            String mode = shuffleSettings.getString("PLAYLIST_MODE",
                ShuffleMode.SEQUENTIAL.name());
            shuffleMode = ShuffleMode.valueOf(mode);
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePosition() {
        // Stores the first fully visible row, 0 when none is, together with the playlist's
        // playback state name and current index. commit writes synchronously before pause ends.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean canWriteSettings() {
        // Before Android M the write-settings check does not exist, so access counts as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneHardware() {
        // A missing telephony manager counts as having phone hardware; otherwise any phone type
        // but none counts.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void setPlaylistMode(ShuffleMode shuffleMode, String toastMessage) {

        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist newPlaylist = null;
        if (audioService != null) {
            newPlaylist = audioService.getPlaylist();
        }
        if (newPlaylist != null) {
            newPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE &&
                (playlist == null || !newPlaylist.hasSameOrder(playlist))) {
                newPlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences shuffleSettings = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
        if ((shuffleSettings != null)) {
            SharedPreferences.Editor shuffleEditor = shuffleSettings.edit();
            if (shuffleEditor != null) {
                shuffleEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                shuffleEditor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setRepeatMode(RepeatMode repeatMode, String toastMessage) {
        // The service, the playlist, the indicator and the REPEAT_MODE preference are all updated,
        // so getRepeatMode reads the new value next time.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
        updateRepeatIndicator(repeatMode);
        SharedPreferences repeatSettings = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
        if ((repeatSettings != null)) {
            SharedPreferences.Editor repeatEditor = repeatSettings.edit();
            if (repeatEditor != null) {
                repeatEditor.putString("REPEAT_MODE", repeatMode.name());
                repeatEditor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // Shuffle on keeps the current icon with the active tint; sequential and any other mode
        // reset the icon with the inactive tint.
        ImageButton shuffleButton =
        (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one icon. Both repeating modes end with the active tint,
        // because each setColorFilter call replaces the previous filter.
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
	}

    private void applyThemeColors(int swatchTextColor) {
        // -1 takes the active colour from the toolbar theme's text colour, left unchanged if the
        // attribute does not resolve; otherwise the swatch text colour is used. The inactive
        // colour is the theme's secondary text colour derived from it.
        if (swatchTextColor == -1) {
            int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResource));
            }
        } else {
            activeColor = swatchTextColor;
        }
        inactiveColor = activeColor;
        int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResource), activeColor);
        }
        // The play, pause, prev and next buttons, the title and both times get the active colour.
        // Both indicators get the inactive colour, so callers redraw the indicators afterwards.
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor (activeColor);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleSubmenu = shuffleItem.getSubMenu();
            if (shuffleSubmenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int itemId = (shuffleMode == ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem2 = shuffleSubmenu.findItem(itemId);
                if (shuffleItem2 != null) {
                    shuffleItem2.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatSubmenu = repeatItem.getSubMenu();
            if (repeatSubmenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        itemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem repeatItem2 = repeatSubmenu.findItem(itemId);
                if (repeatItem2 != null) {
                    repeatItem2.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    void showTrackInfo(final AudioItem trackItem, final TrackInfo info) {
        // Clears the lookup state at once. The dialog swap is posted to the UI handler, so
        // callbacks can call this: the progress dialog is removed, the info filled, the scroll
        // reset and dialog 2 shown.
        pendingTrack = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(trackItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(trackItem.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem trackItem, TrackInfo info) {

        String eol = System.getProperty("line.separator");
        // Compared by identity with the shared empty info; null or empty info gives the plain
        // title and no server section.
        if (info == null || info == TrackInfo.empty()) {
            trackInfoTitle = trackItem.title;
            trackInfoShoutcast= "";
        } else {
            String descriptionText = info.getStreamTitle();
            // Example: a title "Radio" with the stream title "Now" becomes "Radio", two line
            // separators, then "Now".
            if (descriptionText.length() > 0) {
                trackInfoTitle = trackItem.title +
                    eol + eol +
                    descriptionText;
            } else {
                trackInfoTitle = trackItem.title;
            }
            // A status of 0 reads as offline and any other value as online, followed by lines for
            // listeners, peak, maximum and bitrate.
            String onlineText = info.status != 0 ?
                getString(R.string.metadata_status_online) :
                getString(R.string.metadata_status_offline);
            trackInfoShoutcast= onlineText + eol +
                getString(R.string.metadata_current_listeners,
                    info.currentListeners, info.uniqueListeners) + eol +
                getString(R.string.metadata_peak_listeners,
                    info.peakListeners) + eol +
                getString(R.string.metadata_max_listeners,
                    info.maxListeners) + eol +
                getString(R.string.metadata_bitrate,
                    info.bitrate);
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;

    }

    private static class ClearInfoRunnable
        implements Runnable {
        private WeakReference<Audio253204> activityRef;
        public ClearInfoRunnable(Audio253204 activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            Audio253204 activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.removeDialog(3);
            }
        }

    }

    private static class FallbackInfoRunnable
        implements Runnable {
        private WeakReference<Audio253204> activityRef;
        private AudioItem audioItem;
        public FallbackInfoRunnable(Audio253204 activity,
                                    AudioItem item) {
            activityRef = new WeakReference<>(activity);
            audioItem = item;
        }

        @Override
        public void run() {
            Audio253204 activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.removeDialog(3);
                activity.showTrackInfo(audioItem, TrackInfo.empty());
            }
        }

    }

    /**
     * Online lookup callback holding the activity weakly. Cancellation clears the lookup and
     * closes the progress dialog.
     */
    private static class OnlineInfoCallback {
        private WeakReference<Audio253204> activityRef;
        private AudioItem audioItem;

        public OnlineInfoCallback(Audio253204 activity, AudioItem item) {
            activityRef = new WeakReference<>(activity);
            audioItem = item;
        }

        public void onCancelled() {
            Audio253204 context = activityRef.get();
            if (context != null && !context.isDestroyed()) {
                context.removeDialog(3);
                context.trackInfoTask = null;
                context.pendingTrack = null;
            }
        }

        public void onPostExecute(TrackInfo result) {
            Audio253204 activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.trackInfoTask = null;
                // A null or empty result records the URL as bad, so isNewUrl makes the next
                // request for it skip the online lookup.
                if (result == null || result == TrackInfo.empty()) {
                    activity.lastBadUrl = audioItem.uri;
                }
                activity.showTrackInfo(audioItem, result);
            }
        }

    }

    /**
     * Same callback shape for asset lookups, without recording a bad URL.
     */
    private static class AssetInfoCallback {
        private WeakReference<Audio253204> activityRef;
        private AudioItem audioItem;

        public AssetInfoCallback(Audio253204 activity, AudioItem item) {
            activityRef = new WeakReference<>(activity);
            audioItem = item;
        }

        public void onCancelled() {
            Audio253204 context = activityRef.get();
            if (context != null && !context.isDestroyed()) {
                context.removeDialog(3);
                context.trackInfoTask = null;
                context.pendingTrack = null;
            }
        }

        public void onPostExecute(TrackInfo result) {
            Audio253204 activity = activityRef.get();
            if (activity != null && !activity.isDestroyed()) {
                activity.trackInfoTask = null;
                activity.showTrackInfo(audioItem, result);
            }
        }

    }
}
