/*
 * Robolectric tests of the playback service. setUp binds the service with the START action and
 * gives it a fresh copy of the test playlist. Each test sends play, pause, next and other commands
 * as start intents, then waits on the player state or the recorded broadcasts. A track ends when
 * the main looper's clock is moved past its length.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	static final String P = "com.ixlerel.dev529291.app899585.";
	/**
	 * Class name that the notification's open intent must target.
	 */
	static final String FIRST_PLAYER = "com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2";

	private List<Intent> seen;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() throws Exception {
		MediaServer.shared();
		seen = Host.record(P + "broadcast.STATE_CHANGED", P + "broadcast.NOW_PLAYING_TEXT_CHANGED",
				P + "broadcast.POSITION_CHANGED", P + "broadcast.TRACK_CHANGED", P + "broadcast.ERROR");
		service = Host.bind(AudioService.class, new Intent(Host.app(), AudioService.class).setAction(P + "audio.action.START"));
		playlist = PlaylistTest.v1Playlist();
		service.setPlaylist(playlist);
	}

	/**
	 * Sends one command with a track index, -1 where the command needs none, then steps once so
	 * the service handles it.
	 */
	private void send(String action, int index) {
		Host.app().startService(new Intent(P + "audio.action." + action).setClass(Host.app(), AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", index));
		Host.step();
	}

	/**
	 * Collects only the STATE extras of STATE_CHANGED broadcasts, in arrival order, so a test can
	 * compare whole state sequences.
	 */
	private List<String> states() {
		List<String> states = new ArrayList<>();
		for (Intent intent : seen) {
			if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
				states.add(intent.getStringExtra(P + "extra.STATE"));
			}
		}
		return states;
	}

	private void awaitState(AudioService.PlaybackState state) {
		Host.runUntil(() -> service.getPlayerState() == state);
	}

	/**
	 * Moves the main looper's clock 100 ms past the track length, enough for the player to report
	 * completion.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Host.TRACK_MILLIS + 100));
	}

	@Test
	public void playsPausesResumesSeeksAndStops() {
		send("PLAY", 1);
		awaitState(AudioService.PlaybackState.Playing);
		// A first PLAY passes through Preparing before Playing.
		assertEquals(java.util.Arrays.asList("Preparing", "Playing"), states());
		Intent text = Host.find(seen, P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
		assertEquals("Theme", text.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
		assertEquals(1, playlist.getCurrentIndex());
		assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
		assertEquals(Host.TRACK_MILLIS, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// The notification's content intent opens the first player screen and marks itself as
		// coming from the notification.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(FIRST_PLAYER, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		seen.clear();
		send("PAUSE", -1);
		awaitState(AudioService.PlaybackState.Paused);
		send("PLAY", 1);
		awaitState(AudioService.PlaybackState.Playing);
		// Resuming after a pause skips Preparing.
		assertEquals(java.util.Arrays.asList("Paused", "Playing"), states());

		// The position change is reported by broadcast only after a step.
		service.seekTo(400);
		Host.step();
		assertEquals(400, Host.find(seen, P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
		assertEquals(400, service.getCurrentPosition());

		send("STOP", -1);
		awaitState(AudioService.PlaybackState.Stopped);
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nextAndPreviousMoveThroughThePlaylist() {
		send("PLAY", 0);
		awaitState(AudioService.PlaybackState.Playing);
		// NEXT and PREVIOUS carry no index; they move the current index from 0 to 1 and back.
		send("NEXT", -1);
		Host.runUntil(() -> playlist.getCurrentIndex() == 1 && service.isPlaying());
		assertEquals("Theme", service.getNowPlayingText());
		send("PREVIOUS", -1);
		Host.runUntil(() -> playlist.getCurrentIndex() == 0 && service.isPlaying());
	}

	@Test
	public void completionFollowsTheRepeatAndShuffleModes() {
		// With the default modes, finishing track 3 stops playback and leaves the index at 3.
		send("PLAY", 3);
		awaitState(AudioService.PlaybackState.Playing);
		finishTrack();
		awaitState(AudioService.PlaybackState.Stopped);
		assertEquals(3, playlist.getCurrentIndex());

		// ONE_TRACK replays the same index; seen is cleared first, so the new Playing state can
		// only come from that replay.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send("PLAY", 2);
		awaitState(AudioService.PlaybackState.Playing);
		seen.clear();
		finishTrack();
		Host.runUntil(() -> states().contains("Playing"));
		assertEquals(2, playlist.getCurrentIndex());

		// ALL_TRACKS wraps from track 3 back to index 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send("PLAY", 3);
		awaitState(AudioService.PlaybackState.Playing);
		finishTrack();
		Host.runUntil(() -> playlist.getCurrentIndex() == 0 && service.isPlaying());

		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		// the same play order, walked by hand
		playlist.setCurrentIndex(0);
		List<Integer> expected = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			playlist.next(Playlist.NextReason.MANUAL);
			expected.add(playlist.getCurrentIndex());
		}
		// PLAY at 0 starts where the hand walk began, so each finished track must move to the next
		// recorded index.
		send("PLAY", 0);
		awaitState(AudioService.PlaybackState.Playing);
		for (int next : expected) {
			finishTrack();
			Host.runUntil(() -> playlist.getCurrentIndex() == next && service.isPlaying());
		}
	}

	@Test
	public void aTrackThatCannotBePlayedEndsInErrorAndStopped() {
		// Makes the shadow player throw for track 2's data source, so preparing it fails with this
		// message.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getTrackUri(2)), new IOException("Unsupported format"));
		send("PLAY", 2);
		Intent error = Host.await(seen, P + "broadcast.ERROR");
		assertEquals("Unsupported format", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
		awaitState(AudioService.PlaybackState.Stopped);
		// After the ERROR broadcast, the last reported state is Stopped.
		assertEquals("Stopped", states().get(states().size() - 1));
	}

	@Test
	public void playForAnotherPlaylistLoadsItThenPlays() {
		// The playlist is first saved to this file through the playlist manager service, so the
		// load intent has something to read.
		String file = "Audioplayer_1598990872_e92eb439f2_playlist.json";
		Audioplayer_1598990872_e92eb439f2_PlaylistManager.setLoadedPlaylist(PlaylistTest.v1Playlist());
		List<Intent> saved = Host.record(Audioplayer_1598990872_e92eb439f2_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
		Host.app().startService(new Intent(Audioplayer_1598990872_e92eb439f2_PlaylistManager.getActionPrefix() + "action.SAVE")
				.setClass(Host.app(), Audioplayer_1598990872_e92eb439f2_PlaylistManager.class)
				.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", file));
		Host.runUntil(() -> !saved.isEmpty());

		Playlist other = PlaylistTest.v1Playlist();
		// The service now holds a playlist with another id, so the PLAY below names a playlist the
		// service doesn't have.
		other.id = "another";
		service.setPlaylist(other);
		PendingIntent load = PendingIntent.getService(Host.app(), 1,
				Audioplayer_1598990872_e92eb439f2_PlaylistManager.createLoadIntent(Host.app(), file), 0);
		// PLAY with an unknown PLAYLIST_ID uses the load PendingIntent and the manager prefix to
		// load that playlist, then plays TRACK_INDEX 1 from it.
		Host.app().startService(new Intent(P + "audio.action.PLAY").setClass(Host.app(), AudioService.class)
				.putExtra(P + "extra.TRACK_INDEX", 1)
				.putExtra(P + "extra.PLAYLIST_ID", "Audioplayer_1598990872_e92eb439f2/playlist_1")
				.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1598990872_e92eb439f2_PlaylistManager.getActionPrefix())
				.putExtra(P + "extra.TITLE", "Theme")
				.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", load));
		awaitState(AudioService.PlaybackState.Playing);
		assertEquals("Audioplayer_1598990872_e92eb439f2/playlist_1", service.getPlaylist().id);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Theme", service.getNowPlayingText());
	}
}
