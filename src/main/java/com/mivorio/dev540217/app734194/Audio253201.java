/*
 * Shows one playlist of audio tracks in a list with player controls, and drives playback by
 * sending intents to a bound AudioService. The playlist is either built from resource arrays in
 * onCreate or loaded and expanded by Audio253201_PlaylistManager, whose broadcasts reach
 * PlaylistManagerReceiver. Service broadcasts update the seek bar, buttons and title through
 * AudioServiceReceiver. Seeking, previous and next reach the service, and service broadcasts take
 * effect, only when isPlayingCurrentPlaylist finds this playlist loaded there. Shuffle and repeat
 * modes are kept in shared preferences and copied into both playlists, and context menu entries
 * set sounds, share a track or show its info.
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
 * Passes itself three times to the AudioListAdapter constructor in refreshAdapter. It receives row
 * taps through onTrackSelected and row context menus through onCreateTrackContextMenu, while
 * onClick handles the play, pause, stop, previous, next, shuffle and repeat controls.
 */
public class Audio253201 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.TrackContextMenuListener {

	/**
	 * -1 means not yet set. onCreate then fills it from AppNames.getAppNameId, and it is used for the
	 * share fallback text.
	 */
	int appNameId = -1;
	/**
	 * Background color of the music controls, stored by onToolbarSwatchReady when it receives a
	 * swatch other than -1.
	 */
	private int swatchColor;

	/**
	 * Context menu group ids. The item id of every entry added in onCreateTrackContextMenu is the
	 * row position, which onContextItemSelected reads back with getItemId. Ringtone, notification
	 * and alarm share the values 1, 2 and 3 with the PERMISSIONS_REQUEST_* codes, so the group id
	 * can travel through a permission request as its request code.
	 */
	final static int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
	public static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
	public static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
	public static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
	public static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_RESET_POSITION = 18;
	private static final int CONTEXT_MENU_GROUP_STOP = 17;
	private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
	private static final int CONTEXT_MENU_GROUP_PLAY_NO_CACHE = 15;
	private static final int CONTEXT_MENU_GROUP_PLAY_START_CACHE = 14;
	private static final int CONTEXT_MENU_GROUP_CACHE_AND_PLAY = 11;
	private static final int CONTEXT_MENU_GROUP_CACHE = 12;
	private static final int CONTEXT_MENU_GROUP_NO_CACHE = 13;
	private static final int CONTEXT_MENU_GROUP_CLEAR_CACHE = 19;

	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled or started in onPrepareDialog.
	 * Showing DIALOG_TRACK_INFO_PROGRESS is what launches a track info lookup.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;
	/**
	 * Text of the track info dialog. showTrackInfo writes it, onPrepareDialog reads it, and
	 * onSaveInstanceState and onCreate carry it across recreation so the dialog can be refilled.
	 * trackInfoScrollY is the description's scroll offset: it is read from the live scroll view
	 * when state is saved and reapplied after layout.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * Root of the info dialog's layout, inflated in onCreateDialog. onPrepareDialog and
	 * onSaveInstanceState look up its child views, and both check it for null first.
	 */
	private View trackInfoView;

	/**
	 * Set when showTrackInfo shows the info dialog, and cleared by the dialog's OK button or by
	 * cancel. When it is set at save time and onCreate loads the playlist from the file, the load
	 * uses a max age of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * Track whose info is being fetched. It is saved under GettingTrackInfo, and on restore it
	 * also forces a load with max age 0. showTrackInfo, the progress dialog's cancel, a failed
	 * asset open and onDestroy clear it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Running or waiting loader. It is kept so the progress dialog's cancel listener and onDestroy
	 * can cancel it, and so PlaylistManagerReceiver can recognise an AssetTrackInfoTask that is
	 * still pending.
	 */
	Loadable trackInfoTask;
	/**
	 * URL that isNewUrl rejects: a live stream with this URI gets empty info instead of a fresh
	 * AudioLoader. It is saved and restored under the key LastBad7Html.
	 */
	volatile String lastBadUrl;

	/**
	 * Last text handed to setTrackTitleText, kept even when the view is missing. It is saved and
	 * restored, and it is compared with the no_track string before the title is blanked on stop.
	 */
	private String statusText;
	/**
	 * Whether the resource arrays need expanding by the playlist manager. It decides between
	 * loading and direct building in onCreate, and it gates the reload in onRestart and the save
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first track starts once the service connects or the adapter is refreshed, and
	 * the flag is then cleared so this happens one time. onCreate resets it to false.
	 */
	private boolean autoPlayFirstTrack;
	/**
	 * Set when the activity hands over a non-configuration instance, and cleared again in onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

    /**
     * startProgressWhenReady records that the refresh action should be expanded once the menu item
     * exists. needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item at all.
     * Both survive recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Refresh item from the inflated options menu; null before the menu is built or when the item
     * has been removed.
     */
    private MenuItem refreshMenuItem;
	/**
	 * Static, so all instances of this activity share one checker; isParentReachable asks it about
	 * the parent screen.
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
	private static boolean enabledFlag = true;

	/**
	 * Request codes for the storage permission. They equal the matching context menu groups, which
	 * requestStoragePermissionThenSet passes as the request code and onRequestPermissionsResult
	 * maps back to a ringtone type.
	 */
	private static final int PERMISSIONS_REQUEST_MAKE_RINGTONE = 1;
	private static final int PERMISSIONS_REQUEST_MAKE_NOTIFICATION_SOUND = 2;
	private static final int PERMISSIONS_REQUEST_MAKE_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen, matched in onActivityResult.
	 */
	private static final int ACTION_MANAGE_WRITE_SETTINGS = 50;

