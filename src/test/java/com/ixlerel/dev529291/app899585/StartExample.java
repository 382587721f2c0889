/*
 * One AudioService is started and bound before the loop and shared by every screen. Each launcher
 * activity's play button therefore drives that same service, and the printed playlist is whatever
 * that screen loaded into it. For each activity the steps run in order: build it through setup,
 * wait for its list to fill, click play, wait for playback, then print its state and draw it.
 */
package com.ixlerel.dev529291.app899585;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.MediaServer;

/**
 * Starts the app as its users do, with Robolectric as the device: the stand-in media server of stubs/ runs,
 * each launcher screen of the manifest opens and plays its first track, and a picture of each screen is
 * written to target/screens/. Run it with the README's start command; it is not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
	@Test
	public void start() throws Exception {
		// The shared media server is started first so the tracks the sample playlists name on its
		// port can be fetched once play is clicked.
		MediaServer.shared();
		Host.serve(AudioService.class);
		// The service is registered with serve and then bound once; that single instance's
		// playlist, state and now-playing text are read for every screen.
		AudioService service = Host.bind(AudioService.class);
		File screens = new File("target/screens");
		screens.mkdirs();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
		// Only activities of this package with a MAIN/LAUNCHER filter are opened, in the order the
		// package manager returns them.
		for (ResolveInfo screen : Host.app().getPackageManager().queryIntentActivities(launcher, 0)) {
			// The manifest's class name is loaded and narrowed to an Activity subclass, and
			// setup() drives it through Robolectric's lifecycle up to visible.
			Activity activity = Robolectric.buildActivity(Class.forName(screen.activityInfo.name).asSubclass(Activity.class))
					.setup().get();
			final RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
			// Play is clicked only once the adapter holds at least one row, since the list may
			// still be empty when setup returns.
			Host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
			activity.findViewById(R.id.play).performClick();
			Host.runUntil(service::isPlaying);

			System.out.println("== " + activity.getTitle() + " (" + screen.activityInfo.name + ")");
			Playlist playlist = service.getPlaylist();
			for (int i = 0; i < playlist.size(); i++) {
				// The current track is marked with " > " so the printout shows which row play
				// started.
				System.out.println((playlist.isCurrentIndex(i) ? " > " : "   ") + playlist.getItem(i).title
						+ " - " + playlist.getItem(i).uri);
			}
			System.out.println("   player: " + service.getPlayerState() + ", " + service.getNowPlayingText());

			View root = activity.getWindow().getDecorView();
			// The bitmap takes the decor view's laid-out size; the NATIVE graphics mode on the
			// class is what makes draw render real pixels.
			Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(picture));
			File file = new File(screens, activity.getClass().getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(file)) {
				// PNG is lossless, so the quality value of 100 is ignored by compress.
				picture.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("   picture: " + file.getPath());
		}
	}
}
