/*
 * Plays a player's playlist with one MediaPlayer at a time: startTrack releases the old player,
 * records the new index and prepares asynchronously, and onPrepared seeks and starts it. Every
 * change of state goes through setState, which mirrors it into the playlist and broadcasts it; the
 * track, title, position and error each have their own broadcast. A PLAY for a playlist the
 * service does not hold sends the playlist's load intent and waits; the playlist managers then
 * call the static callbacks, which reach the running service through instance on the main thread.
 * Stopping also ends the service with stopSelf, and it stays in the foreground only while playing.
 */
package com.ixlerel.dev529291.app899585;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of a player's playlist with MediaPlayer. The players bind it, hand it their playlist and
 * start it with the play, pause, stop, previous and next actions; it tells them what it does through local
 * broadcasts, and keeps the playlist's current index and player state up to date.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String P = "com.ixlerel.dev529291.app899585.";
	private static final String ACTION = P + "audio.action.";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * All static callbacks are posted here, so playlist and player state are only touched on the
	 * main thread.
	 */
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Set in onCreate and cleared in onDestroy; while no service runs, the static callbacks drop
	 * their playlist.
	 */
	private static AudioService instance;

	/**
	 * Where the next track starts, in milliseconds; used once.
	 */
	public int resumePosition;
	/**
	 * These three fields let continue-playback restart a track where release last stopped it.
	 */
	private boolean continuePlayback;
	private String stoppedUri;
	private int stoppedPosition;

	private Playlist playlist;
	private AudioItem currentItem;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	/**
	 * Id of the playlist a PLAY is waiting for, null when none is waiting; pendingTrackIndex is
	 * the track to start once it arrives.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Called by the playlist managers from their worker thread with every fresh playlist they load. The
	 * service takes it only when a PLAY waits for that playlist; it never replaces another playlist.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && playlist != null && playlist.id != null
						&& playlist.id.equals(service.pendingPlaylistId)) {
					// Cleared before playing, so a later load of the same playlist does not start
					// the track again.
					service.pendingPlaylistId = null;
					service.setPlaylist(playlist);
					service.play(service.pendingTrackIndex);
				}
			}
		});
	}

	/**
	 * Called by the playlist managers from their worker thread with the playlist an expansion built. The
	 * service takes it in place of the playlist of the same id that it holds.
	 */
	static void onPlaylistExpanded(final Playlist playlist) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// isSameAs decides whether the expansion belongs to the playlist held now;
				// otherwise it is ignored.
				if (service != null && service.playlist != null && service.playlist.isSameAs(playlist)) {
					service.setPlaylist(playlist);
				}
			}
		});
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from API 26; older versions show the notification
		// without one.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(CHANNEL_ID, getString(R.string.audio_player_notification_channel),
							NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {
		release();
		if (instance == this) {
			instance = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and does nothing.
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			// -1 means the current track, as play() reads it.
			int index = intent.getIntExtra(P + "extra.TRACK_INDEX", -1);
			String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
			PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
			// Holding "p1": a PLAY for "p2" with a load intent waits for that playlist; a PLAY for
			// "p1", or one without a load intent, plays from the playlist already held.
			if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// the playlist is not here yet: its manager loads it, then onPlaylistLoaded plays the track
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// When the load intent is no longer valid nothing waits, and the PLAY does
					// nothing.
					pendingPlaylistId = null;
				}
			} else {
				play(index);
			}
		} else if (getPauseAction().equals(action)) {
			pause();
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getPreviousAction().equals(action)) {
			// When previous() is false the current track keeps playing.
			if (playlist != null && playlist.previous()) {
				startTrack(playlist.getCurrentIndex());
			}
		} else if (getNextAction().equals(action)) {
			if (playlist != null && playlist.next(Playlist.NextReason.MANUAL)) {
				startTrack(playlist.getCurrentIndex());
			}
		}
		// A service killed by the system is not restarted; playback needs a fresh PLAY.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION + "PLAY";
	}

	public String getPauseAction() {
		return ACTION + "PAUSE";
	}

	public String getStopAction() {
		return ACTION + "STOP";
	}

	public String getPreviousAction() {
		return ACTION + "PREVIOUS";
	}

	public String getNextAction() {
		return ACTION + "NEXT";
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * Another version of the playlist being played (the same id) takes its place without a break; a
	 * different playlist stops the track first.
	 */
	public void setPlaylist(Playlist playlist) {
		// A different playlist stops the track, and stop also calls stopSelf; a new version with
		// the same id replaces the reference and playback goes on.
		if (this.playlist != null && !this.playlist.isSameAs(playlist) && state != PlaybackState.Stopped) {
			stop();
		}
		this.playlist = playlist;
		if (playlist != null) {
			// The incoming playlist is given the current state at once, so anything reading it
			// sees the real state before the next change.
			playlist.playerState = state;
		}
	}

	/**
	 * With continue-playback on, a track that is played again goes on from where it was stopped rather
	 * than from resumePosition.
	 */
	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public PlaybackState getPlayerState() {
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

	/**
	 * Playing a track from the network.
	 */
	public boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.isWebUrl();
	}

	/**
	 * A track is ready: playing or paused.
	 */
	public boolean isPrepared() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	/**
	 * The title of the current track, "" when there is none.
	 */
	public String getNowPlayingText() {
		return currentItem != null && currentItem.title != null && state != PlaybackState.Stopped ? currentItem.title : "";
	}

	/**
	 * In milliseconds; -1 when no track is ready or its length is not known (a live stream).
	 */
	public int getDuration() {
		// Only read from the player while it is prepared; during Preparing or Stopped there may be
		// no player.
		return isPrepared() ? player.getDuration() : -1;
	}

	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			// Listeners get the requested position, not one read back from the player.
			broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Resumes the paused track when index is the current one; otherwise starts the track at index (the
	 * current one for -1).
	 */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (index < 0) {
			// A playlist with no current track (-1) starts at 0; current index 3 stays 3.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		// Resume only when paused, the index is the current one, and that slot still holds the
		// same track, since an expansion may have changed what the index points to.
		if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
				&& AudioItem.same(currentItem, playlist.getItem(index))) {
			player.start();
			setState(PlaybackState.Playing);
			startForeground(NOTIFICATION_ID, notification());
		} else if (playlist.isValidIndex(index)) {
			startTrack(index);
		}
	}

	private void startTrack(int index) {
		// release runs first, so the position of the old track is recorded before the current item
		// changes.
		release();
		playlist.setCurrentIndex(index);
		currentItem = playlist.getItem(index);
		// Order matters for receivers: the track changes, then the state becomes Preparing, then
		// the new title is sent.
		broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
		setState(PlaybackState.Preparing);
		broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText()));
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				String folder = playlist.folder;
				// Asset tracks are looked up under the playlist's folder: folder "music" and uri
				// "a.mp3" open "music/a.mp3"; an empty or null folder uses the uri alone.
				// MediaPlayer lets the descriptor be closed once setDataSource returns, which the
				// try-with-resources does.
				try (AssetFileDescriptor descriptor = getAssets().openFd(
						folder != null && folder.length() > 0 ? folder + "/" + currentItem.uri : currentItem.uri)) {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			} else {
				player.setDataSource(currentItem.uri);
			}
			// Preparation finishes later in onPrepared, or ends in onError.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// A failure before preparation starts is reported like a player error and stops
			// playback.
			fail(e.getMessage() != null ? e.getMessage() : e.toString());
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// With continue-playback on, a track stopped at 42000 ms and then played again starts at
		// 42000; otherwise resumePosition is used and then reset to 0, so it applies to one track
		// only.
		int start = continuePlayback && currentItem.uri.equals(stoppedUri) ? stoppedPosition : resumePosition;
		resumePosition = 0;
		// 0 starts from the beginning without a seek.
		if (start > 0) {
			mediaPlayer.seekTo(start);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
		startForeground(NOTIFICATION_ID, notification());
	}

	/**
	 * Moves on as the playlist's repeat and shuffle modes say, or stops after the last track.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		// next() applies the repeat and shuffle modes; false means there is nothing to play next.
		if (playlist != null && playlist.next(Playlist.NextReason.TRACK_FINISHED)) {
			startTrack(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		fail(getString(R.string.error_playing_track, what, extra));
		// Returning true marks the error as handled, so MediaPlayer does not call onCompletion as
		// well.
		return true;
	}

	private void fail(String message) {
		broadcast(new Intent(P + "broadcast.ERROR").putExtra(P + "extra.ERROR_MESSAGE", message));
		stop();
	}

	private void pause() {
		if (state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// false keeps the notification shown but takes the service out of the foreground while
			// paused.
			stopForeground(false);
		}
	}

	private void stop() {
		release();
		setState(PlaybackState.Stopped);
		// The notification is removed, and the service ends unless it is still bound.
		stopForeground(true);
		stopSelf();
	}

	private void release() {
		if (player != null) {
			// The position is kept only while a track is prepared; a player still preparing has
			// none.
			if (isPrepared() && currentItem != null) {
				stoppedUri = currentItem.uri;
				stoppedPosition = player.getCurrentPosition();
			}
			player.release();
			player = null;
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playerState = newState;
		}
		// The state travels by enum name, so receivers turn it back with PlaybackState.valueOf.
		broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
				.putExtra(P + "extra.PLAYER_TYPE", 0));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shows the track; a tap opens the player the playlist belongs to.
	 */
	private Notification notification() {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getNowPlayingText())
				.setOngoing(true)
				.setShowWhen(false);
		if (playlist != null && playlist.ownerClassName != null) {
			// A tap reopens the class named by the playlist; SINGLE_TOP reuses that screen when it
			// is already on top, and fromNotification tells it how it was opened.
			Intent open = new Intent().setClassName(this, playlist.ownerClassName).putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			// With request code 0 and FLAG_UPDATE_CURRENT there is one pending intent, whose
			// extras are replaced each time the notification is rebuilt.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		return builder.build();
	}
}
