/*
 * Drives an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView and
 * controls playback by sending intents to a bound AudioService. onStart binds the player service
 * and registers three broadcast receivers, and onStop unbinds and unregisters them, so player
 * updates reach the screen only while it is started. Playlists come either straight from
 * string-array resources or asynchronously from Audio253205_PlaylistManager, whose LOADED and
 * EXPANDED broadcasts replace the playlist field and push it to the service. Shuffle and repeat
 * modes persist in SharedPreferences and are mirrored into both the local and the service
 * playlist. Context-menu actions set tracks as system sounds after permission checks, share text,
 * show track info dialogs and drive cache downloads.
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
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio253205 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.TrackContextMenuListener {
	/**
	 * Named preferences file that holds only the shuffle and repeat mode names under the two keys
	 * below. The list scroll position and playback state go instead to getPreferences, the
	 * activity's own preferences file, in savePlaybackState and refreshAdapter.
	 */
	private static final String PREFS_NAME = "com.mivorio.dev540217.app734194.AudioActivity";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	/**
	 * File name passed to the playlist manager in every load, save and expand intent, so all three
	 * act on the same stored playlist.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio253205_playlist.json";
	private static final String CACHE_FILE_NAME = "Audio253205_cache.dat";
	private static final String PLAYLIST_FOLDER = "Audio253205/playlist_734194_540217_253205";
	/**
	 * These three codes do double duty. They are the permission request codes passed to
	 * requestPermissions and the values held in pendingRequestCode, and both requestStorageThenSet
	 * and onRequestPermissionsResult map each one back to its RingtoneManager sound type.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume the
	 * pending sound assignment.
	 */
	private static final int WRITE_SETTINGS_REQUEST = 50;
	/**
	 * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog. They
	 * are compared only with each other, so they just need to differ.
	 */
	private static final int SHOW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	/**
	 * Context menu group ids. onContextItemSelected dispatches on the group id and reads the track
	 * position from the item id, so every menu.add call must pass the position as the item id.
	 */
	private static final int RINGTONE_CONTEXT_GROUP_ID = 1;
	private static final int NOTIFICATION_CONTEXT_GROUP_ID = 2;
	private static final int ALARM_CONTEXT_GROUP_ID = 3;
	private static final int SHARE_CONTEXT_GROUP_ID = 4;
	private static final int TRACK_INFO_CONTEXT_GROUP_ID = 6;
	private static final int DOWNLOAD_PLAY_CONTEXT_GROUP_ID = 11;
	private static final int DOWNLOAD_CONTEXT_GROUP_ID = 12;
	private static final int DOWNLOAD_CANCEL_CONTEXT_GROUP_ID = 13;
	private static final int PLAY_CONTEXT_GROUP_ID = 14;
	private static final int RESUME_CONTEXT_GROUP_ID = 15;
	private static final int PAUSE_CONTEXT_GROUP_ID = 16;
	private static final int STOP_CONTEXT_GROUP_ID = 17;
	private static final int RESTART_CONTEXT_GROUP_ID = 18;
	private static final int DOWNLOAD_DELETE_CONTEXT_GROUP_ID = 19;
	/**
	 * One day in milliseconds (86,400,000). It is sent as the maximum age when asking the playlist
	 * manager to load the saved playlist; onCreate sends 0 instead while track info is showing or
	 * pending.
	 */
	private static final long MAX_PLAYLIST_REFRESH_AGE = DateUtils.DAY_IN_MILLIS;

	private static boolean firstRun = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable
	 * queries it with the key "material".
	 */
	private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set only in playerConnection.onServiceConnected and cleared in onDestroy. Binding is
	 * asynchronous, so the field stays null for a while after onStart and every use must check for
	 * null first.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True between cacheConnection's connect and disconnect callbacks; the disconnect callback
	 * does not clear cacheService itself.
	 */
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private View trackInfoView;
	/**
	 * Track info dialog state. fillTrackInfo writes these fields, onPrepareDialog reads them to
	 * fill the dialog, and onSaveInstanceState and onCreate carry them across recreation, so a
	 * dialog shown before a rotation reopens with the same text and scroll offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched. It is set when Track info is chosen and read by
	 * onPrepareDialog to start a loader. showTrackInfo, a cancelled progress dialog, a failed
	 * asset open or onDestroy clears it. It is saved as the parcelable "GettingTrackInfo".
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running or waiting info loader. An AssetTrackInfoTask still in PENDING status marks a
	 * lookup that is waiting for the playlist; the playlist receiver checks for this before
	 * showing the progress dialog again.
	 */
	Loadable trackInfoLoader;
	/**
	 * A live-stream uri equal to this value skips loading in onPrepareDialog and shows empty info
	 * instead. It is saved under "LastBad7Html" and restored in onCreate.
	 */
	volatile String lastBadUrl;
	/**
	 * True when the resource arrays describe a playlist that the playlist manager must expand. The
	 * playlist then arrives asynchronously by broadcast, the refresh menu item is kept, onRestart
	 * reloads or re-expands the list, and onStop saves it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next service connection or refreshAdapter call starts playback from track 0
	 * and then clears the flag; onCreate resets it to false.
	 */
	private boolean needsPlaylistRefresh;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Cached refresh menu item. It is null until onCreateOptionsMenu runs, or when that method
	 * removed the item. If a refresh starts before the menu exists, startRefreshAnimation sets
	 * startProgressWhenReady instead, and onCreateOptionsMenu starts the animation later.
	 */
	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set for
	 * expandable playlists and saved with the instance state.
	 */
	private boolean needRefreshAction;
	boolean showingTrackInfo;
	/**
	 * The list shown in the adapter. It can be replaced by the service's own copy on connect or by
	 * the playlist manager's result in PlaylistManagerReceiver, so code must not hold on to an old
	 * reference.
	 */
	private Playlist playlist;
	private CacheConnectionHelper cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the app name id has not been resolved yet. onCreate resolves it once.
	 */
	int appNameId = -1;
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Read from PodcastPreferences in each onStart.
	 */
	private PlayerType playbackMode = PlayerType.STREAM;
	private Toast toast = null;
	private int toolbarTextColor = 0xdfffffff;
	private int toolbarAccentColor = 0xdfffffff;
	/**
	 * serviceStarted records that bindService was called and must be matched by unbindService in
	 * onStop. serviceBound records that the connection callback has actually arrived. onStart
	 * checks both, so it does not issue a second bind while the first one is still pending.
	 */
	private boolean serviceBound = false;
	private boolean serviceStarted = false;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	/**
	 * Which visibility the next blink tick applies; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	/**
	 * Bound to the thread that creates the activity. showTrackInfo and onPrepareDialog post to it,
	 * so their dialog work runs on that thread whichever thread calls them.
	 */
	private final Handler handler = new Handler();
	/**
	 * Display rotation captured in onCreate.
	 */
	private int lastRotation = -1;

	/**
	 * Connection to AudioService. On connect it refreshes the player controls and reconciles the
	 * activity's playlist with the one the service already holds.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceObject) {
			// The binder carries a reference to the service instance, so later code calls its
			// methods on the object directly instead of through intents.
			audioService = (AudioService) ((ServiceBinder) serviceObject).serviceReference.get();
			serviceBound = true;

			updatePlayerUi();
			// A paused track on this playlist makes the current time blink, just as the Paused
			// broadcast does.
			if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// There are three outcomes. If the service holds the same non-empty list, the activity
			// adopts the service's copy. If the service holds no list or an empty one, it is given
			// the activity's list. If it holds a different list, that list is left playing
			// untouched.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						// The service's copy carries the current repeat and shuffle modes.
						playlist = servicePlaylist;
						// The retry count is reset and auto resume is turned off whenever a
						// playlist is handed over, as playTrackAt also does.
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}

				// A pending refresh starts the first track once the service is available to
				// receive it.
				if (needsPlaylistRefresh) {
					playTrackAt(0);
					needsPlaylistRefresh = false;
				}
			}

			// Mode icons are read from preferences, not from the adopted playlist.
			updateModeIcons();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Connection to AudioCacheService. On connect it asks the service for the cache stored under
	 * CACHE_FILE_NAME.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder serviceObject) {
			cacheService = (AudioCacheService) ((ServiceBinder) serviceObject).serviceReference.get();
			cacheServiceBound = true;
			cacheService.requestCache(CACHE_FILE_NAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Each tick flips currentTimeView between visible and invisible, so repeated ticks make the
	 * elapsed time blink while paused. stopBlinking stops the timer and forces the view visible,
	 * so the text is not left hidden.
	 */
	private BlinkController blinkTimer = new BlinkController(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Polls the service once a second. It reschedules itself only while the service reports
	 * playing, so pausing or stopping ends the loop; updatePlayerUi starts it again.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 means none is available. The bar is given -1 and the text
					// shows 0:00 instead of a formatted negative time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * If the title is empty, the uri alone is used with no extras. Otherwise any extras follow in
	 * parentheses, for example title "Song" with artist "A" and year "1999" gives "Song (A,
	 * 1999)". A URL item also gets its uri appended after a space. A null item, or one with
	 * neither title nor uri, yields an empty text.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String txt = "";
		if (item != null) {
			txt = item.title;
			if (txt == null || txt.length() <= 0) {
				txt = item.uri;
				if (txt == null || txt.length() <= 0) {
					txt = "";
				}
				else {
					txt = item.uri;
				}
			}
			else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Only the parts that are present are joined with commas. For example, album "B"
				// and year "1999" without an artist give "Song (B, 1999)". When none of the three
				// is present, no parentheses are added at all.
				if (hasArtist || hasAlbum || hasYear) {
					txt += " (";
					if (hasArtist) {
						txt += artist;
						if (hasAlbum) {
							txt += ", " + album;
						}
						if (hasYear) {
							txt += ", " + year;
						}
					}
					else if (hasAlbum) {
						txt += album;
						if (hasYear) {
							txt += ", " + year;
						}
					}
					else if (hasYear) {
						txt += year;
					}
					txt += ")";
				}

				if (item.isWebUrl()) {
					if (txt.length() > 0) {
						txt += " ";
					}
					txt += item.uri;
				}
			}
		}
		// The built text is wrapped in the listening_to string. An empty text stays empty, so
		// callers can fall back to the app name.
		return (txt.length() > 0) ? getString(R.string.listening_to, txt) : "";
	}

	/**
	 * Second step of setting a track as a system sound, after write-settings access. It stores the
	 * request and track so the asynchronous permission result can finish the job. It shows a
	 * rationale dialog when the system asks for one, and it acts at once when storage access is
	 * already granted.
	 */
	private void requestStorageThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (android.support.v4.content.ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Uses the stored pendingRequestCode, which equals requestCode
								// here, so onRequestPermissionsResult receives the same code.
								ActivityCompat.requestPermissions(Audio253205.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
								break;
							// Also covers the negative button, since showPermissionDialog gives
							// both buttons this listener; the pending request is dropped.
							default: {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showPermissionDialog(getString(R.string.file_save_permission_request), okCancelListener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		}
		else {
			// Access is already granted, so the sound is set now and the pending request is
			// cleared, because no permission callback will follow.
			switch (requestCode) {
				case RINGTONE_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case NOTIFICATION_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case ALARM_REQUEST:
					setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved playlist file, with maxAge as the age
	 * limit in milliseconds. The reply comes back to PlaylistManagerReceiver as PLAYLIST_LOADED,
	 * or as PLAYLIST_NOT_LOADED, which triggers a fresh expansion.
	 */
	private void loadPlaylistIfStale(long maxAge) {
		final Intent loadIntent = new Intent("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.LOAD", null, this, Audio253205_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		loadIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Fills the dialog fields from the item and the optional stream info. A non-empty stream title
	 * is added under the item title after a blank line: "Radio" and "Song" give "Radio",
	 * separator, separator, "Song". The shoutcast block lists online status, listeners, peak,
	 * maximum and bitrate on separate lines. With null info, or info identical to
	 * TrackInfo.empty(), only the title and description are kept.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info) {
		if (info != null && info != TrackInfo.empty()) {
			String separator = System.getProperty("line.separator");
			if (info.getStreamTitle().length() > 0) {
				trackInfoTitle = item.title + separator + separator + info.getStreamTitle();
			}
			else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(info.status != 0 ? getString(R.string.metadata_status_online)
							: getString(R.string.metadata_status_offline))
					.append(separator)
					.append(getString(R.string.metadata_current_listeners,
							info.currentListeners, info.uniqueListeners)).append(separator)
					.append(getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
					.append(getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
					.append(getString(R.string.metadata_bitrate, info.bitrate)).toString();
		}
		else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		// Artist, album and year are blanked on every path, so onPrepareDialog hides those
		// sections for this dialog.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Final step of a track info lookup. It drops the loader and pending item at once, then posts
	 * the dialog swap to the handler. The progress dialog is removed so its next show rebuilds it,
	 * the fields are filled, the scroll offset goes back to the top, and the info dialog is shown.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo stationInfo) {
		trackInfoLoader = null;
		pendingTrackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(GET_TRACK_INFO_DIALOG);
					fillTrackInfo(item, stationInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(SHOW_TRACK_INFO_DIALOG);
					isNewUrl(item.uri);
				}
			});
		}
	}

	/**
	 * Sequential mode, like any other non-shuffle mode, uses the dimmer accent color. Shuffle uses
	 * the full text color to show that it is on and keeps whatever drawable the button already
	 * has.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies a shuffle mode to the local playlist and then to the service's playlist, persists
	 * the mode name and optionally shows a toast. The commit writes the preference synchronously,
	 * so getShuffleMode sees the new value straight away.
	 */
	private void setPlaylistMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;

			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// The service copy is shuffled only if hasSameOrder reports that its order differs
				// from the freshly shuffled local list, for example not when both fields point at
				// one object. With no local playlist it is always shuffled.
				boolean shuffle = true;
				if (playlist != null) {
					shuffle = !servicePlaylist.hasSameOrder(playlist);
				}

				if (shuffle) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * OFF shows the plain repeat icon in the dim accent color. ONE_TRACK shows the repeat-one icon
	 * and ALL_TRACKS the plain icon, both in the full text color.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(toolbarAccentColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Pushes the repeat mode to the service and the local playlist, updates the icon and persists
	 * the mode name with a synchronous commit before the optional toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String successMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE_KEY, repeatMode.name());
				editor.commit();
			}
		}
		if (successMessage != null && successMessage.length() > 0) {
			showToast(successMessage);
		}
	}

	/**
	 * Both buttons share okListener, so it must branch on which button was pressed; cancelListener
	 * handles back or an outside touch.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener).setOnCancelListener(cancelListener);
		builder.create().show();
	}

	/**
	 * Play and pause are mutually exclusive. Pause shows only when the caller reports playing and
	 * the service plays this playlist; otherwise play shows. Both buttons are looked up lazily and
	 * cached.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * True only when a cache service is connected, the uri is non-empty and the file at the
	 * service's path for that uri exists.
	 */
	private boolean cacheFileExists(String uri) {
		return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
	}

	/**
	 * False for a null url, so a null uri never starts a live-stream load in onPrepareDialog.
	 */
	private boolean isNewUrl(String url) {
		return url != null && !url.equals(lastBadUrl);
	}

	/**
	 * First step of setting a track as a system sound when the app may not yet change system
	 * settings. It stores the request, explains why, and on OK opens the system screen for this
	 * package. onActivityResult with WRITE_SETTINGS_REQUEST then checks access and continues with
	 * requestStorageThenSet.
	 */
	private void requestWriteSettingsThenSet(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE: {
						Intent settingsIntent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						settingsIntent.setData(Uri.parse("package:com.mivorio.dev540217.app734194"));
						startActivityForResult(settingsIntent, WRITE_SETTINGS_REQUEST);
						break;
					}
					default: {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showPermissionDialog(getString(R.string.write_settings_permission_request), okCancelListener, cancelListener);
	}

	// Hands the reloaded playlist to the service, keeping the selected track when the service plays the same list.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			// When the service holds no playlist, the new one is handed over directly without
			// index matching.
			if (audioPlaylist != null) {
				Playlist.prepareComparison();
				// If the service's playlist is not equal to the activity's current one, the
				// service's track must be carried over. A different list makes the method return
				// without touching the service; the same list keeps its place.
				if (!audioPlaylist.equals(playlist)) {
					if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service playlist's own index is used when it still points at the
					// service's current item. Otherwise the current item is looked up in the new
					// list, first as an item and then by uri. For example, if the service index is
					// -1 but its current item sits at position 5 of the new list, the new list's
					// index becomes 5.
					int newIndex = audioPlaylist.getCurrentIndex();
					if (newIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							newIndex = newPlaylist.indexOf(audioItem);
							if (newIndex == -1) {
								newIndex = newPlaylist.indexOf(audioItem.uri);
							}
						}
						else {
							newIndex = -1;
						}
					}
					// A failed lookup (-1) or an out-of-range index leaves the new list's own
					// current index alone.
					if (newPlaylist.isValidIndex(newIndex)) {
						newPlaylist.setCurrentIndex(newIndex);
					}
				}
				// The service's state is copied, so the new list reports the playback state the
				// service is actually in.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	/**
	 * Reuses a single Toast, so a new message replaces the one on screen rather than queuing
	 * behind it. Empty or null text shows nothing.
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
	 * A value of -1 means no title color came from the toolbar swatch, so the text color is read
	 * from the toolbar theme attribute; without a theme the previous color stays. The accent
	 * starts equal to the text color and becomes the theme's secondary text color when a theme
	 * exists. The accent tints only the shuffle and repeat indicators; everything else gets the
	 * text color.
	 */
	private void applyThemeColors(int resolvedTitleColor) {
		if (resolvedTitleColor == -1) {
			int styleRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleRes != 0) {
				this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, styleRes));
			}
		}
		else {
			this.toolbarTextColor = resolvedTitleColor;
		}

		this.toolbarAccentColor = this.toolbarTextColor;

		int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			this.toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.toolbarTextColor);
		}

		ImageView playImage = (ImageView)findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseImage = (ImageView)findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleTextView = (TextView)findViewById(R.id.track_title);
		if (trackTitleTextView != null) {
			trackTitleTextView.setTextColor(this.toolbarTextColor);
		}

		TextView currentTimeTextView = (TextView)findViewById(R.id.time_current);
		if (currentTimeTextView != null) {
			currentTimeTextView.setTextColor(this.toolbarTextColor);
		}

		ImageView prevImageView = (ImageView)findViewById(R.id.prev);
		if (prevImageView != null) {
			prevImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextImageView = (ImageView)findViewById(R.id.next);
		if (nextImageView != null) {
			nextImageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shufflingImage = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shufflingImage != null) {
			shufflingImage.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatingImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatingImage != null) {
			repeatingImage.setColorFilter(this.toolbarAccentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeTextView = (TextView)findViewById(R.id.time_total);
		if (totalTimeTextView != null) {
			totalTimeTextView.setTextColor(this.toolbarTextColor);
		}
	}

	/**
	 * Validates before delegating to SetRingtoneService. External storage must be mounted, and the
	 * playlist and item must exist. Live streams are refused, and a ringtone is refused on devices
	 * without telephony. The service receives the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setTrackAsSound(int position, int soundType) {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						String soundName = getSoundTypeName(soundType);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundName), Toast.LENGTH_LONG).show();
					}
					else if (!isPhoneCapable() && soundType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE", soundType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			String soundName = getSoundTypeName(soundType);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundName), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String totalTimeString) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(totalTimeString);
		}
	}

	/**
	 * Starts playback at a position. The local index is set first, so the playlist handed to the
	 * service already points at it. Nothing plays unless the adapter returns an item and the
	 * service is connected.
	 */
	private void playTrackAt(int playPosition) {
		if (playlist != null) {
			playlist.setCurrentIndex(playPosition);
		}

		AudioItem item = null;
		AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			item = adapter.getItem(playPosition);
		}
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", playPosition);

			startService(playIntent);

			// Clearing the cached title view makes the next updatePlayerUi call fetch the title
			// from the service again, since it sets the title only when this view is null.
			trackTitleView = null;

			// Binds when not yet bound, so the connection callback refreshes the UI; otherwise the
			// UI is refreshed now.
			if (!serviceBound) {
				serviceStarted = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private void setCurrentTimeText(String currentTimeString) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(currentTimeString);
		}
	}

	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws
	 * IllegalArgumentException, so callers must pass only the three constants used in this file.
	 */
	private String getSoundTypeName(int soundType) {
		String soundName;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE:
				soundName = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				soundName = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				soundName = getString(R.string.alarm_sound);
				break;
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return soundName;
	}

	/**
	 * statusText keeps the last title for the saved state and for the receivers, which compare it
	 * with the no_track placeholder.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	/**
	 * Rebuilds the playlist from the resource arrays. An empty playlist carrying the folder id,
	 * save mode, current modes and activity class is stored as the manager's loaded playlist.
	 * EXPAND is then sent with the array ids and a save-after flag. The result returns as
	 * PLAYLIST_EXPANDED, which also stops the refresh animation started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio253205_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.id = PLAYLIST_FOLDER;
		expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = this.getClass().getName();

		Audio253205_PlaylistManager.setLoadedPlaylist(expander.build());

		expandIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID", R.array.Audio253205_track_files);
		expandIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio253205_track_titles);
		expandIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio253205_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio253205_track_types);
		expandIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		expandIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshAnimation();
	}

	/**
	 * Binds the current playlist to the list. It creates the adapter on first use and swaps its
	 * playlist afterwards, then scrolls back to the row stored as "listIndex" by
	 * savePlaybackState, or to 0 when none was stored.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			if (recyclerView.getAdapter() == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253205));
			}
			else {
				AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// Restore the list position
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				int topItem = settings.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(topItem);
				}
			}

			// A pending refresh plays track 0 when the service's playlist has ended, or when the
			// service is paused on a different list. Since && binds tighter than ||, being paused
			// on this list does not restart it. The flag is cleared whether or not playback
			// started.
			if (this.needsPlaylistRefresh && this.playlist != null && this.audioService != null) {
				boolean serviceQueued = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isPlaylistEnded() || this.audioService.isPaused() && !serviceQueued) {
					this.playTrackAt(0);
				}
				this.needsPlaylistRefresh = false;
			}
		}
	}

	/**
	 * The stored name wins, defaulting to OFF when nothing is stored; valueOf throws on a name
	 * that is not a RepeatMode. The fallback chain below runs only if no preferences object was
	 * returned.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			String repeatText = settings.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(repeatText);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode, applied to the shuffle mode, with SEQUENTIAL as the default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			String shuffleText = settings.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(shuffleText);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Stores the first fully visible row for refreshAdapter, or 0 when no row is fully visible. It
	 * also stores the playlist's playback state name and current index in the activity's own
	 * preferences. Nothing is saved before the layout manager exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int topItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (topItem == RecyclerView.NO_POSITION) {
				topItem = 0;
			}
			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			if (settings != null) {
				SharedPreferences.Editor editor = settings.edit();
				if (editor != null) {
					editor.putInt("listIndex", topItem);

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
	 * True only when both a service and a playlist exist and the service's playlist is the same
	 * list. Most UI updates and broadcast handling are gated on it.
	 */
	private boolean isPlayingThisPlaylist() {
		boolean result = false;
		if (audioService != null) {
			result = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
		}
		return result;
	}

	/**
	 * Before Android 6.0, write-settings access needs no runtime grant, so it counts as granted.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		else {
			return true;
		}
	}

	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available. PHONE_TYPE_NONE marks a device
	 * without telephony, where ringtones are not offered.
	 */
	private boolean isPhoneCapable() {
		boolean result = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		return result;
	}

	/**
	 * Shows refresh progress by expanding the refresh item's action view. If the item does not
	 * exist yet, the request is remembered in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(item);
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Collapses the action view and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		MenuItem item = refreshMenuItem;
		if (item != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(item);
		}
		startProgressWhenReady = false;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-syncs the player controls with the service. The seek bar is looked up again on each call,
	 * because onStop clears it. The bar is enabled only while the service plays this playlist.
	 * Once the track is prepared, its max becomes the duration, position and total time are shown,
	 * and the progress poll starts if the track is playing. An unprepared track gets progress 0.
	 */
	private void updatePlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());

					// The title is set here only when the cached view is null, which happens after
					// playTrackAt and after onStop.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else {
						setTotalTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// The listener is replaced on every call. Only user drags act on it: they seek the
				// service only while it plays this playlist, and the elapsed text follows the
				// thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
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

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Hands the current playlist object to the manager through a static setter, then asks it to
	 * save to PLAYLIST_FILE_NAME.
	 */
	private void savePlaylist() {
		final Intent saveIntent = new Intent("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.action.SAVE", null, this, Audio253205_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		Audio253205_PlaylistManager.setLoadedPlaylist(playlist);
		startService(saveIntent);
	}

	private void startBlinking() {
		if (blinkTimer != null) {
			blinkTimer.startBlinking();
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Row tap from the adapter; negative positions are ignored.
	 */
	@Override
	public final void onTrackSelected(int position) {
		if (position >= 0) {
			playTrackAt(position);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Builds a track's context menu. Each item's id is the track position, which
	 * onContextItemSelected reads back. The ringtone entry also needs a telephony-capable device,
	 * the other entries follow their enable flags, and the info entry appears only when the item
	 * exists.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isPhoneCapable()) {
				menu.add(RINGTONE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				menu.add(NOTIFICATION_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				menu.add(ALARM_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				menu.add(SHARE_CONTEXT_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio253205_activity_title);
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
		return getResources().getStringArray(R.array.activity_000_classes);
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
	 * On return from the write-settings screen, if access was granted and a request is pending,
	 * the storage permission step runs with the stored code and track. Otherwise the pending
	 * request is discarded.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case WRITE_SETTINGS_REQUEST: {
				if (canWriteSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						requestStorageThenSet(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player bar buttons. Play hands the playlist to the service and starts at its
	 * current index, or 0 without a playlist. Prev and next go to the service only when it plays
	 * this playlist; otherwise they just move the local selection and redraw the list. Shuffle
	 * toggles between SEQUENTIAL and SHUFFLE, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
	 * back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			Intent intent;
			switch (v.getId()) {
			case R.id.play:
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int startIndex = 0;
					if (playlist != null) {
						startIndex = playlist.getCurrentIndex();
					}
					intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", startIndex);
					intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
				break;
			case R.id.pause:
				if (audioService != null) {
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case R.id.prev:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.movePrevious();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.next:
				if (isPlayingThisPlaylist()) {
					intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			case R.id.indicator_shuffle: {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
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
	}

	/**
	 * Dispatches context menu picks by group, with the item id as the track position; an id of -1
	 * or an unknown group goes to the superclass. Each sound type goes through write-settings
	 * access first and then storage permission.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean handled;
		final int position = item.getItemId();

		if (position != -1) {
			switch (item.getGroupId()) {
				case RINGTONE_CONTEXT_GROUP_ID:
					if (ringtoneMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(RINGTONE_REQUEST, position);
						}
						else {
							requestWriteSettingsThenSet(RINGTONE_REQUEST, position);
						}
					}
					handled = true;
					break;
				case NOTIFICATION_CONTEXT_GROUP_ID:
					if (notificationMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(NOTIFICATION_REQUEST, position);
						}
						else {
							requestWriteSettingsThenSet(NOTIFICATION_REQUEST, position);
						}
					}
					handled = true;
					break;
				case ALARM_CONTEXT_GROUP_ID:
					if (alarmMenuEnabled) {
						if (canWriteSettings()) {
							requestStorageThenSet(ALARM_REQUEST, position);
						}
						else {
							requestWriteSettingsThenSet(ALARM_REQUEST, position);
						}
					}
					handled = true;
					break;
				// Share uses buildNowPlayingText for the chosen item and falls back to the app
				// name when that text is empty.
				case SHARE_CONTEXT_GROUP_ID:
					if (shareMenuEnabled) {
						Intent intent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String txt = buildNowPlayingText(audioItem);
								if (txt.length() == 0) {
									txt = getString(R.string.listening_to, AppNames.getAppName(this, this.appNameId));
								}

								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, txt);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (intent != null) {
							startActivity(intent);
						}
					}
					handled = true;
					break;
				// Only records the item and shows the progress dialog; onPrepareDialog starts the
				// matching loader.
				case TRACK_INFO_CONTEXT_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							audioItem.type.isLiveStream();
							pendingTrackInfoItem = audioItem;
							showDialog(GET_TRACK_INFO_DIALOG);
						}
					}
					handled = true;
					break;
				// Downloads go straight to the cache service when it is connected; otherwise the
				// request is sent as an intent. This group asks for playback after the download
				// and the next group does not. Live streams and non-downloadable items are
				// skipped.
				case DOWNLOAD_PLAY_CONTEXT_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", true);
								startService(intent);
							}
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					handled = true;
					break;
				case DOWNLOAD_CONTEXT_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				case DOWNLOAD_CANCEL_CONTEXT_GROUP_ID:
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					handled = true;
					break;
				case PLAY_CONTEXT_GROUP_ID:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				case RESUME_CONTEXT_GROUP_ID:
					playTrackAt(position);
					getEventName();
					getActivityTitleForAnalytics();
					handled = true;
					break;
				// Pause and stop act only on the track that the service is currently playing from
				// this playlist.
				case PAUSE_CONTEXT_GROUP_ID:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					handled = true;
					break;
				case STOP_CONTEXT_GROUP_ID:
					if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
					break;
				// Restart seeks the service to 0 when the track is current. In either case it
				// resets the cached progress to 0 if the cache service is connected. The list is
				// redrawn only when one of these changes happened.
				case RESTART_CONTEXT_GROUP_ID:
					if (audioService != null && playlist != null) {
						boolean refresh;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
							audioService.retryCount = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(position), 0);
							}
							refresh = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(position), 0);
							refresh = true;
						}
						else {
							refresh = false;
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					handled = true;
					break;
				case DOWNLOAD_DELETE_CONTEXT_GROUP_ID:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedItem(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					handled = true;
					break;
				default:
					handled = super.onContextItemSelected(item);
					break;
			}
		}
		else {
			handled = super.onContextItemSelected(item);
		}

		return handled;
	}

	/**
	 * Sets up the activity: it inflates the music controls, wires the buttons and the list,
	 * restores dialog and refresh state, then chooses the playlist source. If the playlist manager
	 * is idle, an expandable playlist is requested from its saved file, while a fixed one is built
	 * at once from resources. If the manager is busy, its result will arrive by broadcast and only
	 * the refresh animation is resumed.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio253205_activity_title);
		ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);

			// With View.NO_ID the inflated root keeps the id from its own layout.
			// onToolbarSwatchReady looks it up as R.id.music_controls and casts it to a
			// LinearLayout.
			musicControls.setInflatedId(View.NO_ID);

			View inflated = musicControls.inflate();
			if (inflated == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prev = (ImageButton)findViewById(R.id.prev);
		if (prev != null) {
			prev.setOnClickListener(this);
		}
		ImageButton next = (ImageButton)findViewById(R.id.next);
		if (next != null) {
			next.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffle != null) {
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null) {
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		// The layout must contain R.id.recycler, because the view is used here without a null
		// check.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// This id feeds the fallback share text.
		if (this.appNameId == -1) {
			this.appNameId = AppNames.getAppNameId(this);
		}

		// Restores the state saved by onSaveInstanceState, including whether an info lookup was
		// pending, which selects a zero age limit below.
		boolean trackInfoPending = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = pendingTrackInfoItem != null;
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
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		needsPlaylistRefresh = false;
		boolean managerBusy = Audio253205_PlaylistManager.isLoading(this);
		if (!managerBusy) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253205_track_types, R.array.Audio253205_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAge;
				// While track info is showing or pending, the load is requested with an age limit
				// of 0; otherwise the limit is one day.
				if (this.showingTrackInfo || trackInfoPending) {
					maxAge = 0L;
				}
				else {
					maxAge = MAX_PLAYLIST_REFRESH_AGE;
				}
				loadPlaylistIfStale(maxAge);
			}
			else {
				// Non-expandable playlists are built synchronously from the four resource arrays
				// with the stored modes, and the adapter is filled at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.id = PLAYLIST_FOLDER;
				Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio253205_track_files, R.array.Audio253205_track_titles, R.array.Audio253205_track_descriptions, R.array.Audio253205_track_types);
				resourceExpander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				resourceExpander.shuffleMode = getShuffleMode();
				resourceExpander.repeatMode = getRepeatMode();
				resourceExpander.activityClassName = this.getClass().getName();

				this.playlist = resourceExpander.build();
				refreshAdapter();
			}
		}
		else {
			// After recreation the expandable flags come from the saved state; a fresh start
			// computes them here.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio253205_track_types, R.array.Audio253205_track_files);
				needRefreshAction = playlistExpandable;
			}

			if (Audio253205_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys then adjust the music stream while this activity is in front.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, adLayout);

		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// Passing -1 derives colors from the toolbar theme until onToolbarSwatchReady supplies
		// real ones.
		applyThemeColors(-1);
	}

	/**
	 * Builds each managed dialog once per id; onPrepareDialog runs before every show and fills the
	 * dialog or starts its content. The info dialog's view is kept in trackInfoView for that
	 * purpose. Both its OK button and cancelling clear showingTrackInfo, so the dialog is not
	 * reopened after recreation.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case SHOW_TRACK_INFO_DIALOG: {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setCancelable(true);
				builder.setView(trackInfoView);
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showingTrackInfo = false;
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				});
				dialog = builder.create();
				break;
			}
			case GET_TRACK_INFO_DIALOG: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling takes effect only while a loader is running or waits for the
						// playlist. The dialog is removed rather than dismissed, so the next show
						// rebuilds it and onPrepareDialog starts loading again.
						if (trackInfoLoader != null) {
							trackInfoLoader.cancel(true);
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}

				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * When shareMenuVisible is set, the share item is pinned to the action bar with its icon;
	 * otherwise it is removed. The refresh item is kept only when needRefreshAction is set, and an
	 * animation requested before the menu existed starts now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuVisible) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null) {
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		if (this.needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Cancels any running info loader and clears the pending item and the service reference.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (trackInfoLoader != null) {
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
	}

	/**
	 * Options menu actions. Share prefers the service: "listening to" plus its now-playing text,
	 * unless that equals the no_track placeholder, plus the uri for a web item. Without a prepared
	 * service it uses the playlist's current item, and an empty result falls back to the app name.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String txt = "";
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						txt = getString(R.string.listening_to, title);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.isWebUrl()) {
						if (txt.length() > 0) {
							txt += " ";
						}
						txt += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					txt = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (txt.length() == 0) {
					txt = getString(R.string.listening_to, AppNames.getAppName(this, this.appNameId));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, txt);
				startActivity(intent);

				result = true;
				break;
			}
			case R.id.stop:
				if (audioService != null) {
					final Intent stopIntent = new Intent(this, audioService.getClass());
					stopIntent.setAction(audioService.getStopAction());
					startService(stopIntent);
				}
				result = true;
				break;
			// Refresh stores the list position before re-expanding the playlist from resources.
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			// The shuffle items leave result false, so the superclass also sees them; the repeat
			// items need a playlist to be handled here.
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
		}
		if (!result) {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Saves the list position each time the activity leaves the foreground. retainingInstance is
	 * cleared here and set again only by onRetainCustomNonConfigurationInstance.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		savePlaybackState();
		retainingInstance = false;
	}

	/**
	 * Fills the info dialog from the trackInfo fields each time it is shown. Each section's
	 * heading, divider line and text appear together, and only when that text is non-empty. The
	 * title falls back to track_has_no_title.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SHOW_TRACK_INFO_DIALOG) {
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleTextView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleTextView.setText(trackInfoTitle);
					}
					else {
						titleTextView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.VISIBLE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.VISIBLE);
					}
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeadingView != null) {
						artistHeadingView.setVisibility(View.GONE);
					}
					if (artistLineView != null) {
						artistLineView.setVisibility(View.GONE);
					}
					if (artistTextView != null) {
						artistTextView.setVisibility(View.GONE);
					}
				}

				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.VISIBLE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.VISIBLE);
					}
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (albumHeadingView != null) {
						albumHeadingView.setVisibility(View.GONE);
					}
					if (albumLineView != null) {
						albumLineView.setVisibility(View.GONE);
					}
					if (albumTextView != null) {
						albumTextView.setVisibility(View.GONE);
					}
				}

				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.VISIBLE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.VISIBLE);
					}
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (yearHeadingView != null) {
						yearHeadingView.setVisibility(View.GONE);
					}
					if (yearLineView != null) {
						yearLineView.setVisibility(View.GONE);
					}
					if (yearTextView != null) {
						yearTextView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.VISIBLE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.VISIBLE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (shoutcastHeadingView != null) {
						shoutcastHeadingView.setVisibility(View.GONE);
					}
					if (shoutcastLineView != null) {
						shoutcastLineView.setVisibility(View.GONE);
					}
					if (shoutcastTextView != null) {
						shoutcastTextView.setVisibility(View.GONE);
					}
				}

				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.VISIBLE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.VISIBLE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);

						// The scroll is posted, so it runs after the view has laid out the new
						// text, and then restores trackInfoScrollY.
						final View scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (descriptionHeadingView != null) {
						descriptionHeadingView.setVisibility(View.GONE);
					}
					if (descriptionLineView != null) {
						descriptionLineView.setVisibility(View.GONE);
					}
					if (descriptionTextView != null) {
						descriptionTextView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			// The loader is started here rather than in onCreateDialog so that it runs each time
			// the progress dialog is shown, including after a restore. A live stream whose uri
			// equals lastBadUrl skips loading and shows empty info.
			AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (isNewUrl(item.uri)) {
						pendingTrackInfoItem = item;
						Audio253205_TrackInfoLoadListener listener = new Audio253205_TrackInfoLoadListener(this, item);
						AudioLoader streamLoader = new AudioLoader(listener);
						trackInfoLoader = streamLoader;
						streamLoader.execute(item.uri);
					}
					else {
						showTrackInfo(item, TrackInfo.empty());
					}
				}
				else {
					// Asset items and file items have separate loaders, and both report to the
					// same track details callback.
					pendingTrackInfoItem = item;
					Audio253205_TrackDetailsCallback listener = new Audio253205_TrackDetailsCallback(this, item);

					if (item.isAsset()) {
						AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(listener);
						trackInfoLoader = assetTrackInfoTask;
						// Before the playlist has loaded, the folder is unknown: the task waits
						// unstarted, and the playlist's arrival shows this dialog again.
						if (playlist == null) {
							return;
						}
						// The asset path joins the playlist folder and the item uri: folder
						// "tracks" with uri "a.mp3" gives "tracks/a.mp3", and a null or empty
						// folder uses the uri alone. If the asset cannot be opened, the info
						// dialog is shown from the item alone through a posted task.
						try {
							String fileName = item.uri;
							String folder = playlist.folder;
							String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
							assetTrackInfoTask.execute(getAssets().openFd(path));
						}
						catch (IOException e) {
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Audio253205_ShowTrackInfoTask(this, item));
							}
						}
					}
					else {
						FileTrackInfoTask fileLoader = new FileTrackInfoTask(listener);
						trackInfoLoader = fileLoader;
						fileLoader.execute(item.uri);
					}
				}
			}
			else if (handler != null) {
				// With nothing pending, for example after a restore that had no item, a
				// Audio253205_TrackInfoErrorTask is posted instead of starting a loader.
				handler.post(new Audio253205_TrackInfoErrorTask(this));
			}
		}
	}

	/**
	 * Checks the submenu entries that match the stored shuffle and repeat modes; an unknown repeat
	 * mode checks Off.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
		if (parentItem != null) {
			SubMenu shuffleMenu = parentItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int menuItemResId;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					menuItemResId = R.id.shuffle_mode_off;
				}
				else {
					menuItemResId = R.id.shuffle_mode_on;
				}
				MenuItem shuffleItem = shuffleMenu.findItem(menuItemResId);
				if (shuffleItem != null) {
					shuffleItem.setChecked(true);
				}
			}
		}
		parentItem = menu.findItem(R.id.repeat_mode);
		if (parentItem != null) {
			SubMenu repeatMenu = parentItem.getSubMenu();
			if (repeatMenu != null) {
				int menuItemResId;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case OFF:
						menuItemResId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						menuItemResId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						menuItemResId = R.id.repeat_mode_all;
						break;
					default:
						menuItemResId = R.id.repeat_mode_off;
						break;
				}

				MenuItem repeatItem = repeatMenu.findItem(menuItemResId);
				if (repeatItem != null) {
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Completes a sound assignment when storage access is granted, using the track index stored by
	 * requestStorageThenSet. The pending request is cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
				if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * On return to an expandable playlist, ads are refreshed. The playlist is re-expanded if the
	 * manager's status is EXPANDED, or reloaded with the one-day age limit if the status is SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio253205_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylistIfStale(MAX_PLAYLIST_REFRESH_AGE);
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

	/**
	 * Marks that the instance is being kept across a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and refresh state that onCreate restores. The scroll offset is read from
	 * the live dialog only while it is showing; otherwise the key is not written and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadUrl);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				this.trackInfoScrollY = scrollView.getScrollY();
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

	/**
	 * Binds the player service with a START intent, creating the service if needed, unless a bind
	 * is already done or requested. It then registers the three receivers. Each receiver is
	 * registered only when its field is null, and onStop unregisters it and clears the field, so
	 * each start and stop cycle registers it once.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playbackMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;

			final Intent startIntent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null, this, AudioService.class);
			startIntent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
			bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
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
		if (this.ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		if (this.playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
		updatePlayerUi();
	}

	/**
	 * Reverses onStart. The playlist is saved first unless the manager is already saving. The
	 * unbind follows the serviceStarted flag, because bindService may have been called before any
	 * connection arrived. Cached views are cleared so the next start finds them again.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable && !Audio253205_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceStarted) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceStarted = false;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	/**
	 * A bar color of -1 means the swatch gave none, so the music controls keep their background.
	 * The title color goes to applyThemeColors, where -1 also means falling back to the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int barColor, int titleColor) {
		if (barColor != -1) {
			toolbarColor = barColor;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColors(titleColor);
		updateModeIcons();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.mivorio.dev540217.app734194.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager. LOADED and EXPANDED replace the playlist with the manager's
	 * result, apply the stored modes, sync the service, refresh the list and resume any info
	 * lookup that was waiting for the playlist. NOT_LOADED starts an expansion from resources, and
	 * an ERROR with status ERROR_EXPANDING stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			boolean updateService = true;
			String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before the playlist field is replaced, so it compares the service with
				// the old playlist. With no service, or with a service holding a different
				// non-null list, the new list is not handed to the service below.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newPlaylist = Audio253205_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					// The loaded list takes its modes from preferences, so a reload keeps the
					// user's current shuffle and repeat choices.
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A track info lookup that waited for the playlist starts now.
					if (trackInfoLoader instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoLoader).getStatus() == AsyncTask.Status.PENDING) {
						showDialog(GET_TRACK_INFO_DIALOG);
					}
					updateModeIcons();
					// Only the loaded path saves straight back; the expand request already asked
					// the manager to save after expanding.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updatePlayerUi();
					// Re-checks after the swap; a paused track from this list makes the time blink
					// again.
					if (audioService != null && isPlayingThisPlaylist()
							&& audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio253205_PlaylistManager.getLoadedPlaylist();

				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					// A track info lookup that waited for the playlist starts now.
					if (trackInfoLoader instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoLoader).getStatus() == AsyncTask.Status.PENDING) {
						showDialog(GET_TRACK_INFO_DIALOG);
					}
					updateModeIcons();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// The refresh animation stops even when the manager returned no playlist.
				stopRefreshAnimation();
			}
			else if (!"com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.mivorio.dev540217.app734194.Audio253205.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws on a status name that is not a PlaylistStatus.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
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
	 * Mirrors the player service's broadcasts into the controls. Everything is ignored unless the
	 * service plays this playlist, so playback of another list never changes this screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (isPlayingThisPlaylist()) {
				// The state name must match an AudioService.PlaybackState; valueOf throws
				// otherwise.
				if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(action)) {
					String playerStateText = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
					intent.getIntExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
					AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateText);
					switch (playerState) {
						// Preparing shows the pause button and resets the time at once, before the
						// track is ready. Stopped resets the bar and blanks a real title. Playing
						// re-syncs the controls, and Paused shows play and makes the time blink.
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
						case Stopped:
							resetSeekBar();
							updatePlayPauseButtons(false);
							stopBlinking();
							if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							updatePlayerUi();
							updatePlayPauseButtons(true);
							stopBlinking();
							break;
						case Paused:
							updatePlayPauseButtons(false);
							startBlinking();
							break;
						default:
							break;
					}

					// Every state change redraws the list, so the rows are rebound with the new
					// state.
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						int position = intent.getIntExtra("com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
				}
				else if ("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// An empty text becomes the no_track placeholder. A real text is blanked when
					// the service is stopped and the current title is something other than that
					// placeholder.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0) {
						if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
								&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					else {
						nowPlayingText = getString(R.string.no_track);
					}
					setTrackTitle(nowPlayingText);
				}
				else if (!"com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED".equals(action)
						&& "com.mivorio.dev540217.app734194.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Reconciles cache entries with the playlist in the background. Completed entries lose their
	 * completed flag when the file is missing or caching is off. Queued entries start downloading
	 * when auto-download is on. PLAYING or STREAMING marks on tracks that are no longer current
	 * become STOPPED, and the current track gets PLAYING, STREAMING or PAUSED from the service.
	 * The result tells whether anything changed, and the activity field must be set before
	 * execute.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio253205 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePreferences.isCacheEnabled();
				boolean isQueueEnabled = CachePreferences.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					boolean same = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, AudioItem.empty() is used as the
					// current item, and the same flag gates each later use of isCurrent.
					AudioItem currentItem = same ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled on every step, so the cancel in onStop ends it
					// early.
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(currentItem);

							if (activity.cacheService.contains(uri)) {
								CacheItem cacheItem = activity.cacheService.getItem(uri);
								// A completed entry whose file is gone (or caching is off) is no longer complete.
								if (cacheItem.completed && !(cacheEnabled && activity.cacheFileExists(uri))) {
									activity.cacheService.setCompleted(uri, false);
									changed = true;
								}

								CacheItem.CacheItemState status = cacheItem.state;
								if (isQueueEnabled && status == CacheItem.CacheItemState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.cacheService.download(item.uri, false, false);
									}
								}
								else if ((status == CacheItem.CacheItemState.PLAYING || status == CacheItem.CacheItemState.STREAMING) && (!same || !isCurrent)) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STOPPED);
									changed = true;
								}
							}
							if (same && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(uri, CacheItem.CacheItemState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					int size = activity.playlist.size();
					changed = false;
					for (int position = 0; position < size && !isCancelled(); position++) {
						AudioItem item = activity.playlist.getItem(position);
						if (item != null) {
							String uri = item.uri;
							if (activity.cacheService.contains(uri) && activity.cacheService.getItem(uri).completed
									&& !(cacheEnabled && activity.cacheFileExists(uri))) {
								activity.cacheService.setCompleted(uri, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				if (activity.playlist != null) {
					AudioCacheService service = activity.cacheService;
				}
				changed = false;
			}

			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws the list only when the pass changed something and the task was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean updateList = (Boolean) result;
			if (!isCancelled() && updateList && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
