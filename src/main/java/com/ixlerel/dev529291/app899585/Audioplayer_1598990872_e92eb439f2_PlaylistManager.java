/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, keeps the current playlist in a static field and reports each outcome through
 * local broadcasts. A load reads a file through Playlist.PlaylistLoader, checks its age and stores
 * the result; an expand rebuilds the stored playlist with tracks from resource arrays and may then
 * save it; a save writes the stored playlist. Each step records its ErrorStatus both in a field
 * and in private SharedPreferences, so the static query methods can tell from any component
 * whether work is underway. Cancel requests are handled in onStartCommand on the main thread,
 * which flags the loader and builder that the worker thread checks after each step.
 */
package com.ixlerel.dev529291.app899585;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/** 
 * Manages playlist files on storage.
 */
public class Audioplayer_1598990872_e92eb439f2_PlaylistManager extends IntentService {
	/**
	 * Prefix for the intent actions and for the broadcast action names built below; receivers get
	 * it through getActionPrefix.
	 */
	private static final String ACTION_PREFIX = "com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.";
	private static final String EXTRA_PREFIX = "com.ixlerel.dev529291.app899585.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * Package-visible so callers can set a maximum age on a load intent; zero or below turns off
	 * the age check in loadPlaylist.
	 */
	static final String EXTRA_FILENAME_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFS_NAME = "com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager";
	private static final String STATUS_KEY = "STATUS";
	
	/**
	 * Static, so the playlist outlives this service instance and is shared by LOAD, EXPAND and
	 * SAVE while the process lives; it changes only after a successful load or expansion, or
	 * through setLoadedPlaylist.
	 */
	private static Playlist loadedPlaylist = null;
	
	private final static long ONE_DAY_IN_MILLIS = 1000 * 60 * 60 * 24;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
	 * change them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander = null;
	private volatile Playlist.PlaylistLoader loader = null;
	private volatile boolean cancelled = false;
	private volatile ErrorStatus status = ErrorStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	
	public Audioplayer_1598990872_e92eb439f2_PlaylistManager() {
		// The name is given to the worker thread the IntentService creates.
		super("Audioplayer_1598990872_e92eb439f2_PlaylistManager");
	}
	
