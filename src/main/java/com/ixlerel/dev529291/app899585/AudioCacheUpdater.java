/*
 * Handles one request at a time on the IntentService worker thread, in the foreground with the
 * saver's notification. It marks the item downloaded in whichever map holds that file: the map
 * registered with AudioCacheService when the file is in use, otherwise the file itself.
 */
package com.ixlerel.dev529291.app899585;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in a cache file that is not AudioCacheService's current one
 * (AUDIO_CACHE_FILENAME), and answers with AudioCacheUpdater.broadcast.SAVED or ERROR, carrying the
 * request's extras.
 */
public class AudioCacheUpdater extends IntentService {
	/**
	 * Distinct from the player's 1 and the saver's 2.
	 */
	private static final int NOTIFICATION_ID = 3;

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.KEY");
		String path = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.PATH");
		String result = "ERROR";
		// Any other action does no work and reports ERROR.
		if ("com.ixlerel.dev529291.app899585.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			try {
				// the registered map when that file is in use, else the file as it is
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						// A missing file starts as an empty map, so the first finished download
						// creates the file.
						map = new AudioCacheMap(AudioCacheService.getDefaultMapSize(), null);
					}
				}
				// Holding the map's lock across all four calls keeps another thread's change from
				// landing in between and makes the saved file contain all three updates; the map's
				// methods re-enter the same monitor, so a registered map's status listener runs
				// while this lock is held.
				synchronized (map) {
					map.setPath(key, path);
					map.setCached(key, true);
					map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
					map.save(this, filename);
				}
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Copies every extra of the request, so receivers can match the reply by KEY, PATH and the
		// file name.
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
