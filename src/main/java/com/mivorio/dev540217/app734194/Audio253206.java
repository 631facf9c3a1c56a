/*
 * An Android activity that shows a list of audio tracks and drives playback through a bound
 * AudioService. Its playlist is either built at once from resource arrays or, when expandable,
 * requested from Audio253206_PlaylistManager by load, expand and save intents, whose results come
 * back as broadcasts and are handed over through the manager's static current playlist. Service
 * broadcasts update the seek bar, times, title and play/pause buttons, but only while the service
 * holds this screen's playlist. Shuffle and repeat modes live in shared preferences and are pushed
 * to both the local and the service playlist. A track info lookup runs behind a progress dialog,
 * and showTrackInfo then fills the fields that the info dialog shows and that survive recreation
 * through the saved instance state.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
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
 * Listens to its own control buttons and, through the two adapter interfaces, to row taps and row
 * long-press menus.
 */
public class Audio253206 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.OnTrackSelectedListener, AudioListAdapter.TrackContextMenuListener {

	/**
	 * -1 means not yet set. onCreate then fills it from AppNames.getAppNameId, and it is used for
	 * the share fallback text.
	 */
	private int appNameId = -1;

	/**
	 * The group id tells onContextItemSelected which entry was picked, while the item id carries
	 * the row position; any other group is passed to the superclass.
	 */
	private static final int CONTEXT_MENU_GROUP_SHARE_TRACK = 4;
	private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;

	/**
	 * These ids must match the dialog ids the Audio253206_* track info helpers use.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Prefix for the manager's actions and broadcasts; it ends in a dot, so suffixes such as
	 * "action.LOAD" or "broadcast.ERROR" are appended directly.
	 */
	private static final String PLAYLIST_MANAGER = "com.mivorio.dev540217.app734194.Audio253206.PlaylistManager.";
	/**
	 * Prefix for the extras read by the manager, such as FILENAME or STATUS.
	 */
	private static final String PLAYLIST_EXTRA = "com.mivorio.dev540217.app734194.PlaylistManager.extra.";
	/**
	 * The same file name is passed to load, expand and save, so all three work on one saved
	 * playlist.
	 */
	private static final String PLAYLIST_FILE = "Audio253206_playlist.json";
	/**
	 * Id given to every playlist built by describePlaylist.
	 */
	private static final String PLAYLIST_ID = "Audio253206/playlist_734194_540217_253206";
	/**
	 * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age limit for a saved playlist on a normal create
	 * or restart.
	 */
	private static final long ONE_DAY_MILLIS = 24 * 60 * 60 * 1000;

	/**
	 * Texts for the track info dialog. showTrackInfo writes them, updateTrackInfoViews reads them,
	 * and they are saved and restored across recreation so a reopened dialog shows the same
	 * content.
	 */
	String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
	/**
	 * Vertical scroll of the info dialog. It is captured in onSaveInstanceState only while the
	 * dialog is showing and is applied after the description section is filled.
	 */
	private int trackInfoScrollY;
	/**
	 * Inflated in onCreateDialog; until then updateTrackInfoViews returns without doing anything.
	 */
	private View trackInfoView;

	/**
	 * Set when showTrackInfo opens the dialog and cleared by its OK button or cancel. A restored
	 * true value makes onCreate load with an age limit of 0.
	 */
	boolean showingTrackInfo;
	/**
	 * The item whose info is being fetched. onPrepareDialog reads it for the progress dialog, so
	 * it must be set before that dialog is shown.
	 */
	private AudioItem pendingTrackInfoItem;
	/**
	 * The running lookup, kept so it can be cancelled from the progress dialog or in onDestroy. It
	 * may hold an unstarted AssetTrackInfoTask while the playlist is still missing.
	 */
	private Loadable trackInfoTask;
	/**
	 * A live stream whose URI equals this value skips the network loader. It is volatile, so a
	 * write from another thread is seen here.
	 */
	volatile String lastBadUrl;

