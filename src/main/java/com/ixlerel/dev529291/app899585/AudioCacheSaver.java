/*
 * Saves a registered map on the IntentService worker thread while running in the foreground, and
 * reports the outcome by local broadcast.
 */
package com.ixlerel.dev529291.app899585;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to that file, and answers with
 * AudioCacheSaver.broadcast.SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
	/**
	 * Distinct from the ids the audio player (1) and the updater (3) use, so the notifications
	 * don't replace one another.
	 */
	private static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/**
	 * The notification that a cache service started with startForegroundService shows while it works, on
	 * the channel AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		// On API 26 and up a notification on a channel that does not exist is not shown, so the
		// "audio_cache" channel must be created first.
		return new NotificationCompat.Builder(context, "audio_cache")
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOngoing(true)
				.build();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate, before any work, meets the promise that
		// startForegroundService requires.
		startForeground(NOTIFICATION_ID, notification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
		// Null when no map is registered under that name; the result is then ERROR and the file is
		// left untouched.
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				// save holds the map's lock, so changes from other threads wait until the file is
				// written.
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
