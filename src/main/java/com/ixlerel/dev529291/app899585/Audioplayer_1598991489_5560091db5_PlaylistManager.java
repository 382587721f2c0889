/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent picks a path by action: load
 * reads a file through a PlaylistLoader and checks its age, expand rebuilds the current playlist
 * with tracks from four string-array resources through a PlaylistBuilder and can save it
 * afterwards, and save writes the current playlist. The static currentPlaylist links these paths,
 * so expand and save need an earlier successful load or a setCurrentPlaylist call. Each step
 * records an ErrorStatus both in a field and in shared preferences, and static helpers read the
 * stored value so other components can check progress without an instance. Cancel is handled in
 * onStartCommand on the main thread, setting flags that the worker checks between steps.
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

public class Audioplayer_1598991489_5560091db5_PlaylistManager extends IntentService {
    /**
     * Action and broadcast names are built from this prefix, and getActionPrefix returns it so
     * receivers can match them.
     */
    private static final String PREFIX = "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5" + ".PlaylistManager.";
    private static final String BROADCAST_PREFIX = PREFIX + "broadcast.";
    private LocalBroadcastManager broadcastManager;
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    /**
     * Volatile because onStartCommand and onDestroy change its state from the main thread while
     * the worker uses it; each load and each save replaces it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Shared by every instance of the service; set by a successful load or expand and by
     * setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;
    /**
     * Set only by a cancel intent in onStartCommand; nothing in this class clears it again.
     */
    private volatile boolean cancelled;
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    // Extras use a shorter prefix than actions and broadcasts.
    private static final String EXTRA_PREFIX = "com.ixlerel.dev529291.app899585.PlaylistManager.extra.";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String PREFS_NAME = "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";
    /**
     * In-memory copy of the last status; setStatus keeps it in step with preferences, and the
     * broadcasts read it for EXTRA_STATUS.
     */
    private volatile ErrorStatus status;

    public Audioplayer_1598991489_5560091db5_PlaylistManager() {
        super("Audioplayer_1598991489_5560091db5_PlaylistManager");

        // Nothing is written to preferences until the first setStatus call.
        this.status = ErrorStatus.UNKNOWN;
    }