	/**
	 * The last text passed to setTrackTitleText, kept even when the view is missing so it can be
	 * saved and restored.
	 */
	private String statusText;
	/**
	 * Whether the track list comes through the playlist manager. onStop saves only then, and
	 * onRestart reloads only then.
	 */
	private boolean playlistExpandable;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	/**
	 * Records a refresh requested before the menu item existed; onCreateOptionsMenu then starts
	 * the indicator.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the refresh entry stays in the options menu; it is removed otherwise.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

	/**
	 * Taken from the binder on connect and cleared in onDestroy. Most calls check it for null,
	 * because the bind can still be pending.
	 */
	private AudioService audioService;
	/**
	 * Reused so a new message replaces the one on screen instead of queueing behind it.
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
	 * Opaque-ish white until applyThemeColor sets the real colors. inactiveColor is used for
	 * shuffle and repeat while their mode is off.
	 */
	private int activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
	/**
	 * serviceBound turns true only when the connection arrives. bindRequested turns true as soon
	 * as bindService is called, so onStart does not bind twice and onStop unbinds even a pending
	 * bind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private Playlist playlist;
	/**
	 * Phase of the blink; each tick shows or hides the current time and then flips it.
	 */
	private boolean blinkVisible = false;

	private PlaylistManagerReceiver playlistManagerReceiver;

	/**
	 * Created while the activity is constructed, so posted runnables run on the main thread;
	 * showTrackInfo and the lookup fallbacks rely on this to touch dialogs.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			// The binder carries a reference to the service instance, which is fetched here
			// instead of calling through an interface.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			// The seek bar is refreshed first, because the service state becomes known only now.
			updateSeekBar();
			if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				blinkController.startBlinking();
			}

			// Reconciles the two playlists. An empty service takes the local one; when both are
			// the same playlist, the local side adopts the service's instance so its current index
			// and order match what is playing. A different playlist in the service is left as it
			// is.
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isSamePlaylist(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.retryCount = 0;
					audioService.setAutoResume(false);
					// The adapter must point at the adopted instance too, or rows would show the
					// stale local playlist.
					AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
			}

			// Indicators are redrawn from the stored modes, now that the service is available.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName className) {
			// audioService is not cleared here, so later calls still reach the last instance.
			serviceBound = false;
		}
	};

	// Toggles the current time text on and off while playback is paused.
	private BlinkController blinkController = new BlinkController(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeText != null) {
				currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the position once a second and re-posts itself only while the service is playing, so
	 * the loop ends by itself on pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null && seekBar != null) {
				showPosition(audioService.getCurrentPosition());
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * A position of -1 means the position is unknown: the seek bar and the time text then show 0.
	 */
	private void showPosition(int pos) {
		if (seekBar != null) {
			// Negative positions clamp to 0 on the bar.
			seekBar.setProgress(Math.max(pos, 0));
		}
		// For example, -1 gives "0:00", while any other value is formatted by TimeFormatter.
		setCurrentTimeText(pos != -1 ? TimeFormatter.format(pos) : "0:00");
	}

