/*
 * Checks Playlist against the four-track list built from the Audioplayer_1598990872_e92eb439f2
 * resource arrays. It covers how the builder fills the items and the folder, and how next and
 * previous move the current index under each repeat and shuffle mode. setUp builds a fresh
 * playlist before every test, so the modes and index one test sets never carry into another. Each
 * test first places the index with setCurrentIndex, then steps and asserts both the boolean each
 * step returns and where the index lands.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Runs under Robolectric so the R.array resources handed to the builder can be read on the JVM
 * without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private Playlist playlist;

	/**
	 * The first player's playlist, built from its arrays.
	 */
	static Playlist v1Playlist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app()).fromResources(Host.app(),
				R.array.Audioplayer_1598990872_e92eb439f2_track_files, R.array.Audioplayer_1598990872_e92eb439f2_track_titles,
				R.array.Audioplayer_1598990872_e92eb439f2_track_descriptions, R.array.Audioplayer_1598990872_e92eb439f2_track_types);
		// The id set here is what the first test expects back as playlist.folder.
		builder.id = "Audioplayer_1598990872_e92eb439f2/playlist_1";
		builder.ownerClassName = "com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2";
		return builder.build();
	}

	@Before
	public void setUp() {
		playlist = v1Playlist();
	}

	@Test
	public void fromResourcesBuildsThePlayersTracks() {
		assertEquals(4, playlist.size());
		assertEquals("Audioplayer_1598990872_e92eb439f2/playlist_1", playlist.folder);
		// Index 0 is an asset whose uri is a bare file name, and the test expects assets not to be
		// downloadable.
		AudioItem asset = playlist.getItem(0);
		assertEquals("intro.wav", asset.uri);
		assertEquals("Intro", asset.title);
		assertTrue(asset.isAsset());
		assertFalse(asset.isDownloadable());
		assertTrue(playlist.getItem(2).isDownloadable());
		// Item 3 is the live stream and, like the asset, must not be downloadable, while item 2
		// must be.
		assertTrue(playlist.getItem(3).kind.isLiveStream());
		assertFalse(playlist.getItem(3).isDownloadable());
		// A freshly built playlist has no current track: the index starts at -1, not 0.
		assertEquals(-1, playlist.getCurrentIndex());
		// isExpandable is false for this player's arrays but true for
		// Audioplayer_1598991209_515686932e's, so the two checks pin both outcomes.
		assertFalse(Playlist.isExpandable(Host.app(), R.array.Audioplayer_1598990872_e92eb439f2_track_types,
				R.array.Audioplayer_1598990872_e92eb439f2_track_files));
		assertTrue(Playlist.isExpandable(Host.app(), R.array.Audioplayer_1598991209_515686932e_track_types,
				R.array.Audioplayer_1598991209_515686932e_track_files));
	}

	@Test
	public void withRepeatOffNextAndPreviousStopAtTheEnds() {
		// Relies on the default repeat mode being off. From index 2, a manual next goes to 3 and
		// returns true. A finished track at 3 returns false and stays at 3. Previous at 0 returns
		// false and stays at 0.
		playlist.setCurrentIndex(2);
		assertTrue(playlist.next(Playlist.NextReason.MANUAL));
		assertEquals(3, playlist.getCurrentIndex());
		assertFalse(playlist.next(Playlist.NextReason.TRACK_FINISHED));
		assertEquals(3, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertFalse(playlist.previous());
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void repeatAllWrapsAndRepeatOneRepeatsAFinishedTrack() {
		// ALL_TRACKS wraps both ways: from 3, a finished track goes to 0, and previous from 0 goes
		// back to 3.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(3);
		assertTrue(playlist.next(Playlist.NextReason.TRACK_FINISHED));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.previous());
		assertEquals(3, playlist.getCurrentIndex());

		// ONE_TRACK repeats only a finished track: at 1, TRACK_FINISHED stays at 1, but MANUAL
		// still advances to 2.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		assertTrue(playlist.next(Playlist.NextReason.TRACK_FINISHED));
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.NextReason.MANUAL));
		assertEquals(2, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleMakesAPlayOrderAndKeepsTheRows() {
		// The index is set before shuffle(), so the shuffled order must start at the current track
		// 1. The loop then calls next until it returns false at the end of that order, collecting
		// each index on the way.
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		List<Integer> visited = new ArrayList<>();
		visited.add(playlist.getCurrentIndex());
		while (playlist.next(Playlist.NextReason.MANUAL)) {
			visited.add(playlist.getCurrentIndex());
		}
		assertEquals(1, (int) visited.get(0));
		// Sorting the visited indices must give exactly 0 to 3, so every row is played once, with
		// none repeated or skipped.
		List<Integer> sorted = new ArrayList<>(visited);
		Collections.sort(sorted);
		assertEquals(java.util.Arrays.asList(0, 1, 2, 3), sorted);
		// Titles by index are unchanged: shuffling reorders play, not the stored rows.
		assertEquals("Intro", playlist.getItem(0).title);
		assertEquals("Radio Loop", playlist.getItem(3).title);
		// back along the same order
		for (int i = visited.size() - 2; i >= 0; i--) {
			// Counting starts at the second-to-last visited index because the current one is the
			// last; previous must return true for every step back to index 1.
			assertTrue(playlist.previous());
			assertEquals(visited.get(i), Integer.valueOf(playlist.getCurrentIndex()));
		}
	}
}
