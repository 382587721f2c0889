/*
 * Runs the three playlist manager services through Robolectric by starting them with prefixed
 * action intents and checking the broadcasts they send back. Each parameter row gives the service
 * class, its static setter and getter for the held playlist, and its action prefix. setUp records
 * the five reply broadcasts, and send clears them, starts a command and waits for the first reply.
 * Tests cover a missing or stale file, expanding and saving, a failed expansion, a save-and-load
 * round trip and cancelling a queued or running expansion.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import stubs.MediaServer;

/**
 * The jobs of the three playlist managers, each through the real service.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Prefix of every extra key: the command arguments and the STATUS and PLAYLIST_ID of replies
	 * are named under it.
	 */
	static final String EXTRA = "com.ixlerel.dev529291.app899585.PlaylistManager.extra.";
	/**
	 * Kept in the app's files directory; it does not exist when a test starts.
	 */
	static final String FILE = "test_playlist.json";
	/**
	 * Id carried by the seed playlist; after a load, the playlist's folder equals it too.
	 */
	static final String SEED_ID = "Audioplayer_1598991209_515686932e/playlist_2";
	/**
	 * Owner class name put on the seed; it must survive expansion and a save-and-load round trip.
	 */
	static final String OWNER = "com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> managers() {
		// The third manager names its accessors current instead of loaded; each pair reads and
		// writes the playlist the service holds statically.
		return Arrays.asList(
				new Object[]{"manager of the first player", Audioplayer_1598990872_e92eb439f2_PlaylistManager.class,
						(Consumer<Playlist>) Audioplayer_1598990872_e92eb439f2_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audioplayer_1598990872_e92eb439f2_PlaylistManager::getLoadedPlaylist,
						Audioplayer_1598990872_e92eb439f2_PlaylistManager.getActionPrefix()},
				new Object[]{"manager of the second player", Audioplayer_1598991209_515686932e_PlaylistManager.class,
						(Consumer<Playlist>) Audioplayer_1598991209_515686932e_PlaylistManager::setLoadedPlaylist,
						(Supplier<Playlist>) Audioplayer_1598991209_515686932e_PlaylistManager::getLoadedPlaylist,
						Audioplayer_1598991209_515686932e_PlaylistManager.getActionPrefix()},
				new Object[]{"manager of the third player", Audioplayer_1598991489_5560091db5_PlaylistManager.class,
						(Consumer<Playlist>) Audioplayer_1598991489_5560091db5_PlaylistManager::setCurrentPlaylist,
						(Supplier<Playlist>) Audioplayer_1598991489_5560091db5_PlaylistManager::getCurrentPlaylist,
						Audioplayer_1598991489_5560091db5_PlaylistManager.getActionPrefix()});
	}

	private final Class<? extends Service> manager;
	private final Consumer<Playlist> setPlaylist;
	private final Supplier<Playlist> getPlaylist;
	private final String prefix;
	private List<Intent> seen;

	public PlaylistManagerTest(String name, Class<? extends Service> manager, Consumer<Playlist> setPlaylist,
	                           Supplier<Playlist> getPlaylist, String prefix) {
		this.manager = manager;
		this.setPlaylist = setPlaylist;
		this.getPlaylist = getPlaylist;
		this.prefix = prefix;
	}

	@Before
	public void setUp() throws Exception {
		MediaServer.shared();
		// All five replies a command may send, so send can wait for whichever comes.
		seen = Host.record(prefix + "broadcast.PLAYLIST_LOADED", prefix + "broadcast.PLAYLIST_NOT_LOADED",
				prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.ERROR");
	}

	@After
	public void restartServer() throws Exception {
		MediaServer.shared();
	}

	private Intent send(String action, Intent intent) {
		// Cleared first, so the returned intent answers this command; when several replies come,
		// only the first is returned.
		seen.clear();
		// The class and the prefixed action are set here, so callers pass only the extras.
		Host.app().startService(intent.setClass(Host.app(), manager).setAction(prefix + "action." + action));
		Host.runUntil(() -> !seen.isEmpty());
		return seen.get(0);
	}

	private Intent load(long maxAge) {
		// The tests pass 86400000 ms, one day, as a max age the new file is always within.
		return send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
	}

	private Intent expand() {
		// The held playlist becomes a seed with the id, repeat mode and owner; every manager
		// expands the second player's track arrays and saves to FILE afterwards.
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(Host.app());
		seed.id = SEED_ID;
		seed.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		seed.ownerClassName = OWNER;
		setPlaylist.accept(seed.build());
		return send("EXPAND", new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_types)
				.putExtra(EXTRA + "FILENAME", FILE)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
	}

	private static String[] titles(Playlist playlist) {
		String[] titles = new String[playlist.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlist.getItem(i).title;
		}
		return titles;
	}

	/**
	 * A null status skips the STATUS check.
	 */
	private void assertBroadcast(String name, String status, Intent intent) {
		assertEquals(prefix + "broadcast." + name, intent.getAction());
		if (status != null) {
			assertEquals(status, intent.getStringExtra(EXTRA + "STATUS"));
		}
	}

	@Test
	public void loadOfAMissingFileIsNotFound() {
		// FILE is absent in a fresh application, so loading answers NOT_FOUND.
		assertBroadcast("PLAYLIST_NOT_LOADED", "NOT_FOUND", load(86400000L));
	}

	@Test
	public void expandReadsTheFeedSavesAndLoadsBack() throws Exception {
		AudioService player = Host.bind(AudioService.class);
		// The player is given a playlist with the same id first, and the expanded playlist is then
		// what it holds.
		player.setPlaylist(new Playlist.PlaylistBuilder(SEED_ID, null).build());
		Intent expanded = expand();
		assertBroadcast("PLAYLIST_EXPANDED", null, expanded);
		assertEquals(SEED_ID, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		String[] tracks = {"Morning News", "Evening Talk", "Welcome", "Radio Loop"};
		Playlist playlist = getPlaylist.get();
		assertArrayEquals(tracks, titles(playlist));
		// Item uris point at the shared media server, and the seed's repeat mode and owner carry
		// over.
		assertEquals(MediaServer.shared().url("/morning_news.wav"), playlist.getItem(0).uri);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
		assertEquals(OWNER, playlist.ownerClassName);
		// the playback service plays the expanded playlist
		assertArrayEquals(tracks, titles(player.getPlaylist()));
		// The save is reported after the expansion, so the wait picks it out of the recorded list.
		Host.runUntil(() -> Host.find(seen, prefix + "broadcast.PLAYLIST_SAVED") != null);
		assertTrue(Host.app().getFileStreamPath(FILE).exists());

		setPlaylist.accept(null);
		Intent loaded = load(86400000L);
		assertBroadcast("PLAYLIST_LOADED", null, loaded);
		assertEquals(SEED_ID, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist reloaded = getPlaylist.get();
		assertArrayEquals(tracks, titles(reloaded));
		assertEquals(SEED_ID, reloaded.folder);
		assertEquals(OWNER, reloaded.ownerClassName);

		// After 20 ms the file is older than a 10 ms max age, so the same load now answers STALE.
		Thread.sleep(20);
		assertBroadcast("PLAYLIST_NOT_LOADED", "STALE", load(10));
	}

	@Test
	public void anUnreachableFeedIsAnErrorAndKeepsTheOldFile() {
		expand();
		Host.runUntil(() -> Host.find(seen, prefix + "broadcast.PLAYLIST_SAVED") != null);
		// The saved size is the baseline that a failed expansion must leave untouched.
		long saved = Host.app().getFileStreamPath(FILE).length();
		MediaServer.stopShared();
		assertBroadcast("ERROR", "ERROR_EXPANDING", expand());
		assertEquals(saved, Host.app().getFileStreamPath(FILE).length());
		// A max age of 0 still loads here, while 10 ms after a 20 ms wait was stale in the test
		// above.
		assertBroadcast("PLAYLIST_LOADED", null, load(0));
	}

	@Test
	public void saveWritesTheHeldPlaylist() {
		// Current index 2 and the stream kind of item 3 must survive the round trip.
		Playlist playlist = PlaylistTest.v1Playlist();
		playlist.setCurrentIndex(2);
		setPlaylist.accept(playlist);
		assertBroadcast("PLAYLIST_SAVED", null, send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", FILE)));

		setPlaylist.accept(null);
		load(0);
		Playlist loaded = getPlaylist.get();
		assertArrayEquals(titles(playlist), titles(loaded));
		assertEquals(2, loaded.getCurrentIndex());
		assertEquals(AudioItem.Kind.STREAM, loaded.getItem(3).kind);
	}

	@Test
	public void anExpandQueuedBehindACancelIsReportedOnceAsCancelled() {
		Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(Host.app());
		seed.id = SEED_ID;
		setPlaylist.accept(seed.build());
		// CANCEL is queued ahead of the EXPAND that send starts, and step hands both on in that
		// order.
		Host.app().startService(new Intent(Host.app(), manager).setAction(prefix + "action.CANCEL"));
		assertBroadcast("ERROR", "CANCELLED_EXPANDING", send("EXPAND", new Intent()
				.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_types)
				.putExtra(EXTRA + "FILENAME", "")));
		// a later command runs behind it, so any second answer to the expand has come by then
		Host.app().startService(new Intent(Host.app(), manager).setAction(prefix + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
		Host.runUntil(() -> Host.find(seen, prefix + "broadcast.PLAYLIST_SAVED") != null);
		// Two replies in all, the cancellation and the save, show that the expansion was answered
		// once.
		assertEquals(2, seen.size());
	}

	@Test
	public void cancelStopsARunningExpansion() throws Exception {
		// Stopping the shared server frees DEFAULT_PORT for the silent socket below.
		MediaServer.stopShared();
		// a feed server that takes the request and never answers
		try (ServerSocket silent = new ServerSocket(MediaServer.DEFAULT_PORT)) {
			Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(Host.app());
			seed.id = SEED_ID;
			setPlaylist.accept(seed.build());
			Host.app().startService(new Intent(Host.app(), manager).setAction(prefix + "action.EXPAND")
					.putExtra(EXTRA + "FILES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_files)
					.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_titles)
					.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_descriptions)
					.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1598991209_515686932e_track_types)
					.putExtra(EXTRA + "FILENAME", ""));
			// One turn hands on the expansion, which connects from another thread while accept
			// waits for its request.
			Host.step();
			try (Socket request = silent.accept()) {
				seen.clear();
				// The cancel arrives while the request is held open and unanswered, so it meets an
				// expansion in progress.
				Host.app().startService(new Intent(Host.app(), manager).setAction(prefix + "action.CANCEL"));
				Host.step();
			}
		}
		// Both sockets are closed by now; the wait collects the reply, which must be the
		// cancellation.
		Host.runUntil(() -> !seen.isEmpty());
		assertBroadcast("ERROR", "CANCELLED_EXPANDING", seen.get(0));
	}
}
