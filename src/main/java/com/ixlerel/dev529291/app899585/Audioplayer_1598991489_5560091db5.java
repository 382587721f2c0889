/*
 * Shows one playlist of audio tracks in a RecyclerView under a bar of music controls, and drives
 * playback by binding to AudioService and sending it action intents. The playlist is built
 * straight from resource arrays in onCreate, or, when it is expandable, comes from the playlist
 * manager service, which loads or expands it and answers with local broadcasts handled by
 * PlaylistManagerReceiver. Service state reaches the screen through AudioServiceReceiver
 * broadcasts and a progress runnable that reposts itself every second while audio plays. Shuffle
 * and repeat modes are stored in shared preferences and pushed to both the local playlist and the
 * service's queue. onStart binds the service and registers the receivers, and onStop saves the
 * playlist, unbinds and unregisters. A per-track context menu opens track info dialogs, runs a
 * permission flow before setting ringtones, alarms and notification sounds, shares tracks, and
 * queues cache downloads.
 */
package com.ixlerel.dev529291.app899585;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-selected and
 * track-menu listener for PlaylistAdapter. refreshPlaylistView passes this in as those listeners,
 * so row taps arrive in onTrackSelected and long presses build their menu in onCreateTrackMenu.
 */
public class Audioplayer_1598991489_5560091db5 extends AndromoActivity implements
        android.view.View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {

    // The app name's string resource, set in onCreate.
    int appNameRes = -1;

    // Request code of the pending permission request, or -1.
    private int pendingPermissionRequest = -1;

    // Track position of the pending permission request, or -1.
    private int pendingTrackIndex = -1;

    /**
     * The list shown on screen. It is null until it is built from resources or delivered by the
     * playlist manager, so nearly every handler checks it first. onServiceConnected may swap in
     * the service's own instance when both describe the same list, and the manager broadcasts
     * replace it outright.
     */
    private Playlist playlist;

    // The audio service we are bound to.
    private AudioService audioService;

    // Is the audio cache service bound?
    private boolean cacheServiceBound;

    // The audio cache service we are bound to.
    private AudioCacheService audioCacheService;

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioCacheApi cacheLoader;

    // Used with playlist loading intents.
    private static final String PLAYLIST_FILENAME = "Audioplayer_1598991489_5560091db5_playlist.json";

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Shuffle and repeat icons show their state in this toast.
    private Toast toast = null;

    // Colors of the music controls.
    private int activeColor = 0xdfffffff;
    /**
     * Starts equal to activeColor. applyColorTheme recomputes both; the inactive one is the
     * toolbar theme's secondary text color when that theme resolves.
     */
    private int inactiveColor = 0xdfffffff;

    // Background color of the music controls.
    private int swatchColor;

    // Is audio service currently bound?
    private boolean serviceBound = false;

    // Have we requested service binding?
    private boolean serviceBindRequested = false;

    // Will we allow setting of ringtone?
    private boolean ringtoneMenuEnabled = true;

    // Will we allow setting of notification sound?
    private boolean notificationMenuEnabled = true;

    // Will we allow setting of alarm sound?
    private boolean alarmMenuEnabled = true;

    // Will we allow share for specific tracks?
    private boolean shareMenuEnabled = true;

    // Will we allow the "Share" action menu option?
    private boolean shareActionEnabled = true;

    // Toggles the current time's visibility while blinking.
    private boolean titleBlinkVisible = false;

    // Handler for posting dialog updates.
    private final Handler handler = new Handler();

    /**
     * Static, so every instance of the activity shares one navigator. It is only asked whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ActivityNavigator navigationHelper = new AndromoActivity.ActivityNavigator();

    /**
     * Screen rotation recorded in onCreate from the default display. It stays -1 when no display
     * is returned.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1. onServiceConnected or
     * refreshPlaylistView plays it and resets it to -1, whichever first runs with both a playlist
     * and a bound service, so it plays only once.
     */
    private int autoPlayTrack = -1;

    // RecyclerView containing track list items.
    protected RecyclerView recyclerView;

    // Used to save the list scroll position.
    protected LinearLayoutManager layoutManager;

    // Set to play the first track once the playlist is shown.
    private boolean autoPlayPending;

    // Activity refresh action.
    private MenuItem refreshMenuItem;

    // Set if refresh indicator starts when the action is ready.
    private boolean startProgressWhenReady;

    // Set if refresh action is available.
    private boolean needRefreshAction;

    // Set if playlist is expandable.
    private boolean playlistExpandable;

    // Set while the activity is retaining its instance.
    private boolean retainingInstance;

    // Is the track info dialog showing?
    boolean showingTrackInfo;

    // AudioItem whose info we are getting, or null.
    AudioItem trackInfoItem;

    // View that is shown in the track info dialog.
    private View trackInfoView;

    // Async task that gets track info or null.
    TrackInfoTask trackInfoTask;

    // Saves info for display.
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast; // ShoutCast server info.
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the live view, and onPrepareDialog reapplies it after layout. A fresh lookup resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * URI of the last stream whose remote lookup came back as StreamMetadata.empty().
     * onPrepareDialog skips a second lookup for that URI. Being volatile, a write from one thread
     * is seen by reads on another. It is saved and restored under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    // Current status text.
    private String statusText;

    /**
     * The control views are looked up lazily by their setters and cached here. onStop clears
     * titleView and seekBar so they are looked up again after a restart.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    private TextView currentTimeView;

    private TextView totalTimeView;

    private TextView titleView;

    /**
     * Receives the bound AudioService. It syncs the screen, reconciles the local playlist with the
     * one the service holds, and then runs any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException.
            // serviceRef.get() may still hand back null, which is why each later step checks
            // audioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The controls are synced first, so the seek bar, title and buttons show the service's
            // state before the playlist is reconciled.
            updatePlaybackUi();
            // A service that is paused on this playlist makes the current time blink right away,
            // just as a Paused broadcast would.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();
                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // Only a matching playlist is adopted, so the screen picks up the service's
                    // current index and player state. A non-empty service list that differs is
                    // left alone, and the service keeps its own list.
                    if (playlist.isSameAs(playlistFromService)) {
                        // Use the playlist that the service has.
                        playlist = playlistFromService;
                        audioService.resumePosition = 0;
                        audioService.setContinuePlayback(false);
                        // The adapter is null when refreshPlaylistView has not attached one yet;
                        // in that case only the field changes.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playlistFromService);
                    }
                } else {
                    // No playlist in the service. Give playlist to the service.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setContinuePlayback(false);
                }

                // A track passed in the intent takes priority over autoPlayPending. Both are
                // cleared so neither plays twice.
                if (autoPlayTrack >= 0) {
                    // Play the passed in track.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track.
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs last because the playlist, and with it the fallback modes used by
            // getShuffleMode and getRepeatMode, may have just been replaced.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    /**
     * Receives the cache service. It selects a cache file, then asks for the activity's own cache
     * file to be merged into it. The order matters, since the merge goes into whichever cache is
     * selected.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            audioCacheService.selectCache("audio_cache.dat");
            audioCacheService.requestMerge("Audioplayer_1598991489_5560091db5_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The loader belongs to the connection, so it is dropped together with it.
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ?
                        View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Progress update runnable.
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getCurrentPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormatter.format(progress));
                    } else {
                        // The service reports -1 when it has no position. setProgress clamps that
                        // to the bar's minimum, and the label shows 0:00.
                        seekBar.setProgress(progress);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private LocalBroadcastManager broadcastManager;

    private AudioServiceReceiver audioServiceReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private PlaylistCacheSyncTask playlistCacheTask;

    /**
     * Returns "audio_event": "Audio" lowercased is "audio", and "_event" is appended to it.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1598991489_5560091db5_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = false;
        // The answer comes from the shared navigator with the "material" key, for whatever parent
        // classes getParentClassNamesArray lists.
        if (navigationHelper.isParentReachable(this, "material")) {
            reachable = true;
        }
        return reachable;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A swatch of -1 means no swatch, so the controls keep their background. The accent is always
     * handed on, and applyColorTheme treats -1 as an order to take colors from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        // The swatch colors the music controls background, the accent colors the controls.
        if (swatch != -1) {
            swatchColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }
        applyColorTheme(accent);
    }

    /**
     * Builds the share text for one item. For a title of "Intro", an empty album, artist "X" and
     * year "1999", the text is "Intro (X, 1999)". A web item then gets a space and its uri
     * appended. An item without a title is described by its uri alone. A null item gives an empty
     * description.
     */
    private String buildTrackDescription(AudioItem item) {
        String description = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                description = item.title;

                boolean albumExists = item.album != null && item.album.length() > 0;
                boolean artistExists = item.artist != null && item.artist.length() > 0;
                // Despite its name, this flag tests the item's year, which is the last part of the
                // parenthesis.
                boolean genreExists = item.year != null && item.year.length() > 0;
                if (albumExists || artistExists || genreExists) {
                    // Add extra info.
                    description += " (";

                    if (albumExists) {
                        description += item.album;
                        if (artistExists) {
                            description += ", " + item.artist;
                        }
                        if (genreExists) {
                            description += ", " + item.year;
                        }
                    } else {
                        if (artistExists) {
                            description += item.artist;
                            if (genreExists) {
                                description += ", " + item.year;
                            }
                        } else if (genreExists) {
                            description += item.year;
                        }
                    }
                    description += ")";
                }

                // Only titled items reach this step. Untitled ones already consist of the uri
                // alone.
                if (item.isWebUrl()) {
                    // Add the URL.
                    if (description.length() > 0)
                        description += " ";
                    description += item.uri;
                }
            } else {
                description = "";
                if (item.uri != null && item.uri.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Whatever the description is, even an empty one, it is wrapped in the listening_to
        // format, so callers get the formatted sentence rather than the bare text.
        return getString(R.string.listening_to, description);
    }

    /**
     * requestCode 1, 2 and 3 select ringtone, notification and alarm. Both pending fields stay set
     * while a permission answer is awaited and are cleared once acted on or refused.
     */
    private void setRingtoneWithPermission(final int requestCode, final int trackIndex) {
        // Stored before the check, so the rationale dialog, onRequestPermissionsResult and
        // onActivityResult can all recover which action and which track were chosen.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // We don't have the permission.
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Both buttons share one listener, so the which argument tells them apart. A
                // cancel goes to the separate cancel listener and clears the pending fields as
                // well.
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The answer arrives in onRequestPermissionsResult, which reads
                                // the track position back from pendingTrackIndex.
                                ActivityCompat.requestPermissions(Audioplayer_1598991489_5560091db5.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                break;
                            // Any other button value clears the request, the same as a refusal.
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We already have the permission.
            switch (requestCode) {
                case 1: {
                    // Ringtone menu selection.
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    // Notification menu selection.
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    // Alarm menu selection.
                    setRingtoneForItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Background task that brings each playlist item's cache entry into line with the files on
     * disk and with what the service is playing, then returns whether anything changed. The
     * activity field must be set before execute, because doInBackground reads everything through
     * it. onStop cancels it, and the loops check isCancelled between items.
     */
    final class PlaylistCacheSyncTask extends AsyncTask {
        Audioplayer_1598991489_5560091db5 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Bring the cache status of the playlist items up to date.
                boolean cacheOnWifi = DeviceStatus.isStorageReadable();
                boolean cacheEnabled = DeviceStatus.canDownload();
                if (activity.audioService != null) {
                    // When the service holds a different list, items are compared with
                    // AudioItem.empty() rather than with the service's current item, and the
                    // playing-status step below is skipped.
                    boolean playlistsMatch = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = playlistsMatch ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.matches(audioItem);
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // The entry is flagged cached but its file cannot be found, so the
                                // flag is cleared.
                                if (cacheItem.cached) {
                                    if (!(cacheOnWifi && activity.isCachedFileExists(cacheItem.fileName))) {
                                        // File doesn't exist, clear the cached fields.
                                        activity.audioCacheService.setCached(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (cacheOnWifi && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    changed = true;
                                }
                                // The status comes from the cacheItem fetched at the start of this
                                // iteration.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // An entry still QUEUED is queued again while downloads are
                                // allowed, but only for downloadable items that are not live
                                // streams.
                                if (cacheEnabled && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isDownloadable() && !item.kind.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                        && (!playlistsMatch || !isPlaying)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                    changed = true;
                                }
                            }

                            // Set the cache status of the currently playing item.
                            if (playlistsMatch && isPlaying) {
                                CacheItem.CacheStatus playingStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingStatus = CacheItem.CacheStatus.STREAMING;
                                    } else {
                                        playingStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                activity.audioCacheService.setStatus(url, playingStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player, only the file checks run. For example, a cached
                    // entry whose file is missing is uncached, and a DOWNLOADED one is uncached or
                    // reset to NONE depending on whether its file exists.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.containsItem(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (cacheOnWifi && activity.isCachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setCached(url, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheOnWifi && activity.isCachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setCached(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground's only return is the boolean changed, so this cast always holds.
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task ran to the end and some entry changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata metadata) {
        // Cleared before the post, so a cancel of the progress dialog that arrives after the
        // lookup finished finds no task and does nothing.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            // All dialog work is posted to handler, which was created with the activity, so the
            // stream lookup's listener can call this method from whatever thread it finishes on.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog both dismisses and discards the progress dialog, so the next
                    // showDialog(3) rebuilds it and onPrepareDialog starts a new lookup.
                    removeDialog(3);
                    String shoutcastText = "";
                    // Empty metadata is recognized by identity with StreamMetadata.empty().
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        // For an item titled "Radio" with the song "Tune", the title becomes
                        // "Radio", two line separators, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + separator + separator + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A non-zero onlineStatus picks the online text. The status, listener
                        // counts, peak, maximum and bitrate lines are joined with the line
                        // separator.
                        shoutcastText = getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + separator + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator
                                + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator
                                + getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator
                                + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Streams have no artist, album or year, so these are emptied and
                    // onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The first showDialog(2) goes through onCreateDialog. Every showDialog(2)
                    // then goes through onPrepareDialog, which fills the view from the fields set
                    // above.
                    showDialog(2);
                    // A failed lookup is remembered, so the URI is not fetched again.
                    if (metadata == StreamMetadata.empty() && isNewHtml(item.uri)) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * With lastBadHtml still null, every non-null url counts as new.
     */
    private boolean isNewHtml(String url) {
        // Only true if not null and not equal to the saved URL.
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * SEQUENTIAL sets the shuffle drawable and the inactive color. SHUFFLE keeps the current
     * drawable and only applies the active color. Any other value gets the drawable and the
     * inactive color and returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int theColor;
            switch (shuffleMode) {
                case SEQUENTIAL:{
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    theColor = inactiveColor;
                    break;
                }
                case SHUFFLE:{
                    theColor = activeColor;
                    break;
                }
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the local playlist first, then to the service's queue, then to the icon,
     * then to the PLAYLIST_MODE preference, and finally a toast. getShuffleMode reads that
     * preference first, so the stored value is what later reads return.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // Setting the shuffle mode affects both the playlist and the audioService.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Every time SHUFFLE is set, the list is shuffled again, even when it was already in
            // shuffle mode.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist serviceQueue = null;
        if (audioService != null) {
            serviceQueue = audioService.getPlaylist();
        }
        if (serviceQueue != null) {
            serviceQueue.shuffleMode = shuffleMode;
            // The service queue is shuffled on its own only when there is no local list, or when
            // sharesOrderWith reports that the queue does not share the local list's order.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist == null || !serviceQueue.sharesOrderWith(playlist))) {
                serviceQueue.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously on the calling thread. Its boolean result is not
                // checked.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * ALL_TRACKS and ONE_TRACK end with the active color and OFF with the inactive one. The
     * setColorFilter after the switch is the one that stays on the view. Any other value returns
     * early with the plain repeat drawable in the inactive color.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int theColor;
            switch (repeatMode) {
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    theColor = activeColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    theColor = activeColor;
                    break;
                case OFF:{
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    theColor = inactiveColor;
                    break;
                }
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(theColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The order is service, local playlist, icon, REPEAT_MODE preference, then toast. The toast is
     * skipped when message is null or empty, as it is for options-menu choices.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Setting the repeat mode affects both the playlist and the audioService.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        updateRepeatIcon(repeatMode);
        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void updateModeIcons() {
        // Both modes are read through the getters, so the icons show the stored preference rather
        // than whatever the playlist currently holds.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private boolean isCachedFileExists(String fileName) {
        // False without a cache service or with a null or empty name. Otherwise the service maps
        // the name to a path and the file's existence on disk decides.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachedFilePath(fileName)).exists();
    }

    @Override
    public final void onTrackSelected(int position) {
        // Negative positions, such as the RecyclerView NO_POSITION value of -1, are dropped before
        // anything changes.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry names the action and the item id carries the track position,
     * which onContextItemSelected reads back with getItemId. The track-info entry is added only
     * for a real item, and the ringtone entry only when the device has telephony.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, final int position) {
        // Set the context menu for the selected track.
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled && hasTelephony())
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                if (notificationMenuEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // The item id is the track position stored by onCreateTrackMenu. An id of -1 goes straight
        // to the superclass.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1: {
                    if (ringtoneMenuEnabled) {
                        // Setting a sound takes two steps: first write-settings access, granted
                        // through the system settings screen, then the storage runtime permission
                        // checked in setRingtoneWithPermission.
                        if (canWriteSettings())
                            setRingtoneWithPermission(1, index);
                        else
                            requestWriteSettingsPermission(1, index);
                    }
                    break;
                }
                case 2: {
                    if (notificationMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(2, index);
                        else
                            requestWriteSettingsPermission(2, index);
                    }
                    break;
                }
                case 3: {
                    if (alarmMenuEnabled) {
                        if (canWriteSettings())
                            setRingtoneWithPermission(3, index);
                        else
                            requestWriteSettingsPermission(3, index);
                    }
                    break;
                }
                case 4: {
                    if (shareMenuEnabled) {
                        // messageId stays 0 only when an item was found. An error toast takes
                        // priority over starting the share.
                        intent = null;
                        int messageId = 0;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String description = buildTrackDescription(audioItem);
                                if (description.length() == 0)
                                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                                // Start an activity to share the track description.
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                messageId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            messageId = R.string.error_no_playlist;
                        }
                        if (messageId != 0) {
                            Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // trackInfoItem is set before showDialog(3), because onPrepareDialog
                            // for the progress dialog reads it to start the lookup.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                // Queues a download only, with no playback afterwards. When the cache service is
                // not bound, it is started with a DOWNLOAD intent whose AUTOPLAY extra is false.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.queueDownload(audioItem.uri);
                                } else {
                                    // Start up the service to download the item.
                                    intent = new Intent(
                                            "com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                }
                // Downloads the track and plays it afterwards. A PLAY intent for AudioService is
                // wrapped in a PendingIntent and handed to the cache service, which fires it once
                // the download is done.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioItem.isDownloadable() && !audioItem.kind.isLiveStream()) {
                                // Download the track and play it when the download completes.
                                int playServiceIntentRequestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String title = audioItem.title;
                                Intent playerServiceIntent = new Intent("com.ixlerel.dev529291.app899585.audio.action.PLAY", null,
                                        this, AudioService.class);
                                playerServiceIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", index);
                                playerServiceIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);

                                if (currentPlaylist != null) {
                                    playerServiceIntent.putExtra(
                                            "com.ixlerel.dev529291.app899585.extra.PLAYLIST_ID", currentPlaylist.id);
                                }

                                playerServiceIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audioplayer_1598991489_5560091db5_PlaylistManager.getActionPrefix());

                                if (title != null && !title.isEmpty()) {
                                    playerServiceIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TITLE", title);
                                }

                                // The player also gets a PendingIntent that reloads this
                                // activity's playlist file, so it can rebuild the list named by
                                // PLAYLIST_ID on its own.
                                Intent playlistLoadIntent = Audioplayer_1598991489_5560091db5_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);

                                playerServiceIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodes.next(), playlistLoadIntent, 0));

                                PendingIntent playPendingIntent = PendingIntent.getService(this,
                                        playServiceIntentRequestCode, playerServiceIntent, 0);

                                if (playPendingIntent != null) {
                                    // A bound cache service takes the pending intent directly.
                                    // Otherwise the same URI, the AUTOPLAY flag and the intent
                                    // travel in a DOWNLOAD start intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        // Start up the cache service to download the item.
                                        intent = new Intent(
                                                "com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", true);
                                        intent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs a bound cache service. Without one, the menu entry does
                    // nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                // Restarts the track from the beginning. When it is the service's current track on
                // this list, the player seeks to 0 and the cached position is reset too. For any
                // other track, only the position stored by the cache service is set to 0.
                case 18: {
                    boolean restartPlaylist = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            restartPlaylist = true;
                            if (restartPlaylist) {
                                audioService.resumePosition = 0;
                                audioService.setContinuePlayback(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null)
                                    audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                            }
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getTrackUri(index), 0);
                                restartPlaylist = true;
                            }
                        }
                    }
                    // The list is redrawn only when some position was actually reset.
                    if (restartPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    break;
                }
                // Pauses the track, but only when it is the current track of the list the service
                // is playing. Other tracks are ignored.
                case 16: {
                    boolean restartPlaylist = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            restartPlaylist = true;
                            if (restartPlaylist) {
                                audioService.resumePosition = 0;
                                audioService.setContinuePlayback(false);
                                intent = new Intent(audioService.getPauseAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                // Stops the track under the same rule as the pause entry: it must be the service's
                // current track on this list.
                case 17: {
                    boolean restartPlaylist = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            restartPlaylist = true;
                            if (restartPlaylist) {
                                audioService.resumePosition = 0;
                                audioService.setContinuePlayback(false);
                                intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Deletes the cached file, directly through a bound cache service or
                            // by starting the service with a DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.delete(audioItem.uri);
                            } else {
                                // Start up the service to delete the item.
                                intent = new Intent(
                                        "com.ixlerel.dev529291.app899585.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Groups 14 and 15 both just play the chosen track.
                    playTrackAt(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }
            // true is returned for every listed group, even when a guard above kept the action
            // from running.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass call comes first, since every findViewById below needs the content view
        // that AndromoActivity sets up.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audioplayer_1598991489_5560091db5_activity_title);

        // Inflate deferred stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout instead
            // of taking a new one.
            stub.setInflatedId(View.NO_ID);
            View inflatedStub = stub.inflate();
            if (inflatedStub == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // item updates skip a full relayout.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1)
            appNameRes = AppInfo.getAppNameRes(this);

        // Set when the track info was being fetched before the restart.
        boolean restoringTrackInfo;

        // Saved state brings back the info dialog fields, the status text and the refresh flags. A
        // saved trackInfoItem means a lookup was running, which also marks the track info as being
        // restored.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // setTrackTitle stores statusText again and shows it in the title view.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification",
                    false);
        }

        // A fresh activity never auto-plays the first track on its own. Only the intent's track,
        // or a later true value, triggers playback.
        autoPlayPending = false;

        // While the manager is already loading or expanding, for example after a rotation, no new
        // load starts, and the playlist arrives through PlaylistManagerReceiver instead.
        if (!Audioplayer_1598991489_5560091db5_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1598991489_5560091db5_track_types, R.array.Audioplayer_1598991489_5560091db5_track_files);
            if (playlistExpandable) {
                // Load the list asynchronously; the cache may be up to 24 hours old.
                needRefreshAction = true;
                // 86,400,000 ms is 24 × 60 × 60 × 1000, one day. When a track info dialog is
                // showing or being restored, 0 is passed instead.
                long cacheMaxAge = (!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
                Intent loadIntent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1598991489_5560091db5_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.MAX_AGE_MILLISECS", cacheMaxAge);
                startService(loadIntent);
            } else {
                // Build the list from the resource arrays.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist uses the same id, so lists built either way carry one identity.
                playlistBuilder.id = "Audioplayer_1598991489_5560091db5/playlist_3";
                playlistBuilder = playlistBuilder.fromResources(this,
                        R.array.Audioplayer_1598991489_5560091db5_track_files,
                        R.array.Audioplayer_1598991489_5560091db5_track_titles,
                        R.array.Audioplayer_1598991489_5560091db5_track_descriptions,
                        R.array.Audioplayer_1598991489_5560091db5_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // The modes come from the stored preferences, so a rebuilt list keeps the user's
                // last choice.
                playlistBuilder.shuffleMode = getShuffleMode();
                playlistBuilder.repeatMode = getRepeatMode();
                playlistBuilder.ownerClassName = getClass().getName();
                playlist = playlistBuilder.build();
                // Attaches the adapter at once. Playback from it needs a bound service, and
                // binding only starts in onStart.
                refreshPlaylistView();
            }
        } else {
            // A fresh start works out the refresh flags. A restart keeps the restored ones. The
            // spinner shows if an expansion is still running.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1598991489_5560091db5_track_types, R.array.Audioplayer_1598991489_5560091db5_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audioplayer_1598991489_5560091db5_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }

        // Volume buttons control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdController.loadContentAd();

        // Save the current orientation.
        android.view.Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes applyColorTheme take the colors from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyColorTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdController.loadContentAd();
    }

    @Override
    public void onDestroy() {
        // cancel(true) may interrupt the lookup thread. The references are dropped so late
        // callbacks find no item or task.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Picks the active color from the swatch, or for -1 from the toolbar theme's primary text
     * color. If that theme does not resolve, the previous activeColor stays, starting at
     * 0xdfffffff. It then tints the controls: play, pause, prev, next, title and times get the
     * active color, while shuffle and repeat get the inactive color until updateModeIcons recolors
     * them.
     */
    private void applyColorTheme(int swatch) {
        if (swatch == -1) {
            int itemThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (itemThemeResId != 0) {
                Context itemThemeContext = ThemeUtils.wrapTheme(this, itemThemeResId);
                swatch = ThemeUtils.getPrimaryTextColor(itemThemeContext);
                activeColor = swatch;
            }
        } else {
            activeColor = swatch;
        }

        // Without a toolbar theme, inactive and active colors end up the same.
        inactiveColor = activeColor;

        // Derive the inactive color from the toolbar theme.
        int itemThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (itemThemeResId != 0) {
            Context itemThemeContext = ThemeUtils.wrapTheme(this, itemThemeResId);
            inactiveColor = ThemeUtils.getSecondaryTextColor(itemThemeContext, activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null)
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null)
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null)
            trackTitleTextView.setTextColor(activeColor);

        TextView startTimeTextView = (TextView) findViewById(R.id.time_current);
        if (startTimeTextView != null)
            startTimeTextView.setTextColor(activeColor);

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null)
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null)
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null)
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null)
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        TextView endTimeTextView = (TextView) findViewById(R.id.time_total);
        if (endTimeTextView != null)
            endTimeTextView.setTextColor(activeColor);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon, or removed when sharing is
        // off.
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. A spinner requested before the menu
        // existed, as recorded in startProgressWhenReady, starts now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshIndicator();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the current shuffle and repeat modes.
        MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
        // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
        if (shuffleModeItem != null) {
            SubMenu shuffleModeMenu = shuffleModeItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int checkItemId;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    checkItemId = R.id.shuffle_mode_off;
                } else {
                    checkItemId = R.id.shuffle_mode_on;
                }

                MenuItem checkItem = shuffleModeMenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }

        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu repeatModeMenu = repeatModeItem.getSubMenu();
            if (repeatModeMenu != null) {
                // Starts on the "off" entry, so an unlisted mode still checks something.
                int checkItemId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem checkItem = repeatModeMenu.findItem(checkItemId);
                if (checkItem != null)
                    checkItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        // message stays null, so mode changes made from the options menu show no toast. The icon
        // buttons pass real messages.
        String message = null;

        switch (item.getItemId()) {
            // Repeat choices need a loaded playlist. The shuffle choices below run without one.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, message);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                // handled stays false, so super.onOptionsItemSelected still sees the shuffle
                // choices.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                handled = false;
                break;
            }
            case R.id.goto_current_track:
                String currentTrackTitle = getString(R.string.no_current_track);
                Toast.makeText(this, currentTrackTitle, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh: {
                // Start expanding the playlist.
                saveListScroll();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:{
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                handled = true;
                break;
            }
            case R.id.share:
                String description = "";
                // A prepared player describes what it is actually playing. The no_track text is
                // never shared, and web items get their uri appended.
                if (audioService != null && audioService.isPrepared()) {
                    // Build description of current track.
                    String currentTitle = audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track)))
                        description = getString(R.string.listening_to, currentTitle);
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isWebUrl()) {
                            if (description.length() > 0)
                                description += " ";
                            description += audioItem.uri;
                        }
                    }
                } else {
                    // Suggest the current track if there is one.
                    if (playlist != null) {
                        // -1 means the playlist has no current track, and the description stays
                        // empty.
                        int n = playlist.getCurrentIndex();
                        if (n != -1) {
                            AudioItem audioItem = playlist.getCurrentItem();
                            description = buildTrackDescription(audioItem);
                        }
                    }
                }
                // An empty description falls back to a listening_to sentence with the app name.
                if (description.length() == 0)
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a preference changed elsewhere takes effect when the
        // screen comes back.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            // serviceBindRequested blocks a second bind while the first connection is still on its
            // way. onStop clears both flags.
            if (!serviceBindRequested) {
                serviceBindRequested = true;
                Intent audioServiceIntent = new Intent(
                        "com.ixlerel.dev529291.app899585.audio.action.START",
                        null, this, AudioService.class);
                audioServiceIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
                // BIND_AUTO_CREATE creates the service if needed. The connection callback arrives
                // later, on the main thread.
                bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and sets
        // the field to null, so each start registers one fresh receiver of each kind.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev529291.app899585.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev529291.app899585.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev529291.app899585.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev529291.app899585.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev529291.app899585.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev529291.app899585.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {
            // Filter for playlist manager broadcasts.
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Initialize track info.
        updatePlaybackUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable)
            AdController.onRestart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here covers every way of leaving the screen.
        // retainingInstance is cleared until the next configuration retain.
        saveListScroll();
        retainingInstance = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Save the expandable playlist at each stop.
        if (playlistExpandable) {
            // The save is skipped while the manager is saving or expanding, because expansion is
            // asked to save afterwards through SAVE_AFTER_EXPANDING.
            if (!Audioplayer_1598991489_5560091db5_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (playlistCacheTask != null) {
            playlistCacheTask.cancel(true);
            playlistCacheTask = null;
        }

        // Disconnect activity from service.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Avoid using old views.
        titleView = null;
        seekBar = null;

        // The spinner stops here, because the PLAYLIST_EXPANDED broadcast that would stop it
        // cannot arrive while the receiver is unregistered.
        stopRefreshIndicator();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is up. Otherwise the
        // last stored value is written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity hands over a retained instance across a configuration change.
        // onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected Dialog onCreateDialog(int index) {
        Dialog dialog;
        switch (index) {
            case 2:{
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Both OK and cancel clear the flag, so a closed dialog is not restored
                        // after a restart.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog dialogProgress = new ProgressDialog(this);
                dialog = dialogProgress;
                dialogProgress.setMessage(getString(R.string.getting_track_info));
                dialogProgress.setIndeterminate(true);
                dialogProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops a running lookup and discards the
                        // dialog. With no task running, it does nothing.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(index);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int index, Dialog dialog) {
        super.onPrepareDialog(index, dialog);
        if (index == 2 && showingTrackInfo && trackInfoView != null) {
            TextView trackInfoTitleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (trackInfoTitleTextView != null) {
                trackInfoTitleTextView.setText(trackInfoTitle == null || trackInfoTitle.length() <= 0
                        ? getString(R.string.track_has_no_title) : trackInfoTitle);
            }
            View trackInfoArtistHeading;
            View trackInfoArtistLine;
            TextView trackInfoArtistTextView;
            trackInfoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
            trackInfoArtistLine = trackInfoView.findViewById(R.id.artist_line);
            trackInfoArtistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (trackInfoArtistHeading != null)
                    trackInfoArtistHeading.setVisibility(View.VISIBLE);
                if (trackInfoArtistLine != null)
                    trackInfoArtistLine.setVisibility(View.VISIBLE);
                if (trackInfoArtistTextView != null) {
                    trackInfoArtistTextView.setText(trackInfoArtist);
                    trackInfoArtistTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoArtistHeading != null)
                    trackInfoArtistHeading.setVisibility(View.GONE);
                if (trackInfoArtistLine != null)
                    trackInfoArtistLine.setVisibility(View.GONE);
                if (trackInfoArtistTextView != null)
                    trackInfoArtistTextView.setVisibility(View.GONE);
            }
            View trackInfoAlbumHeading;
            View trackInfoAlbumLine;
            TextView trackInfoAlbumTextView;
            trackInfoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
            trackInfoAlbumLine = trackInfoView.findViewById(R.id.album_line);
            trackInfoAlbumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (trackInfoAlbumHeading != null)
                    trackInfoAlbumHeading.setVisibility(View.VISIBLE);
                if (trackInfoAlbumLine != null)
                    trackInfoAlbumLine.setVisibility(View.VISIBLE);
                if (trackInfoAlbumTextView != null) {
                    trackInfoAlbumTextView.setText(trackInfoAlbum);
                    trackInfoAlbumTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoAlbumHeading != null)
                    trackInfoAlbumHeading.setVisibility(View.GONE);
                if (trackInfoAlbumLine != null)
                    trackInfoAlbumLine.setVisibility(View.GONE);
                if (trackInfoAlbumTextView != null)
                    trackInfoAlbumTextView.setVisibility(View.GONE);
            }
            View trackInfoYearHeading;
            View trackInfoYearLine;
            TextView trackInfoYearTextView;
            trackInfoYearHeading = trackInfoView.findViewById(R.id.year_heading);
            trackInfoYearLine = trackInfoView.findViewById(R.id.year_line);
            trackInfoYearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (trackInfoYearHeading != null)
                    trackInfoYearHeading.setVisibility(View.VISIBLE);
                if (trackInfoYearLine != null)
                    trackInfoYearLine.setVisibility(View.VISIBLE);
                if (trackInfoYearTextView != null) {
                    trackInfoYearTextView.setText(trackInfoYear);
                    trackInfoYearTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoYearHeading != null)
                    trackInfoYearHeading.setVisibility(View.GONE);
                if (trackInfoYearLine != null)
                    trackInfoYearLine.setVisibility(View.GONE);
                if (trackInfoYearTextView != null)
                    trackInfoYearTextView.setVisibility(View.GONE);
            }
            View trackInfoShoutcastStatusHeading;
            View trackInfoShoutcastStatusLine;
            TextView trackInfoShoutcastStatusTextView;
            trackInfoShoutcastStatusHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            trackInfoShoutcastStatusLine = trackInfoView.findViewById(R.id.shoutcast_line);
            trackInfoShoutcastStatusTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (trackInfoShoutcastStatusHeading != null)
                    trackInfoShoutcastStatusHeading.setVisibility(View.VISIBLE);
                if (trackInfoShoutcastStatusLine != null)
                    trackInfoShoutcastStatusLine.setVisibility(View.VISIBLE);
                if (trackInfoShoutcastStatusTextView != null) {
                    trackInfoShoutcastStatusTextView.setText(trackInfoShoutcast);
                    trackInfoShoutcastStatusTextView.setVisibility(View.VISIBLE);
                }
            } else {
                if (trackInfoShoutcastStatusHeading != null)
                    trackInfoShoutcastStatusHeading.setVisibility(View.GONE);
                if (trackInfoShoutcastStatusLine != null)
                    trackInfoShoutcastStatusLine.setVisibility(View.GONE);
                if (trackInfoShoutcastStatusTextView != null)
                    trackInfoShoutcastStatusTextView.setVisibility(View.GONE);
            }
            View trackInfoDescriptionHeading;
            View trackInfoDescriptionFirstLine;
            TextView trackInfoDescriptionTextView;
            trackInfoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            trackInfoDescriptionFirstLine = trackInfoView.findViewById(R.id.description_line);
            trackInfoDescriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (trackInfoDescriptionHeading != null)
                    trackInfoDescriptionHeading.setVisibility(View.VISIBLE);
                if (trackInfoDescriptionFirstLine != null)
                    trackInfoDescriptionFirstLine.setVisibility(View.VISIBLE);
                if (trackInfoDescriptionTextView != null) {
                    trackInfoDescriptionTextView.setText(trackInfoDescription);
                    trackInfoDescriptionTextView.setVisibility(View.VISIBLE);
                    // Restore the saved scroll position.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (trackInfoDescriptionHeading != null)
                    trackInfoDescriptionHeading.setVisibility(View.GONE);
                if (trackInfoDescriptionFirstLine != null)
                    trackInfoDescriptionFirstLine.setVisibility(View.GONE);
                if (trackInfoDescriptionTextView != null)
                    trackInfoDescriptionTextView.setVisibility(View.GONE);
            }
        } else if (index == 3) {
            // Start getting the track info.
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // A live stream is queried remotely unless its URI is the one whose last lookup
                // came back empty. That one gets the basic dialog straight away.
                if (item.kind.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        RemoteInfoListener listener = new RemoteInfoListener() {
                            @Override
                            public void onFinished(StreamMetadata shoutcastMetadata) {
                                showTrackInfoDialog(item, shoutcastMetadata);
                            }
                        };
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteInfoTask;
                        String[] remoteFileUrls = new String[1];
                        remoteFileUrls[0] = item.uri;
                        remoteInfoTask.execute(remoteFileUrls);
                        return;
                    }
                    showTrackInfoDialog(item, StreamMetadata.empty());
                    return;
                }

                trackInfoItem = item;
                // A file's tags fill the title, artist, album and year; it has no stream status.
                FileInfoListener listener = new FileInfoListener() {
                    @Override
                    public final void onFinished(final FileMetadata tags) {
                        // Cleared first, so the progress dialog's cancel listener finds nothing
                        // left to cancel.
                        trackInfoTask = null;
                        trackInfoItem = null;
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(3);
                                trackInfoTitle = tags.displayTitle;
                                trackInfoShoutcast = "";
                                trackInfoArtist = tags.artist;
                                trackInfoAlbum = tags.album;
                                // A tag year of 1999 shows "1999". A year of 0 or less becomes
                                // empty, which hides the year section.
                                trackInfoYear = tags.year > 0 ? String.valueOf(tags.year) : "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        });
                    }
                };
                // Assets are opened from the playlist's folder. Folder "music" with uri "a.mp3"
                // gives "music/a.mp3", and an empty or null folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                    trackInfoTask = assetInfoTask;
                    try {
                        // The asset is "filename" or "folder/filename".
                        String fileName = item.uri;
                        String folderName = playlist.folder;
                        String folderFileName;
                        if (folderName == null || "".equals(folderName))
                            folderFileName = fileName;
                        else
                            folderFileName = folderName + "/" + fileName;
                        AssetFileDescriptor afd = getAssets().openFd(folderFileName);
                        assetInfoTask.execute(new AssetFileDescriptor[]{afd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    trackInfoTitle = item.title;
                                    trackInfoShoutcast = "";
                                    trackInfoArtist = "";
                                    trackInfoAlbum = "";
                                    trackInfoYear = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                    isNewHtml(item.uri);
                                }
                            });
                        }
                        return;
                    }
                }
                // Anything that is neither a stream nor an asset is read by MetadataTask from its
                // uri.
                MetadataTask metaTask = new MetadataTask(listener);
                trackInfoTask = metaTask;
                String[] fileUrls = new String[1];
                fileUrls[0] = item.uri;
                metaTask.execute(fileUrls);
                return;
            }
            // With no item to look up, the progress dialog is simply removed.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Maps the three RingtoneManager types to their labels. Any other value throws
     * IllegalArgumentException, and the callers only pass those three.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        int stringId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(stringId);
    }

    // Set ringtone.
    private void setRingtoneForItem(int trackPosition, final int type) {
        // The checks run in order: storage mounted, playlist loaded, valid index, item present,
        // not a live stream, and telephony when the type is a ringtone. Each failure shows its own
        // toast. A pass hands the item, its folder and the type to SetRingtoneService, which
        // replies with broadcasts to SetRingtoneReceiver.
        if (isExternalStorageMounted())   {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackPosition))
                    item = playlist.getItem(trackPosition);
                if (item != null) {
                    if (!item.kind.isLiveStream()) {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            // No telephony, so a ringtone cannot be set.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        return;
                    } else {
                        // Live streams cannot be used as ringtones.
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private boolean canWriteSettings() {
        // Before Marshmallow the settings permission is not needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        return Settings.System.canWrite(this);

    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE, as on
        // devices without a phone radio, gives false.
        if (telephonyManager == null)
            return true;
        int phoneType = telephonyManager.getPhoneType();
        return !(phoneType == TelephonyManager.PHONE_TYPE_NONE);
    }

    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        // Stored so onActivityResult can continue with the same action and track when it returns
        // from the settings screen.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.ixlerel.dev529291.app899585"));
                        // Opens the system write-settings screen for this package. Request code 50
                        // is how onActivityResult recognizes the return.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored and canWrite is asked again instead. When access was granted,
        // the flow goes on to the storage permission step with the saved action and track.
        if (requestCode == 50) {
            // Set the ringtone if writing the system settings has been allowed.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The track comes from pendingTrackIndex, not from the reply. An empty grantResults array,
        // as after an interrupted request, counts as a refusal.
        switch (requestCode) {
            case 1: {
                // Ringtone menu selection.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // Notification menu selection.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // Alarm menu selection.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // Cleared after every reply, granted or not, so a later reply cannot reuse a stale track.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state allows writing. Read-only and removed media both fail.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    private void showPermissionDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Yes and no share one click listener, which tells them apart by the which value.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is ignored unless the service is bound and holds this activity's
            // playlist, so another screen's playback never changes these controls.
            if (!isPlayingCurrentPlaylist()) {
                // The service is playing a different playlist.
                return;
            }
            if ("com.ixlerel.dev529291.app899585.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws on a null or unknown state name, so the STATE extra must
                // hold a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        // A full refresh here also reposts the progress updater, which stopped
                        // while playback was not running.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // While preparing, the new title shows and the pause button appears, with the
                    // progress at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            String newTitle = audioService.getNowPlayingText();
                            setTrackTitle(newTitle);
                        }
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // A real title is blanked on stop. The no_track text stays as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    default:
                        break;
                }
                // Update the track table.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev529291.app899585.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar and current time.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.ixlerel.dev529291.app899585.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String newSeekText = TimeFormatter.format(position);
                    setCurrentTimeText(newSeekText);
                }
            } else if ("com.ixlerel.dev529291.app899585.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title.
                String statusText = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.NOW_PLAYING_TEXT");
                if (statusText == null || statusText.length() == 0)
                    statusText = getString(R.string.no_track);
                else {
                    String currentStatusText = Audioplayer_1598991489_5560091db5.this.statusText;
                    if (audioService != null
                            && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                            && currentStatusText != null && !currentStatusText.equals(getString(R.string.no_track)))
                        statusText = "";
                }
                setTrackTitle(statusText);
            } else if ("com.ixlerel.dev529291.app899585.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev529291.app899585.broadcast.ERROR".equals(action)) {
                // The error message is used as the status text.
                String statusText = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.ERROR_MESSAGE");
                if (statusText != null) {
                    // setTrackTitle also stores the error in statusText, so it survives a restart
                    // through the saved state.
                    setTrackTitle(statusText);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.ixlerel.dev529291.app899585.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's replies. A loaded or expanded list replaces the local
         * one, with the stored modes, and is passed to the service. A failed load falls back to
         * expansion. An expansion error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist if it has none or the same one.
                boolean playlistIsSame = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        playlistIsSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1598991489_5560091db5_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The modes come from the stored preferences, since the delivered list may
                    // carry different ones.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    // A freshly loaded list is saved at once. The expanded branch below skips this
                    // because expansion was asked to save itself.
                    savePlaylist();
                    // playlistIsSame is only true with a non-null audioService, so this
                    // dereference is covered.
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else
            if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The load failed, so the list is built again by expansion, which also shows the
                // spinner.
                expandPlaylist();
            } else
            if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // The service gets the new playlist if it has none or the same one.
                boolean playlistIsSame = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        playlistIsSame = true;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audioplayer_1598991489_5560091db5_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateModeIcons();
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshIndicator();
            } else if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStatus = intent.getStringExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING changes
                    // anything here.
                    ErrorStatus error = ErrorStatus.valueOf(errorStatus);
                    switch (error) {
                        case ERROR_EXPANDING: {
                            stopRefreshIndicator();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void startRefreshIndicator() {
        // Without a menu item yet, the request is remembered in startProgressWhenReady, which is
        // saved across restarts, and onCreateOptionsMenu starts the spinner later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshIndicator() {
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Seeds the manager with an empty list that has the activity's id, source and modes, then asks
     * it to fill that list from the four resource arrays and save it. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(),
                Audioplayer_1598991489_5560091db5_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audioplayer_1598991489_5560091db5/playlist_3";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        // Must be set before startService, because the manager reads its current playlist when it
        // handles the intent.
        Audioplayer_1598991489_5560091db5_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1598991489_5560091db5_track_files);
        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1598991489_5560091db5_track_titles);
        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1598991489_5560091db5_track_descriptions);
        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1598991489_5560091db5_track_types);

        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshIndicator();
    }

    private void savePlaylist() {
        // A null playlist is handed over just the same when no list has loaded yet.
        Intent intent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598991489_5560091db5.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1598991489_5560091db5_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);

        // The playlist manager takes the playlist to save from here.
        Audioplayer_1598991489_5560091db5_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void refreshPlaylistView() {
        // Creates the adapter the first time, later only swaps its playlist, then restores the
        // scroll position and may start auto-play.
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1598991489_5560091db5));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Restore the scroll position.
        restoreListScroll();

        if (playlist != null) {
            if (audioService != null) {
                // The passed track plays only when the service is stopped, or paused on a
                // different list, so playback that is already under way is not restarted. The
                // request is used up either way. For example, with the service paused on this same
                // list, nothing plays and autoPlayTrack still returns to -1.
                if (autoPlayTrack >= 0) {
                    // Play the track passed in the intent.
                    boolean positionRetained = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !positionRetained)
                        playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Play the first track.
                    boolean positionRetained = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() ||
                            audioService.isPaused() && !positionRetained)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }
    }

    private void restoreListScroll() {
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            // getPreferences is a file private to this activity. An index that was never saved
            // starts at the top.
            int listIndex = settings.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager != null) {
            // Despite the name, this holds the first completely visible position. -1, meaning no
            // row is fully visible as in an empty list, is stored as 0.
            int numberOfCompletelyVisibleItems = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (numberOfCompletelyVisibleItems == -1)
                numberOfCompletelyVisibleItems = 0;

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", numberOfCompletelyVisibleItems);

                    // Save the player state and current track.
                    if (playlist != null) {
                        // The player state and current index go into the same file as the scroll
                        // position.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up on every call because onStop clears the cached one.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The controls only come alive when the service holds this playlist. Otherwise
            // everything is reset to no_track at 0:00 and disabled.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    // The service's now-playing text replaces the title only when no title view is
                    // cached yet or nothing meaningful is shown.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String newTitle = audioService.getNowPlayingText();
                        setTrackTitle(newTitle);
                    }
                    int newProgress = audioService.getCurrentPosition();
                    if (newProgress != -1) {
                        seekBar.setProgress(newProgress);
                        String newCurrentText = TimeFormatter.format(newProgress);
                        setCurrentTimeText(newCurrentText);
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 shows 0:00 as the total time.
                    newProgress = audioService.getDuration();
                    if (newProgress != -1) {
                        String newTotalText = TimeFormatter.format(newProgress);
                        setTotalTimeText(newTotalText);
                    }
                    else
                        setTotalTimeText("0:00");
                    // Starts the one-second polling, which stops on its own once playback ends.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    seekBar.setProgress(0);
                }
                // Track manual user interaction with the progress bar.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int value, boolean fromTouch) {
                        // fromTouch separates user drags from setProgress calls made by code.
                        // Without it, every progress update would seek the player. The time label
                        // follows the drag, but only this playlist's playback is actually moved.
                        if (fromTouch) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist())
                                    audioService.seekTo(value);
                                String newSeekText = TimeFormatter.format(value);
                                setCurrentTimeText(newSeekText);
                            }
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The buttons follow the actual playing flag, so a paused player shows the play
                // button.
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetTitleBlink();
                // Update the track table.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void resetSeekBar() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startTimeBlink() {
        if (titleBlinker != null)
            titleBlinker.start();
    }

    private void resetTitleBlink() {
        // Only when the time view exists is the blinker stopped and the view made visible again. A
        // visible label is the normal state.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void setCurrentTimeText(String newCurrentText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(newCurrentText);
    }

    private void setTotalTimeText(String newTotalText) {
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(newTotalText);
    }

    private void setTrackTitle(String newTitle) {
        // statusText is stored even when the view is missing, so the saved state and the title
        // checks still see the latest text.
        statusText = newTitle;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(newTitle);
    }

    /**
     * Hands a newly delivered list to the service while keeping its current track. If the
     * service's queue differs in content from the old local list and is not the same list as pl,
     * the service is left alone. Otherwise the queue's current index is kept when it still points
     * at the service's item; if not, pl is searched by item and then by uri. For example, with
     * index -1 and the playing uri at position 2 of pl, pl's current index becomes 2.
     */
    private void setPlaylistFromManager(Playlist pl) {
        if (audioService != null && pl != null) {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null) {
                Playlist.ensureInitialized();
                if (!serviceQueue.contentEquals(playlist)) {
                    if (!serviceQueue.isSameAs(pl)) {
                        return;
                    }
                    // Keep the current track in the new playlist.
                    int currentTrackIndex = serviceQueue.getCurrentIndex();
                    if (currentTrackIndex == -1
                            || !AudioItem.same(serviceQueue.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioServiceAudioItem = audioService.getCurrentItem();
                        if (audioServiceAudioItem != null) {
                            currentTrackIndex = pl.indexOf(audioServiceAudioItem);
                            if (currentTrackIndex == -1)
                                currentTrackIndex = pl.indexOfUri(audioServiceAudioItem.uri);
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (pl.isValidIndex(currentTrackIndex))
                        pl.setCurrentIndex(currentTrackIndex);
                }
                // pl takes the service's player state, so rows can show what is playing.
                pl.playerState = audioService.getPlayerState();
            }
            // Reached whenever the early return did not happen, including when the service has no
            // queue.
            audioService.setPlaylist(pl);
            audioService.resumePosition = 0;
        }
    }

    private void updatePlayPauseButtons(boolean play) {
        // The pause button shows only when play is requested and the service holds this list.
        // Exactly one of the two buttons is visible after each call.
        boolean playing = false;
        if (play && isPlayingCurrentPlaylist())
            playing = true;
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * This reports whether the service holds this activity's list, not whether audio is sounding.
     * A paused or stopped service on this list still counts.
     */
    private boolean isPlayingCurrentPlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSameAs(audioService.getPlaylist());
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // The local list is handed to the service first, so the PLAY intent's index refers
                // to it. The index is 0 when there is no list.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Prev and next go to the service only when it holds this list. Otherwise just the
                // local current track moves and the rows are redrawn.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service isn't playing this playlist, so just move the current track.
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    // The service isn't playing this playlist, so just move the current track.
                    if (playlist != null) {
                        playlist.next(Playlist.NextReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle mode and display status message.
                String message;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    message = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    message = getString(R.string.audio_shuffle_is_off);
                }
                setShuffleMode(shuffleMode, message);
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat mode, cycling through all states.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS: {
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The stored preference wins. loadShuffleModePref returns SEQUENTIAL when nothing was
        // saved, so the playlist and service fallbacks apply only when it returns null, which
        // means no preferences object was available.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The same rule as for shuffle: a missing REPEAT_MODE entry reads as OFF, and the
        // fallbacks apply only without a preferences object.
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private SharedPreferences getPlayerPreferences() {
        // A named file rather than getPreferences, so every instance of the activity shares the
        // same mode settings.
        return getSharedPreferences("com.ixlerel.dev529291.app899585.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        Playlist.RepeatMode repeat = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String repeatModeName = settings.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException when the stored name is not a RepeatMode
            // constant.
            repeat = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        return repeat;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getPlayerPreferences();
        if (settings != null) {
            String shuffleModeName = settings.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }
        return shuffleMode;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One toast is reused, so quick taps on the mode icons replace its text instead of
            // queueing a new toast each time.
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Plays the track at the given position.
     */
    private void playTrackAt(int index) {
        // The current index moves first, so the selection changes even when nothing can be played
        // yet.
        if (playlist != null)
            playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item comes from the adapter. Without an adapter, an item or a service, no intent is
        // sent.
        AudioItem audioItem = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", index);

            startService(intent);
            // Clearing the cached title view makes setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound, the PLAY intent also binds it and the method returns.
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            // Initialize track info.
            updatePlaybackUi();
        }
    }
}
