/*
 * Shows one playlist of audio tracks in a list, with music controls for play, pause, previous and
 * next, a seek bar with current and total time, and shuffle and repeat toggles. Playback is
 * delegated to the bound AudioService, and per-track cache state comes from AudioCacheService. The
 * playlist is either built at once from resource arrays or loaded or expanded in the background by
 * Audio253203_PlaylistManager, which hands it back through a static slot and announces it by
 * broadcast. Broadcast receivers then install the playlist, sync it with the service and redraw
 * the controls. onStart binds and registers the receivers, and onStop saves, unbinds and
 * unregisters them, so the UI only follows the service between those two calls. Shuffle and repeat
 * choices persist in shared preferences and win over the modes stored with a loaded playlist.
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

/**
 * Displays a list of audio tracks
 * 
 */
public class Audio253203 extends MivorioActivity
    implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener,
		AudioListAdapter.TrackContextMenuListener
{
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
		}
	}

	/**
	 * Follows the playback service's broadcasts and mirrors them into the title, seek bar, time
	 * labels and play/pause buttons. onStart registers it and onStop unregisters it, so updates
	 * stop while the activity is not started.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			// Every branch sits behind this check, so broadcasts about a playlist other than the
			// one shown here leave the controls untouched.
			if (isPlayingPlaylist())
			{
				if ("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action))
				{
					String nowPlayingText = intent
						.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");
					if (nowPlayingText != null && nowPlayingText.length() != 0)
					{
						// Once the service is stopped, a non-empty now-playing text is blanked
						// unless the title already reads no_track. For example, with the service
						// Stopped, a title showing "Song A" and an incoming "Song A", the title
						// becomes "". If the title showed no_track, the incoming text passes
						// through unchanged.
						if (audioService != null
							&& audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					else
					{
						// A null or empty now-playing text falls back to the no_track string, so
						// the title never goes blank from this path.
						nowPlayingText = getString(R.string.no_track);
					}

					setTrackTitle(nowPlayingText);
				}
				else if ("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED"
					.equals(action))
				{
				}
				else if ("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED"
					.equals(action))
				{
					if (seekBar != null)
					{
						// A missing SEEK_POSITION extra defaults to 0, which moves the thumb to
						// the start and shows the matching time text.
						int seekPosition = intent.getIntExtra(
							"com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED"
					.equals(action))
				{
					String stateName = intent
						.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
					intent.getIntExtra(
						"com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
					// valueOf needs the STATE extra to name a PlaybackState constant exactly, and
					// a missing or unknown name throws instead of being ignored.
					AudioService.PlaybackState state = AudioService.PlaybackState
						.valueOf(stateName);
					switch (state)
					{
						case Stopped:
						{
							// onStop clears seekBar, so it is looked up again here before it is
							// reset.
							if (seekBar == null)
							{
								seekBar = (SeekBar) findViewById(R.id.seekbar);
							}

							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							// A stop resets the time to the start, shows the play button and ends
							// any blinking left from a pause. The title is cleared unless it
							// already shows no_track.
							setCurrentTimeText("0:00");
							updatePlayPauseButtons(false);
							stopTimeBlink();
							if (statusText != null
								&& !statusText.equals(getString(R.string.no_track)))
							{
								setTrackTitle("");
							}
							break;
						}

						case Paused:
						{
							// A pause shows the play button and starts the blinking time display,
							// which the Stopped, Playing and Preparing cases turn off again.
							updatePlayPauseButtons(false);
							startTimeBlink();
							break;
						}

						case Playing:
						{
							// updateSeekBar reloads the duration and position and restarts the
							// one-second progress updater, which ends on its own once the service
							// stops playing.
							updateSeekBar();
							updatePlayPauseButtons(true);
							stopTimeBlink();
							break;
						}

						case Preparing:
						{
							// While a new track is being prepared, the pause button is already
							// shown and position and time go back to the start, so the previous
							// track's progress does not linger.
							if (audioService != null)
							{
								setTrackTitle(audioService.getNowPlayingText());
							}

							updatePlayPauseButtons(true);
							stopTimeBlink();

							// reset the seek bar
							if (seekBar != null)
							{
								seekBar.setProgress(0);
							}

							// reset the time display
							setCurrentTimeText("0:00");
							break;
						}

						default:
						{
							break;
						}
					}

					// Each state change redraws every row, so per-track indicators in the adapter
					// follow the new state.
					RecyclerView.Adapter listAdapter = recyclerView
						.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.notifyDataSetChanged();
					}
				}
				else if ("com.mivorio.dev540217.app734194.broadcast.ERROR".equals(action))
				{
					String errorMessage = intent
						.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
					// A null ERROR_MESSAGE leaves the current title as it is.
					if (errorMessage != null)
					{
						setTrackTitle(errorMessage);
					}
				}
			}
			// else ignore action; it's for another playlist
		}
	}

	/**
	 * Registered in onStart for the ring-tone service's RINGTONE_SET and ERROR broadcasts and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Handles results of load and expand requests sent to Audio253203_PlaylistManager. The
	 * playlist itself does not travel in the intent: it is read from the manager's static
	 * current-playlist slot, which savePlaylist and expandPlaylist also write.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_LOADED"
				.equals(action))
			{
				// Computed before playlist is replaced, so it compares against the playlist this
				// activity showed until now. It is true when the service has no playlist or plays
				// the same one, and only then is the service given the new instance below.
				boolean resetService = (audioService != null && (audioService
					.getPlaylist() == null || audioService.getPlaylist()
					.isSamePlaylist(playlist)));

				// The modes stored in preferences overwrite whatever the loaded playlist carried,
				// so the user's last shuffle and repeat choice survives a reload.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist pl = Audio253203_PlaylistManager
					.getCurrentPlaylist();
				if (pl != null)
				{
					playlist = pl;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Runs before refreshList so the service's current track is carried into the
					// new playlist's current index before the rows are drawn.
					syncServicePlaylist(playlist);

					refreshList();
					// A track info lookup that waited for the playlist starts now.
					if (infoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) infoTask).getStatus() == AsyncTask.Status.PENDING)
					{
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the freshly loaded playlist back through the manager, which also
					// stores the overriding shuffle and repeat modes.
					savePlaylist();
					if (resetService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// A service paused on this playlist gets the blinking time display back, since
					// updateSeekBar does not start it.
					if (audioService != null
						&& isPlayingPlaylist()
						&& audioService.getState() == AudioService.PlaybackState.Paused)
					{
						startTimeBlink();
					}
				}
			}
			else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
				.equals(action))
			{
				// When the manager reports that nothing could be loaded, the playlist is rebuilt
				// by expansion, which also starts the refresh spinner.
				expandPlaylist();
			}
			else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
				.equals(action))
			{
				// Same reconciliation as for a loaded playlist, except there is no savePlaylist
				// call, because the expand request already carries SAVE_AFTER_EXPANDING set to
				// true.
				boolean resetService = (audioService != null && (audioService
					.getPlaylist() == null || audioService.getPlaylist()
					.isSamePlaylist(playlist)));

				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();
				final Playlist expandedPlaylist = Audio253203_PlaylistManager
					.getCurrentPlaylist();
				if (expandedPlaylist != null)
				{
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshList();
					// A track info lookup that waited for the playlist starts now.
					if (infoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) infoTask).getStatus() == AsyncTask.Status.PENDING)
					{
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (resetService)
					{
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				// Stops the spinner started by expandPlaylist even when the manager returned no
				// playlist, so the refresh action never stays spinning after an expand finishes.
				hideRefreshAction();
			}
			else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_SAVED"
				.equals(action))
			{
			}
			else if ("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.ERROR".equals(action))
			{
				final String status = intent
					.getStringExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf needs the STATUS extra to name a PlaylistStatus constant. Only
					// ERROR_EXPANDING has a visible effect, which is stopping the refresh spinner;
					// other statuses are ignored.
					final PlaylistStatus playlistStatus = PlaylistStatus
						.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}

						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Brings the cache state of the playlist items up to date with the
	 * playback service
	 * 
	 */
	final class CacheStateTask extends AsyncTask
	{
		/**
		 * The activity whose playlist and services are read. It must be set before execute,
		 * because doInBackground dereferences it without a check.
		 */
		Audio253203 activity;

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected Object doInBackground(final Object... params)
		{
			// Stays false unless at least one cache entry is rewritten, and any single change
			// makes it true.
			boolean needUpdate = false;

			if (activity.playlist != null && activity.cacheService != null)
			{
				// The first flag decides how a completed entry is checked. When it is false, every
				// completed entry is reset to not completed. When it is true, an entry is reset
				// only if its cached file no longer exists.
				final boolean autoDeleteAfterPlay = CachePreferences.isCacheEnabled();
				final boolean autoDownload = CachePreferences.isAutoDownloadEnabled();
				if (activity.audioService != null)
				{
					// currentServiceItem is AudioItem.empty when the service plays another
					// playlist, so no row of this playlist counts as currently playing.
					final boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService
						.getPlaylist());
					AudioItem currentServiceItem = (playingPlaylist ? activity.audioService.getCurrentItem()
						: AudioItem.empty());
					final int itemCount = activity.playlist.size();
					int itemIndex = 0;
					// isCancelled is checked on each pass, so stopBackgroundTask ends the walk
					// between items rather than after the whole list.
					while (itemIndex < itemCount && !isCancelled())
					{
						final AudioItem activityItem = activity.playlist.getItem(itemIndex);
						if (activityItem != null)
						{
							final String fileUri = activityItem.uri;
							final boolean currentlyPlaying = activityItem
								.matches(currentServiceItem);
							if (activity.cacheService.contains(fileUri))
							{
								final CacheItem cacheItem = activity.cacheService
									.getItem(fileUri);
								if (cacheItem.completed)
								{
									// Defaults to reset. Only the file-existence check below can
									// keep a completed flag, and only for a non-empty uri.
									boolean needToReset = true;

									// The entry is flagged as complete,
									// but is the file still in cache?
									if (autoDeleteAfterPlay)
									{
										if (activity.cacheService != null
											&& (fileUri != null && fileUri
												.length() > 0))
										{
											final File cacheFile = new File(
												activity.cacheService
													.getPath(fileUri));
											needToReset = !cacheFile.exists();
										}
									}

									if (needToReset)
									{
										activity.cacheService
											.setCompleted(fileUri, false);
										needUpdate |= true;
									}
								}

								final CacheItem.CacheItemState state = cacheItem.state;
								// With auto-download on, a QUEUED entry starts downloading if it
								// is downloadable and not a live stream. A live stream is never
								// queued for download here.
								if (autoDownload
									&& state == CacheItem.CacheItemState.QUEUED)
								{
									if (activityItem.isDownloadable()
										&& !activityItem.type.isLiveStream())
									{
										activity.cacheService
											.download(activityItem.uri, false,
												false);
									}
								}
								else if ((state == CacheItem.CacheItemState.PLAYING || state == CacheItem.CacheItemState.STREAMING)
									&& (!playingPlaylist || !currentlyPlaying))
								{
									// Not playing this item any more
									activity.cacheService.setStatus(fileUri,
										CacheItem.CacheItemState.STOPPED);
									needUpdate |= true;
								}
							}

							// The current item's cache status follows the service: STREAMING or
							// PLAYING while playing, PAUSED while paused. Any other service state
							// leaves the status as it was.
							if (playingPlaylist && currentlyPlaying)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService
											.setStatus(
												fileUri,
												CacheItem.CacheItemState.STREAMING);
										needUpdate |= true;
									}
									else
									{
										activity.cacheService
											.setStatus(
												fileUri,
												CacheItem.CacheItemState.PLAYING);
										needUpdate |= true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setStatus(fileUri,
										CacheItem.CacheItemState.PAUSED);
									needUpdate |= true;
								}
							}
						}

						itemIndex++;
					}
				}
				else
				{
					// Without a bound playback service, only the completed-file check runs and no
					// play status is changed.
					final int itemCount = activity.playlist.size();
					for (int itemIndex = 0; itemIndex < itemCount
						&& !isCancelled(); itemIndex++)
					{
						final AudioItem activityItem = activity.playlist.getItem(itemIndex);
						if (activityItem != null)
						{
							final String fileUri = activityItem.uri;
							if (activity.cacheService.contains(fileUri))
							{
								final CacheItem cacheItem = activity.cacheService
									.getItem(fileUri);
								if (cacheItem.completed)
								{
									boolean needToReset = true;

									// The entry is flagged as complete,
									// but is the file still in cache?
									if (autoDeleteAfterPlay)
									{
										if (activity.cacheService != null
											&& (fileUri != null && fileUri
												.length() > 0))
										{
											final File cacheFile = new File(
												activity.cacheService
													.getPath(fileUri));
											needToReset = !cacheFile.exists();
										}
									}

									if (needToReset)
									{
										activity.cacheService
											.setCompleted(fileUri, false);
										needUpdate |= true;
									}
								}
							}
						}
					}
				}
			}

			// Boxed for the untyped AsyncTask and unboxed again in onPostExecute.
			return new Boolean(needUpdate);
		}

		@Override
		protected void onPostExecute(Object results)
		{
			// Runs on the main thread after doInBackground. A cancelled task or one that changed
			// nothing leaves the list as it is.
			final Boolean needUpdate = (Boolean) results;
			if (!isCancelled() && needUpdate
				&& activity.recyclerView != null)
			{
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private static boolean firstRun = true;

	/**
	 * Reference to a navigation helper
	 */
	private static ParentChecker navigationHelper = new ParentChecker();

	private int toolbarColor;

	/**
	 * The last text passed to setTrackTitle. Receivers compare it with no_track, and it is saved
	 * and restored across recreation.
	 */
	private String statusText;

	/**
	 * Set in onServiceConnected and cleared in onDestroy. onServiceDisconnected only clears
	 * serviceBound, so this field can outlive the connection.
	 */
	private AudioService audioService;

	private AudioServiceReceiver audioServiceReceiver;

	private boolean cacheConnected;

	/**
	 * Set when cacheConnection connects. Callers fall back to intents sent to AudioCacheService
	 * while it is null.
	 */
	private AudioCacheService cacheService;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * The running cache-state task, if any. stopBackgroundTask cancels it and drops the reference.
	 */
	private Audio253203.CacheStateTask cacheStateTask;

	/**
	 * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Saves last ScrollView scroll position
	 * 
	 */
	int trackInfoScrollY;

	/**
	 * These track info strings are filled by setTrackInfo and kept across recreation.
	 * onPrepareDialog hides each section whose string is null or empty.
	 */
	String trackInfoTitle;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	String trackInfoDescription;

	/**
	 * The item whose track info is being retrieved
	 * 
	 */
	AudioItem pendingTrack;

	/**
	 * The running track info lookup. It is cancelled when the progress dialog is cancelled and in
	 * onDestroy, and cleared when showTrackInfo runs, so a new request can start.
	 */
	Loadable infoTask;

	/**
	 * isNewUrl compares this with a track uri; a live stream whose uri equals it is not fetched.
	 * It is kept across recreation under the key "LastBad7Html".
	 */
	volatile String lastBadUrl;

	/**
	 * Result of Playlist.isExpandable over the track type and file arrays. It chooses between a
	 * background load or expand through the manager and building the playlist directly, and it is
	 * saved across recreation.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next service connection or refreshList starts track 0 and clears the flag.
	 */
	private boolean pendingRefresh;

	private boolean retainingInstance;

	/**
	 * Displays the list of tracks.
	 * <p>
	 * Populated in {@link #refreshList}
	 * </p>
	 */
	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Used to refresh list
	 * 
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records that the refresh spinner was wanted before the options menu existed.
	 * onCreateOptionsMenu shows it once refreshMenuItem is known.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for an
	 * expandable playlist.
	 */
	private boolean needRefreshAction;

	/**
	 * The track info dialog is showing
	 * 
	 */
	boolean showingTrackInfo;

	/**
	 * The playlist shown in the list. On connect it may be replaced by the service's own instance,
	 * so both then share one object.
	 */
	private Playlist playlist;

	private CacheConnectionHelper cacheHelper;

	/**
	 * Looked up lazily and set to null in onStop, so views from a stopped activity are not
	 * touched.
	 */
	private SeekBar seekBar;

	private TextView currentTimeView;

	private TextView totalTimeView;

	/**
	 * Set to null in playTrack and onStop. The next setTrackTitle looks it up again, and
	 * updateSeekBar treats null as a cue to refresh the title from the service.
	 */
	private TextView titleView;

	private ImageButton playButton;

	private ImageButton pauseButton;

	/**
	 * -1 means the app name id has not been looked up yet. onCreate resolves it once.
	 */
	int appNameId = -1;

	/**
	 * Together with pendingItemIndex, this carries a ring-tone request across the write-settings
	 * screen and the permission dialog. -1 means no request is pending.
	 */
	private int pendingRingtoneType = -1;

	private int pendingItemIndex = -1;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused, so quick successive messages replace its text instead of queueing new
	 * toasts.
	 */
	private Toast toast = null;

	/**
	 * Default until applyThemeColors takes primaryColor from the toolbar theme or a swatch.
	 * tintColor is derived from it there.
	 */
	private int primaryColor = 0xdfffffff;

	private int tintColor = 0xdfffffff;

	/**
	 * serviceBound turns true on connect. bindRequested turns true as soon as bindService is
	 * called, which keeps onStart from binding twice. onStop unbinds only when bindRequested is
	 * set.
	 */
	private boolean serviceBound = false;

	private boolean bindRequested = false;

	/**
	 * These flags gate which context-menu entries are added and whether onContextItemSelected acts
	 * on them. Share is the only one on by default.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	private boolean blinkOn = false;

	/**
	 * Created when the activity is constructed, on the main thread. Dialog work for track info is
	 * posted through it.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;

	/**
	 * On connect, reconciles this activity's playlist with the service's. A service with no
	 * playlist or an empty one receives ours. A service playing the same playlist lends us its
	 * instance. A service playing a different playlist is left alone.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className,
			final IBinder service)
		{
			// The binder is expected to be a ServiceBinder, and the service is read from its
			// reference.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			updateSeekBar();

			// A service paused on this playlist gets the blinking time display back, which
			// updateSeekBar does not start.
			if (isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startTimeBlink();
			}

			if (playlist != null && audioService != null)
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist == null || currentPlaylist.size() == 0)
				{
					// Auto-resume is switched off whenever the service takes or shares our
					// playlist, so binding alone does not restart playback.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSamePlaylist(currentPlaylist))
				{
					// use the service's instance of the playlist
					playlist = currentPlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					// The adapter gets the shared instance too, so the rows show the service's
					// current index and order.
					AudioListAdapter listAdapter = (AudioListAdapter) recyclerView
						.getAdapter();
					if (listAdapter != null)
					{
						listAdapter.setPlaylist(currentPlaylist);
					}
				}
				// else, they don't match - a new playlist was selected

				if (pendingRefresh)
				{
					playTrack(0);
					pendingRefresh = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			// Only the bound flag changes. audioService keeps its last reference until onDestroy.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className,
			final IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheConnected = true;
			// Asks the cache service to use this screen's cache file.
			cacheService.requestCache("Audio253203_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className)
		{
			cacheConnected = false;
			cacheHelper = null;
		}
	};

	/**
	 * Blinks the current time display
	 * 
	 */
	private BlinkController blinkHelper = new BlinkController(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkOn)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}

				blinkOn = !blinkOn;
			}
		}
	});

	/**
	 * Updates seek bar thumb position while audio is playing
	 * 
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					final int playPosition = audioService.getCurrentPosition();
					if (playPosition != -1)
					{
						seekBar.setProgress(playPosition);
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}
					else
					{
						seekBar.setProgress(playPosition);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Returns "audio_event": "Audio" lowercased plus the suffix.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Builds the share text for one track. For a titled item, the artist, album and year that are
	 * non-empty follow in parentheses, and a web URL is appended after a space. For example, title
	 * "Song", artist "A", year "1999" give "Song (A, 1999)". Without a title, the uri alone is
	 * used.
	 */
	private String describeItem(final AudioItem item)
	{
		String details = "";
		if (item != null)
		{
			String title = item.title;
			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);

				if (!(hasArtist || hasAlbum || hasYear))
				{
					details = title;
				}
				else
				{
					details = title+ " (";
					if (hasArtist)
					{
						details += artist;
						if (hasAlbum)
						{
							details += ", " + album;
						}

						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						details += album;

						if (hasYear)
						{
							details += ", " + year;
						}
					}
					else if (hasYear)
					{
						details += year;
					}

					details += ")";
				}

				if (item.isWebUrl())
				{
					if (details.length() > 0)
					{
						details += " ";
					}

					details += item.uri;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					details = item.uri;
				}
			}
		}

		// The result is wrapped in the listening_to text. Empty details stay empty, so callers
		// share the app name instead.
		return (details.length() > 0) ? getString(R.string.listening_to, details) : "";
	}

	/**
	 * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
	 * for the ringtone type a phone radio. Each failure shows its own toast. On success,
	 * SetRingtoneService is started with the item, the playlist folder and the type, and replies
	 * by the broadcasts SetRingtoneReceiver listens for.
	 */
	private void setRingtoneFor(final int itemIndex, final int ringtoneType)
	{
		final String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState))
		{
			if (playlist != null)
			{
				final AudioItem item = (playlist.isValidIndex(itemIndex)
					? playlist.getItem(itemIndex) : null);
				if (item != null)
				{
					if (item.type.isLiveStream())
					{
						final String typeLabel = getTypeLabel(ringtoneType);
						final String text = getString(
							R.string.unable_to_set_live_stream, typeLabel);
						Toast.makeText(Audio253203.this, text, Toast.LENGTH_LONG)
							.show();
					}
					else if (!hasCellularPhone()
						&& ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(
							Audio253203.this,
							R.string.unable_to_set_ringtone_on_wifi,
							Toast.LENGTH_LONG).show();
					}
					else
					{
						final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
						serviceIntent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_ITEM", item);
						serviceIntent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						serviceIntent.putExtra("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(serviceIntent);
					}
				}
				else
				{
					Toast.makeText(Audio253203.this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(Audio253203.this,
					R.string.error_no_playlist, Toast.LENGTH_LONG)
					.show();
			}
		}
		else
		{
			final String typeLabel = getTypeLabel(ringtoneType);
			final String text = getString(
				R.string.unable_to_set_no_external_storage, typeLabel);
			Toast.makeText(Audio253203.this, text, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps the three RingtoneManager types to display names and throws for any other value. The
	 * callers here pass only those three constants.
	 */
	private String getTypeLabel(final int ringtoneType)
	{
		String label = "";
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				label = getString(R.string.ringtone);
				break;
			}

			case RingtoneManager.TYPE_NOTIFICATION:
			{
				label = getString(R.string.notification_sound);
				break;
			}

			case RingtoneManager.TYPE_ALARM:
			{
				label = getString(R.string.alarm_sound);
				break;
			}

			default:
			{
				throw new IllegalArgumentException("Invalid type: "
					+ ringtoneType);
			}
		}

		return label;
	}

	/**
	 * Looks the seek bar up afresh, enables it only while the service plays this playlist, and
	 * when prepared sets its maximum to the duration. It then shows position and total time and
	 * starts the progress updater one second later if playing. A duration or position of -1 shows
	 * "0:00".
	 */
	private void updateSeekBar()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					if (titleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					final int playPosition = audioService.getCurrentPosition();
					if (playPosition != -1)
					{
						seekBar.setProgress(playPosition);
						setCurrentTimeText(TimeFormatter.format(playPosition));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}

					final int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeFormatter.format(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				// Installed again on each call. Only user drags act, and a drag seeks the service
				// only while it plays this playlist, though the time label always follows the
				// thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(final SeekBar sBar,
						final int progress, final boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							// Only seek if this playlist is the one playing
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}

							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(final SeekBar sBar)
					{
					}

					@Override
					public void onStopTrackingTouch(final SeekBar sBar)
					{
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * False whenever the service is unbound or there is no playlist. Otherwise it relies on
	 * Playlist.isSamePlaylist, not on object identity.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null && playlist != null && playlist
			.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Looks the view up lazily and skips the update quietly when the layout has no current-time
	 * view.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Starts playing the track at the given index of the list
	 * 
	 * @param index
	 */
	private void playTrack(final int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		final AudioListAdapter adapter = (AudioListAdapter) recyclerView
			.getAdapter();
		final AudioItem item = (adapter != null ? adapter
				.getItem(index) : null);

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio253203.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping the cached view makes updateSeekBar refresh the title from the service's
			// now-playing text.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBar();
			}
		}
	}

	private void setTrackTitle(String title)
	{
		// The text is kept in statusText even when the title view is missing, so it can still be
		// saved and compared.
		statusText = title;
		if (titleView == null)
		{
			titleView = (TextView) findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(title);
		}
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * The parent is reported as reachable when navigationHelper says so for this activity with the
	 * "material" argument.
	 */
	@Override
	protected boolean isParentReachable()
	{
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio253203_activity_title);
	}

	@Override
	protected void onActivityResult(final int requestCode,
		final int resultCode, final Intent data)
	{
		// 50 is the write settings request
		if (requestCode == 50)
		{
			// Returning from the write-settings screen continues to the storage permission step
			// only when writing is now allowed and a request is pending; otherwise the pending
			// request is dropped.
			if (canWriteSettings())
			{
				if (pendingRingtoneType != -1 && pendingItemIndex != -1)
				{
					requestRingtonePermission(pendingRingtoneType, pendingItemIndex);
				}
			}
			else
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Stop the active {@link CacheStateTask}
	 * 
	 */
	private void stopBackgroundTask()
	{
		// cancel(true) may interrupt doInBackground, which also checks isCancelled between items.
		if (cacheStateTask != null)
		{
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
	}

	/**
	 * Hands the playlist to the service again and plays from its current index, or from 0 without
	 * a playlist. Unlike playTrack, auto-resume is left as the service has it.
	 */
	private void onPlay()
	{
		if (audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			Intent playIntent = new Intent(audioService.getPlayAction(), null, Audio253203.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
			playIntent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
			startService(playIntent);
			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	private void onPauseClicked()
	{
		if (audioService != null)
		{
			// Pause and stop go to the service as intents with its own action strings, and nothing
			// happens while it is unbound.
			final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(pauseIntent);
		}
	}

	private void onStopClicked()
	{
		if (audioService != null)
		{
			final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(stopIntent);
		}
	}

	/**
	 * When the service plays this playlist, it moves to the previous track itself. Otherwise only
	 * the local cursor moves and the rows redraw, so nothing starts playing.
	 */
	private void onPreviousClicked()
	{
		if (isPlayingPlaylist())
		{
			Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
			startService(previousIntent);
		}
		else if (playlist != null)
		{
			playlist.movePrevious();

			final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			Toast.makeText(Audio253203.this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Same split as for previous; a local move uses the MANUAL advance kind.
	 */
	private void onNextClicked()
	{
		if (isPlayingPlaylist())
		{
			Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
			startService(nextIntent);
		}
		else if (playlist != null)
		{
			playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);

			final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
			if (listAdapter != null)
			{
				listAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			Toast.makeText(Audio253203.this,
				R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Called when a track in the list is selected
	 * 
	 * @param index
	 */
	@Override
	public final void onTrackSelected(int index)
	{
		// Negative indexes, such as a row with no position, are ignored.
		if (index >= 0)
		{
			playTrack(index);

			getEventName();
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Each entry's group id names the action and its item id carries the track index, which
	 * onContextItemSelected decodes. Track info is offered only for a non-null item, and the
	 * ringtone entry also needs a phone radio.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			AudioItem metaItem = playlist.getItem(index);
			if (metaItem != null)
			{
				menu.setHeaderTitle(metaItem.title);

				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasCellularPhone())
			{
				menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationEnabled)
			{
				menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmEnabled)
			{
				menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareEnabled)
			{
				menu.add(4, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public void onClick(final View view)
	{
		if (view != null)
		{
			final int buttonId = view.getId();
			if (buttonId == R.id.play)
			{
				onPlay();
			}
			else if (buttonId == R.id.pause)
			{
				onPauseClicked();
			}
			else if (buttonId == R.id.stop)
			{
				onStopClicked();
			}
			else if (buttonId == R.id.prev)
			{
				onPreviousClicked();
			}
			else if (buttonId == R.id.next)
			{
				onNextClicked();
			}
			else if (buttonId == R.id.indicator_shuffle)
			{
				// The shuffle button toggles between SEQUENTIAL and SHUFFLE and announces the new
				// state in a toast.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (buttonId == R.id.indicator_repeat)
			{
				// The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}

					default:
					{
						break;
					}
				}
			}
		}
	}

	/**
	 * The playlist goes into the manager's static slot before the service starts, so the SAVE
	 * action finds it there and writes it to the JSON file.
	 */
	private void savePlaylist()
	{
		final Intent serviceIntent = new Intent("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.SAVE", null, this, Audio253203_PlaylistManager.class);
		serviceIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME", "Audio253203_playlist.json");
		Audio253203_PlaylistManager.setCurrentPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Hands the loaded playlist to the playback service, keeping the current
	 * track if the service plays a playlist with the same content
	 * 
	 * @param newPlaylist
	 */
	private void syncServicePlaylist(final Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null)
			{
				// Called before equals so the comparison below is done on prepared data.
				Playlist.prepareComparison();
				if (!svcPlaylist.equals(playlist))
				{
					if (!svcPlaylist.isSamePlaylist(newPlaylist))
					{
						return;
					}

					// The service's own index is kept when it still points at the item the service
					// is playing. Otherwise that item is searched in the new playlist, first as an
					// item and then by uri. For example, if the current track moved from position
					// 2 to 5, indexOf finds 5.
					int index = svcPlaylist.getCurrentIndex();
					if (index == -1
						|| !AudioItem.areSame(svcPlaylist.getItem(index),
							audioService.getCurrentItem()))
					{
						// Find the service's current track in the new playlist
						final AudioItem curItem = audioService.getCurrentItem();
						if (curItem != null)
						{
							index = newPlaylist.indexOf(curItem);
							if (index == -1)
							{
								index = newPlaylist.indexOf(curItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					// An index of -1 or one beyond the new list leaves the new playlist's cursor
					// unchanged.
					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The new playlist takes over the service's playback state, so savePosition
				// records it correctly later.
				newPlaylist.playbackState = audioService.getState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio253203_activity_title);

		// Replaces the stub with the music controls layout. A failed inflate hides the stub so no
		// empty space is left.
		ViewStub musicStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicStub != null)
		{
			musicStub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout.
			musicStub.setInflatedId(View.NO_ID);
			View result = musicStub.inflate();
			if (result == null)
			{
				musicStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}

		// The adapter is attached later, in refreshList, once a playlist exists.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		// use this setting to improve performance if you know that changes
		// in content do not change the layout size of the RecyclerView
		recyclerView.setHasFixedSize(true);

		// use a linear layout manager
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameId == -1)
		{
			appNameId = AppNames.getAppNameId(this);
		}

		boolean trackInfoPending;
		// Restores the track info dialog state, the title and the menu flags. A pending lookup or
		// an open info dialog makes trackInfoPending true, which changes how old a saved playlist
		// may be.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
			trackInfoPending = (pendingTrack != null || showingTrackInfo);
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState
				.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState
				.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
				.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
				.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			trackInfoPending = false;
		}

		// A restored activity never starts playback on its own.
		pendingRefresh = false;

		// When no load or expand is running, the track resources decide. An expandable playlist is
		// requested from the manager, and a plain one is built here and shown at once.
		if (!Audio253203_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audio253203_track_types,
				R.array.Audio253203_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true; // list can change

				// a saved playlist is reused for up to a day unless track info is showing
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				// Built synchronously from the resource arrays, with automatic saving and the
				// stored modes, so no broadcast is awaited.
				final Playlist.PlaylistExpander builder =
					new Playlist.PlaylistExpander(this);
				builder.id = "Audio253203/playlist_734194_540217_253203";
				final Playlist.PlaylistExpander resourceBuilder = builder.fromResources(this,
					R.array.Audio253203_track_files,
					R.array.Audio253203_track_titles,
					R.array.Audio253203_track_descriptions,
					R.array.Audio253203_track_types);
				resourceBuilder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.activityClassName = getClass().getName();
				playlist = resourceBuilder.build();

				refreshList();
			}
		}
		else
		{
			// A load or expand started earlier is still running, and its result arrives by
			// broadcast. The flags are recomputed only on a fresh start, because restored state
			// already holds them.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio253203_track_types,
					R.array.Audio253203_track_files);
			}

			// While expanding, the refresh spinner is shown, or deferred until the menu exists.
			if (Audio253203_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}

		// Volume keys adjust music volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		final LinearLayout view = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdManager.loadAds(this, view);

		final WindowManager mgr = (WindowManager) getSystemService(WINDOW_SERVICE);
		final Display display = mgr.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 takes the colors from the toolbar theme. onToolbarSwatchReady may recolor later.
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is forced into the action bar with its icon, or removed entirely when
		// sharing is off.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Shuffle on uses primaryColor. Shuffle off resets the drawable and uses the dimmer tintColor,
	 * so the two states differ in color only.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
			}
			else
			{
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one drawable and ALL_TRACKS keeps the plain one, and both use
	 * primaryColor. OFF and any other value use tintColor.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode)
	{
		final ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			switch (repeatMode)
			{
				case OFF:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ONE_TRACK:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				case ALL_TRACKS:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
					break;
				}

				default:
				{
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared AudioActivity preferences, defaulting to OFF. valueOf
	 * never yields null, so the fallbacks to the playlist, the service and OFF run only when no
	 * preferences object is returned. A stored name that is not a RepeatMode constant throws.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same scheme as getRepeatMode, under the PLAYLIST_MODE key and defaulting to SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}

		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * @param shuffleMode
	 * @param toastText
	 */
	private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		final Playlist svcPlaylist = (audioService != null ? audioService
			.getPlaylist() : null);
		if (svcPlaylist != null)
		{
			svcPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !svcPlaylist.hasSameOrder(playlist))
				{
					// Create a new order for the service
					svcPlaylist.shuffle();
				}
			}
		}

		updateShuffleIndicator(shuffleMode);

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(final String text)
	{
		if (text != null && text.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * @param repeatMode
	 * @param toastText
	 */
	private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();

			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * @param titleText
	 * @param okListener
	 * @param cancelListener
	 */
	private void showChoiceDialog(final String titleText,
		final DialogInterface.OnClickListener okListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		// Both buttons reach okListener, which tells them apart by the which argument. Dismissing
		// the dialog reaches cancelListener instead.
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(titleText)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index given when the menu was built. An id of -1 goes straight
		// to the superclass.
		final int index = item.getItemId();

		if (index == -1)
		{
			return super.onContextItemSelected(item);
		}

		// Groups 1 to 3 set a ring tone, notification or alarm sound through the permission chain.
		// Group 4 shares, 6 shows track info, and 11 to 19 control download, playback and cache of
		// the track.
		switch (item.getGroupId())
		{
			case 1:
			{
				if (ringtoneEnabled)
				{
					// With write-settings access already granted, the storage permission is
					// requested next. Otherwise the user is first sent to the system settings
					// screen, with the request parked in the pending fields.
					if (canWriteSettings())
					{
						requestRingtonePermission(1, index);
					}
					else
					{
						requestWriteSettingsPermission(1, index);
					}
				}
				break;
			}

			case 2:
			{
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(2, index);
					}
					else
					{
						requestWriteSettingsPermission(2, index);
					}
				}
				break;
			}

			case 3:
			{
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						requestRingtonePermission(3, index);
					}
					else
					{
						requestWriteSettingsPermission(3, index);
					}
				}
				break;
			}

			case 4:
			{
				if (shareEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem selectedItem = playlist.getItem(index);

						if (selectedItem != null)
						{
							// An item that describes to nothing is shared as "listening to" plus
							// the app name.
							String details = describeItem(selectedItem);
							if (details.length() == 0)
							{
								details = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
							}

							shareIntent = new Intent(
								android.content.Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, details);
						}
						else
						{
							Toast.makeText(
								Audio253203.this,
								R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(Audio253203.this,
							R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}

					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}

			case 6:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						selectedItem.type.isLiveStream();
						// Setting pendingTrack before showDialog matters: onPrepareDialog reads it
						// to start the lookup.
						pendingTrack = selectedItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			}

			// Group 11 downloads with autoplay, and group 12 without. Both skip live streams and
			// items that cannot be downloaded, and both use the bound cache service or else an
			// intent to start it.
			case 11:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(selectedItem.uri, false, true);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", true);
							startService(downloadIntent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream())
					{
						if (cacheService != null)
						{
							cacheService.download(selectedItem.uri, false, false);
						}
						else
						{
							Intent downloadIntent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", selectedItem.uri);
							downloadIntent.putExtra("com.mivorio.dev540217.app734194.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}

			case 13:
			{
				if (playlist != null && cacheService != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}

			case 14:
			case 15:
			{
				playTrack(index);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			}

			// Groups 16 and 17 pause or stop only when the chosen row is the current track of the
			// playlist the service is playing. Other rows are ignored.
			case 16:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
				break;
			}

			case 17:
			{
				if (audioService != null && playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(index))
				{
					audioService.retryCount = 0;
					audioService.setAutoResume(false);

					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}

			// Rewinds the track: the service seeks to 0 if the track is current, and the cache's
			// stored progress goes to 0. The list redraws only if something was reset.
			case 18:
			{
				if (audioService != null && playlist != null)
				{
					boolean mustReset;

					if (playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrentIndex(index))
					{
						audioService.retryCount = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getItemUri(index), 0);
						}
						mustReset = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getItemUri(index), 0);
						mustReset = true;
					}
					else
					{
						mustReset = false;
					}

					if (mustReset)
					{
						final RecyclerView.Adapter listAdapter = recyclerView.getAdapter();
						if (listAdapter != null)
						{
							listAdapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}

			// Deletes the cached file through the bound cache service, or else by a DELETE intent
			// naming the uri.
			case 19:
			{
				if (playlist != null)
				{
					final AudioItem selectedItem = playlist.getItem(index);
					if (selectedItem != null)
					{
						if (cacheService != null)
						{
							cacheService.deleteCachedItem(selectedItem.uri);
						}
						else
						{
							final Intent deleteIntent = new Intent("com.mivorio.dev540217.app734194.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev540217.app734194.extra.FROM_URI", selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}

			default:
			{
				return super.onContextItemSelected(item);
			}
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		final int id = item.getItemId();

		boolean handled = false;
		// Prefers the service's now-playing text when it is prepared, skipping the no_track text,
		// and appends a web uri. Otherwise it describes this playlist's current item. With nothing
		// found, the app name is shared.
		if (id == R.id.share)
		{
			String details = "";
			if (audioService != null && audioService.isPrepared())
			{
				String currentTitle = audioService.getNowPlayingText();
				if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
				{
					details = getString(R.string.listening_to, currentTitle);
				}

				final AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebUrl())
				{
					if (details.length() > 0)
					{
						details += " ";
					}

					details += currentItem.uri;
				}
			}
			else if (playlist != null
				&& playlist.getCurrentIndex() != -1)
			{
				details = describeItem(playlist.getCurrentItem());
			}

			if (details.length() == 0)
			{
				final String appName = AppNames.getAppName(this, appNameId);
				details = getString(R.string.listening_to, appName);
			}

			Intent shareIntent = new Intent(
				android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, details);
			startActivity(shareIntent);

			handled = true;
		}
		else if (id == R.id.stop)
		{
			onStopClicked();
			handled = true;
		}
		else if (id == R.id.refresh)
		{
			// The scroll position is saved first, so refreshList can return to it after the
			// expanded playlist arrives.
			savePosition();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			handled = true;
		}
		else if (id == R.id.shuffle_mode_on)
		{
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		}
		else if (id == R.id.shuffle_mode_off)
		{
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		}
		else if (id == R.id.repeat_mode_off)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_single)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
		}
		else if (id == R.id.repeat_mode_all)
		{
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
		}
		else if (id == R.id.goto_current_track)
		{
			// Always reports that there is no current track.
			Toast.makeText(Audio253203.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
		}

		if (handled)
		{
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Ids for the track info dialog and its progress dialog, created in onCreateDialog and filled
	 * in onPrepareDialog.
	 */
	private static final int DIALOG_PLAYLIST_TRACK_INFO = 2;

	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		switch (id)
		{
			case DIALOG_PLAYLIST_TRACK_INFO:
			{
				final LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				// OK and cancel both clear showingTrackInfo, so the dialog is not reopened after
				// recreation.
				dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dialog, final int whichButton)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(final DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}

			case DIALOG_GETTING_TRACK_INFO:
			{
				final ProgressDialog pDialog = new ProgressDialog(this);
				dialog = pDialog;
				pDialog.setMessage(getString(R.string.getting_track_info));
				pDialog.setIndeterminate(true);
				// Cancelling stops the lookup and removes the dialog, so the next showDialog
				// creates and prepares it again. Without a running task, the dialog is only
				// dismissed.
				pDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							pendingTrack = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default:
			{
				dialog = super.onCreateDialog(id);
			}
		}

		return dialog;
	}

	/**
	 * Shows the track info dialog for the given item
	 * 
	 * @param metaItem
	 * @param tags
	 */
	void showTrackInfo(final AudioItem metaItem, final TrackInfo tags)
	{
		infoTask = null;
		pendingTrack = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(metaItem, tags);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_PLAYLIST_TRACK_INFO);
					isNewUrl(metaItem.uri);
				}
			});
		}
	}

	private void setTrackInfo(final AudioItem metaItem, final TrackInfo tags)
	{
		// Any tags other than the shared empty instance add the stream title after a blank line,
		// for example "Radio", a blank line, then "Song". They also add a block with online
		// status, listener counts and bitrate, and a non-zero status counts as online.
		if (tags != null && tags != TrackInfo.empty())
		{
			final String lineSeparator = System
				.getProperty("line.separator");
			if (tags.getStreamTitle().length() > 0)
			{
				trackInfoTitle = metaItem.title + lineSeparator + lineSeparator + tags.getStreamTitle();
			}
			else
			{
				trackInfoTitle = metaItem.title;
			}

			trackInfoShoutcast = getString(tags.status != 0 ? R.string.metadata_status_online
					: R.string.metadata_status_offline)
				+ lineSeparator
				+ getString(R.string.metadata_current_listeners,
					tags.currentListeners, tags.uniqueListeners)
				+ lineSeparator
				+ getString(R.string.metadata_peak_listeners, tags.peakListeners)
				+ lineSeparator
				+ getString(R.string.metadata_max_listeners, tags.maxListeners)
				+ lineSeparator
				+ getString(R.string.metadata_bitrate, tags.bitrate);
		}
		else
		{
			trackInfoTitle = metaItem.title;
			trackInfoShoutcast = "";
		}

		// Artist, album and year are always blank, so onPrepareDialog hides those sections and
		// only title, stream details and description show.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = metaItem.description;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		// Each section is shown with its text when its string is non-empty and hidden with its
		// heading and divider otherwise. An empty title falls back to track_has_no_title.
		if (id == DIALOG_PLAYLIST_TRACK_INFO)
		{
			if (showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText
								.setText(getString(R.string.track_has_no_title));
						}
					}

					final View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null)
						{
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null)
						{
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null)
						{
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null)
						{
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null)
						{
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null)
						{
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null)
						{
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null)
						{
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null)
						{
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null)
						{
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null)
						{
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null)
						{
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// Posted so the saved scroll offset is applied after the text has
								// been laid out.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0,
											trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null)
						{
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null)
						{
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null)
						{
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Starting a lookup here means each showDialog of the progress dialog runs it. Live
			// streams are read by AudioLoader, packaged assets by AssetTrackInfoTask and other
			// files by FileTrackInfoTask. Each result comes back through a callback.
			final AudioItem metaItem = pendingTrack;
			if (metaItem != null)
			{
				if (metaItem.type.isLiveStream())
				{
					// A live stream whose uri equals lastBadUrl is not fetched again; empty info
					// is shown at once.
					if (isNewUrl(metaItem.uri))
					{
						pendingTrack = metaItem;
						final AudioLoader streamTask = new AudioLoader(new Audio253203_TrackDownloadListener(this, metaItem));
						infoTask = streamTask;
						streamTask.execute(new String[] { metaItem.uri });
					}
					else
					{
						showTrackInfo(metaItem, TrackInfo.empty());
					}
				}
				else
				{
					pendingTrack = metaItem;
					if (metaItem.isAsset())
					{
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Audio253203_TrackInfoCallback(this, metaItem));
						infoTask = assetTask;
						// Before the playlist has loaded, the folder is unknown: the task waits
						// unstarted, and the playlist's arrival shows this dialog again.
						if (playlist == null)
						{
							return;
						}
						try
						{
							final String trackUri = metaItem.uri;
							final String listFolder = playlist.folder;
							// A folder "tracks" and uri "a.mp3" give "tracks/a.mp3". A null or
							// empty folder uses the uri alone.
							final String assetPath = (listFolder != null && !"".equals(listFolder)
								? listFolder + "/" + trackUri : trackUri);
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						}
						catch (final IOException e)
						{
							// An asset that cannot be opened still gets the info dialog, with
							// empty tags, and the fields are cleared so a new request may start.
							e.printStackTrace();

							// Allow another request
							infoTask = null;
							pendingTrack = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										showTrackInfo(metaItem, TrackInfo.empty());
									}
								});
							}
						}
					}
					else
					{
						final FileTrackInfoTask fileTask = new FileTrackInfoTask(new Audio253203_TrackInfoCallback(this, metaItem));
						infoTask = fileTask;
						fileTask.execute(new String[] { metaItem.uri });
					}
				}
			}
			else
			{
				// Nothing to retrieve
				if (handler != null)
				{
					// Removal, with the toast that track info can't be had, is posted so it runs
					// after this dialog has finished being prepared and shown, not during
					// preparation.
					handler.post(new Audio253203_TrackInfoErrorTask(this));
				}
			}
		}
	}

	@Override
	protected void onDestroy()
	{
		// Cancels any lookup so its callback does not reach a destroyed activity, and drops the
		// service reference.
		super.onDestroy();

		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingTrack = null;
		audioService = null;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only expandable playlists are refreshed on return. An EXPANDED status triggers a fresh
		// expand, and SAVED reloads a file up to a day old.
		if (playlistExpandable)
		{
			AdManager.refresh();

			final PlaylistStatus status = Audio253203_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Keeps the list position and playback state in the activity's preferences each time the
		// screen leaves the foreground.
		savePosition();

		retainingInstance = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		// Checks the radio items that match the stored shuffle and repeat modes each time the menu
		// opens. An unknown repeat mode checks OFF.
		final MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenu != null)
		{
			final SubMenu shuffleSubMenu = shuffleMenu.getSubMenu();
			if (shuffleSubMenu != null)
			{
				final MenuItem shuffleModeMenuItem = shuffleSubMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (shuffleModeMenuItem != null)
				{
					shuffleModeMenuItem.setChecked(true);
				}
			}
		}

		final MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
		if (repeatMenu != null)
		{
			final SubMenu repeatSubMenu = repeatMenu.getSubMenu();
			if (repeatSubMenu != null)
			{
				final int repeatMenuId;
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						repeatMenuId = R.id.repeat_mode_off;
						break;
					}

					case ONE_TRACK:
					{
						repeatMenuId = R.id.repeat_mode_single;
						break;
					}

					case ALL_TRACKS:
					{
						repeatMenuId = R.id.repeat_mode_all;
						break;
					}

					default:
					{
						repeatMenuId = R.id.repeat_mode_off;
						break;
					}
				}

				final MenuItem repeatModeMenuItem = repeatSubMenu.findItem(repeatMenuId);
				if (repeatModeMenuItem != null)
				{
					repeatModeMenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
		final String[] permissions,
		final int[] grantResults)
	{
		// Request codes 1 to 3 are the permission types that requestRingtonePermission passes,
		// mapped to the ringtone, notification and alarm types. A denied or empty result does
		// nothing, and the pending request is cleared after every result, whatever the code.
		switch (requestCode)
		{
			case 1:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingItemIndex,
						RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFor(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}

		pendingRingtoneType = -1;
		pendingItemIndex = -1;
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		// The pending track is saved only while a lookup waits, so onCreate can tell that track
		// info is pending.
		if (pendingTrack != null)
		{
			savedInstanceState
				.putParcelable("GettingTrackInfo", pendingTrack);
		}

		savedInstanceState.putString("LastBad7Html", lastBadUrl);

		savedInstanceState
			.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the info dialog shows. Otherwise
		// the key is left out and restores to 0.
		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				final View scrollV = trackInfoView.findViewById(R.id.scrollview);
				if (scrollV != null)
				{
					trackInfoScrollY = scrollV.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY",
						trackInfoScrollY);
				}
			}
		}

		savedInstanceState
			.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState
			.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState
			.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

		savedInstanceState.putBoolean("StartProgressWhenActionReady",
			startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// onPause clears this flag again.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds to the playback service and registers the broadcast receivers
	 * 
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binds only once per start. BIND_AUTO_CREATE creates the service if needed, and the START
		// action carries player type 0.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			final Intent startServiceIntent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null,
				this, AudioService.class);
			startServiceIntent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
			bindService(startServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is created and registered only when its field is null, and onStop sets it
		// back to null, so one start never registers twice.
		if (audioServiceReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.TRACK_CHANGED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (setRingtoneReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.SetRingtoneService.RINGTONE_SET");
				intentFilter.addAction("com.mivorio.dev540217.app734194.SetRingtoneService.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			final IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentFilter.addAction("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.broadcast.ERROR");
				intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				registerReceiver(playlistReceiver, intentFilter);
			}
		}

		// Brings the controls up to date at once, since the service may already be playing.
		updateSeekBar();
	}

	/**
	 * Saves the playlist, unbinds from the playback service and unregisters
	 * the broadcast receivers
	 * 
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			// Saving is skipped while the manager is already saving or expanding.
			if (!Audio253203_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		stopBackgroundTask();

		// Unbinding depends on bindRequested rather than serviceBound, so a bind that has not yet
		// connected is still released.
		if (bindRequested)
		{
			unbindService(playbackConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the next start looks them up again in the current layout.
		titleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * The age limit is passed to the manager, which decides whether the saved file is recent
	 * enough. onCreate passes 0 while track info is pending and a day otherwise.
	 */
	private void loadPlaylist(final long maxAgeMilliSecs)
	{
		final Intent loadPlaylistIntent = new Intent("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.LOAD", null, this,
			Audio253203_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
			"Audio253203_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(loadPlaylistIntent);
	}

	private void savePosition()
	{
		if (layoutManager != null)
		{
			// Saves the first fully visible row, or 0 when none is fully visible, with the
			// playlist's playback state and current index when there is a playlist.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);
					if (playlist != null)
					{
						editor.putString("playerState",
							playlist.playbackState.name());
						editor.putInt("currentTrack",
							playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Assigns the playlist to the list and restores the scroll position
	 * 
	 */
	private void refreshList()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				final AudioListAdapter listAdapter = new AudioListAdapter(
						Audio253203.this, Audio253203.this,
						Audio253203.this, playlist,
						R.layout.audio_list_row_audio253203);
				recyclerView.setAdapter(listAdapter);
			}
			else
			{
				AudioListAdapter listAdapter = (AudioListAdapter) recyclerView
					.getAdapter();
				if (listAdapter != null)
				{
					listAdapter.setPlaylist(playlist);
				}
			}

			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				final int listIndex = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(listIndex);
				}
			}

			if (pendingRefresh && playlist != null && audioService != null)
			{
				final boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped()
					|| (audioService.isPaused() && !matchingPlaylist))
				{
					playTrack(0);
				}

				pendingRefresh = false;
			}
		}
	}

	/**
	 * An empty playlist carrying the id, save mode, stored modes and activity class goes into the
	 * manager's static slot first. The intent then names the resource arrays to expand from and
	 * asks for a save afterwards. The result comes back as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.mivorio.dev540217.app734194.Audio253203.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio253203_PlaylistManager.class);
		final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.id = "Audio253203/playlist_734194_540217_253203";
		builder.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = getClass().getName();
		Audio253203_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio253203_track_files);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio253203_track_titles);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio253203_track_descriptions);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio253203_track_types);
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.FILENAME",
			"Audio253203_playlist.json");
		intent.putExtra("com.mivorio.dev540217.app734194.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void showRefreshAction()
	{
		// Before the menu exists, the request is only remembered, and onCreateOptionsMenu acts on
		// it.
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			// the menu isn't ready yet
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		startProgressWhenReady = false;
	}

	private void startTimeBlink()
	{
		if (blinkHelper != null)
		{
			blinkHelper.startBlinking();
		}
	}

	private void stopTimeBlink()
	{
		// Does nothing until the time view has been looked up. Otherwise it forces the view
		// visible so it does not stay hidden mid-blink.
		if (blinkHelper != null && currentTimeView != null)
		{
			blinkHelper.stopBlinking();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private boolean isNewUrl(final String url)
	{
		// A null url never counts as new, so no lookup starts for it.
		return (url != null && !url.equals(lastBadUrl));
	}

	private boolean canWriteSettings()
	{
		// Below Android M, writing system settings needs no runtime grant, so this is always true
		// there.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
	}

	/**
	 * Parks the request, then asks the user. OK opens the system write-settings screen for this
	 * package with request code 50, which onActivityResult continues. Any other choice or a cancel
	 * drops the request.
	 */
	private void requestWriteSettingsPermission(final int permissionType, final int index)
	{
		pendingRingtoneType = permissionType;
		pendingItemIndex = index;

		showChoiceDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(final DialogInterface dlgInterface, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}

					case DialogInterface.BUTTON_POSITIVE:
					{
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev540217.app734194"));
						startActivityForResult(intent, 50);
						break;
					}

					default:
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
						break;
					}
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dlgInterface)
			{
				pendingRingtoneType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Checks the storage permission. If it is missing, the request code is the permission type, 1
	 * to 3, which onRequestPermissionsResult maps back, with an explanation dialog first when the
	 * system advises one. If already granted, the sound is set at once and the pending fields are
	 * cleared.
	 */
	private void requestRingtonePermission(final int permissionType, final int index)
	{
		pendingRingtoneType = permissionType;
		pendingItemIndex = index;

		if (ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Request the permission once the user has accepted the explanation
				showChoiceDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(final DialogInterface dlgInterface, final int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}

							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio253203.this,
									new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRingtoneType);
								break;
							}

							default:
							{
								pendingRingtoneType = -1;
								pendingItemIndex = -1;
								break;
							}
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dlgInterface)
					{
						pendingRingtoneType = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
					permissionType);
			}
		}
		else
		{
			switch (permissionType)
			{
				case 1:
				{
					setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
					break;
				}

				case 2:
				{
					setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}

				case 3:
				{
					setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
					break;
				}

				default:
				{
					break;
				}
			}

			pendingRingtoneType = -1;
			pendingItemIndex = -1;
		}
	}

	private boolean hasCellularPhone()
	{
		// Defaults to true when no TelephonyManager is returned. Only a phone type of NONE counts
		// as no phone.
		boolean retVal = true;
		final TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

		if (manager != null && manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
		{
			retVal = false;
		}

		return retVal;
	}

	/**
	 * Applies colors to the music controls
	 * 
	 * @param swatchColor
	 *            the color to use, or -1 to take it from the toolbar theme
	 */
	private void applyThemeColors(final int swatchColor)
	{
		if (swatchColor == -1)
		{
			final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
			}
		}
		else
		{
			primaryColor = swatchColor;
		}

		tintColor = primaryColor;
		final int themeResId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResId != 0)
		{
			tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), primaryColor);
		}

		final ImageView playView = (ImageView) findViewById(R.id.play);
		if (playView != null)
		{
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null)
		{
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(primaryColor);
		}

		final TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}

		final ImageView previousView = (ImageView) findViewById(R.id.prev);
		if (previousView != null)
		{
			previousView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextView = (ImageView) findViewById(R.id.next);
		if (nextView != null)
		{
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleView != null)
		{
			shuffleView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatView != null)
		{
			repeatView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		// The pause button shows only while playing this playlist, so exactly one of play and
		// pause is visible once both are found.
		boolean displayPause = isPlaying;
		if (isPlaying && !isPlayingPlaylist())
		{
			displayPause = false;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (displayPause)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (displayPause)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int swatchColor)
	{
		// A toolbar color of -1 leaves the controls' background unchanged. The indicators are
		// redrawn afterwards because their colors come from the fields just recomputed.
		if (toolbarColor != -1)
		{
			this.toolbarColor = toolbarColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(swatchColor);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}
}
