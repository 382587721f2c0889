/*
 * Robolectric tests that drive the audio cache service through start intents and bound methods.
 * Each test waits for the cache broadcasts collected in seen, then checks the service's items and
 * the files on disk. A shared stub media server supplies the audio. Tests that act as a new
 * process destroy the service and clear its static map registry before loading again.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	static final String P = "com.ixlerel.dev529291.app899585.";
	/**
	 * Every cache answer action starts with this prefix; setUp records all eight of them.
	 */
	static final String CACHE = P + "AudioCache.broadcast.";

	private MediaServer server;
	private List<Intent> seen;
	private List<Intent> fetches;

	@Before
	public void setUp() throws Exception {
		server = MediaServer.shared();
		seen = Host.record(CACHE + "DOWNLOADED", CACHE + "DOWNLOADING", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR",
				CACHE + "DELETED", CACHE + "SAVED", CACHE + "LOADED", CACHE + "STATUS_CHANGE");
		// Kept apart from the cache answers, so a test can count real network fetches.
		fetches = Host.record(P + "FileDownloader.broadcast.DOWNLOADING");
	}

	/**
	 * Builds an explicit start intent for one cache command; for example, DOWNLOAD becomes the
	 * package prefix followed by AudioCache.action.DOWNLOAD.
	 */
	static Intent command(String action) {
		return new Intent(Host.app(), AudioCacheService.class).setAction(P + "AudioCache.action." + action);
	}

	/**
	 * Clears seen first, so the search finds only answers to this download; returns the DOWNLOADED
	 * broadcast, or null when it ended in ERROR.
	 */
	private Intent download(String uri) {
		seen.clear();
		Host.app().startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
		Host.runUntil(() -> Host.find(seen, CACHE + "DOWNLOADED") != null || Host.find(seen, CACHE + "ERROR") != null);
		return Host.find(seen, CACHE + "DOWNLOADED");
	}

	/**
	 * Waits for a STATUS_CHANGE whose FILE extra is this uri and whose STATUS extra equals the
	 * enum constant's name, since the status travels as a string.
	 */
	private void awaitStatus(String uri, CacheItem.CacheStatus status) {
		Host.runUntil(() -> {
			for (Intent intent : seen) {
				if (intent.getAction().equals(CACHE + "STATUS_CHANGE") && uri.equals(intent.getStringExtra(P + "extra.FILE"))
						&& status.name().equals(intent.getStringExtra(P + "extra.STATUS"))) {
					return true;
				}
			}
			return false;
		});
	}

	@Test
	public void downloadCachesTheFileOnceAndAutoplays() {
		final AtomicInteger autoplays = new AtomicInteger();
		Host.app().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				autoplays.incrementAndGet();
			}
		}, new IntentFilter("test.AUTOPLAY"));
		String uri = server.url("/morning_news.wav");
		// AUTOPLAY with a PendingIntent asks the service to fire that intent once the file is
		// cached; the receiver above counts how often it arrives.
		Host.app().startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri)
				.putExtra(P + "extra.AUTOPLAY", true)
				.putExtra(P + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(Host.app(), 0, new Intent("test.AUTOPLAY"), 0)));

		Intent downloaded = Host.await(seen, CACHE + "DOWNLOADED");
		assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
		File file = new File(downloaded.getStringExtra(P + "extra.TO_PATH"));
		AudioCacheService service = Host.bind(AudioCacheService.class);
		assertEquals(service.getCacheDirectory(), file.getParent());
		assertEquals(8044, file.length());
		CacheItem item = service.getItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);
		Host.runUntil(() -> autoplays.get() > 0);
		assertTrue(shadowOf(service).isForegroundStopped());

		seen.clear();
		// A second DOWNLOAD of the same uri must answer ALREADY_IN_CACHE with the same path and no
		// second fetch, as fetches staying at one shows.
		Host.app().startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
		assertEquals(file.getPath(), Host.await(seen, CACHE + "ALREADY_IN_CACHE").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(1, fetches.size());
		assertEquals(1, autoplays.get());
		// nothing is downloading, so the download notification is gone again
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void aServerErrorOrAnHtmlPageEndsInError() {
		// Both a missing path and an HTML page must end in ERROR and leave the item's status at
		// ERROR.
		for (String path : new String[]{"/missing.wav", "/7.html"}) {
			String uri = server.url(path);
			download(uri);
			assertNotNull(Host.find(seen, CACHE + "ERROR"));
			assertEquals(CacheItem.CacheStatus.ERROR, Host.bind(AudioCacheService.class).getItem(uri).status);
		}
	}

	@Test
	public void cancelDownloadEndsARunningDownload() throws Exception {
		// An endless fast stream keeps the download running long enough for the cancel to reach
		// it.
		MediaServer fast = FileDownloaderTest.fastStream();
		try {
			String uri = fast.url("/stream");
			Host.app().startService(command("DOWNLOAD").putExtra(P + "extra.FROM_URI", uri));
			Host.await(seen, CACHE + "DOWNLOADING");
			AudioCacheService service = Host.bind(AudioCacheService.class);
			// Cancelled through the bound service rather than by intent; the item ends CANCELLED
			// and does not count as cached.
			service.cancelDownload(uri);
			awaitStatus(uri, CacheItem.CacheStatus.CANCELLED);
			assertEquals(CacheItem.CacheStatus.CANCELLED, service.getItem(uri).status);
			assertFalse(service.isCached(uri));
		} finally {
			fast.stop();
		}
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String uri = server.url("/evening_talk.wav");
		File file = new File(download(uri).getStringExtra(P + "extra.TO_PATH"));

		Host.app().startService(command("DELETE").putExtra(P + "extra.FROM_URI", uri));
		Intent deleted = Host.await(seen, CACHE + "DELETED");
		assertEquals(uri, deleted.getStringExtra(P + "extra.FROM_URI"));
		assertEquals(file.getPath(), deleted.getStringExtra(P + "extra.TO_PATH"));
		assertFalse(file.exists());
		assertFalse(Host.bind(AudioCacheService.class).isCached(uri));
	}

	@Test
	public void aSavedCacheLoadsInAFreshService() {
		String uri = server.url("/morning_news.wav");
		String path = download(uri).getStringExtra(P + "extra.TO_PATH");
		// SAVE_CACHE with a FILENAME writes the current map into that app file.
		Host.app().startService(command("SAVE_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"));
		Host.await(seen, CACHE + "SAVED");

		// a new process: the service and its registry of maps are gone
		Host.destroy(AudioCacheService.class);
		// Clearing the registry entry makes LOAD_CACHE read the file instead of reusing the map
		// still held in memory.
		AudioCacheService.putCacheMap("saved_cache.dat", null);
		seen.clear();
		Host.app().startService(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", "saved_cache.dat"));
		Host.await(seen, CACHE + "LOADED");
		CacheItem item = Host.bind(AudioCacheService.class).getItem(uri);
		assertTrue(item.cached);
		assertEquals(path, item.path);
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);

		seen.clear();
		// A cache file that doesn't exist answers ERROR.
		Host.app().startService(command("LOAD_CACHE").putExtra(P + "extra.FILENAME", "no_such_cache.dat"));
		Host.await(seen, CACHE + "ERROR");
	}

	@Test
	public void selectThenMergeHoldsTheEntriesOfBothFiles() {
		String first = server.url("/morning_news.wav");
		String second = server.url("/evening_talk.wav");
		download(first);
		Host.app().startService(command("SAVE_CACHE").putExtra(P + "extra.FILENAME", "main_cache.dat"));
		Host.await(seen, CACHE + "SAVED");
		download(second);
		Host.app().startService(command("SAVE_CACHE").putExtra(P + "extra.FILENAME", "other_cache.dat"));
		Host.await(seen, CACHE + "SAVED");
		Host.destroy(AudioCacheService.class);
		// Both registry entries are cleared, so selectCache and requestMerge must read the saved
		// files.
		AudioCacheService.putCacheMap("main_cache.dat", null);
		AudioCacheService.putCacheMap("other_cache.dat", null);

		seen.clear();
		AudioCacheService service = Host.bind(AudioCacheService.class);
		// the entries of the unnamed map are kept in the cache it selects
		String heard = server.url("/radio_loop.wav");
		service.setPlaybackPosition(heard, 1200);
		service.selectCache("main_cache.dat");
		Host.await(seen, CACHE + "LOADED");
		assertTrue(service.isCached(first));
		// second was saved only into other_cache.dat, so main_cache.dat doesn't contain it at all.
		assertFalse(service.containsItem(second));
		assertEquals(1200, service.getItem(heard).playbackPosition);

		seen.clear();
		// Merging loads the other file's entries into the selected cache and then deletes that
		// file, which the wait below watches for.
		service.requestMerge("other_cache.dat");
		Host.await(seen, CACHE + "LOADED");
		Host.runUntil(() -> !Host.app().getFileStreamPath("other_cache.dat").exists());
		assertTrue(service.isCached(first));
		assertTrue(service.isCached(second));
	}

	@Test
	public void aChangeMadeWhileSavingIsSavedLater() throws Exception {
		AudioCacheService service = Host.bind(AudioCacheService.class);
		service.selectCache("busy_cache.dat");
		String first = server.url("/morning_news.wav");
		String second = server.url("/evening_talk.wav");
		service.setPlaybackPosition(first, 100);
		seen.clear();
		// No FILENAME extra, so the save goes to the selected busy_cache.dat.
		Host.app().startService(command("SAVE_CACHE"));
		// the file is written; its SAVED answer still waits on the main thread
		Host.runUntil(() -> Host.app().getFileStreamPath("busy_cache.dat").exists());
		// Made after the file was written but before SAVED is delivered, so this change must still
		// count as unsaved.
		service.setPlaybackPosition(second, 200);
		Host.await(seen, CACHE + "SAVED");

		seen.clear();
		// ONLY_IF_CHANGED still saves here because the change to 200 arrived mid-save; loading the
		// file proves that it holds the new position.
		Host.app().startService(command("SAVE_CACHE").putExtra(P + "extra.ONLY_IF_CHANGED", true));
		Host.await(seen, CACHE + "SAVED");
		assertEquals(200, AudioCacheMap.load(Host.app(), "busy_cache.dat").getItem(second).playbackPosition);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedInThatFile() {
		AudioCacheService service = Host.bind(AudioCacheService.class);
		service.selectCache("earlier_cache.dat");
		String uri = server.url("/evening_talk.wav");
		// Starts the download while earlier_cache.dat is selected, then switches away before it
		// ends.
		service.download(uri, false, false, null);
		service.selectCache("later_cache.dat");

		Intent downloaded = Host.await(seen, CACHE + "DOWNLOADED");
		// The finished download is not added to the cache that is selected now.
		assertFalse(service.containsItem(uri));
		Host.destroy(AudioCacheService.class);
		AudioCacheService.putCacheMap("earlier_cache.dat", null);
		seen.clear();
		service = Host.bind(AudioCacheService.class);
		service.selectCache("earlier_cache.dat");
		Host.await(seen, CACHE + "LOADED");
		assertTrue(service.isCached(uri));
		// The path recorded in earlier_cache.dat is the one the DOWNLOADED broadcast reported.
		assertEquals(downloaded.getStringExtra(P + "extra.TO_PATH"), service.getPath(uri));
	}
}
