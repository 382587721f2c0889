/*
 * Runs each load request on the IntentService worker thread, one at a time.
 */
package com.ixlerel.dev529291.app899585;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME, registers its map with AudioCacheService, and answers with
 * AudioCacheLoader.broadcast.LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
		String result;
		try {
			// The map is registered only when the whole file was read; on failure any map already
			// registered under that name is left as it was.
			AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		// The outcome becomes the last part of the action, so receivers register for each result
		// separately.
		Intent broadcast = new Intent("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", filename);
		// The loader does not act on MERGE_AND_DELETE itself; it passes the flag back (false when
		// absent) so the receiver decides.
		broadcast.putExtra("com.ixlerel.dev529291.app899585.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
