/*
 * Each request runs on the IntentService worker thread, and requests are handled one at a time. It
 * reads the item, folder and type extras, then opens the source stream and writes the audio into
 * that type's public folder through the media store. It then sets the new row as the default.
 * Finally it sends one local broadcast whose action ends in RINGTONE_SET or ERROR and which
 * carries the type.
 */
package com.ixlerel.dev529291.app899585;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies its audio (an asset at
 * folder/uri, a local file, or a remote file fetched) into the public Ringtones, Notifications or Alarms
 * folder, adds it to the media store and sets it as the default of that type. Answers with SetRingtoneService.RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Prefix of every extra key and of both answer actions, so callers and receivers must use the
	 * same full names.
	 */
	private static final String P = "com.ixlerel.dev529291.app899585.SetRingtoneService.";

	public SetRingtoneService() {
		super(SetRingtoneService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
		String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
		int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
		// Any type value other than notification or alarm lands in the Ringtones folder.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The item uri's last path segment names the copy, and it also titles the copy when the
		// item has no title.
		String name = Uri.parse(item.uri).getLastPathSegment();
		// Stays ERROR unless every step in the try finishes, so any caught exception ends in the
		// ERROR broadcast.
		String result = "ERROR";
		// Assets are looked up under folder/ when folder is non-empty, web URLs are streamed, and
		// anything else is opened as a local path.
		try (InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: item.isWebUrl() ? new URL(item.uri).openStream() : new FileInputStream(item.uri)) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
			String mimeType = URLConnection.guessContentTypeFromName(name);
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
			Uri uri;
			// Older releases write the file directly and register its path afterwards, so the row
			// then points at a complete file.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// the media store makes the file in the folder and hands it out to be written
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				try (OutputStream out = getContentResolver().openOutputStream(uri)) {
					copy(in, out);
				}
			} else {
				File file = new File(Environment.getExternalStoragePublicDirectory(directory), name);
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					copy(in, out);
				}
				values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
				uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
			}
			// Reached only after the insert and copy; a refusal to change system settings surfaces
			// as a RuntimeException and is caught below.
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = "RINGTONE_SET";
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(P + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(P + "RINGTONE_TYPE", type);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * Copies in 8 KiB chunks until read returns -1; closing both streams is left to the callers'
	 * try-with-resources.
	 */
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int read; (read = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, read);
		}
	}
}
