/*
 * Runs playlist work on a background worker thread: loading a stored playlist by file name,
 * expanding the current playlist with tracks taken from string-array resources, and saving it.
 * Requests arrive as intents using the ACTION_ constants, and onHandleIntent handles them one at a
 * time, reporting each outcome as a local broadcast that carries the file name, playlist id or
 * status name. A load or expand leaves its result in the static loadedPlaylist, which a later
 * expand or save reads, so those two need a prior load or setLoadedPlaylist call. Each status
 * change is also written to a private preferences file so the static isLoading, isExpanding and
 * isSaving checks can read it from another component. A cancel intent is caught in onStartCommand
 * on the main thread, where it flags the running loader or builder.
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

public class Audioplayer_1598991209_515686932e_PlaylistManager extends IntentService {

    /**
     * NAME prefixes the actions and broadcasts and names the preferences file, while extras use
     * the separate EXTRA_PREFIX, so senders and receivers must use these constants rather than
     * rebuild the strings.
     */
    static final String NAME = "com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager";
    private static final String ACTION_PREFIX = NAME + '.';
    static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    static final String EXTRA_PREFIX = "com.ixlerel.dev529291.app899585.PlaylistManager.";
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RESOURCE_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RESOURCE_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RESOURCE_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    static final String PREF_STATUS = "STATUS";
    private static final String PREFS_FILE = NAME;
    /**
     * Volatile because onStartCommand sets it on the main thread while onHandleIntent reads it on
     * the worker thread; nothing in this class sets it back to false, so it stays set for the life
     * of this service instance.
     */
    private volatile boolean cancelled;
    private volatile ErrorStatus status = ErrorStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Static, so the playlist outlives any one service instance and is shared by every request; it
     * is replaced only after a successful load or expand, or through setLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    public Audioplayer_1598991209_515686932e_PlaylistManager() {
        super("Audioplayer_1598991209_515686932e_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age; an intent without
     * this extra gets the one-day default instead.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1598991209_515686932e_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    public static String getActionPrefix() { return ACTION_PREFIX; }
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    static void setLoadedPlaylist(final Playlist playlist) {
        loadedPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any onHandleIntent call, so the broadcast helpers below can use
        // broadcaster without a null check.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is only marked cancelled when no save is under way, so a save in progress is
        // left to finish as the service is destroyed.
        if (status != ErrorStatus.SAVING && loadTask != null && (loadTask.isLoading() || loadTask.isSaving()))
            loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expandTask != null && expandTask.isRunning())
            expandTask.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent == null)
            return;

        final String action = intent.getAction();
        String fileName;

        if (ACTION_LOAD.equals(action)) {
            setStatus(ErrorStatus.LOADING);

            fileName = intent.getStringExtra(EXTRA_FILENAME);
            // defaults to one day
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
            final Playlist playlist;

            // A null or empty name skips loading entirely; for a null name the error broadcast
            // carries no file name extra.
            if (fileName == null || "".equals(fileName)) {
                setStatus(ErrorStatus.ERROR_LOADING);
                broadcastError(fileName, null);
            } else {
                playlist = loadPlaylist(fileName, maxAgeMillis);

                // Cancellation is checked after loading returns and wins over the result, so even
                // a successfully loaded playlist is dropped and loadedPlaylist keeps its old
                // value.
                if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                    setStatus(ErrorStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                } else if (playlist != null) {
                    final String playlistId = playlist.id;
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Stored before the broadcast goes out so a receiver calling getLoadedPlaylist
                    // already sees the new playlist.
                    loadedPlaylist = playlist;

                    localIntent.putExtra(EXTRA_FILENAME, fileName);
                    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

                    broadcaster.sendBroadcast(localIntent);
                } else {
                    // Broadcasts the Intent to receivers in this app.
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, which lets receivers tell an outdated file from a missing
                    // one.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcaster.sendBroadcast(localIntent);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            Playlist playlist;
            final Playlist currentPlaylist;
            final String playlistId;

            setStatus(ErrorStatus.EXPANDING);

            // The shared static is read once into a local so the whole expansion works on one
            // playlist even if loadedPlaylist is replaced meanwhile.
            if ((currentPlaylist = loadedPlaylist) != null) {
                playlistId = currentPlaylist.id;

                // Each of the four ids must name a string-array resource; getStringArray throws
                // Resources.NotFoundException for one that doesn't, including the default 0.
                final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);

                fileName = intent.getStringExtra(EXTRA_FILENAME);
                // For example, file name "a" with the flag true gives a save; an empty name never
                // saves, while a null name passes here but is then rejected by savePlaylist with
                // ERROR_SAVING.
                final boolean shouldSave = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                // Returning here leaves status at CANCELLED_EXPANDING without building anything.
                if (cancelled) {
                    setStatus(ErrorStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylist.id);
                    return;
                } else {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The builder starts from the current id and title, and the metadata
                        // fields below are copied across so the expanded playlist keeps them; the
                        // track arrays then go to addTracks.
                        expandTask = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);

                        if (expandTask != null) {
                            final String[] playlistFiles = resources.getStringArray(filesResourceId);
                            final String[] playlistTitles = resources.getStringArray(titlesResourceId);
                            final String[] playlistDescriptions = resources.getStringArray(descriptionsResourceId);
                            final String[] playlistTrackTypes = resources.getStringArray(trackTypesResourceId);

                            expandTask.creator = currentPlaylist.creator;
                            expandTask.source = currentPlaylist.source;
                            expandTask.annotation = currentPlaylist.annotation;
                            expandTask.info = currentPlaylist.info;
                            expandTask.shuffleMode = currentPlaylist.shuffleMode;
                            expandTask.repeatMode = currentPlaylist.repeatMode;
                            expandTask.ownerClassName = currentPlaylist.ownerClassName;

                            playlist = expandTask.addTracks(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes).build();
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }
                }

                // The builder may be cancelled from onStartCommand or onDestroy while build runs,
                // so this check comes before the result is used.
                if (expandTask != null && expandTask.isCancelled()) {
                    setStatus(ErrorStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(ErrorStatus.EXPANDED);

                    // This receives the expanded playlist; loadedPlaylist is swapped for it below.
                    AudioService.onPlaylistExpanded(playlist);

                    if (playlist != null) {
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        loadedPlaylist = playlist;

                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                        broadcaster.sendBroadcast(localIntent);
                    }

                    // The save runs within the same request after the expanded broadcast, so
                    // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (shouldSave)
                        savePlaylist(playlist, fileName);
                } else {
                    setStatus(ErrorStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);

                }
            } else {
                // With no loaded playlist there is nothing to expand, and the error broadcast
                // carries neither a file name nor a playlist id.
                setStatus(ErrorStatus.ERROR_EXPANDING);

                broadcastError(null, null);
            }
        } else if (ACTION_SAVE.equals(action)) {
            setStatus(ErrorStatus.SAVING);

            fileName = intent.getStringExtra(EXTRA_FILENAME);

            // If no playlist has been loaded yet, savePlaylist gets null and reports ERROR_SAVING.
            savePlaylist(loadedPlaylist, fileName);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancelling is handled in onStartCommand
        }
    }

    /**
     * Returns the playlist only when loading neither failed nor was cancelled and the stored
     * timestamp is within maxAgeMillis; otherwise it returns null with status explaining why.
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can cancel it
        // while load is still running.
        loadTask = new Playlist.PlaylistLoader();

        if (loadTask != null) {
            try {
                // The time is taken before loading, so the age is measured from when the request
                // started rather than from after a slow read.
                final long timeMillis = System.currentTimeMillis();

                loadTask.load(this, fileName);

                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    final long currentAgeMillis = timeMillis - loadTask.timestampMillis;

                    // && binds tighter than ||, so this reads maxAge <= 0 or 0 <= age <= maxAge;
                    // with a one-day limit a file saved two hours earlier (age 7200000) passes,
                    // while a timestamp later than timeMillis gives a negative age and counts as
                    // stale.
                    if (maxAgeMillis <= 0 || currentAgeMillis >= 0 && currentAgeMillis <= maxAgeMillis) {
                        playlist = loadTask.toPlaylist(this);

                        setStatus(ErrorStatus.FRESH);

                        // The service takes a fresh load only for a playlist it holds or waits for.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(ErrorStatus.STALE);

                        playlist = null;
                    }
                } else if (loadTask.hasFailed()) {
                    setStatus(ErrorStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e) {
                setStatus(ErrorStatus.NOT_FOUND);
                playlist = null;
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(ErrorStatus.ERROR_LOADING);
                playlist = null;
            }
        }

        return playlist;
    }

    /**
     * Success returns early after broadcasting; a null playlist, a null or empty name, or an
     * IOException all fall through to ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(ErrorStatus.SAVING);

            // The loader wrapping the playlist replaces loadTask so the cancel paths can reach the
            // save, and status is already SAVING, which onDestroy checks before cancelling.
            loadTask = new Playlist.PlaylistLoader(playlist);

            if (loadTask == null)
                return;

            try {
                loadTask.save(this, fileName);

                setStatus(ErrorStatus.SAVED);

                broadcastPlaylistSaved(fileName);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(ErrorStatus.ERROR_SAVING);

        broadcastError(fileName, null);
    }

    /**
     * The field update serves this instance's own broadcasts, and the preference write serves the
     * static status checks used by other components.
     */
    private void setStatus(final ErrorStatus status) {
        this.status = status;
        saveStatus(PREF_STATUS, status);
    }

    private void broadcastError(final String fileName, final String playlistId) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name explains the error, and receivers can turn it back into an ErrorStatus
        // with valueOf.
        localIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null)
            localIntent.putExtra(EXTRA_FILENAME, fileName);

        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra(EXTRA_FILENAME, fileName);

        broadcaster.sendBroadcast(localIntent);
    }

    private void saveStatus(final String key, final ErrorStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor;

        if (prefs != null && (editor = prefs.edit()) != null) {
            editor.putString(key, status.name());
            // commit writes synchronously, so a readStatus call from another component right after
            // setStatus sees the new value; this runs on the worker thread or from
            // onStartCommand-free paths only.
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN when no status has ever been stored, otherwise the enum named by the stored
     * string.
     */
    private static ErrorStatus readStatus(ContextWrapper service) {
        ErrorStatus status = ErrorStatus.UNKNOWN;
        final SharedPreferences prefs = service.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS))
            status = ErrorStatus.valueOf(prefs.getString(PREF_STATUS, ErrorStatus.UNKNOWN.name()));

        return status;
    }

    /**
     * EXPANDING also counts as loading, since an expand is still producing the playlist that
     * callers will use.
     */
    static boolean isLoading(ContextWrapper service) {
        final ErrorStatus status = readStatus(service);

        return status == ErrorStatus.LOADING || status == ErrorStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper service) {
        final ErrorStatus status = readStatus(service);

        return status == ErrorStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper service) {
        final ErrorStatus status = readStatus(service);

        // EXPANDING counts as saving too, because an expand request can end in a save of the
        // result.
        return status == ErrorStatus.SAVING || status == ErrorStatus.EXPANDING;
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches
        // a task already running on the worker thread instead of waiting behind it; the cancel
        // intent is still passed on and later ignored by onHandleIntent.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loadTask != null)
                loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            if (expandTask != null)
                expandTask.cancel();

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