	/**
	 * Group and row of a sound request that is waiting on a permission step; -1 means none. Both
	 * return to -1 on denial, on cancel, or once the sound has been requested.
	 */
	private int pendingRingtoneType = -1;
	private int pendingPosition = -1;

	/**
	 * Set from the binder in onServiceConnected and set to null in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * Read from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * One Toast is reused by showToast, so a new message replaces the text of the one shown before
	 * it.
	 */
	private Toast toast = null;
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView trackTitleText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Tints for the controls: activeColor for buttons, title and time texts, and inactiveColor for
	 * shuffle and repeat when they are off. applyThemeColor replaces both in onCreate and in
	 * onToolbarSwatchReady.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	/**
	 * serviceBound is true between onServiceConnected and either a disconnect or onStop.
	 * bindRequested is set as soon as bindService is called, so onStart does not bind a second
	 * time while a connection is pending, and onStop knows to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Playlist shown by this screen. onServiceConnected may replace it with the service's own
	 * instance, and PlaylistManagerReceiver may replace it with the manager's.
	 */
	private Playlist playlist;
	/**
	 * These flags gate both the context menu entries and their handlers in onContextItemSelected.
	 * The ringtone entry also needs telephony when the menu is built.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;

	/**
	 * shareOptionVisible decides whether onCreateOptionsMenu keeps the share action. blinkVisible
	 * is the phase that flips on each tick of blinkController.
	 */
	private boolean shareOptionVisible = true;
	private boolean blinkVisible = false;

	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created during field initialisation, so it posts to the looper of the thread that constructs
	 * the activity. showTrackInfo and onPrepareDialog post dialog work through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation recorded in onCreate.
	 */
	private int lastRotation = -1;

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service, dereferenced here; the cast assumes
			// the bound service is an AudioService.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// The seek bar is refreshed first. If the service is paused on this playlist, the time
			// text starts blinking, as it does for a Paused broadcast.
			updateSeekBar();
			if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkController != null) {
					blinkController.startBlinking();
				}
			}

			// Reconciles the two playlists. A service with no tracks receives this one. A service
			// holding the same playlist keeps its own instance, which this activity and its
			// adapter then adopt so that index and state come from the service. A service on a
			// different playlist is left as it is.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A pending auto-play starts track 0 and is then cleared, whichever branch ran
				// above.
				if (autoPlayFirstTrack) {
					playTrackAt(0);
					autoPlayFirstTrack = false;
				}
			}

			// The indicators are redrawn from the modes stored in shared preferences.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// Clears the bound flag; the audioService reference stays set until onDestroy.
			serviceBound = false;
		}
	};
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	private CacheConnectionHelper cacheSession;
	private CacheRefreshTask cacheRefreshTask;
	/**
	 * Connection to the cache service. On connect it asks the service for the cache file
	 * Audio253201_cache.dat; on disconnect it drops cacheBound and cacheSession.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;
			audioCacheService.requestCache("Audio253201_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheSession = null;
		}
	};

	// Toggles the current time text on and off while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Background pass that reconciles the cache service's records with the playlist and reports
	 * whether it changed any. The activity field must be set before execute, because
	 * doInBackground reads the playlist and both services through it. A true result makes
	 * onPostExecute redraw the list unless the task was cancelled, and onStop cancels it.
	 */
	final class CacheRefreshTask extends AsyncTask<Void, Void, Boolean> {
		Audio253201 activity;

		@Override
		protected final Boolean doInBackground(final Void... unused) {
			boolean result = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				boolean keepFiles = CachePreferences.isCacheEnabled();
				boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				AudioCacheService cacheService = activity.audioCacheService;

				// When the audio service is available, this pass also syncs playback states.
				// Without it, the else branch below only rechecks completed files.
				if (activity.audioService != null) {
					boolean playlistMatches = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// The service's current item counts only when the service holds this same
					// playlist. Otherwise AudioItem.empty() is compared against each row instead.
					AudioItem currentTrackItem;
                    if (playlistMatches) {
                        currentTrackItem = activity.audioService.getCurrentItem();
                    } else {
                        currentTrackItem = AudioItem.empty();
                    }
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String path = ai.uri;
							boolean match = ai.matches(currentTrackItem);
							if (cacheService.contains(path)) {
								boolean fileExists = false;
								CacheItem item = cacheService.getItem(path);
								// A completed entry stays completed only when file keeping is on
								// and its file exists at the service's path; otherwise it is
								// marked incomplete. For example, with caching turned off every
								// completed entry is reset and the result becomes true.
								if (item.completed) {
									if (keepFiles) {
										if (cacheService != null) {
											if (path != null && path.length() > 0) {
												File cacheFile = new File(cacheService.getPath(path));
												if (cacheFile.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										cacheService.setCompleted(path, false);
										result = true;
									}
								}

								CacheItem.CacheItemState state = item.state;

								// Queued entries start downloading when auto-download is on,
								// except live streams and items that are not downloadable. Playing
								// or streaming entries that are not the service's current track on
								// this playlist are set to STOPPED.
								if (autoDownload && (state == CacheItem.CacheItemState.QUEUED)) {
									if (ai.isDownloadable() && !ai.type.isLiveStream()) {
										cacheService.download(ai.uri, false, false);
									}
								} else if ((state == CacheItem.CacheItemState.PLAYING) || (state == CacheItem.CacheItemState.STREAMING)) {
									if (!playlistMatches || !match) {
										cacheService.setStatus(path, CacheItem.CacheItemState.STOPPED);
										result = true;
									}
								}
							}


							// The current track's status follows the service. While playing it
							// becomes STREAMING or PLAYING, depending on isStreaming; when paused
							// it becomes PAUSED. A stopped service leaves the status unchanged.
							if (playlistMatches && match) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										cacheService.setStatus(path, CacheItem.CacheItemState.STREAMING);
										result = true;
									} else {
										cacheService.setStatus(path, CacheItem.CacheItemState.PLAYING);
										result = true;
									}
								} else {
									if (activity.audioService.isPaused()) {
										cacheService.setStatus(path, CacheItem.CacheItemState.PAUSED);
										result = true;
									}
								}
							}
						}
					}
				} else {
					// Same completed-file check as above, with no playback states to sync.
					int count = activity.playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) {
							break;
						}
						AudioItem ai = activity.playlist.getItem(i);
						if (ai != null) {
							String path = ai.uri;
							if (cacheService.contains(path)) {
								boolean fileExists = false;
								CacheItem item = cacheService.getItem(path);
								if (item.completed) {
									if (keepFiles) {
										if (cacheService != null) {
											if (path != null && path.length() > 0) {
												File cacheFile = new File(cacheService.getPath(path));
												if (cacheFile.exists()) {
													fileExists = true;
												}
											}
										}
									}
									if (!fileExists) {
										cacheService.setCompleted(path, false);
										result = true;
									}
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				AudioCacheService cacheService = activity.audioCacheService;
			}

			return result;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(final Boolean result) {
			// A cancelled task, or a pass that changed nothing, leaves the list as it is.
			if (!isCancelled()) {
				if (result) {
					if (activity.recyclerView != null) {
						RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * Polls the service position once per second while the service reports playing. It stops
	 * rescheduling itself when playback stops or pauses, and updateSeekBar posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int pos = audioService.getCurrentPosition();

					// A position of -1 means none is available: the bar receives -1 and the text
					// reads 0:00.
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
					} else {
						seekBar.setProgress(pos);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Builds share text from an item: the title, then the non-empty artist, album and year in
	 * parentheses, then the URI for web items. For example, title Song with artist A and album B
	 * gives Song (A, B). With no title, the URI alone is used, and an item with neither gives an
	 * empty string.
	 */
	private String buildTrackLabel(AudioItem ai) {
		String label = "";
		if (ai != null) {
			String trackTitle = ai.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String artist = ai.artist;
				String album = ai.album;
				String year = ai.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;
				if (artist != null && artist.length() > 0) {
					hasArtist = true;
				}
				if (album != null && album.length() > 0) {
					hasAlbum = true;
				}
				if (year != null && year.length() > 0) {
					hasYear = true;
				}
				if (hasArtist || hasAlbum || hasYear) {
					String detail = "";
					if (hasArtist) {
						detail = artist;
						if (hasAlbum) {
							detail += ", " + album;
						}
						if (hasYear) {
							detail += ", " + year;
						}
					} else {
						if (hasAlbum) {
							detail = album;
							if (hasYear) {
								detail += ", " + year;
							}
						} else {
							if (hasYear) {
								detail = year;
							}
						}
					}

					trackTitle += " (" + detail + ")";
				}

				if (ai.isWebUrl()) {
					if (trackTitle.length() > 0) {
						trackTitle += " ";
					}
					trackTitle += ai.uri;
				}
				label = trackTitle;
			} else {
				trackTitle = ai.uri;
				if (trackTitle != null && trackTitle.length() > 0) {
					label = ai.uri;
				}
			}
		}
		// The label is wrapped in the listening_to format. An empty label stays empty, so callers
		// share the app name instead.
		return (label.length() > 0) ? getString(R.string.listening_to, label) : "";
	}

	/**
	 * Hands p to the service while keeping the service's current track. If the service's playlist
	 * is a different playlist from p, it returns without touching the service. For the same
	 * playlist, the service's index is kept when it still points at the service's current item;
	 * otherwise the current item is looked up in p, first as an item and then by URI, and a valid
	 * result becomes p's index. p also takes the service's playback state.
	 */
	private void applyPlaylistToService(Playlist p) {
		if (audioService != null && p != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				Playlist.prepareComparison();
				// Callers pass the playlist field, so this check asks whether the service already
				// holds this exact playlist; if it does, the index transfer is skipped.
				if (!svcPlaylist.equals(playlist)) {
					if (svcPlaylist.isSamePlaylist(p)) {
						int currentIndex = svcPlaylist.getCurrentIndex();
						if (currentIndex != -1) {
							AudioItem svcItem = svcPlaylist.getItem(currentIndex);
							AudioItem trackItem = audioService.getCurrentItem();
							if (!AudioItem.areSame(svcItem, trackItem)) {
								currentIndex = -1;
							}
						}
						if (currentIndex == -1) {
							AudioItem trackItem = audioService.getCurrentItem();
							if (trackItem != null) {
								currentIndex = p.indexOf(trackItem);
								if (currentIndex == -1) {
									currentIndex = p.indexOf(trackItem.uri);
								}
							} else {
								currentIndex = -1;
							}
						}
						if (p.isValidIndex(currentIndex)) {
							p.setCurrentIndex(currentIndex);
						}
					} else {
						return;
					}
				}
				p.playbackState = audioService.getState();
			}
			audioService.setPlaylist(p);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the which argument. A back press
	 * or an outside tap goes to the cancel listener.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	/**
	 * First step of the sound chain, used when the app may not write system settings. It remembers
	 * the request, asks the user and, on OK, opens the system screen for this app. The answer
	 * returns to onActivityResult, which continues with the storage step; Cancel or dismissal
	 * drops the pending request.
	 */
	private void requestWriteSettingsThenSet(final int type, final int position) {
		pendingRingtoneType = type;
		pendingPosition = position;

		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app734194"));
						startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRingtoneType = -1;
						pendingPosition = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRingtoneType = -1;
						pendingPosition = -1;
					}
				});
	}

	/**
	 * Second step of the sound chain. With storage permission already granted, the sound is set at
	 * once and the pending request is cleared. Otherwise the permission is requested with the
	 * group id as request code, after a rationale dialog when the platform asks for one, and
	 * onRequestPermissionsResult finishes the job using pendingPosition.
	 */
	private void requestStoragePermissionThenSet(final int type, final int position) {
		pendingRingtoneType = type;
		pendingPosition = position;

		int permissionCheck = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Reads pendingRingtoneType at click time, which still holds the
								// type stored above.
								ActivityCompat.requestPermissions(Audio253201.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, pendingRingtoneType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								pendingRingtoneType = -1;
								pendingPosition = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
							@Override
							public final void onCancel(DialogInterface dialog) {
								pendingRingtoneType = -1;
								pendingPosition = -1;
							}
						});
			} else {
				ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, type);
			}
		} else {
			// Maps the menu group to its RingtoneManager type. Any other value sets nothing but
			// still clears the pending request.
			switch (type) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					setRingtoneForItem(position, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					setRingtoneForItem(position, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					setRingtoneForItem(position, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRingtoneType = -1;
			pendingPosition = -1;
		}
	}

	/**
	 * Checks in order that external storage is mounted, that a playlist exists, that the row is
	 * valid, that the item is not a live stream and, for ringtones, that the device has telephony.
	 * Each failure shows its own toast. On success it hands the item, the playlist folder and the
	 * type to SetRingtoneService, whose result arrives as a broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneForItem(int position, int type) {
		String storageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(storageState)) {
			AudioItem item;
			if (playlist != null) {
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				} else {
					item = null;
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					} else {
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop. It tells the service's success broadcast
	 * from its error broadcast by action.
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
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * A color of -1 means the toolbar theme's text color, and activeColor stays unchanged when the
	 * theme attribute is missing; any other value is used directly. The inactive color is the
	 * theme's secondary text color derived from it, or equal to it when there is no theme. Shuffle
	 * and repeat get the inactive tint here, so callers redraw those indicators afterwards.
	 */
	private void applyThemeColor(int color) {
		if (color == -1) {
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
			}
		} else {
			activeColor = color;
		}
		inactiveColor = activeColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(activeColor);
		}
		TextView curTime = (TextView) findViewById(R.id.time_current);
		if (curTime != null) {
			curTime.setTextColor(activeColor);
		}
		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(activeColor);
		}
	}

	/**
	 * Looks the seek bar up again on each call, because onStop drops the reference. The bar is
	 * enabled only while the bound service holds this playlist. In that case the max is the
	 * duration, progress and both time texts come from the service, progressUpdater is posted when
	 * playing, and a listener sends user drags to seekTo.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// playTrackAt and onStop set trackTitleText to null, so the next call after
					// them refreshes the title from the service.
					if (trackTitleText == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					int pos = audioService.getCurrentPosition();
					if (pos != -1) {
						seekBar.setProgress(pos);
						setCurrentTimeText(TimeFormatter.format(pos));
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
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						// Only drags by the user seek. Progress set by code also fires this
						// callback and is ignored.
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
							}
						}
					}

					@Override public final void onStartTrackingTouch(final SeekBar seekBar) {

					}

					@Override public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// Once the bar is set up, play and pause visibility follow the service state.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * statusText is updated even when the view cannot be found, so it can still be saved and
	 * restored.
	 */
	private void setTrackTitleText(String title) {
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	/**
	 * The view is looked up lazily and cached; when it is missing, the call does nothing.
	 */
	private void setCurrentTimeText(String time) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(time);
		}
	}

	private void setTotalTimeText(String time) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(time);
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		if (index >= 0) {
			playTrackAt(index);
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem ai = playlist.getItem(position);
			if (ai != null) {
				menu.setHeaderTitle(ai.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Lowercases Audio and appends _event, giving audio_event.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Marks index as current. If the adapter has an item there and the service is bound, it then
	 * hands the playlist to the service, clears retries and auto-resume, and starts the service
	 * with the play action and the index. recyclerView must already be set, which onCreate does.
	 * Without a service, only the playlist index changes.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem ai = null;
		if (adapter != null) {
			ai = adapter.getItem(index);
		}

		if (ai != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", index);
				startService(intent);
				// Dropping the cached view makes the following updateSeekBar refresh the title
				// from the service.
				trackTitleText = null;
				// With no connection yet, the same play intent is used to bind, and the seek bar
				// is then set up in onServiceConnected.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Sets the mode on this playlist, shuffling it when turning shuffle on, and then on the
	 * service's playlist. That one is shuffled only when its order differs from this playlist's,
	 * so a shared or matching order is not shuffled a second time. The mode is stored under
	 * PLAYLIST_MODE with a synchronous commit, the indicator is redrawn, and a non-empty message
	 * is shown as a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist p;
		if (audioService != null) {
			p = audioService.getPlaylist();
		} else {
			p = null;
		}
		if (p != null) {
			p.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				if (playlist != null) {
					if (!p.hasSameOrder(playlist)) {
						p.shuffle();
					}
				} else {
					p.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * The stored mode wins, with SEQUENTIAL as the default. The playlist, then the service, then
	 * SEQUENTIAL are fallbacks used when no preferences object is available. A stored name that is
	 * not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	/**
	 * SHUFFLE tints the current icon with the active color. SEQUENTIAL and any other mode reset
	 * the icon and tint it inactive.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Same lookup as getShuffleMode, under REPEAT_MODE and defaulting to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			repeatMode = Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					repeatMode = audioService.getRepeatMode();
				} else {
					repeatMode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return repeatMode;
	}

	/**
	 * OFF shows the plain icon with the inactive tint, and ONE_TRACK shows the repeat-one icon.
	 * ALL_TRACKS shows the plain icon; the later setColorFilter call replaces the earlier one, so
	 * it ends with the active tint like ONE_TRACK.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to the service and this playlist, redraws the indicator, stores the mode
	 * under REPEAT_MODE with a synchronous commit, and shows a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences sp = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Play and pause swap visibility. Pause appears only when playing is true and the service
	 * holds this playlist, so a service playing another playlist still shows play here.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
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
	 * Handles service broadcasts, all ignored unless the service holds this playlist. A state
	 * change updates title, buttons, seek bar and blinking, then redraws the list. Position
	 * changes move the bar, and text changes and errors go to the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (isPlayingCurrentPlaylist()) {
				if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(action)) {
					// The state extra must name a PlaybackState constant; valueOf throws on null
					// or on an unknown name.
					String state = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
					switch (AudioService.PlaybackState.valueOf(state)) {
						// Preparing shows pause at once, stops blinking, and resets the bar and
						// time to zero before the new track starts.
						case Preparing:
							if (audioService != null) {
								setTrackTitleText(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if (blinkController != null) {
								if (currentTimeText != null) {
									blinkController.stopBlinking();
									currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							break;
						case Playing:
							updateSeekBar();
							updatePlayPauseButtons(true);
							if (blinkController != null) {
								if (currentTimeText != null) {
									blinkController.stopBlinking();
									currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							break;
						case Paused:
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								blinkController.startBlinking();
							}
							break;
						// Stopped resets the bar and shows play. It also blanks the title, unless
						// the title already reads no_track.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							if (blinkController != null) {
								if (currentTimeText != null) {
									blinkController.stopBlinking();
									currentTimeText.setVisibility(View.VISIBLE);
								}
							}
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									setTrackTitleText("");
								}
							}
							break;
					}
					// The list is redrawn after any state change so each row can show the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else if ("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int seekPosition = intent.getIntExtra("com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String textToDisplay = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");
					// Empty text becomes no_track. A stopped service blanks any other text, unless
					// the current title already reads no_track.
					if (textToDisplay == null || textToDisplay.length() == 0) {
						textToDisplay = getString(R.string.no_track);
					} else {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
							if (statusText != null) {
								if (!statusText.equals(getString(R.string.no_track))) {
									textToDisplay = "";
								}
							}
						}
					}
					setTrackTitleText(textToDisplay);
				} else if ("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED".equals(action)) {

				} else if ("com.mivorio.dev540217.app734194.broadcast.ERROR".equals(action)) {
					// A null error message leaves the title unchanged.
					String errorText = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
					if (errorText != null) {
						setTrackTitleText(errorText);
					}
				}
			}
		}
	}

	/**
	 * Receives the playlist manager's results. A loaded or expanded playlist replaces this one,
	 * takes the stored modes, is synced to the service and shown; a loaded one is also saved
	 * again. A missing saved playlist starts an expansion, and an expansion error hides the
	 * refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before playlist is reassigned, so it compares against the playlist
				// shown until now. It is true when the service has no playlist or holds that same
				// one.
				boolean playlistEquals = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
						playlistEquals = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager publishes its result through its static current playlist, not
				// through the intent.
				Playlist loadedPlaylist = Audio253201_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshAdapter();
					// A track info lookup that waited for the playlist starts now.
					if (trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoTask).getStatus() == AsyncTask.Status.PENDING) {
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					savePlaylist();

					// If the service was on the old version of this playlist, it switches to the
					// new instance, even when applyPlaylistToService returned early.
					if (playlistEquals) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}

					updateSeekBar();

					if (audioService != null) {
						if (isPlayingCurrentPlaylist()) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								if (blinkController != null) {
									blinkController.startBlinking();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is built again from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as PLAYLIST_LOADED except the save, because expandPlaylist already
				// asks the manager to save after expanding.
				boolean playlistEquals = false;
				if (audioService != null) {
					Playlist svcPlaylist = audioService.getPlaylist();
					if (svcPlaylist == null || svcPlaylist.isSamePlaylist(playlist)) {
						playlistEquals = true;
					}
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Audio253201_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					applyPlaylistToService(playlist);

					refreshAdapter();
					// A track info lookup that waited for the playlist starts now.
					if (trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoTask).getStatus() == AsyncTask.Status.PENDING) {
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistEquals) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
                // The refresh progress ends whether or not a playlist arrived.
                hideRefreshAction();
			} else if ("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
                            hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Asks the manager to load the saved JSON playlist, passing maxAgeInMilliseconds as the age
	 * limit. For example, onCreate and onRestart pass 24 * 60 * 60 * 1000 = 86,400,000 ms, and
	 * onCreate passes 0 when track info must be restored.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.LOAD", null, this, Audio253201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253201_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Builds an empty playlist that carries the id, save mode, current modes and this class name,
	 * and publishes it as the manager's current playlist before starting the manager. The intent
	 * passes the resource arrays to expand and the file to save to afterwards. The refresh
	 * progress shows until a PLAYLIST_EXPANDED or expansion ERROR broadcast hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253201_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = "Audio253201/playlist_734194_540217_253201";
		expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		Audio253201_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253201_track_files);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253201_track_titles);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253201_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253201_track_types);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253201_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
        showRefreshAction();
	}

	/**
	 * The playlist is published to the manager before the SAVE intent starts, because the intent
	 * carries only the file name.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.action.SAVE", null, this, Audio253201_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253201_playlist.json");
		Audio253201_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use, and otherwise swaps in the current playlist; it then
	 * scrolls to the row stored under listIndex. A pending auto-play starts track 0 when the
	 * service is stopped, or paused on another playlist. The flag is cleared once both the
	 * playlist and the service are available.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253201));
			} else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (autoPlayFirstTrack) {
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					boolean samePlaylist = false;
					if (playlist.isSamePlaylist(servicePlaylist)) {
						samePlaylist = true;
					}
					if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
						playTrackAt(0);
					}
					autoPlayFirstTrack = false;
				}
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, together with the
	 * playlist's playback state and current index, in this activity's private preferences.
	 */
	private void savePlaylistPosition() {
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

	/**
	 * Checks whether the playlist loaded in the audio service is this
	 * activity's playlist.
	 *
	 * @return - True if the playlist being displayed is also the
	 * playlist in the AudioService.
	 */
	private boolean isPlayingCurrentPlaylist() {
		boolean result = false;
		if (audioService != null) {
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(servicePlaylist)) {
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio253201_activity_title);

		// Inflates the music controls into the stub; NO_ID keeps the inflated root's own id
		// instead of replacing it.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Play and pause are cached in fields for updatePlayPauseButtons; the other controls need
		// only their listener.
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

		ImageButton prevImageButton = (ImageButton) findViewById(R.id.prev);
		if (prevImageButton != null) {
			prevImageButton.setOnClickListener(this);
		}
		ImageButton nextImageButton = (ImageButton) findViewById(R.id.next);
		if (nextImageButton != null) {
			nextImageButton.setOnClickListener(this);
		}

		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setOnClickListener(this);
		}
		ImageButton repeatIcon = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setOnClickListener(this);
		}

		// The layout must provide the recycler view, which is used here without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = AppNames.getAppNameId(this);
		}

        // Restores the track info dialog, the title and the refresh state. A pending track info
        // item marks that its lookup must be resumed.
        boolean onResumePendingTrackInfoTask = false;
        if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null) {
				onResumePendingTrackInfoTask = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitleText(statusText);
			}

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		autoPlayFirstTrack = false;

		// When the manager is idle, an expandable playlist is loaded from the saved file: fresh
		// (max age 0) if track info must be restored, and otherwise with a one-day limit. A plain
		// playlist is built synchronously from the resource arrays and shown at once. When the
		// manager is still busy from an earlier instance, its broadcast delivers the playlist and
		// only the refresh state is set here.
		if (!Audio253201_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253201_track_types, R.array.Audio253201_track_files);
			if (playlistExpandable) {
                needRefreshAction = true;
				loadPlaylist(showingTrackInfo || onResumePendingTrackInfoTask ? 0 : 24 * 60 * 60 * 1000);
			} else {
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = "Audio253201/playlist_734194_540217_253201";
				Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio253201_track_files, R.array.Audio253201_track_titles, R.array.Audio253201_track_descriptions, R.array.Audio253201_track_types);
				tracks.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.activityClassName = getClass().getName();
				playlist = tracks.build();
				refreshAdapter();
			}
		} else {
			// After recreation, the restored values are kept; a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio253201_track_types, R.array.Audio253201_track_files);
                needRefreshAction = playlistExpandable;
            }
			if (Audio253201_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, adContainer);

		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Toolbar theme colors are used until onToolbarSwatchReady delivers a swatch.
		applyThemeColor(-1);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio253201_activity_title);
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
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_MANAGE_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingPosition != -1) {
					requestStoragePermissionThenSet(pendingRingtoneType, pendingPosition);
				}
			} else {
				pendingRingtoneType = -1;
				pendingPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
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
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingCurrentPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				} else {
					if (playlist != null) {
						playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode mode = getShuffleMode();
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		boolean handled = false;
		int position = menuItem.getItemId();
		if (position != RecyclerView.NO_POSITION) {
			switch(menuItem.getGroupId()) {
				case CONTEXT_MENU_GROUP_RINGTONE:
					if (ringtoneAllowed) {
						if (canWriteSettings()) {
							// The menu group constants equal the permission request codes.
							// Write-settings access is obtained first,
							// then storage permission, and only then is the sound set.
							requestStoragePermissionThenSet(CONTEXT_MENU_GROUP_RINGTONE, position);
						} else {
							requestWriteSettingsThenSet(CONTEXT_MENU_GROUP_RINGTONE, position);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
					if (notificationAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
						} else {
							requestWriteSettingsThenSet(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_ALARM_SOUND:
					if (alarmAllowed) {
						if (canWriteSettings()) {
							requestStoragePermissionThenSet(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
						} else {
							requestWriteSettingsThenSet(CONTEXT_MENU_GROUP_ALARM_SOUND, position);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_SHARE_TRACK:
					if (shareAllowed) {
						// The share text is the item's label, or the app name in the listening_to
						// format when the label is empty.
						Intent shareIntent = null;
						AudioItem ai = null;
						if (playlist != null) {
							ai = playlist.getItem(position);
							if (ai != null) {
								String label = buildTrackLabel(ai);
								if (label.length() == 0) {
									label = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
								}
								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, label);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_TRACK_INFO:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							// Storing the item and showing the progress dialog starts the lookup,
							// because onPrepareDialog launches the loader for
							// pendingTrackInfoItem.
							ai.type.isLiveStream();
							pendingTrackInfoItem = ai;
							showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_CACHE_AND_PLAY:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							if (ai.isDownloadable() && !ai.type.isLiveStream()) {
								// A bound cache service downloads directly. Otherwise a DOWNLOAD
								// intent starts the service, with AUTOPLAY true for this entry and
								// false for the plain cache entry below.
								if (audioCacheService != null) {
									audioCacheService.download(ai.uri, false, true);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", ai.uri);
									intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", true);
									startService(intent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_CACHE:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							if (ai.isDownloadable() && !ai.type.isLiveStream()) {
								if (audioCacheService != null) {
									audioCacheService.download(ai.uri, false, false);
								} else {
									Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", ai.uri);
									intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
									startService(intent);
								}
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_NO_CACHE:
					if (playlist != null) {
						if (audioCacheService != null) {
							AudioItem ai = playlist.getItem(position);
							if (ai != null) {
								audioCacheService.cancelDownload(ai.uri);
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_PLAY_START_CACHE:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_PLAY_NO_CACHE:
					playTrackAt(position);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_PAUSE:
					// Pause and stop act only when the row is the current track of the playlist
					// the service holds.
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_STOP:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_RESET_POSITION:
					// When the row is the service's current track, playback seeks to 0 and the
					// cached progress is reset. For any other row, only the cached progress is
					// reset, which needs a bound cache service. The list redraws when either
					// happened.
					if (audioService != null && playlist != null) {
						boolean changed;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (audioCacheService != null) {
								audioCacheService.setProgress(playlist.getItemUri(position), 0);
							}
							changed = true;
						} else if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemUri(position), 0);
							changed = true;
						} else {
							changed = false;
						}
						if (changed) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case CONTEXT_MENU_GROUP_CLEAR_CACHE:
					if (playlist != null) {
						AudioItem ai = playlist.getItem(position);
						if (ai != null) {
							if (audioCacheService != null) {
								audioCacheService.deleteCachedItem(ai.uri);
							} else {
								Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", ai.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
			}
		}
		return handled ? true : super.onContextItemSelected(menuItem);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}

		pendingTrackInfoItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.share:
				String trackLabel = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0) {
						if (!trackTitle.equals(getString(R.string.no_track))) {
							trackLabel = getString(R.string.listening_to, trackTitle);
						}
					}
					AudioItem ai = audioService.getCurrentItem();
					if (ai != null) {
						if (ai.isWebUrl()) {
							if (trackLabel.length() > 0) {
								trackLabel += " ";
							}
							trackLabel += ai.uri;
						}
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem ai = playlist.getCurrentItem();
					trackLabel = buildTrackLabel(ai);
				}
				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
				}
				Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, trackLabel);
				startActivity(shareIntent);
				handled = true;
				break;
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			default:
				break;
		}

		return handled ? handled : super.onOptionsItemSelected(item);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Returns true only for a non-null URL that differs from lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		return (url != null) && (!url.equals(lastBadUrl));
	}

	/**
	 * Receives a finished lookup. It clears the task and pending item at once, then posts to the
	 * handler to remove the progress dialog, fill the info fields and show the info dialog. For a
	 * stream title X, the title becomes the item title, two line separators and X. Empty or
	 * missing info leaves only the item title; artist, album and year are always cleared, and the
	 * description comes from the item.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					// Compares against the shared empty instance by reference.
					if (info != null && info != TrackInfo.empty()) {
						String newLine = System.getProperty("line.separator");

						if (info.getStreamTitle().length() > 0) {
							trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
						} else {
							trackInfoTitle = item.title;
						}

						StringBuilder sb = new StringBuilder();
						// Status 0 reads offline and any other value reads online. The listener
						// counts and the bitrate follow, one per line.
						sb.append((info.status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)).append(newLine);
						sb.append(getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(newLine);
						sb.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(newLine);
						sb.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(newLine);
						sb.append(getString(R.string.metadata_bitrate, info.bitrate));
						trackInfoShoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewUrl(item.uri);
				}
			});
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		savePlaylistPosition();

		retainingConfig = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo && (trackInfoView != null)) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View v = trackInfoView.findViewById(R.id.artist_heading);
				View v2 = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.album_heading);
				v2 = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.year_heading);
				v2 = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.shoutcast_heading);
				v2 = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				v = trackInfoView.findViewById(R.id.description_heading);
				v2 = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (v != null) {
						v.setVisibility(View.VISIBLE);
					}
					if (v2 != null) {
						v2.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (v != null) {
						v.setVisibility(View.GONE);
					}
					if (v2 != null) {
						v2.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Live streams go to AudioLoader by URI, assets go to AssetTrackInfoTask with a file
			// descriptor, and other items go to FileTrackInfoTask by URI. With no pending item,
			// the error task is posted.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// A live stream whose URI equals lastBadUrl skips the loader and shows the
					// dialog with empty info.
					if (isNewUrl(item.uri)) {
						pendingTrackInfoItem = item;
						AudioLoader task = new AudioLoader(new Audio253201_TrackInfoDownloadListener(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					} else {
						showTrackInfo(item, TrackInfo.empty());
					}
				} else {
					pendingTrackInfoItem = item;
					if (item.isAsset()) {
						AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio253201_TrackInfoCallback(this, item));
						trackInfoTask = task;
						// Before the playlist has loaded, the folder is unknown: the task waits
						// unstarted, and the playlist's arrival shows this dialog again.
						if (playlist == null) {
							return;
						}
						try {
							String filename = item.uri;
							// Assets are opened relative to the playlist folder: folder audio and
							// URI a.mp3 give audio/a.mp3. An empty folder leaves the URI as it is.
							if (playlist.folder != null && !"".equals(playlist.folder)) {
								filename = playlist.folder + "/" + filename;
							}
							AssetFileDescriptor afd = getAssets().openFd(filename);
							task.execute(afd);
						} catch (IOException e) {
							// When the asset cannot be opened, the lookup is dropped and the
							// progress dialog is removed through the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										removeDialog(DIALOG_TRACK_INFO_PROGRESS);
									}
								});
							}
						}
					} else {
						FileTrackInfoTask task = new FileTrackInfoTask(new Audio253201_TrackInfoCallback(this, item));
						trackInfoTask = task;
						task.execute(item.uri);
					}
				}
			} else {
				if (handler != null) {
					handler.post(new Audio253201_ShowInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_PROGRESS:
				dialog = new ProgressDialog(this);
				ProgressDialog pd = (ProgressDialog)dialog;
				pd.setMessage(getString(R.string.getting_track_info));
				pd.setIndeterminate(true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				break;
			case DIALOG_TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
                }).create();
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSIONS_REQUEST_MAKE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSIONS_REQUEST_MAKE_NOTIFICATION_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSIONS_REQUEST_MAKE_ALARM_SOUND:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneForItem(pendingPosition, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingPosition = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio253201_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(24 * 60 * 60 * 1000);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View sv = trackInfoView.findViewById(R.id.scrollview);
				if (sv != null) {
					trackInfoScrollY = sv.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver  == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver  = new SetRingtoneReceiver();
			if (setRingtoneReceiver  != null) {
				registerReceiver(setRingtoneReceiver , intentFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253201.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio253201_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (cacheRefreshTask != null) {
			cacheRefreshTask.cancel(true);
			cacheRefreshTask = null;
		}

		// A bind that is still pending is unbound as well, which cancels it.
		if (bindRequested) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleText = null;
		seekBar = null;

        hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int swatch, final int appBarSwatch) {
		if (swatch != -1) {
			swatchColor = swatch;
			LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llMusicControls != null) {
				llMusicControls.setBackgroundColor(swatchColor);
			}
		}
		applyThemeColor(appBarSwatch);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Before Android 6.0 (API 23) there is no runtime check for writing settings, so the result is
	 * true.
	 */
	private boolean canWriteSettings() {
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			result = Settings.System.canWrite(this);
		}

		return result;
	}

	/**
	 * A device without a TelephonyManager counts as having telephony; one whose phone type is NONE
	 * does not.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

    /**
     * Before the options menu exists, the request is remembered, and onCreateOptionsMenu expands
     * the item once it is created.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears any remembered request, so a later menu build does not expand the item.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareOptionVisible) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				int id;
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					id = R.id.shuffle_mode_off;
				} else {
					id = R.id.shuffle_mode_on;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int id;
				switch (mode) {
					case OFF:
						id = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						id = R.id.repeat_mode_off;
						break;
				}
				MenuItem item = subMenu.findItem(id);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}
}