	static Intent createLoadIntent(final Context context, final String playlistFileName) {
		final Intent playlistLoadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598990872_e92eb439f2_PlaylistManager.class);
		playlistLoadIntent.putExtra(EXTRA_FILENAME, playlistFileName);
		// Zero turns off the freshness check, so a load started through this intent accepts a file
		// of any age; without the extra, onHandleIntent would use one day.
		playlistLoadIntent.putExtra(EXTRA_FILENAME_MAX_AGE_MILLISECS, 0L);
		return playlistLoadIntent;
	}
	
	/**
	 * Returns the playlist only when it is fresh enough, otherwise null with the reason left in
	 * status. Age is measured from a time taken before the load starts: with a maximum of one day
	 * (86,400,000 ms), a file stamped 90,000,000 ms earlier is STALE, and so is a timestamp in the
	 * future, since a negative age fails the check. A fresh playlist reaches AudioService here,
	 * before onHandleIntent stores and broadcasts it.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
		final Playlist.PlaylistLoader loaderRef = loader = new Playlist.PlaylistLoader();
		ErrorStatus newStatus = null;
		Playlist playlist = null;
		if (loaderRef != null) {
			try {
				final long nowMillis = System.currentTimeMillis();
				loaderRef.load(this, fileName);
				
				if (!loaderRef.isCancelled() && !loaderRef.hasFailed()) {
					final long ageMillis = nowMillis - loaderRef.timestampMillis;
					if (maxAgeMillis <= 0L || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
						playlist = loaderRef.toPlaylist(this);
						setStatus(ErrorStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(ErrorStatus.STALE);
					}
				} else if (loaderRef.hasFailed()) {
					newStatus = ErrorStatus.ERROR_LOADING;
				}
			} catch (final FileNotFoundException fnfe) {
				newStatus = ErrorStatus.NOT_FOUND;
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				newStatus = ErrorStatus.ERROR_LOADING;
			}
			
			// A load that was cancelled without failing leaves both newStatus and playlist null,
			// so status stays LOADING until onHandleIntent reports the cancellation.
			if (newStatus != null) {
				setStatus(newStatus);
			}
		}
		return playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Lets other components replace the playlist that EXPAND and SAVE work on.
	 */
	static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Checks the name, writes the playlist through a new PlaylistLoader and broadcasts either the
	 * saved event or an error. Status becomes SAVING before the write, so onDestroy doesn't cancel
	 * this loader.
	 */
	private void savePlaylist(final Playlist playlist, final String name) {
		if (playlist == null || name == null || "".equals(name)) {
			setStatus(ErrorStatus.ERROR_SAVING);
			broadcastError(name, null);
			return;
		}
		setStatus(ErrorStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null) {
			try {
				loader.save(this, name);
				setStatus(ErrorStatus.SAVED);
				broadcastPlaylistSaved(name);
			} catch (final IOException ioe) {
				ioe.printStackTrace();
				setStatus(ErrorStatus.ERROR_SAVING);
				broadcastError(name, null);
			}
		}
	}
	
	/**
	 * Keeping the status in preferences as well as in the field lets the static queries, which
	 * have no service instance, see it.
	 */
	private void setStatus(final ErrorStatus aStatus) {
		status = aStatus;
		persistStatus(STATUS_KEY, aStatus);
	}
	
	private void broadcastPlaylistSaved(final String filename) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	private void persistStatus(String key, ErrorStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is stored before the request goes on.
				editor.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so setStatus must be called with the error
	 * first; either name argument may be null and is then left out.
	 */
	private void broadcastError(final String playlistName, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (playlistName != null) {
			intent.putExtra(EXTRA_FILENAME, playlistName);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	static boolean isExpanding(final ContextWrapper contextWrapper) {
		final ErrorStatus status = readStatus(contextWrapper);
		return (status == ErrorStatus.EXPANDING);
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * Reads the persisted status, so it answers from any component; a status left by an earlier
	 * request stays until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final ErrorStatus status = readStatus(contextWrapper);
		return (status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final ErrorStatus status = readStatus(contextWrapper);
		return (status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING);
	}
	
	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise the stored enum name is
	 * turned back into its constant.
	 */
	private static ErrorStatus readStatus(final ContextWrapper contextWrapper) {
		ErrorStatus result = ErrorStatus.UNKNOWN;
		final SharedPreferences sprefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (sprefs != null && sprefs.contains(STATUS_KEY)) {
			final String statusStr = sprefs.getString(STATUS_KEY, ErrorStatus.UNKNOWN.name());
			result = ErrorStatus.valueOf(statusStr);
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Obtained before any intent is handled, since every broadcast method uses it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Stops background work that would otherwise keep going after the service is gone.
	 */
	@Override
	public void onDestroy() {
		// Unless the playlist is being saved, cancel a loader that still has work underway.
		if (status != ErrorStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel background expansion if underway
		if (expander != null && expander.isRunning()) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * Requests run one at a time in arrival order, so a LOAD queued before an EXPAND has stored
	 * loadedPlaylist by the time the expansion reads it.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		
		/* LOAD
		 * 
		 * Loads the playlist from the given file and keeps it in loadedPlaylist.
		 */
		if (ACTION_LOAD.equals(action)) {
			setStatus(ErrorStatus.LOADING);
			
			final String userFileName = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, a load accepts only files at most one day old.
			final long maxAgeMillis = intent.getLongExtra(EXTRA_FILENAME_MAX_AGE_MILLISECS, ONE_DAY_IN_MILLIS);
			if (userFileName == null || "".equals(userFileName)) {
				setStatus(ErrorStatus.ERROR_LOADING);
				broadcastError(userFileName, null);
				return;
			}
			
			final Playlist playlist = loadPlaylist(userFileName, maxAgeMillis);
			// Checks the flag set by onStartCommand as well as the loader's own state, since a
			// cancel can reach either while the load runs.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(ErrorStatus.CANCELLED_LOADING);
				broadcastError(userFileName, null);
				return;
			}
			
			if (playlist != null) {
				if (playlist != null) {
					final Intent loadedIntent = new Intent();
					loadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = playlist;
					loadedIntent.putExtra(EXTRA_FILENAME, userFileName);
					loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(loadedIntent);
				}
			} else {
				// A stale, missing or unreadable file ends here; EXTRA_STATUS tells receivers
				// which of these happened.
				final Intent notLoadedIntent = new Intent();
				notLoadedIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				notLoadedIntent.putExtra(EXTRA_FILENAME, userFileName);
				broadcastManager.sendBroadcast(notLoadedIntent);
			}
			
			/* EXPAND
			 * 
			 * Expands the loaded playlist with the tracks from the given resource arrays
			 * and, if EXTRA_SAVE_AFTER_EXPANDING is set and EXTRA_FILENAME isn't an empty
			 * string, saves the expanded playlist.
			 * Broadcasts change events about this.
			 */
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(ErrorStatus.EXPANDING);
			
			// Expansion works on whatever the last load or expansion stored; with nothing stored
			// there is nothing to expand.
			final Playlist playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(ErrorStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			final String playlistGuid = playlist.id;
			
			// Each resource id becomes 0 when its extra is missing.
			final int fileNamesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String userFileNameWithSavePostProcessing = intent.getStringExtra(EXTRA_FILENAME);
			
			boolean saveAfterExpanding = false;
			// A null file name passes this test, so a save can still be requested and then ends in
			// savePlaylist with ERROR_SAVING.
			if (!"".equals(userFileNameWithSavePostProcessing)) {
				saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			}
			
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(ErrorStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistGuid);
				return;
			} else if (playlist != null) {
				final Resources resources = getResources();
				if (resources != null) {
					// The builder takes the loaded playlist's id, title and metadata, then gets
					// tracks from the four string arrays named by the extras, so its result
					// replaces the loaded playlist rather than adding a second one.
					expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
					if (expander != null) {
						expander.creator = playlist.creator;
						expander.info = playlist.info;
						expander.annotation = playlist.annotation;
						expander.image = playlist.image;
						expander.source = playlist.source;
						expander.shuffleMode = playlist.shuffleMode;
						expander.repeatMode = playlist.repeatMode;
						expander.ownerClassName = playlist.ownerClassName;
						expandedPlaylist = expander.addTracks(resources.getStringArray(fileNamesResId), resources.getStringArray(titlesResId), resources.getStringArray(descsResId), resources.getStringArray(trackTypesResId)).build();
					}
				}
			}
			
			// onStartCommand may cancel the builder while addTracks runs; a cancelled build is
			// reported instead of being stored.
			if (expander != null && expander.isCancelled()) {
				setStatus(ErrorStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistGuid);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(ErrorStatus.EXPANDED);
				// Passes the expanded playlist; loadedPlaylist is replaced just below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					final Intent intent2 = new Intent();
					intent2.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
					intent2.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(intent2);
				}
				// The save runs only after the expanded playlist has become loadedPlaylist and
				// been broadcast.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, userFileNameWithSavePostProcessing);
				}
			} else {
				setStatus(ErrorStatus.ERROR_EXPANDING);
				broadcastError(null, playlistGuid);
			}
			
			/* SAVE
			 * 
			 * Saves the loaded playlist with the given file name.
			 */
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again and itself handles a null playlist or file name.
			setStatus(ErrorStatus.SAVING);
			savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			
		} else if (ACTION_CANCEL.equals(action)) {
			// Is a no-op under this implementation, the real work is in onStartCommand.
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, before it waits in the worker queue, so a
	 * CANCEL takes effect while an earlier request is still running: it raises the flag, cancels
	 * the current loader and builder, and stops the service. The intent still goes to the
	 * superclass and is queued for onHandleIntent, where CANCEL does nothing.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
