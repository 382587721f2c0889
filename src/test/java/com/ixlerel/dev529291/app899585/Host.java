/*
 * Stands in for the Android system around the app under Robolectric. app() resets per-test state
 * on its first call for each new application. step() hands queued service starts to one cached
 * ServiceController per class and runs due main-looper work, and runUntil and await repeat step()
 * until a condition or broadcast appears. serve and bind route bindService to the same cached
 * instance that started intents reach, and destroy drops it so the next start builds a fresh one.
 */
package com.ixlerel.dev529291.app899585;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android plays on a device, for the tests and the start example: started services are
 * handed to the real service classes (one instance each, as Android keeps them), and the main looper runs
 * while background work goes on.
 */
public final class Host {
	/**
	 * Wall-clock limit for runUntil; with the 10 ms sleep in each step, that allows at most about
	 * 2000 turns before the timed-out failure.
	 */
	private static final long TIMEOUT_MILLIS = 20000;
	public static final int TRACK_MILLIS = 1000;

	/**
	 * Controllers keyed by service class name, so every started or bound intent for a class
	 * reaches the same created instance until destroy or a new application clears the map.
	 */
	private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * The application that the map and the broadcast state belong to; when RuntimeEnvironment
	 * returns a different one, a new test has begun.
	 */
	private static Application servicesOwner;
	/**
	 * Increased before each use, so start ids run 1, 2, 3 and so on; app() never resets it, so ids
	 * keep growing across tests.
	 */
	private static int startId;

	private Host() {
	}

