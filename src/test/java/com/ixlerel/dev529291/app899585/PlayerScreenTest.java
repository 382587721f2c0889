/*
 * Drives each of the three player activities through Robolectric against the real AudioService,
 * running every test once per row of players(). setUp binds the service through Host, builds and
 * resumes the activity, and waits for the playlist rows. Tests act through clicks, menu items and
 * context-menu groups, each followed by Host.step, and then check the service state, views,
 * dialogs, toasts, preferences and started intents.
 */
package com.ixlerel.dev529291.app899585;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.MediaServer;

/**
 * The jobs of the three player screens, each through the real activity as the app runs it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerScreenTest {
	/**
	 * Name of the shared preferences file in which the screens keep PLAYLIST_MODE and REPEAT_MODE.
	 */
	static final String PREFS = "com.ixlerel.dev529291.app899585.AudioActivity";

	/**
	 * Each row holds the display name used by {0}, the activity class, the titles in list order,
	 * the row of an asset track, that asset's path and the row of a live stream.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> players() {
		return Arrays.asList(
				new Object[]{"first player", Audioplayer_1598990872_e92eb439f2.class,
						new String[]{"Intro", "Theme", "Evening Talk", "Radio Loop"},
						0, "Audioplayer_1598990872_e92eb439f2/playlist_1/intro.wav", 3},
				new Object[]{"second player", Audioplayer_1598991209_515686932e.class,
						new String[]{"Morning News", "Evening Talk", "Welcome", "Radio Loop"},
						2, "Audioplayer_1598991209_515686932e/playlist_2/welcome.wav", 3},
				new Object[]{"third player", Audioplayer_1598991489_5560091db5.class,
						new String[]{"Jingle", "Morning News", "Radio Loop"},
						0, "Audioplayer_1598991489_5560091db5/playlist_3/jingle.wav", 2});
	}

	private final Class<? extends Activity> player;
	private final String[] titles;
	private final int assetIndex;
	private final String assetPath;
	private final int streamIndex;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private RecyclerView list;
	private AudioService service;

	public PlayerScreenTest(String name, Class<? extends Activity> player, String[] titles, int assetIndex,
	                        String assetPath, int streamIndex) {
		this.player = player;
		this.titles = titles;
		this.assetIndex = assetIndex;
		this.assetPath = assetPath;
		this.streamIndex = streamIndex;
	}

	@Before
	public void setUp() throws Exception {
		MediaServer.shared();
		Host.serve(AudioService.class);
		// The test keeps this instance to read playback state; Host routes the activity's own
		// binds to the same one.
		service = Host.bind(AudioService.class);
		// setup() takes the activity through create, start, resume and visible.
		controller = Robolectric.buildActivity(player).setup();
		activity = controller.get();
		list = (RecyclerView) activity.findViewById(R.id.recycler);
		// The rows fill in after the playlist is loaded, so turns run until the adapter holds
		// every title.
		Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == titles.length);
	}

	@After
	public void restartServer() throws Exception {
		// Called after each test as well, since several tests call MediaServer.stopShared.
		MediaServer.shared();
	}

	private View row(int index) {
		// Lays the list out at a fixed 1080 by 1920, so the view holders exist; a row outside that
		// area would give a null holder and fail here.
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
		return list.findViewHolderForAdapterPosition(index).itemView;
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		// One turn lets the service commands and broadcasts caused by the click run before the
		// test checks anything.
		Host.step();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		Host.step();
	}

	/**
	 * Long-presses a row and chooses the context menu entry of the group.
	 */
	private boolean contextEntry(int index, int group) {
		// Adds one turn after the choice; tests call choose alone where queued work must not run
		// yet.
		if (choose(index, group)) {
			Host.step();
			return true;
		}
		return false;
	}

	private boolean choose(int index, int group) {
		// The row fills a fresh menu as a long press would; the first item in the group is chosen,
		// and false means the row offers no such entry. The tests use group 6 for track info, 2
		// for the notification sound and 4 for sharing.
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getGroupId() == group) {
				activity.onContextItemSelected(item);
				return true;
			}
		}
		return false;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private boolean visible(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private void awaitPlaying(int index) {
		// The pause button is waited for as well as the service state, because the screen updates
		// after the service does.
		Host.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index && visible(R.id.pause));
	}

	private Dialog awaitTrackInfo() {
		// Requiring a title_text view keeps another dialog shown meanwhile, such as a progress
		// dialog, from being taken for the track info.
		Host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static boolean shown(Dialog dialog, int id) {
		return dialog.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String startedShareText() {
		// Takes the started activity off the queue, so each call checks a different share.
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		return share.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void opensWithItsPlaylist() {
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.title)).getText().toString());
		}
		// Before anything plays, play is shown instead of pause and the title reads No track.
		assertTrue(visible(R.id.play));
		assertFalse(visible(R.id.pause));
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void theControlsPlayPauseSkipSeekAndStop() {
		click(R.id.play);
		awaitPlaying(0);
		assertFalse(visible(R.id.play));
		Host.runUntil(() -> text(R.id.track_title).equals(titles[0]));

		click(R.id.pause);
		Host.runUntil(() -> service.isPaused() && visible(R.id.play));
		// the time blinks while paused, and only then
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		// After 600 ms paused the time has blinked to invisible; after play, the same wait must
		// leave it visible.
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		awaitPlaying(0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		assertTrue(visible(R.id.time_current));

		click(R.id.next);
		awaitPlaying(1);
		Host.runUntil(() -> text(R.id.track_title).equals(titles[1]));
		click(R.id.prev);
		awaitPlaying(0);

		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		// The listener is called directly with fromUser true, as a drag would call it; 600 ms into
		// a 1000 ms track still reads 0:00.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
		Host.step();
		assertEquals(600, service.getCurrentPosition());
		assertEquals("0:00", text(R.id.time_current));

		menu(R.id.stop);
		Host.runUntil(() -> service.isStopped() && visible(R.id.play));
	}

	@Test
	public void shuffleAndRepeatFromTheButtonsAndTheMenuAreKept() {
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// Each tap toasts the new mode and stores it in PREFS at once.
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));

		// Repeat cycles from off to the current track, then all tracks, then back to off, so three
		// taps end where it began.
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		assertEquals("OFF", prefs.getString("REPEAT_MODE", null));

		// The options menu sets a mode directly instead of cycling.
		menu(R.id.shuffle_mode_off);
		assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
		menu(R.id.repeat_mode_single);
		assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

		// a screen opened later starts in the kept modes
		click(R.id.play);
		awaitPlaying(0);
		// ONE_TRACK and SEQUENTIAL are what the menu stored last, not what the buttons left.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
	}

	@Test
	public void aRowTapPlaysThatTrack() {
		row(1).performClick();
		awaitPlaying(1);
		assertEquals(titles[1], service.getNowPlayingText());
	}

	@Test
	public void refreshExpandsAFeedPlaylist() {
		// A fresh MenuBuilder filled by onCreateOptionsMenu shows which items this player offers.
		MenuBuilder options = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(options);
		MenuItem refresh = options.findItem(R.id.refresh);
		if (player != Audioplayer_1598991209_515686932e.class) {
			// a playlist without feeds has nothing to refresh
			assertNull(refresh);
			return;
		}
		assertNotNull(refresh);
		String prefix = Audioplayer_1598991209_515686932e_PlaylistManager.getActionPrefix();
		List<Intent> seen = Host.record(prefix + "broadcast.PLAYLIST_EXPANDED", prefix + "broadcast.PLAYLIST_SAVED");
		menu(R.id.refresh);
		Host.await(seen, prefix + "broadcast.PLAYLIST_SAVED");
		// The expanded playlist keeps the row count the screen opened with, and it is saved under
		// the second player's file name.
		assertEquals(titles.length, list.getAdapter().getItemCount());
		assertTrue(activity.getFileStreamPath("Audioplayer_1598991209_515686932e_playlist.json").exists());
	}

	@Test
	public void trackInfoOfALiveStream() {
		// The track info of the stream row is read from the status of the stub media server.
		assertTrue(contextEntry(streamIndex, 6));
		Dialog info = awaitTrackInfo();
		// The title begins with the playlist title and ends with the stream's own title; the
		// listener and bitrate figures come from what the server reports.
		assertTrue(text(info, R.id.title_text).startsWith(titles[streamIndex]));
		assertTrue(text(info, R.id.title_text).endsWith("radio loop"));
		assertTrue(shown(info, R.id.shoutcast_text));
		assertTrue(text(info, R.id.shoutcast_text).contains("Max listeners: 32"));
		assertTrue(text(info, R.id.shoutcast_text).contains("Bitrate: 64 kbit/s"));
		assertTrue(text(info, R.id.description_text).length() > 0);
	}

	@Test
	public void trackInfoOfAnAsset() throws Exception {
		// The source is keyed the same way the app's opening of the asset is, through Host's
		// descriptor transform, so the retriever returns these tags for it.
		DataSource source = Host.assetSource(assetPath);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		assertTrue(contextEntry(assetIndex, 6));
		Dialog info = awaitTrackInfo();
		assertEquals("Tone", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("Tones", text(info, R.id.album_text));
		assertEquals("2019", text(info, R.id.year_text));
		// An asset is not a stream, so the stream status line stays hidden.
		assertFalse(shown(info, R.id.shoutcast_text));
	}

	@Test
	public void trackInfoWhenTheStatusCannotBeRead() {
		// With the server stopped the status cannot be read, so the dialog falls back to the
		// playlist title and description alone.
		MediaServer.stopShared();
		assertTrue(contextEntry(streamIndex, 6));
		Dialog info = awaitTrackInfo();
		assertEquals(titles[streamIndex], text(info, R.id.title_text));
		assertFalse(shown(info, R.id.shoutcast_text));
		assertFalse(shown(info, R.id.artist_text));
		assertTrue(shown(info, R.id.description_text));
	}

	@Test
	public void anOpenTrackInfoDialogSurvivesRotation() {
		assertTrue(contextEntry(streamIndex, 6));
		String title = text(awaitTrackInfo(), R.id.title_text);
		// recreate destroys and rebuilds the activity as a rotation would; the dialog must come
		// back with the same title.
		controller.recreate();
		activity = controller.get();
		Host.step();
		Dialog info = awaitTrackInfo();
		assertEquals(title, text(info, R.id.title_text));
	}

	@Test
	public void rotationWhileTheTrackInfoOfAnAssetIsReadKeepsTheScreen() {
		// the tags are still being read when the screen turns
		List<Runnable> reading = new ArrayList<>();
		// Tasks are collected instead of run, so the tag reading never finishes before the
		// rotation; a count of exactly one shows that the entry started it.
		ShadowPausedAsyncTask.overrideExecutor(reading::add);
		assertTrue(choose(assetIndex, 6));
		assertEquals(1, reading.size());
		controller.recreate();
		// Cleared before the rebuilt activity does its own work, so its tasks are not collected.
		ShadowPausedAsyncTask.overrideExecutor(null);
		activity = controller.get();
		// Android restores the open progress dialog (id 3) as showDialog makes it; Robolectric leaves that out
		activity.showDialog(3);
		RecyclerView rotated = (RecyclerView) activity.findViewById(R.id.recycler);
		// The rebuilt screen must still fill its full list while the old reading never ran.
		Host.runUntil(() -> rotated.getAdapter() != null && rotated.getAdapter().getItemCount() == titles.length);
	}

	/**
	 * What the user chooses on the system's write-settings screen.
	 */
	private void writeSettings(int mode) {
		AppOpsManager appOps = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
		// Sets the write-settings app op for this app's uid and package, as the system would after
		// the user's choice.
		appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), activity.getPackageName(), mode);
	}

	@Test
	public void setAsNotificationSoundAfterThePermissions() {
		// With write settings refused, the entry first asks and then opens the system settings
		// screen for a result.
		writeSettings(AppOpsManager.MODE_ERRORED);
		List<Intent> seen = Host.record("com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET");
		assertTrue(contextEntry(assetIndex, 2));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.step();
		Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		assertEquals("package:com.ixlerel.dev529291.app899585", settings.getDataString());

		writeSettings(AppOpsManager.MODE_ALLOWED);
		// Once the op is allowed and the result arrives, the activity asks for storage access with
		// request code 2; granting it leads the ringtone service to broadcast RINGTONE_SET.
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
		shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		Host.runUntil(() -> !seen.isEmpty());
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
	}

	@Test
	public void shareATrackAndWhatIsPlaying() {
		// Group 4 on row 1 shares that track's title; the menu share while row 0 plays starts with
		// Listening to and that title.
		assertTrue(contextEntry(1, 4));
		assertTrue(startedShareText().contains(titles[1]));

		row(0).performClick();
		awaitPlaying(0);
		menu(R.id.share);
		assertTrue(startedShareText().startsWith("Listening to " + titles[0]));
	}

	@Test
	public void goToCurrentTrackWithNothingPlaying() {
		menu(R.id.goto_current_track);
		// With nothing playing, the menu entry only shows a toast.
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
	}
}
