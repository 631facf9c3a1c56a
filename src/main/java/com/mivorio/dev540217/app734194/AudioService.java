/*
 * Plays a playlist's current track with one MediaPlayer at a time. playCurrentItem releases the
 * old player, builds a new one from an asset under the playlist's folder or from the track's uri,
 * and prepares it asynchronously; onPrepared starts it once audio focus is granted. Start intents
 * drive play, pause, stop, previous and next, while bound screens call seekTo and the getters
 * directly. Each state change is copied into the playlist's playbackState and broadcast with the
 * current item. Completion advances the playlist or stops, and player errors rebuild the track up
 * to MAX_RETRIES times before an error broadcast.
 */
package com.mivorio.dev540217.app734194;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays a playlist's current track with MediaPlayer. Screens bind to it for its state and start
 * it with the play, pause, stop, previous and next actions; it broadcasts each change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioFocusCallback {

	/**
	 * Preparing lasts from playCurrentItem until onPrepared; Paused is also the state when focus
	 * is refused at that point.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	private static final String PREFIX = "com.mivorio.dev540217.app734194.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** How often a track that fails to play is tried again. */
	static final int MAX_RETRIES = 2;

	/** Retries made for the current track; each explicit play resets it to 0. */
	public int retryCount;

	/**
	 * Set by a bound screen; while null, previous and next do nothing, play only resumes a paused
	 * track, and the mode getters report OFF and SEQUENTIAL.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	private String nowPlayingText;
	/**
	 * True only between onPrepared and the next release; seekTo, position and duration check it
	 * before touching the player.
	 */
	private boolean prepared;
	/**
	 * Set by setAutoResume or when a focus loss pauses playback; onFocusGained clears it as it
	 * resumes.
	 */
	private boolean autoResume;
	private boolean playlistEnded;
	private AudioFocusHelper audioFocusHelper;

	@Override
	public void onCreate() {
		super.onCreate();
		audioFocusHelper = new AudioFocusHelper(this, this);
		nowPlayingText = getString(R.string.no_track);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// The index is applied only when the intent carries one and it does not name the
			// paused track. E.g. paused on track 3: play with index 3 resumes where it stopped,
			// index 5 starts track 5 from the beginning.
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			if (playlist != null && intent.hasExtra(EXTRA_TRACK_INDEX)
					&& !(state == PlaybackState.Paused && AudioItem.areSame(currentItem, playlist.getItem(index)))) {
				// A list with no current track starts at its first track in play order.
				playlist.setCurrentIndex(index);
				if (playlist.getCurrentIndex() == -1) {
					playlist.moveNext(Playlist.PlaylistAdvance.MANUAL);
				}
				playCurrentItem();
			} else if (state == PlaybackState.Paused) {
				resume();
			} else {
				playCurrentItem();
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.movePrevious()) {
				playCurrentItem();
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.moveNext(Playlist.PlaylistAdvance.MANUAL)) {
				playCurrentItem();
			}
		}
		// The system does not recreate the service after killing it unless start intents are still
		// pending.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		super.onDestroy();
	}

	private void playCurrentItem() {
		AudioItem item = playlist != null ? playlist.getCurrentItem() : null;
		if (item == null) {
			return;
		}
		// Releasing first leaves a single player and resets prepared before the new track loads.
		releasePlayer();
		playlistEnded = false;
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Asset paths are relative to the playlist's folder; the descriptor's offset and
				// length pick the track out of the packed assets.
				AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(e.toString());
			return;
		}
		// Broadcasts go out in this order: state Preparing, track changed, then the now-playing
		// text, which falls back to the uri when the title is null or empty.
		setState(PlaybackState.Preparing);
		sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		prepared = true;
		// Without focus the prepared track waits as Paused, and a later play request resumes it.
		if (audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			mediaPlayer.start();
			setState(PlaybackState.Playing);
		} else {
			setState(PlaybackState.Paused);
		}
		broadcastPosition(getCurrentPosition());
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// AUTOMATIC lets the playlist's repeat mode choose the next track; playlistEnded is set
		// after stop, which leaves it alone, and only playCurrentItem clears it.
		if (playlist.moveNext(Playlist.PlaylistAdvance.AUTOMATIC)) {
			playCurrentItem();
		} else {
			stop();
			playlistEnded = true;
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// After MAX_RETRIES (2) rebuilds of the same track, the next error fails. Returning true
		// marks the error handled, so MediaPlayer does not then call onCompletion.
		if (retryCount < MAX_RETRIES) {
			retryCount++;
			playCurrentItem();
		} else {
			fail("MediaPlayer error " + what + "/" + extra);
		}
		return true;
	}

	private void fail(String message) {
		// Stopping first means listeners get the Stopped state before the error, unless playback
		// was already stopped.
		stop();
		Intent error = newBroadcast(BROADCAST_ERROR);
		error.putExtra(EXTRA_ERROR_MESSAGE, message);
		sendBroadcast(error);
	}

	private void pause() {
		// Ignored unless playing, so a track still preparing is not paused.
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
		}
	}

	private void resume() {
		// Resuming needs focus again; if it is refused the track stays Paused.
		if (state == PlaybackState.Paused && audioFocusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void stop() {
		releasePlayer();
		// Only a real change is broadcast, so repeated stops send nothing.
		if (state != PlaybackState.Stopped) {
			setState(PlaybackState.Stopped);
		}
	}

	private void releasePlayer() {
		prepared = false;
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onFocusGained() {
		if (player != null) {
			// Undoes the ducked volume set in onFocusLost.
			player.setVolume(1f, 1f);
		}
		if (autoResume) {
			autoResume = false;
			resume();
		}
	}

	@Override
	public void onFocusLost(boolean canDuck) {
		// With ducking allowed, play goes on at a fifth of full volume; otherwise a playing track
		// pauses and is marked to resume when focus returns.
		if (canDuck) {
			if (player != null) {
				player.setVolume(0.2f, 0.2f);
			}
		} else if (state == PlaybackState.Playing) {
			pause();
			autoResume = true;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent changed = newBroadcast(BROADCAST_STATE_CHANGED);
		changed.putExtra(EXTRA_STATE, newState.name());
		changed.putExtra(EXTRA_PLAYER_TYPE, 0);
		changed.putExtra(EXTRA_CURRENT_ITEM, currentItem);
		sendBroadcast(changed);
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		Intent changed = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		changed.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		sendBroadcast(changed);
	}

	private void broadcastPosition(int position) {
		Intent changed = newBroadcast(BROADCAST_POSITION_CHANGED);
		changed.putExtra(EXTRA_SEEK_POSITION, position);
		sendBroadcast(changed);
	}

	private static Intent newBroadcast(String action) {
		return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
	}

	public void seekTo(int millis) {
		if (prepared) {
			// The requested position is broadcast at once, without waiting for the seek to
			// complete.
			player.seekTo(millis);
			broadcastPosition(millis);
		}
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return prepared;
	}

	/** Playing from the network rather than from a file or an asset. */
	public boolean isStreaming() {
		return prepared && currentItem != null && currentItem.isWebUrl();
	}

	/** The last track finished and the repeat mode played no other. */
	public boolean isPlaylistEnded() {
		return playlistEnded;
	}

	public int getCurrentPosition() {
		// -1 while no prepared player exists, e.g. during Preparing or after stop.
		return prepared ? player.getCurrentPosition() : -1;
	}

	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	/** Whether playback paused by another app taking the audio focus resumes when it is given back. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	public void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}
}