	public static Application app() {
		Application app = RuntimeEnvironment.getApplication();
		// each test has an application of its own, and its services and local broadcasts with it
		if (servicesOwner != app) {
			servicesOwner = app;
			services.clear();
			// Clears LocalBroadcastManager's static singleton, so the next getInstance builds one
			// for the new application and receivers registered by earlier tests get nothing.
			try {
				Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
				instance.setAccessible(true);
				instance.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			// the device's decoders: every track plays for TRACK_MILLIS unless a test says it can't be played
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
			// the device's shared storage is there
			ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
			// an opened file is known by its path, as the tags of a file are known to the decoders
			DataSource.setFileDescriptorTransform((descriptor, offset) -> pathOf(descriptor) + "@" + offset);
		}
		return app;
	}

	/**
	 * Finds the path behind a descriptor by reading its integer fd and resolving the /proc/self/fd
	 * link; on any reflective or I/O failure it falls back to the descriptor's toString.
	 */
	private static String pathOf(FileDescriptor descriptor) {
		try {
			Field fd = FileDescriptor.class.getDeclaredField("fd");
			fd.setAccessible(true);
			return Files.readSymbolicLink(Paths.get("/proc/self/fd/" + fd.getInt(descriptor))).toString();
		} catch (ReflectiveOperationException | IOException e) {
			return descriptor.toString();
		}
	}

	/**
	 * The media source of an asset file of the app, for registering its tags.
	 */
	public static DataSource assetSource(String assetPath) throws IOException {
		// The descriptor, start offset and length pass through the transform set in app(), so the
		// key matches what the app's own opening of the same asset produces; the
		// AssetFileDescriptor is closed once the source is built.
		try (AssetFileDescriptor asset = app().getAssets().openFd(assetPath)) {
			return DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		}
	}

	/**
	 * Records the local broadcasts of the given actions.
	 */
	public static List<Intent> record(String... actions) {
		// Copy-on-write, so a runUntil condition can iterate the list while deliveries add to it.
		final List<Intent> seen = new CopyOnWriteArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		// A filter matches only if it lists every category the intent carries, so this lets
		// broadcasts sent with the default category through as well.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The receiver is never unregistered; it lasts until app() drops the broadcast manager for
		// the next test.
		LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				seen.add(intent);
			}
		}, filter);
		return seen;
	}

	/**
	 * Runs the main looper and hands on started services until the condition holds.
	 */
	public static void runUntil(BooleanSupplier condition) {
		// The condition is checked before each turn, so one that already holds returns at once
		// without running anything.
		long end = System.currentTimeMillis() + TIMEOUT_MILLIS;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			step();
		}
	}

	/**
	 * Waits for the first recorded broadcast of the action.
	 */
	public static Intent await(List<Intent> seen, String action) {
		// find runs again after the wait because the lambda's result is not kept; the list only
		// grows here, so it gives the same first match.
		runUntil(() -> find(seen, action) != null);
		return find(seen, action);
	}

	/**
	 * Returns the earliest recorded intent with the action, in delivery order, or null when none
	 * has come.
	 */
	public static Intent find(List<Intent> seen, String action) {
		for (Intent intent : seen) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	/**
	 * One turn: hands on each started service, runs what is due on the main looper, then lets other threads go.
	 */
	public static void step() {
		Intent started;
		// Re-polls until the queue is empty, so starts queued by a startCommand are handed on in
		// the same turn, each with flags 0 and the next start id.
		while ((started = shadowOf(app()).getNextStartedService()) != null) {
			controller(started).withIntent(started).startCommand(0, ++startId);
		}
		// Runs the main-looper work that is due now, such as local broadcasts and handler posts.
		shadowOf(Looper.getMainLooper()).idle();
		try {
			// Gives worker threads time to finish the work that the next condition check looks
			// for.
			Thread.sleep(10);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Answers every bindService for the service class with the real service's binder, as Android does.
	 */
	public static void serve(Class<? extends Service> type) {
		Intent intent = new Intent(app(), type);
		// Creates the service if needed and registers the binder from its onBind for the class's
		// component, so any later bindService to it connects to this same instance.
		shadowOf(app()).setComponentNameAndServiceForBindService(intent.getComponent(), controller(intent).get().onBind(intent));
	}

	/**
	 * Binds the intent's service as a client does and returns the service its ServiceBinder holds.
	 */
	public static <T extends Service> T bind(Class<T> type, Intent intent) {
		serve(type);
		final List<Object> bound = new CopyOnWriteArrayList<>();
		// Hands on the starts queued so far, so the one this bind adds can be picked out by
		// peeking at the head of the queue.
		step();
		app().bindService(intent, new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// A binder that is not the app's ServiceBinder fails this cast.
				bound.add(((ServiceBinder<?>) binder).serviceRef.get());
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		// Robolectric also lists a bind as a start; Android does not start the service for it
		Intent listed = shadowOf(app()).peekNextStartedService();
		// Only a listed start equal by filterEquals to the bound intent is dropped; any other
		// queued start is left for step().
		if (listed != null && listed.filterEquals(intent)) {
			shadowOf(app()).getNextStartedService();
		}
		// The connection callback comes through the main looper, so turns run until it has added
		// the service.
		runUntil(() -> !bound.isEmpty());
		return type.cast(bound.get(0));
	}

	public static <T extends Service> T bind(Class<T> type) {
		return bind(type, new Intent(app(), type));
	}

	/**
	 * Destroys the service as Android does when it stops; the next start makes a new instance.
	 */
	public static void destroy(Class<? extends Service> type) {
		// A class that was never started is ignored; once removed, the next start or bind builds
		// and creates a new instance.
		ServiceController<? extends Service> controller = services.remove(type.getName());
		if (controller != null) {
			controller.destroy();
		}
	}

	@SuppressWarnings("unchecked")
	private static ServiceController<? extends Service> controller(Intent intent) {
		// Called first, so a new test's application clears the controllers left by the last test
		// before the lookup.
		app();
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> controller = services.get(name);
		if (controller == null) {
			try {
				// Loaded by the component's class name and created at once, so onCreate runs once
				// per cached instance, before any startCommand or onBind.
				controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name)).create();
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			services.put(name, controller);
		}
		return controller;
	}
}
