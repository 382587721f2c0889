/*
 * Robolectric tests of the file downloader service. Each test starts it with from, to and option
 * extras, waits on the broadcasts collected in seen, and checks the files in a temporary folder.
 * Downloads come from the shared stub media server. The cancel test uses a second, faster server
 * whose stream doesn't end.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubs.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
	static final String P = "com.ixlerel.dev529291.app899585.";
	static final String BROADCAST = P + "FileDownloader.broadcast.";

	/**
	 * A fresh temporary folder for each test, deleted afterwards.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private MediaServer server;
	private List<Intent> seen;

	@Before
	public void setUp() throws Exception {
		server = MediaServer.shared();
		seen = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "PROGRESS", BROADCAST + "DOWNLOADED",
				BROADCAST + "ERROR", BROADCAST + "CANCELLED");
	}

	/**
	 * A server whose stream is fast enough to cross the downloader's progress chunks in a moment.
	 */
	static MediaServer fastStream() throws IOException {
		// Set only around the constructor and cleared even if it throws, so it doesn't affect
		// servers made later.
		System.setProperty("stubs.bitrate", "80000");
		try {
			return new MediaServer(0, new File("stubs/media"));
		} finally {
			System.clearProperty("stubs.bitrate");
		}
	}

	/**
	 * Every download names audio_cache.dat as its cache file, and the answers must echo that name
	 * back.
	 */
	private Intent download(String from, String to) {
		Intent intent = new Intent(Host.app(), FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", from)
				.putExtra(P + "extra.TO_PATH", to)
				.putExtra(P + "extra.AUDIO_CACHE_FILENAME", "audio_cache.dat");
		Host.app().startService(intent);
		return intent;
	}

	/**
	 * Waits for whichever final answer comes first and returns the last broadcast seen, which is
	 * that answer.
	 */
	private Intent awaitEnd() {
		Host.runUntil(() -> Host.find(seen, BROADCAST + "DOWNLOADED") != null
				|| Host.find(seen, BROADCAST + "ERROR") != null || Host.find(seen, BROADCAST + "CANCELLED") != null);
		return seen.get(seen.size() - 1);
	}

	@Test
	public void downloadsIntoAFolderOrAFileAndReportsProgress() throws Exception {
		File folder = temp.newFolder();
		// A folder target keeps the source's file name, here morning_news.wav.
		download(server.url("/morning_news.wav"), folder.getPath());

		Intent done = Host.await(seen, BROADCAST + "DOWNLOADED");
		File file = new File(folder, "morning_news.wav");
		assertEquals(file.getAbsolutePath(), done.getStringExtra(P + "extra.TO_PATH"));
		assertEquals("audio_cache.dat", done.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/media/morning_news.wav").toPath()),
				Files.readAllBytes(file.toPath()));
		// The PROGRESS answer reports the full file length as both the bytes done and the total.
		Intent progress = Host.find(seen, BROADCAST + "PROGRESS");
		assertEquals(file.length(), progress.getLongExtra(P + "extra.PROGRESS_BYTES", -1));
		assertEquals(file.length(), progress.getLongExtra(P + "extra.TOTAL_BYTES", -1));
		assertEquals("audio_cache.dat", progress.getStringExtra(P + "extra.AUDIO_CACHE_FILENAME"));
		// DOWNLOADING is the first answer.
		assertEquals(BROADCAST + "DOWNLOADING", seen.get(0).getAction());

		seen.clear();
		// A full file path is used as given, and its missing sub folder gets created.
		File named = new File(temp.getRoot(), "sub/talk.wav");
		download(server.url("/evening_talk.wav"), named.getPath());
		assertEquals(named.getAbsolutePath(),
				Host.await(seen, BROADCAST + "DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
		assertEquals(8044, named.length());
	}

	@Test
	public void refusesUnacceptableTypesAndBadRequests() throws Exception {
		File file = new File(temp.getRoot(), "page.wav");
		// text/html is listed as unacceptable, so the HTML page must be refused, leaving neither
		// the target nor its .part file behind.
		Intent request = new Intent(Host.app(), FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", server.url("/7.html"))
				.putExtra(P + "extra.TO_PATH", file.getPath())
				.putStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES",
						new ArrayList<>(Collections.singletonList("text/html")));
		Host.app().startService(request);
		assertEquals(BROADCAST + "ERROR", awaitEnd().getAction());
		assertFalse(file.exists());
		assertFalse(new File(file.getPath() + ".part").exists());

		seen.clear();
		// A missing path also ends in ERROR without creating the file.
		download(server.url("/missing.wav"), file.getPath());
		assertEquals(BROADCAST + "ERROR", awaitEnd().getAction());
		assertFalse(file.exists());

		seen.clear();
		// A missing TO_PATH is rejected with the invalid-parameters message.
		download(server.url("/morning_news.wav"), null);
		Intent error = awaitEnd();
		assertEquals(BROADCAST + "ERROR", error.getAction());
		assertEquals(Host.app().getString(R.string.error_invalid_parameters),
				error.getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	@Test
	public void keepsAnExistingFileWithoutOverwrite() throws Exception {
		File file = temp.newFile("kept.wav");
		Files.write(file.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		// With OVERWRITE false and the target present, the service answers DOWNLOADED without
		// fetching, which the missing source and the absence of DOWNLOADING prove.
		Host.app().startService(new Intent(Host.app(), FileDownloader.class)
				.putExtra(P + "extra.FROM_URI", server.url("/missing.wav"))
				.putExtra(P + "extra.TO_PATH", file.getPath())
				.putExtra(P + "extra.OVERWRITE", false));
		assertEquals(BROADCAST + "DOWNLOADED", awaitEnd().getAction());
		assertEquals("old", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertNull(Host.find(seen, BROADCAST + "DOWNLOADING"));
	}

	@Test
	public void cancelEndsTheRunningDownloadOnceAndTheNextOneRuns() throws Exception {
		// a fast endless stream, so the download is still running when the cancel arrives
		MediaServer fast = fastStream();
		try {
			File file = new File(temp.getRoot(), "stream.wav");
			String uri = fast.url("/stream");
			download(uri, file.getPath());
			Host.await(seen, BROADCAST + "DOWNLOADING");

			// CANCEL finds the running download by its FROM_URI.
			Host.app().startService(new Intent(Host.app(), FileDownloader.class)
					.setAction(P + "FileDownloader.action.CANCEL")
					.putExtra(P + "extra.FROM_URI", uri));
			Intent cancelled = Host.await(seen, BROADCAST + "CANCELLED");
			assertEquals(uri, cancelled.getStringExtra(P + "extra.FROM_URI"));
			// A cancelled download leaves no target file.
			assertFalse(file.exists());

			// A later download still runs; only one CANCELLED and no ERROR may appear across the
			// whole sequence.
			download(server.url("/evening_talk.wav"), new File(temp.getRoot(), "next.wav").getPath());
			Host.await(seen, BROADCAST + "DOWNLOADED");
			int cancels = 0;
			for (Intent intent : seen) {
				if (intent.getAction().equals(BROADCAST + "CANCELLED")) cancels++;
				assertFalse(intent.getAction().equals(BROADCAST + "ERROR"));
			}
			assertEquals(1, cancels);
		} finally {
			fast.stop();
		}
	}
}