	/**
	 * Builds the share text for one track. A title "Song" with artist "A", no album and year
	 * "1999" gives "Song (A, 1999)", and a web URL item gets " " plus its URI appended. Without a
	 * title the URI alone is used, and with a null item the label is empty. The result is wrapped
	 * in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem item) {
		String label = "";
		if (item != null) {
			if (item.title != null && item.title.length() > 0) {
				StringBuilder detail = new StringBuilder();
				for (String part : new String[] { item.artist, item.album, item.year }) {
					if (part != null && part.length() > 0) {
						detail.append(detail.length() > 0 ? ", " : "").append(part);
					}
				}
				label = detail.length() > 0 ? item.title + " (" + detail + ")" : item.title;
				if (item.isWebUrl()) {
					label += " " + item.uri;
				}
			} else if (item.uri != null) {
				label = item.uri;
			}
		}
		return getString(R.string.listening_to, label);
	}

	/**
	 * Pushes a newly loaded or expanded playlist to the service without losing the playing track.
	 * Nothing happens when there is no service or no playlist, and a service that plays a
	 * different playlist is left untouched.
	 */
	private void applyPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist svcPlaylist = audioService.getPlaylist();
			if (svcPlaylist != null) {
				// Called before equals is used to compare the two playlists.
				Playlist.prepareComparison();
				if (!svcPlaylist.equals(newPlaylist)) {
					if (!svcPlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The service's current index is trusted only when the item at that index
					// is the item the service is actually on. Otherwise the track is located
					// in newPlaylist, first by item and then by URI, so a reordered or
					// re-expanded list keeps the playing track selected.
					int currentIndex = svcPlaylist.getCurrentIndex();
					AudioItem trackItem = audioService.getCurrentItem();
					if (currentIndex != -1 && !AudioItem.areSame(svcPlaylist.getItem(currentIndex), trackItem)) {
						currentIndex = -1;
					}
					if (currentIndex == -1 && trackItem != null) {
						currentIndex = newPlaylist.indexOf(trackItem);
						if (currentIndex == -1) {
							currentIndex = newPlaylist.indexOf(trackItem.uri);
						}
					}
					// If the track cannot be found in newPlaylist, it keeps its own current index.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new instance takes over the service's playback state whether or not the two
				// were equal.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached both when the service had no playlist and after reconciliation.
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void showToast(String text) {
		// Null or empty text shows nothing; the options menu passes null, so its mode changes are
		// silent.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			toast.setText(text);
			toast.show();
		}
	}

	/**
	 * A color of -1 means the color comes from the toolbar theme. Shuffle and repeat take the
	 * inactive color while their mode is off.
	 */
	private void applyThemeColor(int color) {
		// 0 means the theme has no toolbar_theme attribute.
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (color != -1) {
			activeColor = color;
		} else if (themeId != 0) {
			activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
		}
		// Without a toolbar theme, inactive equals active, so the shuffle and repeat icons look
		// the same on and off.
		inactiveColor = activeColor;
		if (themeId != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), activeColor);
		}
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
			ImageView button = (ImageView) findViewById(id);
			if (button != null) {
				button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
			}
		}
		for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
			TextView text = (TextView) findViewById(id);
			if (text != null) {
				text.setTextColor(activeColor);
			}
		}
		// The indicators are redrawn because their colors depend on the two values just computed.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	private void updateSeekBar() {
		// The view is looked up again on each call, because onStop clears the cached reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// The bar is enabled only while the service holds this screen's playlist; otherwise it
			// is disabled and keeps its last value.
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					// The title is taken from the service only when the cached view is null, as
					// after playTrackAt or onStop, so a newer text already shown is not
					// overwritten.
					if (trackTitleText == null) {
						setTrackTitleText(audioService.getNowPlayingText());
					}
					showPosition(audioService.getCurrentPosition());
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					if (audioService.isPlaying()) {
						// Starts the once-a-second updater, which stops by itself when playback
						// stops.
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only while this playlist is playing; the time text
				// follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override public final void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override public final void onStopTrackingTouch(final SeekBar seekBar) {
					}
				});
				// The buttons are synced only in the enabled branch; the disabled branch leaves
				// them as they are.
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}

	private void setTrackTitleText(String title) {
		// Recorded before the view lookup, so the text is saved even when the layout has no title
		// view.
		statusText = title;
		if (trackTitleText == null) {
			trackTitleText = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleText != null) {
			trackTitleText.setText(title);
		}
	}

	private void setCurrentTimeText(String time) {
		// The view is looked up lazily and cached; a layout without it is tolerated.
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

	/**
	 * Ends the paused blinking and leaves the current time shown.
	 */
	private void stopBlinking() {
		blinkController.stopBlinking();
		if (currentTimeText != null) {
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes, such as a missing adapter position, are ignored.
		if (index >= 0) {
			playTrackAt(index);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// Entries are added only for a valid position. The position becomes each item's id for
		// onContextItemSelected.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				// Track info is offered only for a real item; share is offered for any valid row.
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			menu.add(CONTEXT_MENU_GROUP_SHARE_TRACK, position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Makes the tapped row current locally, hands this playlist to the service, and starts
	 * playback of that index. The item is read through the adapter, so nothing happens without an
	 * adapter, an item or a service.
	 */
	private void playTrackAt(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(index) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setAutoResume(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", index);
			startService(intent);
			// Clearing the cached title view makes updateSeekBar take the new track's title from
			// the service.
			trackTitleText = null;
			if (!serviceBound) {
				bindRequested = true;
				// The same play intent is reused for the bind, so the title and seek bar are
				// updated when the connection arrives.
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			} else {
				// Already bound, so the seek bar is refreshed at once.
				updateSeekBar();
			}
		}
	}

	/**
	 * The shuffle and repeat modes are kept in the preferences shared by the audio screens.
	 */
	private SharedPreferences getModePreferences() {
		// A fixed file name, unlike getPreferences, which is private to this activity class.
		return getSharedPreferences("com.mivorio.dev540217.app734194.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, redraws the indicator,
	 * stores the mode and shows the message.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service playlist is reshuffled only when there is no local playlist or its order
			// differs from the local one, so a playlist already in the local order is not
			// reshuffled.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(mode);
		// commit writes synchronously, so getShuffleMode right after returns the new value.
		getModePreferences().edit().putString("PLAYLIST_MODE", mode.name()).commit();
		showToast(message);
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// The stored string is always written with mode.name(), and SEQUENTIAL is the default when
		// nothing is stored.
		return Playlist.ShuffleMode.valueOf(getModePreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			shuffleIcon.setColorFilter(shuffleMode == Playlist.ShuffleMode.SHUFFLE ? activeColor : inactiveColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		return Playlist.RepeatMode.valueOf(getModePreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			// The icon changes only for ONE_TRACK; ALL_TRACKS and OFF share the plain icon and
			// differ only by color.
			repeatIcon.setImageDrawable(getResources().getDrawable(repeatMode == Playlist.RepeatMode.ONE_TRACK
					? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp));
			repeatIcon.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? inactiveColor : activeColor, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		if (audioService != null) {
			// The service is told through its setter, while the local playlist's field is set
			// directly.
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		getModePreferences().edit().putString("REPEAT_MODE", mode.name()).commit();
		showToast(message);
	}

	private void updatePlayPauseButtons(boolean playing) {
		// Pause is shown only while the service plays this screen's playlist, so another screen's
		// playback shows play here.
		boolean showPause = playing && isPlayingCurrentPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Applies service broadcasts to this screen's controls. Every broadcast is ignored while the
	 * service holds another playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingCurrentPlaylist()) {
				return;
			}
			if ("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.STATE");
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track starts from 0 with its title, shows pause, and stops any paused
					// blinking.
					case Preparing:
						setTrackTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						showPosition(0);
						break;
					case Playing:
						updateSeekBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						blinkController.startBlinking();
						break;
					case Stopped:
						// The seek bar may have been cleared in onStop, so it is found again
						// before being reset to 0.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						showPosition(0);
						updatePlayPauseButtons(false);
						stopBlinking();
						// After a stop the title is cleared, unless it already reads "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitleText("");
						}
						break;
				}
				// All rows are redrawn after every state change.
				recyclerView.getAdapter().notifyDataSetChanged();
			} else if ("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing position extra counts as 0.
					showPosition(intent.getIntExtra("com.mivorio.dev540217.app734194.extra.SEEK_POSITION", 0));
				}
			} else if ("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String textToDisplay = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.NOW_PLAYING_TEXT");
				// For example, an empty text shows "no track", while a new text that arrives after
				// a stop, with a title that is not "no track", is blanked to match the Stopped
				// branch.
				if (textToDisplay == null || textToDisplay.length() == 0) {
					textToDisplay = getString(R.string.no_track);
				} else if (audioService.getState() == AudioService.PlaybackState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
					textToDisplay = "";
				}
				setTrackTitleText(textToDisplay);
			} else if ("com.mivorio.dev540217.app734194.broadcast.ERROR".equals(action)) {
				String errorText = intent.getStringExtra("com.mivorio.dev540217.app734194.extra.ERROR_MESSAGE");
				// Errors replace the title; an error without a message is ignored.
				if (errorText != null) {
					setTrackTitleText(errorText);
				}
			}
		}
	}

	/**
	 * Applies playlist manager broadcasts: a loaded playlist is taken, saved and shown; a missing
	 * one triggers an expand from resources; an expanded one is taken and the refresh indicator
	 * stops.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED").equals(action)) {
				if (takeManagerPlaylist()) {
					// Saved again right after loading, through the same PLAYLIST_FILE.
					savePlaylist();
					updateSeekBar();
					// A paused track of this playlist resumes the blinking time display.
					if (isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
						blinkController.startBlinking();
					}
				}
			} else if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// Without a usable saved playlist, the list is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ((PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				// No save follows here, because the expand request already asks for
				// SAVE_AFTER_EXPANDING. The refresh indicator is stopped whether or not a playlist
				// came back.
				takeManagerPlaylist();
				hideRefreshAction();
			} else if ((PLAYLIST_MANAGER + "broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra(PLAYLIST_EXTRA + "STATUS");
				// Only an expand error stops the refresh indicator; other errors leave it running.
				if (PlaylistStatus.ERROR_EXPANDING.name().equals(status)) {
					hideRefreshAction();
				}
			}
		}
	}

	/**
	 * Takes the playlist the manager has just loaded or expanded, with the persisted repeat and
	 * shuffle modes over whatever modes it carried, and shows it. Returns false when the manager
	 * holds none.
	 */
	private boolean takeManagerPlaylist() {
		Playlist loadedPlaylist = Audio253206_PlaylistManager.getCurrentPlaylist();
		if (loadedPlaylist == null) {
			return false;
		}
		playlist = loadedPlaylist;
		playlist.repeatMode = getRepeatMode();
		playlist.shuffleMode = getShuffleMode();
		applyPlaylistToService(playlist);
		refreshAdapter();
		// A track info lookup that waited for the playlist starts now.
		if (trackInfoTask instanceof AssetTrackInfoTask && ((AssetTrackInfoTask) trackInfoTask).getStatus() == AsyncTask.Status.PENDING) {
			showDialog(DIALOG_TRACK_INFO_PROGRESS);
		}
		updateShuffleIndicator(playlist.shuffleMode);
		updateRepeatIndicator(playlist.repeatMode);
		return true;
	}

	/**
	 * Age limit for the saved playlist file, for example ONE_DAY_MILLIS; 0 accepts no saved file.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds) {
		// Asks the manager service to read PLAYLIST_FILE; the answer comes back as PLAYLIST_LOADED
		// or PLAYLIST_NOT_LOADED.
		Intent intent = new Intent(PLAYLIST_MANAGER + "action.LOAD", null, this, Audio253206_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(PLAYLIST_EXTRA + "MAX_AGE_MILLISECS", maxAgeInMilliseconds);
		startService(intent);
	}

	/**
	 * Gives the playlist being built this screen's id, save mode, persisted shuffle and repeat
	 * modes, and this activity as its owner.
	 */
	private Playlist.PlaylistExpander describePlaylist(Playlist.PlaylistExpander expander) {
		expander.id = PLAYLIST_ID;
		expander.saveMode = Playlist.PlaylistSaveMode.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.activityClassName = getClass().getName();
		return expander;
	}

	private void expandPlaylist() {
		// The application context is used for this service intent.
		Intent intent = new Intent(PLAYLIST_MANAGER + "action.EXPAND", null, getApplicationContext(), Audio253206_PlaylistManager.class);
		// A freshly built playlist, carrying this screen's id and modes, is placed in the manager
		// before the request starts.
		Audio253206_PlaylistManager.setCurrentPlaylist(describePlaylist(new Playlist.PlaylistExpander(this)).build());
		// The four resource arrays are passed by id, so the manager reads them itself.
		intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.Audio253206_track_files);
		intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.Audio253206_track_titles);
		intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio253206_track_descriptions);
		intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio253206_track_types);
		intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
		intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The indicator keeps running until PLAYLIST_EXPANDED or an expand error arrives, or until
		// onStop.
		showRefreshAction();
	}

	private void savePlaylist() {
		Intent intent = new Intent(PLAYLIST_MANAGER + "action.SAVE", null, this, Audio253206_PlaylistManager.class);
		intent.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
		// The playlist is handed over through Audio253206_PlaylistManager rather than the intent,
		// so it is set before startService.
		Audio253206_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Creates the adapter once and afterwards only swaps its playlist. It then scrolls to the row
	 * saved by savePlaylistPosition, or row 0.
	 */
	private void refreshAdapter() {
		if (recyclerView != null) {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter == null) {
				recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio253206));
			} else {
				adapter.setPlaylist(playlist);
			}
			layoutManager.scrollToPosition(getPreferences(MODE_PRIVATE).getInt("listIndex", 0));
		}
	}

	/**
	 * This stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
	 * in the activity's own preferences, which are separate from the shared AudioActivity ones.
	 */
	private void savePlaylistPosition() {
		if (layoutManager != null) {
			// For example, a list whose top row is half hidden saves the next row's position.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}
			getPreferences(MODE_PRIVATE).edit().putInt("listIndex", listIndex).commit();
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
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setToolbarTitle(R.string.Audio253206_activity_title);

		// The music controls are inflated into the stub. setInflatedId(NO_ID) lets the inflated
		// layout keep its own id, which onToolbarSwatchReady finds as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The activity handles every control button; buttons missing from the layout are skipped.
		for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
			View button = findViewById(id);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}

		// The layout must contain R.id.recycler, since it is used without a null check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved once per instance; only the share fallback uses it.
		if (appNameId == -1) {
			appNameId = AppNames.getAppNameId(this);
		}

		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The keys must match those written in onSaveInstanceState.
			lastBadUrl = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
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

		// While the manager is busy, its broadcast will deliver the playlist, so no new request
		// starts.
		if (!Audio253206_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio253206_track_types, R.array.Audio253206_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// With the info dialog open or a lookup pending, the age limit is 0, so no saved
				// file is accepted and the manager reports PLAYLIST_NOT_LOADED, which leads to an
				// expand; otherwise a file up to one day old is loaded.
				loadPlaylist(showingTrackInfo || pendingTrackInfoItem != null ? 0 : ONE_DAY_MILLIS);
			} else {
				// A non-expandable list is built synchronously from the four resource arrays and
				// shown at once.
				playlist = describePlaylist(new Playlist.PlaylistExpander(this).fromResources(this, R.array.Audio253206_track_files,
						R.array.Audio253206_track_titles, R.array.Audio253206_track_descriptions, R.array.Audio253206_track_types)).build();
				refreshAdapter();
			}
		} else {
			// On a recreate the restored flags are kept; only a first start computes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio253206_track_types, R.array.Audio253206_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio253206_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// The volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadAds(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies real
		// ones.
		applyThemeColor(-1);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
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
	public void onClick(final View view) {
		// Play, pause and the prev/next buttons send service actions, while shuffle and repeat
		// cycle the stored modes.
		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play always hands over this screen's playlist, so it replaces any other playlist
				// in the service; the index is the local current one, or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.retryCount = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev540217.app734194.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev || id == R.id.next) {
			// With this playlist in the service, the service moves tracks. Otherwise only the
			// local current index moves, and the rows are redrawn.
			if (isPlayingCurrentPlaylist()) {
				String action = id == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction();
				startService(new Intent(action, null, this, audioService.getClass()));
			} else if (playlist != null) {
				if (id == R.id.prev) {
					playlist.movePrevious();
				} else {
					playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
				}
				recyclerView.getAdapter().notifyDataSetChanged();
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads the stored mode, not the playlist's field.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
			switch (getRepeatMode()) {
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

	@Override
	public boolean onContextItemSelected(final MenuItem menuItem) {
		// The item id is the row position set in onCreateTrackContextMenu.
		int position = menuItem.getItemId();
		int group = menuItem.getGroupId();
		if (group != CONTEXT_MENU_GROUP_SHARE_TRACK && group != CONTEXT_MENU_GROUP_TRACK_INFO) {
			return super.onContextItemSelected(menuItem);
		}
		AudioItem track = playlist != null ? playlist.getItem(position) : null;
		if (group == CONTEXT_MENU_GROUP_TRACK_INFO) {
			if (track != null) {
				// Set before showDialog, because onPrepareDialog reads it to start the lookup.
				pendingTrackInfoItem = track;
				showDialog(DIALOG_TRACK_INFO_PROGRESS);
			}
		} else if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (track == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		} else {
			startShare(buildTrackLabel(track));
		}
		return true;
	}

	/**
	 * Sends the text to whichever app the user picks for sharing.
	 */
	private void startShare(String text) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
		startActivity(shareIntent);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A running lookup is cancelled and forgotten, so its result is not delivered to a
		// destroyed screen.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
		}
		clearTrackInfo();
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Share text comes first from the service's now-playing text and web URI, then from the
		// local current track, and finally falls back to the app name.
		switch (item.getItemId()) {
			case R.id.share:
				String trackLabel = "";
				if (audioService != null && audioService.isPrepared()) {
					String trackTitle = audioService.getNowPlayingText();
					// The "no track" placeholder does not count as a title, though a web URI can
					// still be appended after it.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
						trackLabel = getString(R.string.listening_to, trackTitle);
					}
					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isWebUrl()) {
						trackLabel += (trackLabel.length() > 0 ? " " : "") + current.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					trackLabel = buildTrackLabel(playlist.getCurrentItem());
				}
				if (trackLabel.length() == 0) {
					trackLabel = getString(R.string.listening_to, AppNames.getAppName(this, appNameId));
				}
				startShare(trackLabel);
				return true;
			case R.id.refresh:
				// The position is saved first, because refreshAdapter scrolls back to it when the
				// expanded list arrives.
				savePlaylistPosition();
				expandPlaylist();
				return true;
			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				return true;
			// These cases break out to the superclass call after changing the mode, instead of
			// returning true.
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
			case R.id.repeat_mode_single:
			case R.id.repeat_mode_all:
				// Without a playlist, the repeat entries do nothing here and go to the superclass.
				if (playlist != null) {
					setRepeatMode(item.getItemId() == R.id.repeat_mode_off ? Playlist.RepeatMode.OFF
							: item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.ALL_TRACKS, null);
					return true;
				}
				break;
			case R.id.goto_current_track:
				// This entry always shows only the "no current track" message.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Returns true only for non-null text that differs from lastBadUrl.
	 */
	private boolean isNewUrl(String url) {
		// For example, a null URI returns false, so the lookup is skipped.
		return (url != null) && (!url.equals(lastBadUrl));
	}

	/**
	 * Forgets the running track info lookup and its item, so a later cancel does not act on a
	 * finished task.
	 */
	void clearTrackInfo() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/**
	 * New track info starts at the top of the dialog's scroll view.
	 */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Fills the track info dialog's views, once it has them, from the track info fields. Each
	 * section with its heading and divider is hidden when its text is null or empty.
	 */
	void updateTrackInfoViews() {
		if (trackInfoView == null) {
			return;
		}
		TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
		if (textView != null) {
			textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
		}
		showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
		showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
		showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
		showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
		if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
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
	}

	/**
	 * Shows one section of the track info dialog with the text, or hides its heading, divider
	 * and text. Returns whether it is shown.
	 */
	private boolean showTrackInfoSection(int headingId, int lineId, int textId, String text) {
		boolean shown = text != null && text.length() > 0;
		for (int id : new int[] { headingId, lineId, textId }) {
			View view = trackInfoView.findViewById(id);
			if (view != null) {
				view.setVisibility(shown ? View.VISIBLE : View.GONE);
			}
		}
		TextView textView = (TextView) trackInfoView.findViewById(textId);
		if (shown && textView != null) {
			textView.setText(text);
		}
		return shown;
	}

	/**
	 * Called with the lookup's result, possibly off the main thread; the dialog work is posted to
	 * the handler. The task reference is cleared first, so a cancel from the progress dialog no
	 * longer reaches a finished task.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info) {
		clearTrackInfo();

		handler.post(new Runnable() {
			@Override
			public void run() {
				removeDialog(DIALOG_TRACK_INFO_PROGRESS);

				// A null info, or the very instance returned by TrackInfo.empty(), gives the title
				// alone and an empty status section.
				if (info != null && info != TrackInfo.empty()) {
					String newLine = System.getProperty("line.separator");

					if (info.getStreamTitle().length() > 0) {
						// For example, title "Radio" and stream title "Live" give "Radio", two
						// line breaks, then "Live".
						trackInfoTitle = item.title + newLine + newLine + info.getStreamTitle();
					} else {
						trackInfoTitle = item.title;
					}

					StringBuilder sb = new StringBuilder();
					// A nonzero status reads as online, and zero as offline.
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
				// These sections are blanked here, so they are hidden in the dialog.
				trackInfoArtist = "";
				trackInfoAlbum = "";
				trackInfoYear = "";
				trackInfoDescription = item.description;
				updateTrackInfoViews();
				// The reset comes after updateTrackInfoViews, but the scroll it posts reads
				// trackInfoScrollY only when it runs, so it scrolls to the top.
				resetTrackInfoScroll();
				showingTrackInfo = true;
				showDialog(DIALOG_TRACK_INFO);
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// The row position is stored on every pause, so refreshAdapter can restore it later.
		savePlaylistPosition();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			// The info views are refilled only while info is meant to be showing.
			if (showingTrackInfo) {
				updateTrackInfoViews();
			}
		} else if (id == DIALOG_TRACK_INFO_PROGRESS) {
			// Each lookup reports to this screen's helpers: the stream status to the load
			// listener, the tags of an asset or a file to the details callback.
			AudioItem item = pendingTrackInfoItem;
			// With nothing pending, the error runnable is posted to the handler instead of running
			// inside onPrepareDialog.
			if (item == null) {
				// Nothing is pending, for example after a restore whose lookup had already ended.
				handler.post(new Audio253206_TrackInfoErrorRunnable(this));
			} else if (item.type.isLiveStream()) {
				// A live stream whose URI equals lastBadUrl skips the loader and shows the dialog
				// with empty info.
				if (isNewUrl(item.uri)) {
					AudioLoader task = new AudioLoader(new Audio253206_TrackInfoLoadListener(this, item));
					trackInfoTask = task;
					task.execute(new String[] { item.uri });
				} else {
					showTrackInfo(item, TrackInfo.empty());
				}
			} else if (item.isAsset()) {
				// Before the playlist has loaded, the folder is unknown: an unstarted task waits,
				// and the playlist's arrival shows this dialog again.
				if (playlist == null) {
					trackInfoTask = new AssetTrackInfoTask(new Audio253206_TrackDetailsCallback(this, item));
					return;
				}
				try {
					String filename = item.uri;
					// For example, folder "music" and URI "a.mp3" open the asset "music/a.mp3"; a
					// null or empty folder opens the URI as it is.
					if (playlist.folder != null && !"".equals(playlist.folder)) {
						filename = playlist.folder + "/" + filename;
					}
					AssetFileDescriptor afd = getAssets().openFd(filename);
					AssetTrackInfoTask task = new AssetTrackInfoTask(new Audio253206_TrackDetailsCallback(this, item));
					trackInfoTask = task;
					task.execute(new AssetFileDescriptor[] { afd });
				} catch (IOException e) {
					e.printStackTrace();
					// The fallback is posted, so the dialogs change after onPrepareDialog returns.
					handler.post(new Audio253206_TrackInfoFallback(this, item));
				}
			} else {
				// Any item that is neither a live stream nor an asset is read by URI as a file.
				FileTrackInfoTask task = new FileTrackInfoTask(new Audio253206_TrackDetailsCallback(this, item));
				trackInfoTask = task;
				task.execute(new String[] { item.uri });
			}
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO_PROGRESS:
				// The progress dialog is removed after each lookup, so this block runs again for
				// every lookup.
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						// Cancelling with no task leaves the dialog in place to be dismissed
						// normally.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							clearTrackInfo();
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				dialog = progressDialog;
				break;
			case DIALOG_TRACK_INFO:
				// A new view replaces trackInfoView each time this dialog is created, and later
				// updates go to it.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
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
	protected void onRestart() {
		super.onRestart();

		// Only a manager-fed list is refreshed. An EXPANDED status expands again, a SAVED status
		// reloads the saved file, and any other status does nothing.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio253206_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(ONE_DAY_MILLIS);
			}
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Only a pending item is saved, so after a restore a null item means no lookup was under
		// way.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadUrl);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll is read from the live view only while the dialog shows; otherwise the key is
		// absent and restores as 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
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

		// bindRequested stays true until onStop, so a pending bind is not repeated.
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// This bind intent carries the START action and PLAYER_TYPE 0, while the play button
			// starts the service with its own play action.
			Intent intent = new Intent("com.mivorio.dev540217.app734194.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev540217.app734194.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Both receivers are registered once per start and released in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev540217.app734194.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev540217.app734194.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(PLAYLIST_MANAGER + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(PLAYLIST_MANAGER + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// If the service is already bound, this syncs the controls at once; otherwise
		// onServiceConnected does it.
		updateSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// A save is skipped while the manager is saving or expanding, so no second request is sent
		// then.
		if (playlistExpandable && !Audio253206_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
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

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The cached views are dropped, so the next updateSeekBar finds them again and takes the
		// title from the service.
		trackTitleText = null;
		seekBar = null;

		// The refresh indicator stops with the screen even if an expand is still running.
		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(final int toolbarColor, final int toolbarTextColor) {
		// A toolbar color of -1 leaves the controls' background unchanged. A toolbar text color of
		// -1 makes applyThemeColor fall back to the theme colors.
		if (toolbarColor != -1) {
			// Unlike the stub in onCreate, this lookup expects the inflated controls to be a
			// LinearLayout.
			LinearLayout llMusicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (llMusicControls != null) {
				llMusicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(toolbarTextColor);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	private void showRefreshAction() {
		// Before the menu exists, the request is only recorded, and onCreateOptionsMenu replays
		// it.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// The pending request is cleared even when no menu item exists.
		startProgressWhenReady = false;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareMenuItem = menu.findItem(R.id.share);
		if (shareMenuItem != null) {
			shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
		}

		// Only an expandable list keeps the refresh entry, and a recorded request starts its
		// indicator now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The inflater is handed to the superclass with false as its last argument.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Radio entries in the submenus are checked from the stored modes each time the menu
		// opens.
		checkSubMenuItem(menu, R.id.shuffle_mode, getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
		Playlist.RepeatMode mode = getRepeatMode();
		checkSubMenuItem(menu, R.id.repeat_mode, mode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
				: mode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off);
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each step tolerates a missing menu, submenu or item, and does nothing then.
	 */
	private static void checkSubMenuItem(Menu menu, int menuId, int itemId) {
		MenuItem menuItem = menu.findItem(menuId);
		SubMenu subMenu = menuItem != null ? menuItem.getSubMenu() : null;
		MenuItem item = subMenu != null ? subMenu.findItem(itemId) : null;
		if (item != null) {
			item.setChecked(true);
		}
	}
}
