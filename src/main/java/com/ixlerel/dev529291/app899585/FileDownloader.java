/*
 * Downloads a URI to a file in the background and reports each stage through local broadcasts.
 * onHandleIntent reads the start intent's extras and keeps the URI and timestamp in volatile
 * fields. It then calls downloadFile, which resolves the destination, holds a Wi-Fi lock,
 * broadcasts DOWNLOADING and hands the transfer to FileFetcher with a ProgressTracker that
 * broadcasts PROGRESS. Cancel intents are matched in onStartCommand on the main thread while a
 * download runs on the worker thread, by setting the shared cancelled and stopped flags. After the
 * fetch, the worker broadcasts CANCELLED or DOWNLOADED.
 */
package com.ixlerel.dev529291.app899585;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class FileDownloader extends IntentService {
	/**
	 * Written on the main thread by onStartCommand and onDestroy and read on the worker thread
	 * after downloadFile returns, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile String fromUri;
	/**
	 * TIMESTAMP extra of the current start intent, or 0 if absent, which turns off the timestamp
	 * test for cancel requests.
	 */
	private volatile long timestamp;
	/**
	 * Set in onCreate; every broadcast goes through it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Replaced for each download so a cancel can flip the stopped flag of the tracker that is
	 * running now.
	 */
	volatile ProgressTracker progressTracker;

	public FileDownloader() {
		super(FileDownloader.class.getSimpleName());
	}

	/**
	 * Downloads the file. Broadcasts the progress.
	 */
	@Nullable
	private File downloadFile(final String fromUri, final String toPath,
	                          @Nullable final String acceptHeader,
	                          @Nullable final Collection<String> unacceptableMimeTypes,
	                          final boolean overwrite,
	                          @Nullable Intent intent) {
		// Returns quietly; onHandleIntent has already rejected these cases with an ERROR
		// broadcast.
		if (fromUri == null || toPath == null) {
			return null;
		}

		File destinationFile = new File(toPath);
		// A path that does not exist is not a directory either, so it is used as the file name as
		// given.
		if (!destinationFile.isDirectory()) {
			// if its a file, use that as is.
		} else {
			// if its a directory determine filename and create full path file name.
			String filename = URLUtil.guessFileName(fromUri, null, null);
			// The name is guessed from the URI, for example a URI ending in /docs/report.pdf gives
			// report.pdf. This exception is not an IOException, so the catch below does not handle
			// it.
			if (filename == null)
				throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));

			destinationFile = new File(destinationFile, filename);
		}

		// With overwrite off, an existing file counts as done: it is returned unfetched and
		// onHandleIntent reports DOWNLOADED with no DOWNLOADING or PROGRESS.
		if (!overwrite && destinationFile.exists()) {
			return destinationFile;
		}

		WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
				.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-" + FileDownloader.class.getSimpleName());

		try {
			if (wifiLock != null) {
				// Not reference counted, so the single release in the finally block frees the
				// lock.
				wifiLock.setReferenceCounted(false);
				try {
					wifiLock.acquire();
				} catch (UnsupportedOperationException e) {
					// A failed acquire is only logged and the download goes ahead without the
					// lock.
					e.printStackTrace();
				}
			}

			final String dstPath = destinationFile.getAbsolutePath();

			Intent broadcastIntent;
			broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.DOWNLOADING");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// copy the extras
			if (intent != null) {
				// The caller's extras go in first so FROM_URI and TO_PATH below override any that
				// share their names. TO_PATH is the resolved file path, not the requested one.
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
			broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", dstPath);
			localBroadcastManager.sendBroadcast(broadcastIntent);

			// Stored in the volatile field before the fetch so a cancel arriving mid-transfer can
			// reach it.
			progressTracker = new ProgressTracker(fromUri, new Intent(intent));
			FileFetcher.fetch(fromUri, destinationFile, acceptHeader, unacceptableMimeTypes, progressTracker);

			return destinationFile;
		} catch (IOException e) {
			e.printStackTrace();
			// Any fetch IOException becomes an ERROR broadcast, and the method falls through to
			// return null.
			sendError(fromUri, e.getMessage(), intent);
		} finally {
			// Runs on every exit, including the IllegalArgumentException path; isHeld skips a
			// release when acquire failed.
			if (wifiLock != null && wifiLock.isHeld()) {
				wifiLock.release();
			}
		}

		return null;
	}

	private void sendCancelled(String fromUri, Intent intent) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// copy the extras
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * The message may be null when the exception carried none.
	 */
	private void sendError(String fromUri, String message, Intent intent) {
		Intent broadcastIntent;
		broadcastIntent = new Intent();
		broadcastIntent.setAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// copy the extras
		if (intent != null) {
			broadcastIntent.putExtras(intent.getExtras());
		}
		broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.ERROR_MESSAGE", message);
		localBroadcastManager.sendBroadcast(broadcastIntent);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// onCreate runs before any onStartCommand, so the manager exists before the first
		// broadcast.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// Also flags any running download, so its tracker stops sending progress and the worker
		// reports it as cancelled.
		cancelled = true;
		if (progressTracker != null) {
			progressTracker.stopped = true;
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A cancel was handled in onStartCommand; the download it stopped reports CANCELLED.
		if (intent.getAction() != null) return;
		// Cleared per download so a cancel aimed at an earlier download does not mark this one.
		cancelled = false;
		this.fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
		this.timestamp = intent.getLongExtra("com.ixlerel.dev529291.app899585.extra.TIMESTAMP", 0L);
		final String toPath = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH");
		final String acceptHeader = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.ACCEPT_HEADER");
		final Collection<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.ixlerel.dev529291.app899585.extra.UNACCEPTABLE_MIME_TYPES");
		final boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.OVERWRITE", true);

		if (this.fromUri == null || toPath == null) {
			sendError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
			return;
		}

		final File file = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
		// Checked before the file result so a stopped download reports CANCELLED even when a file
		// came back. A null file without a cancel means an ERROR was already broadcast.
		if (cancelled) {
			sendCancelled(this.fromUri, intent);
		} else if (file != null) {
			final String uri = this.fromUri;
			final String path = file.getAbsolutePath();
			Intent broadcastIntent;
			broadcastIntent = new Intent();
			broadcastIntent.setAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.DOWNLOADED");
			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// copy the extras
			if (intent != null) {
				broadcastIntent.putExtras(intent.getExtras());
			}
			broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", uri);
			broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", path);
			localBroadcastManager.sendBroadcast(broadcastIntent);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// This runs on the main thread as the intent arrives, so it can stop a download in
			// progress instead of waiting in the worker's queue. Example with a running timestamp
			// of 100: a cancel with 0 or 150 matches, one with 50 is ignored. An empty URI never
			// matches, while a missing URI cancels whatever is running.
			if (action != null && action.equals("com.ixlerel.dev529291.app899585.FileDownloader.action.CANCEL")) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
				final long timestamp = intent.getLongExtra("com.ixlerel.dev529291.app899585.extra.TIMESTAMP", 0L);
				// only validate timestamp if its greater than 0.
				final boolean timestampMatch = timestamp == 0
						|| this.timestamp == 0 || timestamp >= this.timestamp;
				// if from uri is null => cancel request
				// if from uri is not null =>
				// 	timestamp == 0 => cancel request
				// 	timestamp != 0 =>  timestamp >= this.timestamp => cancel request
				// 	timestamp < this.timestamp => do not cancel request
				if (fromUri == null || ((fromUri.length() > 0) && fromUri.equals(this.fromUri)
				                        && timestampMatch)) {
					cancelled = true;
					if (progressTracker != null) progressTracker.stopped = true;
					// Without a start id this requests a stop regardless of later starts.
					stopSelf();
				}
			}
		}

		// The cancel intent still reaches the queue; onHandleIntent skips it because it has an
		// action.
		return super.onStartCommand(intent, flags, startId);
	}

	final class ProgressTracker implements FileFetcher.FetchListener {
		volatile boolean stopped;

		private String fromUri;
		private Intent intent;
		/**
		 * Stays 0 until setTotalBytes is called, which leaves the chunk size at the 2 MB floor.
		 */
		private long totalBytes;

		ProgressTracker(String fromUri, Intent intent) {
			this.fromUri = fromUri;
			this.intent = intent;
		}

		@Override
		public final int getChunkSize() {
			// 5% of total bytes or 2MB whichever is greater.
			return Math.max((int) (totalBytes * 0.05d), 2097152);
		}

		@Override
		public final boolean onProgress(long progressBytes) {
			if (!stopped) {
				Intent broadcastIntent;
				broadcastIntent = new Intent();
				broadcastIntent.setAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.PROGRESS");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// copy the extras
				if (intent != null) {
					broadcastIntent.putExtras(intent.getExtras());
				}
				broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PROGRESS_BYTES", progressBytes);
				broadcastIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TOTAL_BYTES", totalBytes);
				FileDownloader.this.localBroadcastManager.sendBroadcast(broadcastIntent);
			}

			// The stopped flag is returned to the fetcher after each report, whether or not a
			// broadcast was sent.
			return stopped;
		}

		@Override
		public final void setTotalBytes(long totalBytes) {
			this.totalBytes = totalBytes;
		}
	}
}
