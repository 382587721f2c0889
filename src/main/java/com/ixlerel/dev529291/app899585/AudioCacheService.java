/*
 * Keeps an Android service-side map from audio URLs to locally cached files, and drives separate
 * download, load, save and update services through intents whose outcomes come back as local
 * broadcasts. Commands arrive through onStartCommand or through direct calls on the bound service,
 * and every status change in the current map stamps lastChangeTime and is rebroadcast. A static
 * registry keyed by cache filename holds maps: maps are registered there before a save starts, and
 * a load for the current file takes its map from there. Downloads in flight are tracked by
 * activeCount and the pending URL set. The foreground notification stays up until the last
 * download finishes, and unsaved changes are then written.
 */
package com.ixlerel.dev529291.app899585;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Passed to every AudioCacheMap this service builds and exposed through getDefaultMapSize, so
     * all maps made here share one threshold.
     */
    private final static int DEFAULT_THRESHOLD_KILOBYTES = 1024;

    /**
     * Static, so every service instance in the process shares it. It stays null until the first
     * putCacheMap with a non-empty name. Entries are removed by passing a null map, because
     * ConcurrentHashMap rejects null values.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    static int getDefaultMapSize() {
        return DEFAULT_THRESHOLD_KILOBYTES;
    }

    /**
     * Wall-clock milliseconds compared by hasUnsavedChanges. lastSavedTime only moves, to
     * saveStartTime, when the saver reports SAVED for the file named in savingFilename.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    private long saveStartTime;

    /**
     * Empty means the current map is tied to no file. startSave skips empty names, and selectCache
     * then merges into the chosen file instead of saving first.
     */
    private String currentFilename = "";
    /**
     * A non-empty value is loaded once the running save ends, whether saved, cancelled or failed.
     * It is cleared when loadCache or a LOADED broadcast covers that name.
     */
    private String pendingFilename = "";

    private AudioCacheMap currentMap;

    /**
     * Holds the name whose load is running, so loadCache will not start a second loader for it.
     * Reset to empty on loader LOADED, CANCELLED, FILE_NOT_FOUND and ERROR for that name.
     */
    private String loadingFilename;
    /**
     * Holds the name whose save is running. Saver broadcasts for any other name are ignored, and
     * startSave will not start a second save for the same name.
     */
    private String savingFilename;

    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs handed to the downloader or reported as downloading. Null whenever it is empty, so it
     * is created on first add and dropped again by removePending.
     */
    private Set<String> pendingUrls;
    /**
     * Raised once for each download call that gets past the pending check, and lowered by
     * finishOne. It is clamped at zero, so an extra finishOne cannot drive it negative.
     */
    private int activeCount;

    private AudioCacheApi.StatusListener statusListener;
    /**
     * deleteListener must be set before the first AudioCacheMap is built, because the map receives
     * it at construction. The status listener is only attached in onCreate, after
     * localBroadcastManager exists, since the listener broadcasts through it.
     */
    public AudioCacheService() {

        this.deleteListener = new AudioCacheMap.FileDeleteListener() {
            @Override
            public final void onFileDeleted(String from, String to, boolean success) {
                if (success) {
                    sendDeleted(from, to);
                } else {
                    sendError(from, getString(R.string.unable_to_delete_file, to));
                }
            }
        };

        this.currentMap = new AudioCacheMap(DEFAULT_THRESHOLD_KILOBYTES, this.deleteListener);
        this.mapStatusListener = new AudioCacheApi.StatusListener() {
            @Override
            public final void onStatusChanged(String filename, CacheItem.CacheStatus status) {
                // Stamping the change time here is what lets hasUnsavedChanges, and so
                // saveIfChanged and ONLY_IF_CHANGED saves, see edits made through the map.
                lastChangeTime = System.currentTimeMillis();
                Intent statusIntent = new Intent();
                statusIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.STATUS_CHANGE");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.ixlerel.dev529291.app899585.extra.STATUS", status.name());
                statusIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILE", filename);
                localBroadcastManager.sendBroadcast(statusIntent);
                // The bound client's listener, if any, is called after the local broadcast for the
                // same change.
                if (statusListener != null) {
                    statusListener.onStatusChanged(filename, status);
                }
            }
        };
    }

    /**
     * These setters write to the current map and silently do nothing once onDestroy has set
     * currentMap to null.
     */
    public final void setTrackNumber(String url, int trackNumber) {
        if (currentMap != null) {
            currentMap.setTrackNumber(url, trackNumber);
        }
    }

    public final void setTrackNumberAndStatus(String url, int trackNumber, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setTrackNumberAndStatus(url, trackNumber, status);
        }
    }

    public final void setStatus(String url, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setStatus(url, status);
        }
    }

    public final void setCached(String url, boolean cached) {
        if (currentMap != null) {
            currentMap.setCached(url, cached);
        }
    }

    /**
     * Null or empty names are ignored. A null map removes the entry. Example: putCacheMap("a", m)
     * registers m; putCacheMap("a", null) then unregisters it.
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename != null && cacheFilename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(cacheFilename, map);
                } else {
                    cacheMaps.remove(cacheFilename);
                }
            }
        }
    }

    private AudioCacheApi.StatusListener mapStatusListener;
    private AudioCacheMap.FileDeleteListener deleteListener;

    /**
     * Returns null for a null or empty name, before any map was registered, or when the name has
     * no entry.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        AudioCacheMap cacheMap = null;
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null) {
            cacheMap = cacheMaps.get(cacheFilename);
        }
        return cacheMap;
    }

    public final String getCacheDirectory() {
        return currentMap != null ? currentMap.getCacheDirectory() : "";
    }

    /**
     * Same as download with no overwrite, no autoplay and no autoplay intent. A URL already
     * pending returns true without starting anything.
     */
    public final boolean queueDownload(String uri) {
        return this.download(uri, false, false, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. The id must match the one getNotificationBuilder
        // uses, or the notification has no channel there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final String CHANNEL_ID = "audio_cache";
            final CharSequence CHANNEL_NAME = getString(R.string.audio_manager_notification_channel);
            final int CHANNEL_IMPORTANCE = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, CHANNEL_IMPORTANCE);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the EMPTY sentinel before the status listener is attached. Any
        // map the constructor built is kept.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(DEFAULT_THRESHOLD_KILOBYTES, this.deleteListener);
        }
        this.currentMap.statusListener = this.mapStatusListener;

        // Each receiver is created and registered only while its field is null; onDestroy
        // unregisters it and nulls the field again.
        if (this.downloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.DOWNLOADING");
            downloadFilter.addAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.downloaderReceiver, downloadFilter);
            }
        }

        if (this.saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                localBroadcastManager.registerReceiver(this.saverReceiver, saverFilter);
                // Empty marks that no save is running, so the first startSave for any name is
                // accepted.
                this.savingFilename = "";
            }
        }

        if (this.loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                localBroadcastManager.registerReceiver(this.loaderReceiver, loaderFilter);
                // Empty marks that no load is running, so the first loadCache for any name is
                // accepted.
                this.loadingFilename = "";
            }
        }

        if (this.updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                localBroadcastManager.registerReceiver(this.updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance, giving the client direct calls
        // into the public methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again, rather than
        // onBind.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before saveIfChanged runs. A save started here still gets its
        // map through the registry, but its SAVED broadcast is no longer received by this
        // instance.
        if (this.downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }
        if (this.saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFilename = "";
        }
        if (this.loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFilename = "";
        }
        if (this.updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }
        this.saveIfChanged();
        // The map can outlive the service in the static registry, so its listeners are cleared to
        // stop it calling back into this instance.
        if (this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.deleteListener = null;
        }
        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM are accepted but do nothing. START_NOT_STICKY means the system will
        // not recreate the service just to redeliver a command.
        String action = intent.getAction();
        if (action.equals("com.ixlerel.dev529291.app899585.AudioCache.action.START")) {
        } else if (action.equals("com.ixlerel.dev529291.app899585.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
            // A missing or empty FILENAME extra falls back to the current file. If both are empty,
            // saveCache ignores the request.
            if ((cacheFilename == null || cacheFilename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                cacheFilename = this.currentFilename;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED the save is skipped unless a change was stamped after the last
            // completed save started.
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveCache(cacheFilename);
            }
        } else if (action.equals("com.ixlerel.dev529291.app899585.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
            // The same fallback applies for loads. A null name with no current file reaches
            // loadCache, which ignores it.
            if ((cacheFilename == null || cacheFilename.length() == 0) && this.currentFilename != null && this.currentFilename.length() > 0) {
                cacheFilename = this.currentFilename;
            }
            // Another file becomes the current one, so its loaded map is taken rather than dropped.
            if (cacheFilename != null && !cacheFilename.equals(this.currentFilename)) {
                this.selectCache(cacheFilename);
            } else {
                this.loadCache(cacheFilename);
            }
        } else if (action.equals("com.ixlerel.dev529291.app899585.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD")) {
            // Only FROM_URI is required. The booleans default to false and the autoplay
            // PendingIntent may be absent.
            String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT");
            this.download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.ixlerel.dev529291.app899585.AudioCache.action.DELETE")) {
            // delete ignores URIs that are null, empty or not cached, and also does nothing unless
            // NetworkUtils reports the network available.
            String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
            this.delete(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load stamps
     * lastChangeTime. A completed save then stamps lastSavedTime with the time the save started.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    private void saveIfChanged() {
        // Changes made while a save is running still count as unsaved after it completes, so a
        // later call starts another save. startSave skips the call if that same file is still
        // being saved.
        if (hasUnsavedChanges()) {
            long now = System.currentTimeMillis();
            startSave(this.currentFilename, this.currentMap);
        }
    }

    // Generate or re-use NotificationCompat Builder
    private NotificationCompat.Builder getNotificationBuilder() {
        // One builder is reused for every notification. Text and progress set for one download
        // stay on it until a later call overwrites them.
        if (notificationBuilder == null) {
            final String CHANNEL_ID = "audio_cache";
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * startForeground with the same id replaces the shown notification, so many downloads share a
     * single one while each adds to the count.
     */
    private void startForegroundNotification(Notification notification) {
        activeCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Example: two downloads raise the count to 2. The first finishOne leaves 1 and changes
     * nothing. The second reaches 0, starts a save if changes are unsaved, and removes the
     * notification.
     */
    private void finishOne() {
        activeCount--;
        if (activeCount <= 0) {
            activeCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    /**
     * Because ArraySet is a set, adding the same URL twice keeps one entry.
     */
    private void addPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new ArraySet<>();
        }
        pendingUrls.add(url);
    }

    /**
     * Removing the last URL drops the set back to null.
     */
    private void removePending(String url) {
        if (pendingUrls != null) {
            pendingUrls.remove(url);
            if (pendingUrls.isEmpty()) {
                pendingUrls = null;
            }
        }
    }

    final boolean isPending(String uri) {
        // A null URI is never pending.
        return pendingUrls != null && uri != null && pendingUrls.contains(uri);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A repeat request for a URL already in flight reports success without raising activeCount
        // a second time.
        if (isPending(fromUri)) {
            return true;
        }
        // The count is raised before any check. Every path that does not hand the URL to the
        // downloader calls finishOne, so the count only stays raised while a download is in
        // flight.
        this.startForegroundNotification(getNotificationBuilder().setContentText("").build());
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite) {
                // A cache hit counts only if the file still exists on disk. Otherwise the URL is
                // fetched again into a newly created path.
                if (this.currentMap.isCached(fromUri)) {
                    String toPath = this.currentMap.getPath(fromUri);
                    File file = new File(toPath);
                    if (file.exists()) {
                        this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                        this.sendAlreadyInCache(fromUri, toPath);
                        finishOne();
                        return true;
                    }
                }
            }
            // Without a network, or with no map or an empty URI, control falls through to
            // finishOne and the call returns false.
            if (NetworkUtils.isAvailable()) {
                this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                String cacheDir = this.currentMap.getCacheDirectory();
                File cacheDirFile = new File(cacheDir);
                // The cache directory is created before the path inside it is chosen and passed to
                // the downloader.
                cacheDirFile.mkdirs();
                String absolutePath = this.currentMap.createPath(fromUri);
                // The new path is stored in the map first, and TO_PATH is read back from the map,
                // so the map and the downloader agree on the target.
                this.currentMap.setPath(fromUri, absolutePath);
                Intent dl = new Intent(this, FileDownloader.class);
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", this.currentMap.getPath(fromUri));
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.ACCEPT_HEADER", "audio/*");
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver reads this extra from the downloader's broadcasts to tell
                // whether they belong to the map that is current at that time.
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.AUDIO_CACHE_FILENAME", this.currentFilename);
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    dl.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides the cache-hit check above; the downloader is
                // always sent false here.
                dl.putExtra("com.ixlerel.dev529291.app899585.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                dl.putStringArrayListExtra("com.ixlerel.dev529291.app899585.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                this.startService(dl);
                // Marking the URL pending lets later duplicate requests return early and lets the
                // outcome receivers know that this service counted it.
                this.addPending(fromUri);
                return true;
            }
        }
        finishOne();
        return false;
    }

    public final boolean delete(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isAvailable()
                && this.currentMap.isCached(fromUri)) {
            // Returns true once the URL is cached, even when the stored path is empty and nothing
            // is done.
            final String path = this.currentMap.getPath(fromUri);
            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // Deletion runs in a background task. Map state is updated and DELETED or
                    // ERROR is broadcast only when the task reports back.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                            if (success) {
                                currentMap.setCached(fromUri, false);
                                currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                sendDeleted(fromUri, path);
                            } else {
                                sendError(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                } else {
                    // A file already gone from disk is just marked uncached and READY, with no
                    // broadcast.
                    this.currentMap.setCached(fromUri, false);
                    this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Example: "/a/b/song.mp3" gives "song.mp3". A backslash is only looked for when there is no
     * '/', so "C:\x\y.ogg" gives "y.ogg". A path with neither separator is returned whole, and
     * null gives "".
     */
    private static String fileNameOf(String path) {
        String fileName = "";
        if (path != null) {
            int pos = path.lastIndexOf('/');
            if (pos < 0) {
                pos = path.lastIndexOf('\\');
            }
            if (pos >= 0) {
                fileName = path.substring(pos + 1);
            } else {
                fileName = path;
            }
        }
        return fileName;
    }

    /**
     * A broadcast is applied to the current map when it carries the current filename, or when the
     * current map already holds that URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.AUDIO_CACHE_FILENAME");
            boolean currentMapIsActive = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentMapIsActive || currentMap.containsItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH");
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // A download that another caller started is also recorded as pending here, so
                    // its later outcome is matched by isPending.
                    addPending(fromUri);
                    sendDownloading(fromUri, toPath);
                }
            }

            if ("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (currentMapIsActive || currentMap.containsItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH");
                        // The file is marked cached before the status becomes DOWNLOADED, so
                        // listeners that see the new status also see it cached.
                        currentMap.setCached(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                }
                            }
                        }
                        // Pending state is read before it is removed, because finishOne must run
                        // only for downloads this service counted.
                        boolean inQueue = isPending(fromUri);
                        removePending(fromUri);
                        sendDownloaded(fromUri, toPath);
                        if (currentMapIsActive || inQueue) {
                            finishOne();
                        }
                    }
                    // A download for another cache file is handed to the updater for that file,
                    // even when the current map also held the URL.
                    if (!currentMapIsActive) {
                        String toPath = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH");
                        startUpdater(cacheFilename, fromUri, toPath, intent);
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentMapIsActive || currentMap.containsItem(fromUri))) {
                    // Sizes are cast to int for the notification. Example: 3,000,000 of 6,000,000
                    // bytes shows a half-full bar with the file's name as text.
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev529291.app899585.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev529291.app899585.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH");
                    String fileName = "";
                    if (toPath != null) {
                        fileName = fileNameOf(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(fileName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the foreground notification's id updates that one notification
                    // in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentMapIsActive || currentMap.containsItem(fromUri))) {
                    // Read before removal for the same reason as in the DOWNLOADED branch. The
                    // status is set even when the URL was not counted here.
                    boolean inQueue = isPending(fromUri);
                    // Set Status even if not current
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (currentMapIsActive || inQueue) {
                        removePending(fromUri);
                        finishOne();
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (currentMapIsActive || currentMap.containsItem(fromUri))) {
                    currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // A non-empty message is broadcast through the single-argument sendError,
                        // which puts it in the FILE extra; otherwise an ERROR with an empty FILE
                        // is sent.
                        sendError(errorMessage);
                    } else {
                        sendError();
                    }
                    boolean inQueue = isPending(fromUri);
                    if (currentMapIsActive || inQueue) {
                        removePending(fromUri);
                        finishOne();
                    }
                }
            }
        }
    }

    private void startUpdater(String cacheFilename, String fromUri, String toPath, Intent intent) {
        // Nothing is started unless the cache filename, URI and path are all non-empty.
        if (cacheFilename != null && !cacheFilename.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("com.ixlerel.dev529291.app899585.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // The downloader's extras, including AUTOPLAY and AUTOPLAY_INTENT, are copied
                // first, and the updater's own keys are then set over them.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("com.ixlerel.dev529291.app899585.extra.AUDIO_CACHE_FILENAME", cacheFilename);
            updaterIntent.putExtra("com.ixlerel.dev529291.app899585.extra.KEY", fromUri);
            updaterIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PATH", toPath);
            ContextCompat.startForegroundService(this, updaterIntent);
        }
    }

    /**
     * Handles results of recording a download into a cache file that is not current. It fires the
     * autoplay intent, rebroadcasts DOWNLOADED, and lowers the count only for URLs still pending
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    String toPath = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                            }
                        }
                    }
                    boolean inQueue = isPending(cacheKey);
                    if (inQueue) {
                        removePending(cacheKey);
                        sendDownloaded(cacheKey, toPath);
                        finishOne();
                    } else {
                        sendDownloaded(cacheKey, toPath);
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean inQueue = isPending(cacheKey);
                    if (inQueue) {
                        removePending(cacheKey);
                        finishOne();
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String cacheKey = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.KEY");
                if (cacheKey != null && cacheKey.length() > 0) {
                    boolean inQueue = isPending(cacheKey);
                    if (inQueue) {
                        removePending(cacheKey);
                        finishOne();
                    }
                }
            }
        }
    }

    public final void requestMerge(String cacheFilename) {
        // cacheFilename must not be null. A name flagged in preferences by markNotFound, or the
        // current file, is never requested again.
        if (cacheFilename.length() > 0) {
            boolean skip = false;
            if (cacheFilename.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null) {
                    String sharedKey = "notfound_" + cacheFilename;
                    skip = prefs.getBoolean(sharedKey, false);
                }
            }
            if (!skip && !cacheFilename.equals(this.currentFilename)) {
                Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
                loaderIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", cacheFilename);
                // MERGE_AND_DELETE makes the loader's broadcasts take the merge paths in
                // AudioCacheLoaderReceiver instead of a plain load.
                loaderIntent.putExtra("com.ixlerel.dev529291.app899585.extra.MERGE_AND_DELETE", true);
                startService(loaderIntent);
            }
        }
    }

    final void loadCache(String cacheFilename) {
        // Skips null or empty names and a name whose load is already running; loadingFilename is
        // set before the loader starts.
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(this.loadingFilename)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", cacheFilename);
            this.loadingFilename = cacheFilename;
            startService(loaderIntent);
            // Reset pending filename if loading it now
            if (cacheFilename.equals(this.pendingFilename)) {
                this.pendingFilename = "";
            }
        }
    }

    /**
     * Selecting the current file does nothing. A named current map is registered and saved, then
     * replaced without merging. An unnamed current map is merged into the selected file so its
     * entries are kept. cacheFilename must not be null.
     */
    public final void selectCache(String cacheFilename) {
        if (cacheFilename.length() > 0) {
            if (this.currentMap != null) {
                if (cacheFilename.equals(this.currentFilename)) {
                    return;
                }
                if (this.currentFilename != null && this.currentFilename.length() > 0) {
                    AudioCacheService.putCacheMap(this.currentFilename, this.currentMap);
                    this.saveCache(this.currentFilename);
                } else {
                    switchCache(cacheFilename, true);
                    return;
                }
            }
            this.switchCache(cacheFilename, false);
        }
    }

    // Sets the map for the given cache filename
    private void switchCache(String cacheFilename, boolean merge) {
        // On a registry miss a fresh map is made current and registered, and a load starts. The
        // LOADED broadcast then calls back here for the current file and merges the registered
        // map.
        AudioCacheMap newMap = AudioCacheService.getCacheMap(cacheFilename);
        if (newMap == null) {
            // Doesn't already exist
            final AudioCacheMap oldMap = this.currentMap;
            this.currentMap = new AudioCacheMap(DEFAULT_THRESHOLD_KILOBYTES, this.deleteListener);
            if (merge && oldMap != null) {
                // The loaded map takes these entries in when it arrives.
                this.currentMap.mergeFrom(oldMap);
            }
            this.currentMap.statusListener = this.mapStatusListener;
            AudioCacheService.putCacheMap(cacheFilename, this.currentMap);
            this.loadCache(cacheFilename);
        } else {
            newMap.deleteListener = this.deleteListener;
            newMap.statusListener = this.mapStatusListener;
            if (merge) {
                // If current is active and not same
                if (currentMap != null && newMap != currentMap) {
                    newMap.mergeFrom(this.currentMap);
                }
            }
            this.currentMap = newMap;
        }
        // The name is switched in every path, including the one that is still waiting for the
        // loader.
        this.currentFilename = cacheFilename;
    }

    // Adopts the loaded map for the given cache filename, merged with the current one, and deletes its file
    private boolean mergeCache(String cacheFilename) {
        boolean switched = false;
        // Only a different file whose loaded map is registered can be adopted. A null return means
        // nothing changed.
        if (cacheFilename != null && cacheFilename.length() > 0 && !cacheFilename.equals(this.currentFilename)) {
            AudioCacheMap newMap = AudioCacheService.getCacheMap(cacheFilename);
            if (newMap != null) {
                if (newMap != null) {
                    newMap.deleteListener = this.deleteListener;
                    newMap.statusListener = this.mapStatusListener;
                    if (newMap != this.currentMap && this.currentMap != null) {
                        // If different from current, merge and set as current map
                        newMap.mergeFrom(this.currentMap);
                    }
                    this.currentMap = newMap;
                    // The merged map is registered under the current name. putCacheMap ignores
                    // this when the current name is empty.
                    AudioCacheService.putCacheMap(this.currentFilename, this.currentMap);
                }
                // getFileStreamPath resolves the name inside the app's private files directory.
                File file = getFileStreamPath(cacheFilename);
                String path = file.getAbsolutePath();
                if (file.exists()) {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onComplete(boolean success) {
                        }
                    });
                    task.execute(path);
                }
                // After the flag is set, requestMerge skips this name. Removing it from the
                // registry keeps later lookups from adopting it again.
                AudioCacheService.markNotFound(this, cacheFilename);
                AudioCacheService.putCacheMap(cacheFilename, null);
                switched = true;
            }
        }
        return switched;
    }

    /**
     * Writes "notfound_" plus the name into the private "AudioCacheService" preferences. apply()
     * stores it in the background, so the call does not block.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        SharedPreferences sharedPrefs;
        if (cacheFilename != null && cacheFilename.length() > 0) {
            sharedPrefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    String sharedKey = "notfound_" + cacheFilename;
                    editor.putBoolean(sharedKey, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * The ERROR broadcast carries an empty FILE extra.
     */
    final void sendError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILE", "");
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    private void sendError(String errorMessage) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILE", errorMessage);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * The second argument goes into ERROR_MESSAGE and the URI into FILE.
     */
    final void sendError(String uri, String filename) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.ixlerel.dev529291.app899585.extra.ERROR_MESSAGE", filename);
        errorIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILE", uri);
        this.localBroadcastManager.sendBroadcast(errorIntent);
    }

    final void sendDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(deletedIntent);
    }

    final void sendDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", toPath);
        this.localBroadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Used for both saver and loader cancellations; only the filename is sent.
     */
    final void sendCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(cancelledIntent);
    }

    final void sendLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", filename);
        this.localBroadcastManager.sendBroadcast(loadedIntent);
    }

    private void sendAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", uri);
        intent.putExtra("com.ixlerel.dev529291.app899585.extra.TO_PATH", path);
        this.localBroadcastManager.sendBroadcast(intent);
    }

    public final void cancelDownload(String uri) {
        // Only QUEUED or DOWNLOADING items are sent a cancel. Pending state and the count are
        // cleared by FileDownloaderReceiver when a CANCELLED broadcast arrives.
        if (currentMap != null && uri != null && uri.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getStatus(uri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev529291.app899585.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev529291.app899585.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.ixlerel.dev529291.app899585.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final CacheItem getItem(String uri) {
        // With no map, these lookups fall back to CacheItem.empty(), false or an empty string.
        return currentMap != null ? currentMap.getItem(uri) : CacheItem.empty();
    }

    public final boolean containsItem(String uri) {
        return currentMap != null ? currentMap.containsItem(uri) : false;
    }

    public final boolean isCached(String uri) {
        return currentMap != null ? currentMap.isCached(uri) : false;
    }

    public final String getPath(String uri) {
        return currentMap != null ? currentMap.getPath(uri) : "";
    }

    public final String getName(String uri) {
        return currentMap != null ? currentMap.getName(uri) : "";
    }

    /**
     * A cached file's name is taken in the cache directory; a path stays as it is.
     */
    public final String getCachedFilePath(String fileName) {
        // Example: "song.mp3" with cache directory "/c" gives "/c/song.mp3", while "/sdcard/a.mp3"
        // is returned unchanged.
        return new File(fileName).isAbsolute() ? fileName : new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Where playback of the track resumes, kept with its cache entry.
     */
    public final void setPlaybackPosition(String url, int position) {
        if (currentMap != null) {
            currentMap.setPlaybackPosition(url, position);
        }
    }

    /**
     * Only broadcasts naming the file in savingFilename are handled. Each of the three outcomes
     * frees the save slot and then loads any pending file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Changes made while the saver ran are not in the file, so they stay unsaved.
                    lastSavedTime = saveStartTime;
                    sendSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // A cancelled or failed save leaves lastSavedTime unchanged, so the changes
                    // still count as unsaved.
                    sendCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    private void startSave(String cacheFilename, AudioCacheMap map) {
        // Nothing happens for an empty name or a null map, or while a save of the same name runs.
        // Starting a save for another name replaces savingFilename, so saver broadcasts for the
        // earlier file are then ignored.
        if (cacheFilename != null && cacheFilename.length() > 0 && map != null) {
            if (!cacheFilename.equals(this.savingFilename)) {
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the filename before the saver service starts.
                AudioCacheService.putCacheMap(cacheFilename, map);
                saveIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", cacheFilename);
                this.savingFilename = cacheFilename;
                // The stamp is taken at the start of the save and later becomes lastSavedTime.
                // Changes made during the save are therefore newer and stay unsaved.
                this.saveStartTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }

    private void saveCache(String cacheFilename) {
        this.startSave(cacheFilename, this.currentMap);
    }

    private void sendSaved(String cacheFilename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.ixlerel.dev529291.app899585.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FILENAME", cacheFilename);
        this.localBroadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * A merge load adopts another file's map via mergeCache. A plain load is only acted on when it
     * is for the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean merge = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        boolean switched = mergeCache(filename);
                        if (switched) {
                            lastChangeTime = System.currentTimeMillis();
                            sendLoaded(filename);
                        }
                        return;
                    } else {
                        if (filename.equals(currentFilename)) {
                            // switchCache now finds the map registered for the current file and
                            // merges the entries collected while waiting into it.
                            switchCache(filename, true);
                        } else {
                            return;
                        }
                    }
                    if (filename.equals(pendingFilename)) {
                        pendingFilename = "";
                    }
                    // Loading stamps a change, so the merged result counts as unsaved until a
                    // later save completes.
                    lastChangeTime = System.currentTimeMillis();
                    sendLoaded(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    sendCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.MERGE_AND_DELETE", false);
                // A merge request for a missing file is flagged so requestMerge never asks for it
                // again; no error is broadcast.
                if (merge) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.ixlerel.dev529291.app899585.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.ixlerel.dev529291.app899585.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are ignored. A plain load error is reported only for the
                // file whose load is running.
                if (!merge && filename != null && filename.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            }
        }
    }

}