    /**
     * Max age 0 turns off the staleness check in loadPlaylist, which needs a positive limit,
     * whereas a load intent with no age extra falls back to one day.
     */
    static Intent buildLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598991489_5560091db5_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, the file is missing, or on I/O
     * error. The status is set for all but a cancel.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistLoader();
        if (this.loader == null) {
            return playlist;
        }
        ErrorStatus errorStatus;
        try {
            // The time is taken before the load, so the file's age is measured from when the load
            // began.
            final long now = System.currentTimeMillis();
            this.loader.load(this, fileName);
            if (this.loader.isCancelled() || this.loader.hasFailed()) {
                if (this.loader.hasFailed()) {
                    this.setStatus(ErrorStatus.ERROR_LOADING);
                }
                return playlist;
            }
            final long age = now - this.loader.timestampMillis;
            // Example: with a limit of 86400000 and a file stamped 90000000 ms before now, age
            // exceeds the limit and the result is STALE; a stamp later than now gives a negative
            // age, which is also STALE.
            if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                this.setStatus(ErrorStatus.STALE);
                return playlist;
            }
            // currentPlaylist is not set here; the load branch of onHandleIntent does that after
            // the cancel check.
            playlist = this.loader.toPlaylist(this);
            this.setStatus(ErrorStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
            return playlist;
        } catch (FileNotFoundException ex) {
            errorStatus = ErrorStatus.NOT_FOUND;
        } catch (IOException ex) {
            ex.printStackTrace();
            errorStatus = ErrorStatus.ERROR_LOADING;
        }
        // Reached only from the catch branches.
        this.setStatus(errorStatus);
        return playlist;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        Audioplayer_1598991489_5560091db5_PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist == null || fileName == null || "".equals(fileName)) {
            this.setStatus(ErrorStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
            return;
        }
        // onDestroy reads this status and leaves the save loader running instead of cancelling it.
        this.setStatus(ErrorStatus.SAVING);
        // Replaces any loader left from a load, so a later cancel targets this save.
        this.loader = new Playlist.PlaylistLoader(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.save(this, fileName);
            this.setStatus(ErrorStatus.SAVED);
            this.broadcastPlaylistSaved(fileName);
        } catch (IOException ex) {
            ex.printStackTrace();
            this.setStatus(ErrorStatus.ERROR_SAVING);
            this.broadcastError(fileName, null);
        }
    }

    /**
     * The field is set before the preferences write, so a broadcast sent right after carries the
     * new status.
     */
    private void setStatus(final ErrorStatus status) {
        this.status = status;
        this.persistStatus(KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(final String key, final ErrorStatus status) {
        // commit blocks until written, so a static reader in another component sees the new value
        // once setStatus returns.
        final SharedPreferences sharedPreferences = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        final SharedPreferences.Editor edit = sharedPreferences.edit();
        if (edit == null) {
            return;
        }
        // Stored by enum name; readStatus parses it with valueOf, which throws
        // IllegalArgumentException for a name that no longer matches a constant.
        edit.putString(key, status.name());
        edit.commit();
    }

    /**
     * The status extra comes from the field, so callers set the status first; the file name and
     * playlist id extras are left out when null.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Reads the stored status, not the field, so it needs only a context.
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == ErrorStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final ErrorStatus status = readStatus(contextWrapper);
        return status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final ErrorStatus status = readStatus(contextWrapper);
        return status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent.
     */
    private static ErrorStatus readStatus(final ContextWrapper contextWrapper) {
        ErrorStatus status = ErrorStatus.UNKNOWN;
        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return status;
        }
        if (!sharedPreferences.contains(KEY_STATUS)) {
            return status;
        }
        return ErrorStatus.valueOf(sharedPreferences.getString(KEY_STATUS, ErrorStatus.UNKNOWN.name()));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast method depends on this, and onCreate always runs before any intent is
        // handled.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is loading or saving is cancelled unless the status is SAVING, so a save
        // already in progress can finish.
        if (this.status != ErrorStatus.SAVING && this.loader != null && (this.loader.isLoading() || this.loader.isSaving())) {
            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.expander != null && this.expander.isRunning()) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // Stored first so isLoadingOrExpanding reports true for the whole load.
            this.setStatus(ErrorStatus.LOADING);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // The one-day default applies only when the extra is missing.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            if (fileName == null || "".equals(fileName)) {
                this.setStatus(ErrorStatus.ERROR_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            final Playlist playlist = this.loadPlaylist(fileName, maxAgeMillis);
            // loadPlaylist returns null on cancel without setting a status, so cancellation is
            // reported here; an expander cancelled earlier in this instance also counts.
            if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                this.setStatus(ErrorStatus.CANCELLED_LOADING);
                this.broadcastError(fileName, null);
                return;
            }
            if (playlist == null) {
                final Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the status loadPlaylist left behind: STALE, NOT_FOUND or ERROR_LOADING.
                notLoadedIntent.putExtra(EXTRA_STATUS, this.status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                this.broadcastManager.sendBroadcast(notLoadedIntent);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Stored before the broadcast so a receiver that calls getCurrentPlaylist sees the
                // new playlist.
                Audioplayer_1598991489_5560091db5_PlaylistManager.currentPlaylist = playlist;
                loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                this.broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            this.setStatus(ErrorStatus.EXPANDING);
            Resources resources = null;
            // Reads the static field once, so a concurrent setCurrentPlaylist cannot change which
            // playlist is expanded.
            final Playlist currentPlaylist = Audioplayer_1598991489_5560091db5_PlaylistManager.currentPlaylist;
            if (currentPlaylist == null) {
                this.setStatus(ErrorStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }
            final String playlistId = currentPlaylist.id;
            // Each resource id defaults to 0, which is never a valid resource, so all four extras
            // must be supplied.
            final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            final String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty file name turns saving off; a null one passes this test and ends in
            // ERROR_SAVING inside savePlaylist.
            final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            Playlist playlist;
            if (this.cancelled) {
                this.setStatus(ErrorStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, currentPlaylist.id);
                return;
            }
            else if (currentPlaylist == null || (resources = this.getResources()) == null) {
                playlist = null;
            }
            else {
                // The builder takes the id and title, then copies the remaining metadata before
                // the four parallel arrays are added as tracks.
                this.expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
                if (this.expander == null) {
                    playlist = null;
                }
                else {
                    final String[] files = resources.getStringArray(filesResId);
                    final String[] titles = resources.getStringArray(titlesResId);
                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                    final String[] trackTypes = resources.getStringArray(trackTypesResId);
                    this.expander.info = currentPlaylist.info;
                    this.expander.creator = currentPlaylist.creator;
                    this.expander.image = currentPlaylist.image;
                    this.expander.annotation = currentPlaylist.annotation;
                    this.expander.source = currentPlaylist.source;
                    this.expander.shuffleMode = currentPlaylist.shuffleMode;
                    this.expander.repeatMode = currentPlaylist.repeatMode;
                    this.expander.ownerClassName = currentPlaylist.ownerClassName;
                    playlist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
                }
            }
            // Cancellation during the build is checked before the result is used; playlistId was
            // captured earlier for this report.
            if (this.expander != null && this.expander.isCancelled()) {
                this.setStatus(ErrorStatus.CANCELLED_EXPANDING);
                this.broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                // EXPANDED is stored before AudioService is told and before the expanded playlist
                // replaces the current one.
                this.setStatus(ErrorStatus.EXPANDED);
                AudioService.onPlaylistExpanded(playlist);
                if (playlist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    Audioplayer_1598991489_5560091db5_PlaylistManager.currentPlaylist = playlist;
                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    this.broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving happens after the expanded broadcast, so receivers get EXPANDED and then
                // SAVED or an error.
                if (saveAfterExpanding) {
                    this.savePlaylist(playlist, fileName);
                }
            }
            else {
                this.setStatus(ErrorStatus.ERROR_EXPANDING);
                this.broadcastError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            this.setStatus(ErrorStatus.SAVING);
            // A null current playlist makes savePlaylist report ERROR_SAVING.
            this.savePlaylist(Audioplayer_1598991489_5560091db5_PlaylistManager.currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
        }
        else {
            // A cancel intent that reaches the worker does nothing; onStartCommand has already
            // acted on it.
            ACTION_CANCEL.equals(action);
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so cancel takes effect while the
        // worker is still busy.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            // The cancel intent is still passed to super below and is handled later as a no-op.
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
