/*
 * Shows a playlist of audio tracks, binds to AudioService for playback and mirrors its state in a
 * control bar with play, pause, previous, next, shuffle and repeat buttons, a seek bar and two
 * time labels. The list is either built straight from resource arrays or, when
 * Playlist.isExpandable says so, loaded or expanded by the playlist manager service, whose
 * broadcasts hand the result back through PlaylistManagerReceiver. Playback state travels one way:
 * the service broadcasts state, position and text changes, and AudioServiceReceiver applies them
 * only while the service is playing this activity's list. Per-track context menu actions cover a
 * track info dialog, sharing, cache downloads and setting a track as ringtone, notification or
 * alarm sound once the write-settings and storage permissions are granted. Binding and receiver
 * registration done in onStart are undone in onStop, and shuffle and repeat modes persist in a
 * named preferences file that getShuffleMode and getRepeatMode read first.
 */
package com.ixlerel.dev529291.app899585;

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
 * Listens to its own control buttons and, as the adapter's track-selected and track-menu listener,
 * to taps and long-press menus on each playlist row.
 */
public class Audioplayer_1598991209_515686932e extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.OnTrackSelectedListener,
        PlaylistAdapter.OnTrackMenuListener {

    private static boolean isFirstRun = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen named by "material" can be reached.
     */
    private static AndromoActivity.ActivityNavigator parentNavigator =
            new AndromoActivity.ActivityNavigator();

    // context menu groups; the request codes for the storage permission reuse 1 to 3
    private static final int RINGTONE_CONTEXT_MENU = 1;
    private static final int NOTIFICATION_CONTEXT_MENU = 2;
    private static final int ALARM_CONTEXT_MENU = 3;
    /**
     * Group 4 is not a permission request code, since onRequestPermissionsResult maps only 1 to 3
     * back to ringtone types.
     */
    private static final int SHARE_STREAM_CONTEXT_MENU = 4;
    private static final int TRACK_INFO_CONTEXT_MENU = 6;

    /**
     * Groups from 11 up are handled in onContextItemSelected like the others, with the track
     * position as item id, though onCreateTrackMenu itself adds only groups 1, 2, 3, 4 and 6.
     */
    private static final int DOWNLOAD_AND_PLAY_TRACK = 11;
    private static final int DOWNLOAD_TRACK = 12;
    private static final int CANCEL_DOWNLOAD_TRACK = 13;
    private static final int PLAY_TRACK = 14;
    private static final int PLAY_TRACK_EVEN_NOT_CACHED = 15;
    private static final int PAUSE_TRACK = 16;
    private static final int STOP_TRACK = 17;

    /** Rewinds the track at this index if it is the current one and resets its cache priority. */
    private static final int CLEAR_TRACK_CACHE_PRIORITY = 18;
    /**
     * Deletes the cached file of the track at this index, directly through a bound cache service
     * or through a DELETE intent.
     */
    private static final int DELETE_CACHED_TRACK = 19;

    /**
     * Ids for showDialog and removeDialog; they live apart from the menu group numbers even where
     * the values match.
     */
    private static final int DIALOG_TRACK_INFO_LAYOUT = 2;
    private static final int DIALOG_INFO_PROGRESS = 3;

    /**
     * Stays -1 until onCreate resolves it through AppInfo; used to build the "listening to"
     * fallback text from the app name when a share has no track text.
     */
    int appNameRes = -1;

    /**
     * Set only when onToolbarSwatchReady gets a colour other than -1; painted as the control bar
     * background.
     */
    private int swatchColor;

    /**
     * While a ringtone request waits for a permission, pendingPermRequest holds the menu group (1
     * to 3) and pendingPermPosition holds the track position. Both are -1 when nothing is waiting.
     */
    private int pendingPermRequest = -1;
    private int pendingPermPosition = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Last text given to setTrackTitle; saved across rotation and compared with the no_track
     * string to decide whether the title must be refreshed from the service.
     */
    private String statusText;
    /**
     * Created lazily by showToast and then reused, so a new message sets the text of the same
     * toast instead of building another.
     */
    private Toast toast = null;
    /**
     * Replaced by applyThemeColors in onCreate and again when the toolbar swatch arrives; tints
     * play, pause, previous, next, the title and both time labels, and the active shuffle or
     * repeat icon.
     */
    private int accentColor = -536870913;
    /**
     * Tint for shuffle and repeat icons in their inactive state, derived in applyThemeColors from
     * accentColor.
     */
    private int iconColor = -536870913;

    /**
     * Obtained in onCreate; every receiver in this activity is registered on it in onStart and
     * unregistered from it in onStop.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound turns true in onServiceConnected; bindRequested turns true when bindService is
     * called. Together they keep onStart from binding twice and let onStop unbind even when the
     * connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Each of these four flags gates its context menu entry twice: when onCreateTrackMenu builds
     * the menu and again when onContextItemSelected handles the choice.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the toolbar or is removed.
     */
    private boolean shareMenuEnabled = true;

    /**
     * Flipped on every blinker run; when true the next run makes the current-time label visible,
     * when false invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Used to post the results of background metadata lookups and error toasts back onto the
     * thread that created the activity.
     */
    private final Handler handler = new Handler();
    /**
     * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * it can still hold the old service; nearly every playback action checks it for null first.
     */
    private AudioService playerService;
    /**
     * Set by cacheConnection; while it is null, download and delete actions fall back to starting
     * AudioCacheService with intents, and cancel does nothing.
     */
    private AudioCacheService cacheService;
    /**
     * Both reset when the cache service disconnects.
     */
    private boolean cacheBound;
    private AudioCacheApi cacheBinding;
    /**
     * Cancelled with interruption and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The refresh item of the options menu, or null before the menu exists or when refreshNeeded
     * is false; showRefreshItem records refreshPending instead while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Looked up lazily by the setters below; titleView is set to null in onStop and playTrackAt so
     * the next setTrackTitle searches the layout again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    /**
     * Found once in onCreate or later in updatePlayPauseButtons; exactly one of the two is visible
     * at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Re-fetched on every updatePlaybackUi and set to null in onStop; the progress updater and the
     * receiver skip work while it is null.
     */
    private SeekBar progressBar;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onSaveInstanceState reads
     * its scroll position while the dialog is open.
     */
    private View infoView;
    /**
     * The info dialog's texts and scroll offset; filled from file metadata or by fillStreamInfo,
     * saved across rotation and read back by onPrepareDialog so the dialog can be rebuilt.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoDescription;
    String infoShoutcast;

    /**
     * Track whose info is being fetched; it must be set before DIALOG_INFO_PROGRESS is shown,
     * because onPrepareDialog starts the lookup from it. Saved as a parcelable so a rotation
     * resumes the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask pendingTask;
    /**
     * URL of the last live stream whose metadata lookup came back empty; isNewHtml returns false
     * for it, so the next info request shows the empty result at once without fetching.
     */
    volatile String lastBadHtml;

    /**
     * When true the list is loaded, expanded and saved through the playlist manager service
     * instead of being built from resources in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true at service connection or in refreshList, the track at index 0 is started; it is
     * cleared after use.
     */
    private boolean scrollToCurrent;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainedInstance;
    /**
     * Set when showRefreshItem runs before the refresh menu item exists; onCreateOptionsMenu shows
     * the spinner then. Saved across rotation.
     */
    private boolean refreshPending;
    /**
     * Whether the options menu keeps its refresh item; true for expandable lists.
     */
    private boolean refreshNeeded;
    /**
     * True while the info dialog is open; its OK button and cancel both clear it, and the restored
     * value drives onPrepareDialog after rotation.
     */
    boolean showingInfo;
    /**
     * The activity's own list; it may be swapped for the service's equal instance on connection or
     * for a list loaded by the playlist manager.
     */
    private Playlist playlist;

    /**
     * Rotation at onCreate time, or -1 when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Index from the starting intent's "AutoPlayTrack" extra, -1 for none; played once by
     * onServiceConnected or refreshList and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * BlinkController decides when this Runnable runs; start() is called when playback pauses and
     * stop() through startBlinking. Each run flips the current-time label, so successive runs make
     * the time blink.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Nothing happens before setCurrentTime has looked the label up.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Flipped after applying, so the sequence alternates invisible, visible, invisible
                // when starting from false.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflates the control bar, wires the buttons and list, restores dialog and title state, then
     * chooses where the playlist comes from: with the manager idle, an expandable list is loaded
     * by the manager while a plain list is built from resource arrays at once; with the manager
     * busy, only the flags are set and the spinner shown during an expansion. Volume keys, the
     * content ad, display rotation and theme colours follow.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audioplayer_1598991209_515686932e_activity_title);

        // The stub is absent in layouts without it, and a failed inflation hides it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps whatever id its own layout gives it instead of
            // taking a new one.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The null checks let an earlier lookup be reused.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevBtn = (ImageButton) findViewById(R.id.prev);
        if (prevBtn != null) {
            prevBtn.setOnClickListener(this);
        }
        final ImageButton nextBtn = (ImageButton) findViewById(R.id.next);
        if (nextBtn != null) {
            nextBtn.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // trackList and listLayout are fields declared near the end of the class; refreshList and
        // the list-position helpers depend on them being set here.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter content changes do not change its own size, so it
        // skips relayout for them.
        trackList.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);

        // Resolved once per instance; a value already set is kept.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        // True when a track info lookup was in progress at save time; it forces an immediate
        // reload of the playlist file below.
        boolean needFiles = false;
        if (savedInstanceState != null) {
            // Each key read here must match the one written in onSaveInstanceState; an absent key
            // yields false, null or the given default.
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // The restored item lets onPrepareDialog restart the lookup when the managed progress
            // dialog is shown again.
            needFiles = pendingItem != null;
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            // Only present when the info dialog was open at save time; otherwise 0.
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Reapplies the last title so the bar does not start blank after rotation.
            if (statusText != null) setTrackTitle(statusText);

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, meaning no automatic playback.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        scrollToCurrent = false;

        // While the manager is still loading from an earlier instance, starting a second load is
        // skipped.
        if (!Audioplayer_1598991209_515686932e_PlaylistManager.isLoading(this)) {
            // Both resource arrays are passed to decide whether the list needs expansion by the
            // manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1598991209_515686932e_track_types, R.array.Audioplayer_1598991209_515686932e_track_files);
            if (playlistExpandable) {
                refreshNeeded = true; // in options menu

                // expandable lists are loaded from the saved file by the playlist manager service
                final long maxAge = needFiles || showingInfo ? 0 : 1000 * 60 * 60 * 24;
                // The max age is 0 when a restored info request or an open info dialog needs the
                // list now, else 1000 * 60 * 60 * 24 = 86,400,000 ms, one day; because || binds
                // before ?:, either flag alone picks 0. The outcome arrives as a PLAYLIST_LOADED
                // or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
                final Intent loadIntent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.action.LOAD",
                        null, this, Audioplayer_1598991209_515686932e_PlaylistManager.class);
                loadIntent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", "Audioplayer_1598991209_515686932e_playlist.json");
                loadIntent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);

            } else {
                // Uses the same id string as expandPlaylist, so lists built either way carry one
                // id.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audioplayer_1598991209_515686932e/playlist_2";
                // Files, titles, descriptions and types come from four parallel resource arrays.
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audioplayer_1598991209_515686932e_track_files,
                        R.array.Audioplayer_1598991209_515686932e_track_titles,
                        R.array.Audioplayer_1598991209_515686932e_track_descriptions,
                        R.array.Audioplayer_1598991209_515686932e_track_types);
                // Saved modes are applied here, so a rebuilt list starts with the user's last
                // shuffle and repeat choice.
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                // The list exists before any service connection, so onServiceConnected can hand it
                // over.
                playlist = resourceBuilder.build();
                // Creates the adapter on first call and may start the auto-play track once the
                // service is present.
                refreshList();
            }
        } else {
            // A restart keeps the restored flags; only a fresh start recomputes them.
            if (savedInstanceState == null) {
                // first run
                playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1598991209_515686932e_track_types, R.array.Audioplayer_1598991209_515686932e_track_files);
                // An expandable list needs the refresh action in the options menu.
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner now or, before the menu exists, marks it as pending.
            if (Audioplayer_1598991209_515686932e_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        findViewById(R.id.contentAdLayout);
        AdController.loadContentAd();

        // A missing display leaves displayRotation at -1.
        final Display d = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            displayRotation = d.getRotation();
        }

        // -1 means no toolbar swatch yet, so the accent colour comes from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared navigator with the "material" key.
        return parentNavigator.isParentReachable(this, "material");
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with iconColor; SHUFFLE keeps the
     * current drawable and tints it with accentColor; any other value resets the drawable with
     * iconColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int imgColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imgColor = iconColor;
                    break;
                // No drawable is set here, only the accent tint.
                case SHUFFLE:
                    imgColor = accentColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(imgColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, updates the icon,
     * persists the choice and shows an optional toast. Both lists are changed because the service
     * may be playing a different instance than the one shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist pl = null;
        if (playerService != null) {
            pl = playerService.getPlaylist();
        }
        // The service's list is shuffled only when it does not already share its order with the
        // activity's list, which keeps both in the same shuffled order.
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !pl.sharesOrderWith(playlist)) {
                    pl.shuffle();
                }
            }
        }
        // The icon follows the requested mode even when neither list exists.
        updateShuffleIcon(shuffleMode);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // commit writes synchronously, so getShuffleMode, which reads preferences first,
                // sees the new mode straight away.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with iconColor, ONE_TRACK the repeat-one icon with
     * accentColor, ALL_TRACKS the plain icon with accentColor; any other value resets to the plain
     * icon with iconColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            int imgColor;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imgColor = iconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imgColor = accentColor;
                    break;
                // The colorPrimary filter set here is replaced by the SRC_IN accent filter at the
                // end of the method.
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imgColor = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(imgColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service is told first so a track finishing meanwhile already follows the new mode; then
     * the activity's list, the icon and preferences follow, as in setShuffleMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // Without a connected service only the local list and stored preference change;
        // onServiceConnected does not push the repeat mode by itself.
        if (playerService != null) {
            playerService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        final SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both modes are read through the getters, so the stored preferences decide the icons.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Saves the info dialog state, the pending lookup item, the remembered failed URL, the menu
     * flags and the title, under keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingInfo);
        // The scroll offset is written only while the info dialog is open; otherwise the key is
        // absent and onCreate restores 0.
        if (showingInfo) {
            if (infoView != null) {
                View v = infoView.findViewById(R.id.scrollview);
                if (v != null) {
                    infoScrollY = v.getScrollY();
                    outState.putInt("TrackInfoScrollY", infoScrollY);
                }
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Lets onCreate reapply the last title before the service reconnects.
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Marks a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called with the toolbar's colours; defaultRgb -1 leaves the control bar background alone,
     * and titleRgb -1 makes applyThemeColors fall back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultRgb, int titleRgb) {
        // Example: a swatch of 0xFF336699 paints the bar background with it; -1 leaves the layout
        // untouched.
        if (defaultRgb != -1) {
            swatchColor = defaultRgb;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(swatchColor);
            }
        }
        applyThemeColors(titleRgb);
    }

    /**
     * Null or empty messages are ignored, so setShuffleMode and setRepeatMode can pass null to
     * stay silent.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Created once with empty text; later calls only replace the text and show again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Derives accentColor from rgb, or from the toolbar theme's primary text colour when rgb is
     * -1, then iconColor as that theme's secondary text colour for the accent, and tints every
     * control. If the toolbar_theme attribute does not resolve, the colours keep their previous
     * values.
     */
    private void applyThemeColors(int rgb) {
        // Example: rgb 0xFFFFFFFF makes that the accent directly; rgb -1 asks the theme.
        if (rgb == -1) {
            final int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (attrId != 0) {
                final Context themeId = ThemeUtils.wrapTheme(this, attrId);
                accentColor = ThemeUtils.getPrimaryTextColor(themeId);
            }
        } else {
            accentColor = rgb;
        }
        // iconColor starts equal to the accent and is replaced only when the theme resolves.
        iconColor = accentColor;
        final int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (attrId != 0) {
            final Context theme = ThemeUtils.wrapTheme(this, attrId);
            iconColor = ThemeUtils.getSecondaryTextColor(theme, accentColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(accentColor);
        }
        TextView timerView = (TextView) findViewById(R.id.time_current);
        if (timerView != null) {
            timerView.setTextColor(accentColor);
        }
        ImageView prevImage = (ImageView) findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView) findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat get the inactive tint here whatever their mode; updateModeIcons,
        // called when the service connects, retints them for the active mode.
        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimerView = (TextView) findViewById(R.id.time_total);
        if (totalTimerView != null) {
            totalTimerView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The ad controller is told about the restart only for expandable lists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdController.onRestart();
        }
    }

    /**
     * Reads the player type, binds to the player service once with a START action and player type
     * 0, registers the three local receivers if they are not registered yet, and paints the
     * controls from whatever service reference is held.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Refreshed on each start so a preference change made elsewhere applies on return.
        streamMode = PodcastPreferences.getPlayerType(this);

        // bindRequested blocks a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            final Intent startIntent = new Intent("com.ixlerel.dev529291.app899585.audio.action.START", null, this, AudioService.class);
            // Player type 0 is the same value the play, download and start intents in this class
            // pass.
            startIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
            bindService(startIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop sets the
        // fields back to null, so a start after a stop registers them again.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev529291.app899585.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev529291.app899585.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev529291.app899585.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev529291.app899585.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev529291.app899585.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                        audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev529291.app899585.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the first connection playerService is null, so this shows the idle state until
        // onServiceConnected repaints.
        updatePlaybackUi();
    }

    /**
     * Reverses onStart: saves an expandable list, cancels cache sync, unbinds, unregisters
     * receivers and forgets views that must be looked up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager is already saving.
        if (playlistExpandable &&
                !Audioplayer_1598991209_515686932e_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // Cancelling with true interrupts the background pass; its result is then ignored in
        // onPostExecute.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a request is pending also cancels that pending connection.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // playerService is not cleared here, so an activity that starts again keeps the old
        // reference until the service reconnects.
        titleView = null;
        progressBar = null;
        hideRefreshItem();
    }

    /**
     * Cancels any running info lookup so its listener does not post into a destroyed activity, and
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        playerService = null;

        super.onDestroy();
    }

    /**
     * Returns the stored mode, SEQUENTIAL when nothing is stored, or null when no preferences
     * object is returned.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (prefs != null) {
            // valueOf throws IllegalArgumentException when the stored string is not a ShuffleMode
            // constant name, so only names written by setShuffleMode may be stored under
            // PLAYLIST_MODE.
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        final SharedPreferences prefs = getPlayerPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * The saved preference wins; the list's mode, then the service's mode, then SEQUENTIAL are
     * used only when loadSavedShuffleMode returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (playerService != null) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (playerService != null) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * A named private file rather than the per-activity preferences, so these modes are read back
     * by any instance and survive restarts.
     */
    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences("com.ixlerel.dev529291.app899585.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Uses the activity's own preferences file, a different one from getPlayerPrefs; defaults to
     * row 0.
     */
    private void restoreListPosition() {
        final SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            final int position = p.getInt("listIndex", 0);
            if (listLayout != null) {
                listLayout.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row so restoreListPosition can scroll back to it, along with
     * the list's player state and current track.
     */
    private void saveListPosition() {
        if (listLayout != null) {
            final int position = listLayout.findFirstCompletelyVisibleItemPosition();
            // Example: with row 2 partly and row 3 fully visible the stored index is 3; with no
            // fully visible row NO_POSITION (-1) becomes 0.
            final int realPosition = position == RecyclerView.NO_POSITION ? 0 : position;
            final SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                final SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", realPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Managed dialogs: each is built once per id and cached until removeDialog, while
     * onPrepareDialog runs before every showing, including the automatic reshow after rotation.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog's content view is kept in infoView so onPrepareDialog and
            // onSaveInstanceState can reach its children.
            case DIALOG_TRACK_INFO_LAYOUT: {
                infoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(infoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int whichButton) {
                                showingInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingInfo = false;
                            }
                        })
                        .create();
                break;
            }
            // Indeterminate spinner shown while track info is fetched.
            case DIALOG_INFO_PROGRESS: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes the dialog so the next request builds a
                // fresh one; with no task running, nothing happens here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_INFO_PROGRESS);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For the info dialog, fills each section from the stored fields and hides empty ones; for the
     * progress dialog, starts the lookup for pendingItem, which delivers its result by removing
     * the progress dialog and showing the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO_LAYOUT: {
                // After rotation showingInfo comes from the saved state, so the reshown dialog is
                // refilled from the restored fields.
                if (showingInfo && infoView != null) {
                    TextView text = (TextView) infoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // Null or empty titles show the track_has_no_title string instead.
                        final String info = (infoTitle != null && infoTitle.length() > 0)
                                ? infoTitle
                                : getString(R.string.track_has_no_title);
                        text.setText(info);
                    }
                    // Heading, divider line and text are shown or hidden as one group; GONE also
                    // frees their space, so an empty artist leaves no gap.
                    View h = infoView.findViewById(R.id.artist_heading);
                    View l = infoView.findViewById(R.id.artist_line);
                    text = (TextView) infoView.findViewById(R.id.artist_text);
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    h = infoView.findViewById(R.id.album_heading);
                    l = infoView.findViewById(R.id.album_line);
                    text = (TextView) infoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    h = infoView.findViewById(R.id.year_heading);
                    l = infoView.findViewById(R.id.year_line);
                    text = (TextView) infoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    h = infoView.findViewById(R.id.shoutcast_heading);
                    l = infoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) infoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                    h = infoView.findViewById(R.id.description_heading);
                    l = infoView.findViewById(R.id.description_line);
                    text = (TextView) infoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (h != null) h.setVisibility(View.VISIBLE);
                        if (l != null) l.setVisibility(View.VISIBLE);
                        if (text != null) {
                            text.setText(infoDescription);
                            text.setVisibility(View.VISIBLE);

                            // The saved scroll offset is reapplied only when a description exists,
                            // the one section long enough to scroll.
                            final ScrollView scrollview = (ScrollView) infoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {

                                // Posted so the scroll runs after the dialog has laid out its
                                // text; scrolling earlier would act on content that has no height
                                // yet.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (h != null) h.setVisibility(View.GONE);
                        if (l != null) l.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;
            }

            // The lookup starts on each showing of the progress dialog, so a rotation restarts it
            // from the restored pendingItem.
            case DIALOG_INFO_PROGRESS: {
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;
                    // Live streams are queried for server metadata; other items are read as files.
                    final boolean isLiveStream = item.kind.isLiveStream();
                    if (isLiveStream) {
                        // A URL whose previous lookup failed is not fetched again: empty metadata
                        // goes straight to loadTrackInfo.
                        if (isNewHtml(item.uri))
                        {
                            pendingItem = item;

                            final RemoteInfoListener listener = new RemoteInfoListener() {
                                @Override
                                public void onFinished(StreamMetadata data) {
                                    loadTrackInfo(item, data);
                                }
                            };

                            // The remote listener calls loadTrackInfo, which posts to the handler,
                            // so it can be invoked from the task's thread.
                            final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(new String[]{item.uri});

                        } else {
                            // loadTrackInfo then shows the info dialog with only the item's title
                            // and description.
                            final StreamMetadata metadata = StreamMetadata.empty();
                            loadTrackInfo(item, metadata);
                        }

                    } else {
                        // File metadata comes either from a packaged asset or from the item's URI.
                        pendingItem = item;

                        // Clears the pending fields first so a later cancel finds no task, then
                        // moves all UI work onto the handler.
                        final FileInfoListener listener = new FileInfoListener() {
                            @Override
                            public void onFinished(final FileMetadata data) {
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    // hide progress dialog then set up the info dialog
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_INFO_PROGRESS);

                                            infoTitle = data.displayTitle;
                                            infoArtist = data.artist;
                                            infoAlbum = data.album;
                                            // Example: year 1999 gives "1999"; 0 or a negative
                                            // value gives an empty string, which hides the year
                                            // section.
                                            if (data.year > 0) {
                                                infoYear = String.valueOf(data.year);
                                            } else {
                                                infoYear = "";
                                            }

                                            // File items have no stream statistics, so that
                                            // section is hidden.
                                            infoShoutcast = "";
                                            infoDescription = item.description;
                                            infoScrollY = 0;

                                            showingInfo = true;
                                            showDialog(DIALOG_TRACK_INFO_LAYOUT);
                                        }
                                    });
                                }
                            }
                        };

                        // Asset paths are relative to the playlist folder. Example: folder "music"
                        // and URI "a.mp3" open "music/a.mp3"; a null or empty folder opens
                        // "a.mp3".
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            pendingTask = assetTask;

                            try {
                                // A dialog restored after rotation is prepared before the playlist
                                // has loaded again; without it there is no folder.
                                final String folder = playlist != null ? playlist.folder : null;
                                final String assetPath = folder != null && !"".equals(folder)
                                        ? folder + "/" + item.uri
                                        : item.uri;
                                // openFd throws IOException when the asset cannot be opened, which
                                // lands in the catch below.
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            } catch (IOException ex) {
                                // Posted instead of done inline because this runs inside
                                // onPrepareDialog while the progress dialog is still being shown.
                                ex.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_INFO_PROGRESS);
                                            Toast.makeText(Audioplayer_1598991209_515686932e.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is handed to MetadataTask by its URI.
                            final MetadataTask metadataTask = new MetadataTask(listener);
                            pendingTask = metadataTask;
                            metadataTask.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // No item to look up, as when the progress dialog comes back without a saved
                    // item: it is removed and an error toast is shown.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_INFO_PROGRESS);
                                Toast.makeText(Audioplayer_1598991209_515686932e.this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    /**
     * Ends a stream lookup: clears the pending fields at once, then on the handler's thread swaps
     * the progress dialog for the filled info dialog.
     */
    private void loadTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        pendingTask = null;
        pendingItem = null;

        // The listener can call this from a background thread, so all dialog and field work is
        // posted.
        if (handler != null) {
            // hide progress dialog then set up the info dialog
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_INFO_PROGRESS);
                    fillStreamInfo(item, metadata);
                    infoScrollY = 0;

                    showingInfo = true;
                    showDialog(DIALOG_TRACK_INFO_LAYOUT);

                    // A failed lookup is remembered, so the URL is not fetched again.
                    if (metadata == StreamMetadata.empty() && isNewHtml(item.uri)) lastBadHtml = item.uri;
                }
            });
        }
    }

    /**
     * Fills the info fields for a stream. With real metadata the title gains the current song
     * after a blank line, and a block lists status, listeners, peak, maximum and bitrate, each on
     * its own line; without it only the item's title and description remain.
     */
    private void fillStreamInfo(AudioItem item, StreamMetadata data) {
        String info;
        // Metadata is compared with StreamMetadata.empty() by identity, the same test
        // loadTrackInfo uses.
        if (data != null && data != StreamMetadata.empty()) {
            final String line = System.getProperty("line.separator");
            // Example: item title "Radio" and song "Song A" give "Radio", an empty line, then
            // "Song A".
            if (data.getSongTitle().length() > 0) {
                infoTitle = item.title + line + line + data.getSongTitle();
            } else {
                infoTitle = item.title;
            }
            // Any non-zero onlineStatus reads as online.
            info = getString(data.onlineStatus != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            info += line;
            info += getString(
                    R.string.metadata_current_listeners,
                    data.currentListeners, data.uniqueListeners);
            info += line;
            info += getString(
                    R.string.metadata_peak_listeners,
                    data.peakListeners);
            info += line;
            info += getString(
                    R.string.metadata_max_listeners,
                    data.maxListeners);
            info += line;
            info += getString(
                    R.string.metadata_bitrate,
                    data.bitrate);
        } else {
            infoTitle = item.title;
            info = "";
        }

        // Artist, album and year are cleared so their sections hide for streams.
        infoShoutcast = info;
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1598991209_515686932e_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Yields "audio_event".
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions, such as a row without an adapter position, are ignored.
     */
    @Override
    public final void onTrackSelected(final int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        trackAudioPlayEvent();
    }

    /**
     * Builds the long-press menu for one row. Every entry's item id is the track position and its
     * group is the action, which is how onContextItemSelected recovers both.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The info entry appears only when the row has an item.
                menu.add(TRACK_INFO_CONTEXT_MENU, position, 0 /* order */, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs telephony as well as the flag.
            if (ringtoneEnabled && isPhoneAvailable()) {
                menu.add(RINGTONE_CONTEXT_MENU, position, 0 /* order */, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(NOTIFICATION_CONTEXT_MENU, position, 0 /* order */, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(ALARM_CONTEXT_MENU, position, 0 /* order */, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(SHARE_STREAM_CONTEXT_MENU, position, 0 /* order */, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches on the menu group with the track position taken from the item id; an id of -1
     * goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        // Entries built elsewhere with id -1 are left to the superclass.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // For the three sound types, a write-settings check comes first; setRingtoneWithPermission
        // then handles the storage permission.
        switch (item.getGroupId()) {
            case RINGTONE_CONTEXT_MENU:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_CONTEXT_MENU, position);
                    } else {
                        requestWriteSettingsAndSet(RINGTONE_CONTEXT_MENU, position);
                    }
                }
                break;

            case NOTIFICATION_CONTEXT_MENU:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_CONTEXT_MENU, position);
                    } else {
                        requestWriteSettingsAndSet(NOTIFICATION_CONTEXT_MENU, position);
                    }
                }
                break;

            case ALARM_CONTEXT_MENU:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_CONTEXT_MENU, position);
                    } else {
                        requestWriteSettingsAndSet(ALARM_CONTEXT_MENU, position);
                    }
                }
                break;

            // Shares a text for the chosen track, or shows an error toast when the item or the
            // list is missing.
            case SHARE_STREAM_CONTEXT_MENU:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String text;
                            text = buildNowPlayingText(audioItem);
                            // An empty text falls back to "listening to" with the app's name.
                            if (text.length() == 0) {
                                final String appName = AppInfo.getAppName(this, appNameRes);
                                text = getString(R.string.listening_to, appName);
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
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
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case TRACK_INFO_CONTEXT_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Must be set before showDialog, because onPrepareDialog starts the lookup
                        // from this field.
                        pendingItem = audioItem;
                        showDialog(DIALOG_INFO_PROGRESS);
                    }
                }
                break;

            // Downloads a track into the cache and plays it afterwards: a PLAY intent naming the
            // track, list and title is wrapped in a PendingIntent the cache can fire once the file
            // is ready. Live streams and items that are not downloadable are skipped.
            case DOWNLOAD_AND_PLAY_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.kind.isLiveStream()) {
                        // Taken before the load intent's request code, so the play PendingIntent
                        // and the load PendingIntent get different codes.
                        final int requestCode = RequestCodes.next();

                        final Playlist currentList = playlist;
                        final String trackTitle = audioItem.title;
                        final Intent playIntent = new Intent("com.ixlerel.dev529291.app899585.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);

                        if (currentList != null) {
                            playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_ID", currentList.id);
                        }
                        playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1598991209_515686932e_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TITLE", trackTitle);
                        }

                        // Lets the service reload this activity's saved playlist file if it needs
                        // the list again.
                        final Intent loadIntent = Audioplayer_1598991209_515686932e_PlaylistManager.createLoadIntent(
                                this, "Audioplayer_1598991209_515686932e_playlist.json");
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        // Two PendingIntents whose intents differ only in extras are otherwise
                        // treated as the same one, and with flags 0 the first extras would be
                        // kept.
                        final PendingIntent loadPending = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);

                        // The load PendingIntent travels inside the play intent, so both reach the
                        // service together.
                        playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_LOAD_INTENT", loadPending);

                        // Flags 0 with a fresh request code gives a new PendingIntent that carries
                        // this track's extras.
                        final PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the same PendingIntent starts it.
                            if (cacheService != null) {
                                cacheService.download(
                                        audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent download = new Intent(
                                        "com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", audioItem.uri);
                                download.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", true);
                                download.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(download);
                            }
                            trackAudioPlayEvent();

                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }

            } break;

            // Download without playback; the same live-stream and downloadable checks apply.
            case DOWNLOAD_TRACK: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null &&
                            audioItem.isDownloadable() &&
                            !audioItem.kind.isLiveStream()) {
                        // Without a bound cache the request goes out as a DOWNLOAD intent with
                        // AUTOPLAY false.
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.queueDownload(audioItem.uri);
                        }
                    }
                }
            } break;

            // Needs a bound cache service; without one the choice does nothing.
            case CANCEL_DOWNLOAD_TRACK: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            } break;

            // Both groups play the row through the bound service.
            case PLAY_TRACK:
            case PLAY_TRACK_EVEN_NOT_CACHED: {
                playTrackAt(position);
                trackAudioPlayEvent();
            } break;

            // Pauses only when the service plays this list and the row is its current track; a
            // pause from another row is ignored.
            case PAUSE_TRACK: {
                if (playerService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        // Clears the saved resume position and continuation before pausing.
                        playerService.resumePosition = 0;
                        playerService.setContinuePlayback(false);
                        final String action = playerService.getPauseAction();
                        Intent pauseIntent = new Intent(action,
                                null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                }
            } break;

            case STOP_TRACK: {
                if (playerService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        playerService.resumePosition = 0;
                        playerService.setContinuePlayback(false);
                        final String action = playerService.getStopAction();
                        Intent stopIntent = new Intent(action,
                                null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                }
            } break;

            // The list view is redrawn only when a position was reset; without a cache service and
            // for a row that is not current, nothing changes.
            case CLEAR_TRACK_CACHE_PRIORITY: {
                if (playerService != null && playlist != null) {
                    boolean refresh = false;
                    boolean isCurrentTrack = playlist.isSameAs(playerService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                    if (isCurrentTrack) {
                        playerService.resumePosition = 0;
                        playerService.setContinuePlayback(false);
                        playerService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        }
                        refresh = true;
                    } else if (cacheService != null) {
                        cacheService.setPlaybackPosition(playlist.getTrackUri(position), 0);
                        refresh = true;
                    }
                    // Rows show cache and playback state, so the adapter redraws them all after
                    // the reset.
                    if (refresh) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } break;

            // The deletion goes through the bound cache service or, without one, through a DELETE
            // intent.
            case DELETE_CACHED_TRACK: {
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            final Intent cacheIntent = new Intent(
                                    "com.ixlerel.dev529291.app899585.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(audioItem.uri);
                        }
                    }
                }
            } break;

            // Any other group goes to the superclass, which decides the return value.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    private void trackAudioPlayEvent() {
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Before API 23 there is no runtime grant for system settings, so it counts as allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? Settings.System.canWrite(this)
                : true;
    }

    /**
     * Asks the user to allow writing system settings and, on yes, opens the system screen for this
     * package with request code 50. No or cancel clears both pending fields.
     */
    private void requestWriteSettingsAndSet(final int type, final int position) {
        // The group goes into pendingPermRequest and the position into pendingPermPosition.
        // onActivityResult and onRequestPermissionsResult read them back in that order.
        pendingPermRequest = type;
        pendingPermPosition = position;

        showChoiceDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // continues in onActivityResult
                                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI names this package so the system screen opens on its own
                                // entry.
                                intent.setData(Uri.parse("package:com.ixlerel.dev529291.app899585"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            // Covers the negative button, since showChoiceDialog gives both
                            // buttons this listener.
                            default: {
                                // no update
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // no update
                        pendingPermRequest = -1;
                        pendingPermPosition = -1;
                    }
                });
    }

    /**
     * Request 50 returns from the write-settings screen. The code re-checks the permission instead
     * of reading resultCode, and on success continues to the storage permission step with the
     * saved group and position.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // A request still pending needs both fields set; either at -1 means nothing to
                // resume.
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 &&
                            pendingPermPosition != -1) {
                        setRingtoneWithPermission(pendingPermRequest, pendingPermPosition);
                    }
                } else {
                    pendingPermRequest = -1;
                    pendingPermPosition = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The list position is stored on every pause so refreshList can scroll back to it.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainedInstance = false;
    }

    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Second permission step for setting a sound: without storage permission it asks, first
     * through a rationale dialog when Android says one should be shown; with permission it sets
     * the sound at once and clears the pending fields.
     */
    private void setRingtoneWithPermission(int type, int position) {
        pendingPermRequest = type;
        pendingPermPosition = position;

        // The pending fields are stored first so the permission callback and the dialog buttons
        // can read them.
        if (ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // True after the user has denied once without choosing never to be asked again.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // pendingPermRequest still holds the group, 1 to 3, which
                                    // becomes the request code.
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // continues in onRequestPermissionsResult
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1598991209_515686932e.this,
                                                new String[]{
                                                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    }

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default: {
                                        // no update
                                        pendingPermRequest = -1;
                                        pendingPermPosition = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // no update
                                pendingPermRequest = -1;
                                pendingPermPosition = -1;
                            }
                        });

            } else {
                // The menu group (1 to 3) is the permission request code.
                // onRequestPermissionsResult maps it back to the ringtone type, and the track
                // position travels separately in pendingPermPosition.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Groups 1 to 3 map to the three RingtoneManager types; any other value sets nothing.
            switch (type) {
                case RINGTONE_CONTEXT_MENU:
                    setRingtoneOfType(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_CONTEXT_MENU:
                    setRingtoneOfType(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_CONTEXT_MENU:
                    setRingtoneOfType(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared after a direct set so a later result finds nothing pending.
            pendingPermRequest = -1;
            pendingPermPosition = -1;
        }
    }

    /**
     * Shows a yes/no question; the same click listener serves both buttons and tells them apart by
     * the which argument, while back or outside touch goes to the cancel listener.
     */
    private void showChoiceDialog(
            final String question,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(question)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener)
                .setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Inflates the menu, keeps or drops the share and refresh items, and shows a spinner requested
     * before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The icon and always-shown flag are set only when sharing is enabled; otherwise the item
        // is removed.
        if (shareMenuEnabled) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // refreshItem is kept only while it exists in the menu, so showRefreshItem has something
        // to change.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before each menu display and checks the submenu entries that match the stored modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                final Playlist.ShuffleMode mode = getShuffleMode();
                // Any value other than SHUFFLE checks the off entry.
                switch (mode) {
                    case SHUFFLE:
                        id = R.id.shuffle_mode_on;
                        break;
                    default:
                    case SEQUENTIAL:
                        id = R.id.shuffle_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu submenu = item.getSubMenu();
            if (submenu != null) {
                int id;
                final Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                }
                item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles shuffle, repeat, share, refresh, current-track and stop items; anything not marked
     * handled goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off: {
                // not consumed, the superclass still gets the item
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            // Repeat items count as handled only when a list exists; without one they fall through
            // to the superclass untouched.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            // Builds the share text from the service when it has a prepared track, else from the
            // list's current item, else from the app name.
            case R.id.share: {
                String message = "";
                if (playerService != null && playerService.isPrepared()) {

                    final String title = playerService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    final AudioItem audioItem = playerService.getCurrentItem();
                    if (audioItem != null && audioItem.isWebUrl()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }

                } else if (playlist != null &&
                        playlist.getCurrentIndex() != -1) {

                    final AudioItem audioItem = playlist.getCurrentItem();
                    message = buildNowPlayingText(audioItem);
                }

                // Example: nothing playing and no current index gives the listening_to string with
                // the app name.
                if (message.length() == 0) {
                    final String appName = AppInfo.getAppName(this, appNameRes);
                    message = getString(R.string.listening_to, appName);
                }

                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);

                handled = true;

                break;
            }

            // The list position is saved before expansion so the rebuilt list can scroll back to
            // it.
            case R.id.refresh: {
                saveListPosition();
                expandPlaylist();
                trackAudioPlayEvent();

                handled = true;

                break;
            }

            // Always shows the no-current-track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }

            case R.id.stop: {
                if (playerService != null) {
                    final String action = playerService.getStopAction();
                    Intent stopIntent = new Intent(action,
                            null, this, playerService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
        }

        // Unhandled items, including both shuffle items, still reach the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Non-null only between registration in onStart and unregistration in onStop.
     */
    AudioServiceReceiver audioReceiver;
    SetRingtoneReceiver ringtoneReceiver;
    PlaylistManagerReceiver playlistReceiver;

    /**
     * On connection: stores the service, repaints the controls, resumes blinking if the service is
     * paused on this list, reconciles the two playlists, starts any requested track and retints
     * the mode icons.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // serviceRef.get() may yield null; the later null checks on playerService cover that
            // case.
            playerService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Called before the playlists are reconciled, so it reflects the service's state as
            // first found.
            updatePlaybackUi();

            // A service paused on this list blinks the time again.
            if (playerService != null && isPlayingPlaylist() &&
                    playerService.getPlayerState() == AudioService.PlaybackState.Paused &&
                    blinker != null) {
                blinker.start();
            }

            if (playlist != null && playerService != null) {
                Playlist pl = playerService.getPlaylist();
                // A service without tracks gets the activity's list, with no resume position and
                // no continuation.
                if (pl == null || pl.size() == 0) {
                    // the service has no playlist yet, so give it this one
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    playerService.setContinuePlayback(false);

                } else {
                    // When both describe the same list the service's instance is adopted, so the
                    // rows show its current index and state.
                    if (playlist.isSameAs(pl)) {
                        playlist = pl;
                        playerService.resumePosition = 0;
                        playerService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(pl);
                        }
                    }
                }

                // The auto-play request is consumed here and cleared.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    scrollToCurrent = false;

                } else if (scrollToCurrent) {
                    // The first row is started when scrollToCurrent asks for it.
                    final int index = 0;
                    playTrackAt(index);
                    scrollToCurrent = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; playerService keeps the old reference.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at "audio_cache.dat" and asked to merge this
     * activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;

            // cacheService is used right away, so a binder returning null here throws.
            cacheService.selectCache("audio_cache.dat");
            cacheService.requestMerge("Audioplayer_1598991209_515686932e_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheService itself keeps its reference.
            cacheBound = false;
            cacheBinding = null;
        }
    };

    /**
     * Marks the row as current, then, when both the row's item and the service exist, hands the
     * list to the service and sends a PLAY intent with the index. Without a service only the index
     * changes.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item is taken from the adapter at the same index.
        PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        // A null item, for example a row beyond the adapter's data, leaves playback unchanged.
        if (audioItem != null && playerService != null) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
            playerService.setContinuePlayback(false);

            String action = playerService.getPlayAction();
            Intent playIntent = new Intent(action,
                    null, this, playerService.getClass());
            playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", index);
            startService(playIntent);

            // force a fresh lookup of the title view
            titleView = null;

            // An unbound service is bound with the play intent; a bound one repaints at once.
            if (!serviceBound) {
                // only bind the service if it wasn't already bound
                bindRequested = true;
                bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Paints the controls from the service. While the service plays this list, the bar, times,
     * title and buttons follow it and a one-second updater starts if it is playing; otherwise
     * everything shows the idle state.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            // Another list playing counts as idle here.
            if (playerService != null && isPlayingPlaylist()) {
                progressBar.setEnabled(true);
                // Before the track is prepared only the progress is reset.
                if (playerService.isPrepared()) {
                    progressBar.setMax(playerService.getDuration());

                    // The title is refreshed from the service when no label is cached, no title
                    // was set or the title is still the no_track placeholder.
                    if (titleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(playerService.getNowPlayingText());
                    }

                    String currentTime;
                    int progress = playerService.getCurrentPosition();
                    // -1 means the service has no position yet, shown as 0 and "0:00".
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        progressBar.setProgress(0);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    String totalTime;
                    int duration = playerService.getDuration();
                    totalTime = duration != -1
                            ? TimeFormatter.format(duration)
                            : "0:00";
                    setTotalTime(totalTime);

                    // The updater reschedules itself every 1000 ms while playing.
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    progressBar.setProgress(0);
                }

                // A new listener replaces the previous one on each call.
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Only drags by the user act; the service seeks only when it plays this
                        // list, but the label follows the thumb either way.
                        if (fromUser && playerService != null) {
                            if (isPlayingPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            String currentTime = TimeFormatter.format(progress);
                            setCurrentTime(currentTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The pause button shows while the service is playing.
                updatePlayPauseButtons(playerService.isPlaying());
            } else {
                // Idle state: disabled bar, zero times, play button, no_track title, blinking
                // stopped and rows redrawn.
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                startBlinking();

                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Updates the bar and current time from the service and posts itself again one second later
     * while playback continues; it stops once paused or stopped.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (playerService != null) {
                if (progressBar != null) {
                    String currentTime;
                    int progress = playerService.getCurrentPosition();
                    if (progress != -1) {
                        progressBar.setProgress(progress);
                        currentTime = TimeFormatter.format(progress);
                    } else {
                        // setProgress clamps the -1 to the bar's minimum.
                        progressBar.setProgress(progress);
                        currentTime = "0:00";
                    }
                    setCurrentTime(currentTime);

                    // Rescheduling stops as soon as the service reports not playing.
                    if (playerService.isPlaying()) {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The label is looked up once and then reused.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    private void setCurrentTime(String value) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Handles the control bar buttons. Play sends a PLAY intent for the list's current index, or 0
     * without a list; previous and next go through the service when it plays this list and
     * otherwise move the list's own cursor.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (playerService != null) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;

                        final String action = playerService.getPlayAction();
                        final Intent playIntent = new Intent(action,
                                null, this, playerService.getClass());
                        // The list's current index is played, so a row picked earlier but not
                        // started is the one that plays.
                        final int trackIndex = playlist != null
                                ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);

                        startService(playIntent);
                        trackAudioPlayEvent();
                    }
                    break;
                }
                case R.id.pause: {
                    if (playerService != null) {
                        final String action = playerService.getPauseAction();
                        Intent pauseIntent = new Intent(action,
                                null, this, playerService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                }
                case R.id.stop: {
                    if (playerService != null) {
                        final String action = playerService.getStopAction();
                        Intent stopIntent = new Intent(action,
                                null, this, playerService.getClass());
                        startService(stopIntent);
                    }
                    break;
                }
                // isPlayingPlaylist checks playerService, so the service is non-null in this
                // branch.
                case R.id.prev: {
                    if (isPlayingPlaylist()) {
                        final String action = playerService.getPreviousAction();
                        final Intent prevIntent = new Intent(
                                action, null, this, playerService.getClass());
                        startService(prevIntent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                case R.id.next: {
                    if (isPlayingPlaylist()) {
                        final String action = playerService.getNextAction();
                        final Intent nextIntent = new Intent(
                                action, null, this, playerService.getClass());
                        startService(nextIntent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.NextReason.MANUAL);
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
                // Toggles between SEQUENTIAL and SHUFFLE and announces the result in a toast.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode mode = getShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
                // Cycles OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF,
                // with a toast for each step.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode mode = getRepeatMode();
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                    }
                    break;
                }

            }
        }
    }

    /**
     * True only when a service is connected and its list is the same as the activity's list.
     */
    private boolean isPlayingPlaylist() {
        return playerService != null && playlist != null &&
                playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Shows exactly one of play and pause; pause only when playing is true and the service plays
     * this list.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: playing true while the service plays another list still shows play.
        boolean showPause = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdController.loadContentAd();
    }

    /**
     * Request codes 1 to 3 are the menu groups set by setRingtoneWithPermission; the track
     * position comes from pendingPermPosition.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // An empty grantResults, as for a dismissed request, sets nothing.
            case RINGTONE_CONTEXT_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case NOTIFICATION_CONTEXT_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case ALARM_CONTEXT_MENU: {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingPermPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        // Cleared after every result, including codes handled by the superclass.
        pendingPermRequest = -1;
        pendingPermPosition = -1;
    }

    /**
     * Applies service broadcasts about state, position, now-playing text and errors to the control
     * bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only react when the service is playing this activity's playlist
            boolean serviceIsPlayingPlaylist = isPlayingPlaylist();
            if (!serviceIsPlayingPlaylist) {
                return;
            }

            // The STATE extra must hold a PlaybackState name: valueOf throws for null or an
            // unknown value.
            if ("com.ixlerel.dev529291.app899585.broadcast.STATE_CHANGED".equals(action)) {
                String stateValue = intent
                        .getStringExtra("com.ixlerel.dev529291.app899585.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);

                AudioService.PlaybackState state = AudioService.PlaybackState
                        .valueOf(stateValue);
                switch (state) {
                    // The pause button shows already while preparing, and the time resets to
                    // "0:00".
                    case Preparing:
                        if (playerService != null) {
                            setTrackTitle(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // The bar is looked up again here, as onStop may have cleared it.
                    case Stopped:
                        if (progressBar == null) {
                            progressBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startBlinking();
                        // A real title gives way to an empty one; the no_track placeholder stays.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // The full repaint restarts the progress updater.
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        startBlinking();
                        break;
                    }

                    // Paused starts the blinking of the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after any state change so the current row's marker follows.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.ixlerel.dev529291.app899585.broadcast.POSITION_CHANGED".equals(action)) {
                String currentTime;
                // Position updates are skipped while the bar is not looked up; a missing extra
                // gives 0.
                if (progressBar != null) {
                    int progress = intent.getIntExtra(
                            "com.ixlerel.dev529291.app899585.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(progress);
                    currentTime = TimeFormatter.format(progress);
                    setCurrentTime(currentTime);
                }

            } else if ("com.ixlerel.dev529291.app899585.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.ixlerel.dev529291.app899585.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder; non-empty text is blanked when the
                // service has stopped and a real title is showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (playerService != null &&
                            playerService.getPlayerState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);

            } else if ("com.ixlerel.dev529291.app899585.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to update

            } else if ("com.ixlerel.dev529291.app899585.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message changes nothing.
                String message = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev529291.app899585.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded list replaces the activity's
     * list, a missing file starts an expansion, and an expansion error hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked against the old list before it is replaced; a service with no list
                // counts as playing this one.
                boolean serviceIsPlayingThisList = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The list comes through the manager's static getter, not the intent.
                Playlist list = Audioplayer_1598991209_515686932e_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist can give the new list the service's current track before
                    // the rows are drawn.
                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();
                    // A loaded list is saved again right away; the expanded branch skips this
                    // because expandPlaylist already asks the manager to save.
                    savePlaylistFile();

                    // The new list goes to the service again when it was playing the old one.
                    if (serviceIsPlayingThisList) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }
                    updatePlaybackUi();

                    // A paused service on this list resumes the blinking time.
                    if (playerService != null && isPlayingPlaylist() &&
                            playerService.getPlayerState() == AudioService.PlaybackState.Paused &&
                            blinker != null) {
                        blinker.start();
                    }
                }

            } else if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file to load, so the list is built from the resource arrays.
                expandPlaylist();

            } else if ("com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, without the save and the control repaint.
                boolean serviceIsPlayingThisList = playerService != null &&
                        (playerService.getPlaylist() == null ||
                                playerService.getPlaylist().isSameAs(playlist));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist list = Audioplayer_1598991209_515686932e_PlaylistManager.getLoadedPlaylist();
                if (list != null) {
                    playlist = list;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshList();

                    updateModeIcons();

                    if (serviceIsPlayingThisList) {
                        playerService.setPlaylist(playlist);
                        playerService.resumePosition = 0;
                    }
                }
                // The spinner stops even when no list arrived.
                hideRefreshItem();

            } else if (!"com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must hold an ErrorStatus name; valueOf throws for an unknown value.
                final String status = intent.getStringExtra(
                        "com.ixlerel.dev529291.app899585.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING has an effect: it stops the spinner.
                    final ErrorStatus fileState = ErrorStatus.valueOf(status);
                    switch (fileState) {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a freshly loaded playlist to the service, keeping the service's current track
     * selected in it when the service is playing an equivalent list.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Does nothing without a service or a list.
        if (playerService != null && newList != null) {
            Playlist serviceList = playerService.getPlaylist();
            if (serviceList != null) {
                Playlist.ensureInitialized();
                // Callers assign the new list to the playlist field before calling, so this
                // compares the service's list with newList itself; equal contents skip the index
                // search.
                if (!serviceList.contentEquals(playlist)) {
                    if (!serviceList.isSameAs(newList)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is searched in the new list, first as an item and
                    // then by URI. Example: the service's track sits at 4 in its list but at 2 in
                    // the new list, giving 2.
                    if (index == -1 || !AudioItem.same(
                            serviceList.getItem(index),
                            playerService.getCurrentItem())) {
                        AudioItem audioItem = playerService.getCurrentItem();
                        if (audioItem != null) {
                            index = newList.indexOf(audioItem);
                            if (index == -1) {
                                index = newList.indexOfUri(audioItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves newList's own current index.
                    if (newList.isValidIndex(index)) {
                        newList.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's state so rows show the right marker.
                newList.playerState = playerService.getPlayerState();
            }
            // Reached unless the service is on an unrelated list; a service with no list also gets
            // newList.
            playerService.setPlaylist(newList);
            playerService.resumePosition = 0;
        }
    }

    /**
     * Records the text in statusText even when no title view exists.
     */
    private void setTrackTitle(String value) {
        statusText = value;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(value);
        }
    }

    /**
     * Creates the adapter on first call or swaps its list, restores the scroll position, and with
     * a service connected starts the auto-play track or, when scrollToCurrent is set, track 0.
     */
    private void refreshList() {
        if (trackList == null) {
            return;
        }

        // The activity serves as the adapter's context and both of its listeners.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1598991209_515686932e));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Runs on every refresh, so the list returns to the last saved row.
        restoreListPosition();

        // Without a service, autoPlayTrack and scrollToCurrent wait for onServiceConnected.
        if (playlist != null && playerService != null) {
            if (autoPlayTrack >= 0) {
                final boolean playing = playlist.isSameAs(playerService.getPlaylist());

                // The auto-play track is played only while the service is stopped, or while it
                // is paused on a different list (&& binds tighter than ||). autoPlayTrack is
                // cleared either way.
                if (playerService.isStopped() || playerService.isPaused() && !playing) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;

            } else {
                // Nothing to start; scrollToCurrent is already false.
                if (!scrollToCurrent) {
                    return;
                }

                final boolean playing = playlist.isSameAs(playerService.getPlaylist());

                if (playerService.isStopped() || playerService.isPaused() && !playing) {
                    final int index = 0;
                    playTrackAt(index);
                }
            }

            scrollToCurrent = false;
        }
    }

    /**
     * Asks the manager to rebuild the list from the four resource arrays and save it to the json
     * file. An empty list with this id and the stored modes is handed over first through the
     * static setter; the result comes back as PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        final Intent manager = new Intent(
                "com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.action.EXPAND",
                null, getApplicationContext(),
                Audioplayer_1598991209_515686932e_PlaylistManager.class);
        // Same id string as the list built in onCreate.
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audioplayer_1598991209_515686932e/playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Seeds the manager's loaded list before the service starts.
        Audioplayer_1598991209_515686932e_PlaylistManager.setLoadedPlaylist(builder.build());
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1598991209_515686932e_track_files);
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1598991209_515686932e_track_titles);
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1598991209_515686932e_track_descriptions);
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1598991209_515686932e_track_types);
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME",
                "Audioplayer_1598991209_515686932e_playlist.json");
        // The expanded list is saved to the file after expansion.
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(manager);

        // show the progress animation
        showRefreshItem();
    }

    /**
     * Hands the current list to the manager through the static setter, then starts a SAVE to the
     * same json file that onCreate loads; a null list is handed over as it is.
     */
    private void savePlaylistFile() {
        final Intent manager = new Intent(
                "com.ixlerel.dev529291.app899585.Audioplayer_1598991209_515686932e.PlaylistManager.action.SAVE",
                null, this,
                Audioplayer_1598991209_515686932e_PlaylistManager.class);
        manager.putExtra(
                "com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME",
                "Audioplayer_1598991209_515686932e_playlist.json");
        // Set before startService, so the list is in place when the intent is handled.
        Audioplayer_1598991209_515686932e_PlaylistManager.setLoadedPlaylist(playlist);
        startService(manager);
    }

    /**
     * Stops the blinking and leaves the time visible, as while not paused. Needs the current-time
     * view to have been looked up already; before that, the call does nothing.
     */
    private void startBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Set in onCreate; refreshList and the list-position helpers depend on them.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;

    /**
     * Replaces the refresh item with a progress layout, or marks the spinner as pending until
     * onCreateOptionsMenu finds the item.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Clears the pending flag too, so a later menu creation shows no spinner.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * A null telephony service counts as available; PHONE_TYPE_NONE, as on a device without a
     * phone radio, does not.
     */
    private boolean isPhoneAvailable() {
        final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhoneAvailable =
                telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return isPhoneAvailable;
    }

    /**
     * False for a missing cache service or an empty path; otherwise tests the file at the cache
     * service's path for it.
     */
    private boolean cachedFileExists(String path) {
        return cacheService != null && path != null && path.length() > 0
                && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * Builds the share text: the title, with artist, album and year in parentheses when present,
     * then the URI for web items, all wrapped in the listening_to string. Without a title the URI
     * alone is used.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String detail = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveDetail = detail != null && detail.length() > 0;
                // Example: "Song", artist "A", no album, year "1999" gives "Song (A, 1999)"; only
                // album "B" and year "2001" gives "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveDetail) {
                    String combined = title + " (";
                    if (haveArtist) {
                        combined += artist;
                        if (haveAlbum) {
                            combined += ", " + album;
                        }
                        if (haveDetail) {
                            combined += ", " + detail;
                        }
                    } else {
                        if (haveAlbum) {
                            combined += album;
                            if (haveDetail) {
                                combined += ", " + detail;
                            }
                        } else {
                            if (haveDetail) {
                                combined += detail;
                            }
                        }
                    }
                    title = combined + ")";
                }
                if (audioItem.isWebUrl()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                // A titleless item shares its URI; with neither, the text stays empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // Empty stays empty, so callers can fall back to the app's name.
        if (text.length() > 0) text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the position is valid,
     * the item is not a live stream and, for ringtones, a phone exists; then starts
     * SetRingtoneService with the item, the list folder and the type. Each failed check shows its
     * own toast.
     */
    private void setRingtoneOfType(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // Positions out of range, such as a pending position of -1, give a null item and
                // the error toast.
                AudioItem audioItem = playlist.isValidIndex(position)
                        ? playlist.getItem(position)
                        : null;
                if (audioItem != null) {
                    // Live streams cannot become a sound; the toast names the requested type.
                    if (audioItem.kind.isLiveStream()) {
                        Toast.makeText(this, getString(
                                R.string.unable_to_set_live_stream,
                                ringtoneTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds work without a phone; only ringtones need one.
                    if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The folder is passed so the service can locate asset items relative to it.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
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
                    getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or absent storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean mounted = Environment.MEDIA_MOUNTED.equals(state);
        return mounted;
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts.
     */
    private String ringtoneTypeLabel(int type) {
        final int labelId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            default:
                // Only the three types used in this class are mapped; any other value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    /** Brings the cache states of the playlist's tracks in line with the files and the player. */
    final class CacheSyncTask extends AsyncTask {

        @Override
        protected void onCancelled() {
        }

        /**
         * Walks the list and returns whether any cache state changed. With a service it also marks
         * the current track as playing, streaming or paused and stops stale playing states;
         * without one it only matches cached flags to the files on disk.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean changedAnything = false;

            // Nothing to check without a list or a bound cache service; the result is then false.
            if (playlist != null && cacheService != null) {
                final boolean filesAvailable = DeviceStatus.isStorageReadable();
                final boolean canDownload = DeviceStatus.canDownload();

                if (playerService != null) {
                    final boolean playingThis = playlist.isSameAs(playerService.getPlaylist());
                    // When another list is playing, AudioItem.empty() stands for the current item,
                    // which each track is then compared against.
                    final AudioItem currentItem = playingThis
                            ? playerService.getCurrentItem()
                            : AudioItem.empty();

                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        final String url = audioItem.uri;
                        final boolean isCurrent = audioItem.matches(currentItem);

                        // Only tracks the cache knows are reconciled against their files.
                        if (cacheService.isCached(url)) {
                            CacheItem item = cacheService.getItem(url);
                            // A track marked cached whose file is gone, or whose storage is
                            // unreadable, is marked uncached.
                            if (item.cached) {
                                if (!(filesAvailable && cachedFileExists(item.path))) {
                                    cacheService.setCached(url, false);
                                    changedAnything = true;
                                }
                            } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (filesAvailable && cachedFileExists(item.path)) {
                                    cacheService.setCached(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                                changedAnything = true;
                            }

                            // The status comes from the item fetched before the changes above.
                            CacheItem.CacheStatus status = item.status;
                            // Queued downloads are queued again when downloading is possible,
                            // except for live streams and items that are not downloadable.
                            if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.kind.isLiveStream()) {
                                    cacheService.queueDownload(audioItem.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING ||
                                    status == CacheItem.CacheStatus.STREAMING) &&
                                    (!playingThis || !isCurrent)) {
                                // A playing or streaming mark on any track other than the
                                // service's current one becomes STOPPED.
                                cacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                changedAnything = true;
                            }
                        }

                        // The current track's status follows the service: streaming or playing
                        // while playing, paused while paused.
                        if (playingThis && isCurrent) {
                            CacheItem.CacheStatus status;
                            if (playerService.isPlaying()) {
                                status = playerService.isStreaming()
                                        ? CacheItem.CacheStatus.STREAMING
                                        : CacheItem.CacheStatus.PLAYING;
                            } else {
                                // A service neither playing nor paused leaves the status as it is.
                                if (!playerService.isPaused()) {
                                    continue;
                                }
                                status = CacheItem.CacheStatus.PAUSED;
                            }
                            cacheService.setStatus(url, status);
                            changedAnything = true;
                        }
                    }
                } else {
                    // Without a service only the cached flags are matched to the files, as in the
                    // first branch.
                    final int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        final String url = audioItem.uri;
                        if (cacheService.isCached(url)) {
                            CacheItem item = cacheService.getItem(url);
                            // A cached track whose file still exists is skipped, as is any
                            // uncached track not in DOWNLOADED.
                            if (item.cached) {
                                if (filesAvailable && cachedFileExists(item.path)) {
                                    continue;
                                }
                                cacheService.setCached(url, false);
                            } else {
                                if (item.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (filesAvailable && cachedFileExists(item.path)) {
                                    cacheService.setCached(url, true);
                                } else {
                                    cacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changedAnything = true;
                        }
                    }
                }
            }

            return changedAnything;
        }

        /**
         * Redraws the rows only when something changed and the task was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean changedAnything = (Boolean) result;
            if (!isCancelled() && changedAnything && trackList != null) {
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
