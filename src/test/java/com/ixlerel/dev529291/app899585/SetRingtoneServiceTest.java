/*
 * Drives SetRingtoneService through an Intent and reads its outcome from the intents recorded for
 * its RINGTONE_SET and ERROR actions. It then inspects the system's notification sound setting.
 * setUp starts recording before any service starts, so the reply cannot be missed, and set waits
 * for the first one. One test expects an asset to be copied into the Notifications folder and made
 * the default notification sound. The other expects a missing asset to leave both the folder and
 * the setting untouched.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Prefix shared by the service's action and extra names: each is the service's full class
	 * name, a dot, then the key.
	 */
	static final String P = "com.ixlerel.dev529291.app899585.SetRingtoneService.";
	/**
	 * Sent as AUDIO_FOLDER; it matches the playlist id PlaylistTest gives the
	 * Audioplayer_1598990872_e92eb439f2 player.
	 */
	static final String FOLDER = "Audioplayer_1598990872_e92eb439f2/playlist_1";

	private List<Intent> seen;

	@Before
	public void setUp() {
		seen = Host.record(P + "RINGTONE_SET", P + "ERROR");
	}

	private String set(AudioItem item) {
		Host.app().startService(new Intent(Host.app(), SetRingtoneService.class)
				.putExtra(P + "AUDIO_ITEM", item)
				.putExtra(P + "AUDIO_FOLDER", FOLDER)
				.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
		// Waits for the first recorded intent; its action alone tells success from failure, so
		// only seen.get(0) is read.
		Host.runUntil(() -> !seen.isEmpty());
		return seen.get(0).getAction();
	}

	@Test
	public void anAssetBecomesTheNotificationSound() {
		assertEquals(P + "RINGTONE_SET", set(new AudioItem("theme.wav", "Theme", null, AudioItem.Kind.ASSET)));
		// The default notification URI points at a media store row, which is queried for its file
		// path, notification flag and title.
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION);
		try (Cursor row = Host.app().getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DATA,
				MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.MediaColumns.TITLE}, null, null, null)) {
			assertTrue(row.moveToFirst());
			File file = new File(row.getString(0));
			// the media store's Notifications folder
			assertEquals(Environment.DIRECTORY_NOTIFICATIONS, file.getParentFile().getName());
			assertEquals(4044, file.length());
			// IS_NOTIFICATION must be 1 and TITLE must be the AudioItem's title, so the row was
			// written from the item and not only from the file name.
			assertEquals(1, row.getInt(1));
			assertEquals("Theme", row.getString(2));
		}
	}

	@Test
	public void aMissingAssetIsAnErrorAndChangesNothing() {
		// A failed copy must leave no missing.wav file behind, and the null URI shows the
		// notification setting was never written during this test.
		assertEquals(P + "ERROR", set(new AudioItem("missing.wav", "Missing", null, AudioItem.Kind.ASSET)));
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "missing.wav").exists());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(Host.app(), RingtoneManager.TYPE_NOTIFICATION));
	}
}
