/*
 * Runs RemoteInfoTask, AssetInfoTask and MetadataTask against a local MediaServer and
 * Robolectric's metadata retriever, collecting whatever each passes to its callback. Every task is
 * given results::add, and await steps Host until the first result appears. A test that starts a
 * second task therefore clears results first. Tags are registered on ShadowMediaMetadataRetriever
 * for a data source before a task runs, so the task reads exactly those values.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	/**
	 * A copy-on-write list keeps the test thread's polling consistent even if a result is added
	 * from another thread.
	 */
	private final List<Object> results = new CopyOnWriteArrayList<>();

	private Object await() {
		Host.runUntil(() -> !results.isEmpty());
		return results.get(0);
	}

	/**
	 * The shadow keys the tags by data source, so the task must open the same descriptor, offset
	 * and length, or the same URL, to see them.
	 */
	private static void tag(DataSource source, String title, String artist, String album, String year) {
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	@Test
	public void aLiveStreamGivesItsStatus() throws Exception {
		// Port 0 lets the system pick a free port, so this server cannot clash with the shared one
		// on 8765.
		MediaServer server = new MediaServer(0, new File("stubs/media"));
		HttpURLConnection listener = (HttpURLConnection) new URL(server.url("/stream")).openConnection();
		try (InputStream audio = listener.getInputStream()) {
			// One listener connects and reads a byte before the task runs, so the status page
			// counts one current, one peak and one unique listener when queried.
			audio.read();
			new RemoteInfoTask(results::add).execute(server.url("/stream"));
			StreamMetadata status = (StreamMetadata) await();
			assertEquals(1, status.onlineStatus);
			assertEquals(1, status.currentListeners);
			assertEquals(1, status.peakListeners);
			assertEquals(1, status.uniqueListeners);
			// 32 and 64 are MediaServer's defaults, and "radio loop" is radio_loop.wav without its
			// extension, with the underscore turned into a space.
			assertEquals(32, status.maxListeners);
			assertEquals(64, status.bitrate);
			assertEquals("radio loop", status.getSongTitle());
		} finally {
			server.stop();
		}
	}

	@Test
	public void anUnreachableStreamGivesEmptyAndACancelledTaskNothing() throws Exception {
		MediaServer gone = new MediaServer(0, new File("stubs/media"));
		gone.stop();
		new RemoteInfoTask(results::add).execute(gone.url("/stream"));
		// Nothing listens on a stopped server's port, and the task must then report the
		// StreamMetadata.empty() instance itself, checked by identity.
		assertSame(StreamMetadata.empty(), await());

		results.clear();
		// A bare ServerSocket accepts the request but never answers, so the task is still waiting
		// when cancel(true) is called.
		try (ServerSocket silent = new ServerSocket(0)) {
			RemoteInfoTask task = new RemoteInfoTask(results::add);
			task.execute("http://localhost:" + silent.getLocalPort() + "/stream");
			try (Socket request = silent.accept()) {
				task.cancel(true);
			}
			Host.runUntil(() -> task.getStatus() == android.os.AsyncTask.Status.FINISHED);
		}
		// Twenty more Host steps after the task finishes give any late callback a chance to run;
		// results must stay empty, so a cancelled task delivers nothing.
		for (int i = 0; i < 20; i++) {
			Host.step();
		}
		assertTrue(results.isEmpty());
	}

	@Test
	public void anAssetAndAFileGiveTheirTags() throws Exception {
		// The asset is opened as a descriptor with an offset and a length, and those same three
		// values key its tags.
		AssetFileDescriptor asset = Host.app().getAssets().openFd("Audioplayer_1598990872_e92eb439f2/playlist_1/intro.wav");
		tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
				"Intro Tone", "The Band", "Tones", "2019");
		new AssetInfoTask(results::add).execute(asset);
		FileMetadata tags = (FileMetadata) await();
		assertEquals("Intro Tone", tags.displayTitle);
		assertEquals("The Band", tags.artist);
		assertEquals("Tones", tags.album);
		assertEquals(2019, tags.year);

		results.clear();
		// MetadataTask gets the URL itself, so its tags are keyed by DataSource.toDataSource(url).
		String url = MediaServer.shared().url("/morning_news.wav");
		tag(DataSource.toDataSource(url), "Morning News", "Anchor", "News", "2020-05-01");
		new MetadataTask(results::add).execute(url);
		tags = (FileMetadata) await();
		assertEquals("Morning News", tags.displayTitle);
		assertEquals("Anchor", tags.artist);
		// The year tag "2020-05-01" must give 2020, so only the leading year is kept, just as
		// "2019" gives 2019 above.
		assertEquals(2020, tags.year);
	}

	@Test
	public void aFileWithoutTagsIsNamedByItsFile() throws Exception {
		// evening_talk.wav has no registered tags: the title must fall back to the file name from
		// the URL, artist must stay null and year 0.
		new MetadataTask(results::add).execute(MediaServer.shared().url("/evening_talk.wav"));
		FileMetadata tags = (FileMetadata) await();
		assertEquals("evening_talk.wav", tags.displayTitle);
		assertEquals(null, tags.artist);
		assertEquals(0, tags.year);
	}
}
