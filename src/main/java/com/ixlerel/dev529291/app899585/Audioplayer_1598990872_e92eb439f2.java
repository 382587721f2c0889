/*
 * Runs an audio player screen: it shows one playlist in a RecyclerView, drives playback through a
 * bound AudioService, and keeps its controls in step with the local broadcasts that service sends.
 * The playlist is either built at once from resource arrays or loaded, expanded and saved by the
 * PlaylistManager service, which hands playlists back through a static slot and broadcasts the
 * outcome to PlaylistManagerReceiver. The playlist field, the audioService reference and the bound
 * and binding flags are shared by the lifecycle methods, the service connection and the receivers.
 * onCreate builds the views and starts the playlist, onStart binds the service and registers
 * receivers, onServiceConnected reconciles the two playlists and starts any requested autoplay,
 * and onStop saves and undoes the binding. Per-track context actions set ringtone, notification or
 * alarm sounds, share text, show track details fetched by background tasks, and manage cached
 * downloads.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audioplayer_1598990872_e92eb439f2 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackSelectedListener, PlaylistAdapter.OnTrackMenuListener {
   /**
    * One navigator is shared by every instance of this screen; isParentReachable asks it with the
    * "material" key.
    */
   private static AndromoActivity.ActivityNavigator parentNavigator = new AndromoActivity.ActivityNavigator();
   /**
    * Stays -1 until onCreate resolves it through AppInfo.getAppNameRes; the share fallbacks use it
    * to name the app in the listening_to text.
    */
   int appNameRes = -1;
   private int toolbarColor;
   /**
    * Holds the context-menu request (1 ringtone, 2 notification, 3 alarm) while permission
    * dialogs, the system settings screen or a permission request are open. -1 means nothing is
    * pending, and every outcome path sets it back to -1.
    */
   private int pendingPermissionRequest = -1;
   /**
    * The track index that goes with pendingPermissionRequest. onActivityResult continues only when
    * both fields are set, so they are always set and cleared together.
    */
   private int pendingTrackIndex = -1;
   /**
    * Replaced in every onStart by the value from PodcastPreferences.
    */
   private PlayerType playerType = PlayerType.STREAM;
   private LocalBroadcastManager broadcastManager;
   private Playlist playlist;
   /**
    * One Toast is created and reused by showToast, so a new shuffle or repeat message replaces the
    * one on screen instead of waiting in line behind it.
    */
   private Toast toast = null;
   /**
    * The last text passed to setTrackTitle. It is saved across recreation and compared with the
    * no_track string to decide whether a newer title may overwrite it.
    */
   private String statusText;
   private int primaryColor = -536870913;
   private int secondaryColor = -536870913;
   /**
    * serviceBound becomes true in onServiceConnected. serviceBinding becomes true as soon as
    * bindService is called. onStop unbinds when either one is set, so a bind that has not
    * connected yet is also released.
    */
   private boolean serviceBound = false;
   private boolean serviceBinding = false;
   private AudioService audioService;
   private AudioServiceReceiver audioServiceReceiver;
   /**
    * These feature switches are all on here. They decide which context-menu entries
    * onCreateTrackMenu adds, whether onContextItemSelected acts on them, and whether the share
    * action shows in the toolbar.
    */
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;
   private boolean shareEnabled = true;
   private boolean shareActionEnabled = true;
   private CacheSyncTask cacheTask;
   private boolean cacheBound;
   private AudioCacheService audioCacheService;
   private AudioCacheApi cacheState;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;
   /**
    * Flipped on every blinker tick. Its value before the flip decides whether the elapsed-time
    * view is shown on that tick.
    */
   private boolean blinkVisible = false;
   /**
    * Work finished by background track-info tasks is posted here, so dialog and view changes run
    * on the thread that created the activity.
    */
   private final Handler mainHandler = new Handler();
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView totalTimeView;
   private TextView titleView;
   private ImageButton playButton;
   private ImageButton pauseButton;
   private int lastRotation = -1;
   protected RecyclerView recyclerView;
   protected LinearLayoutManager layoutManager;
   /**
    * Track index from the launch intent's AutoPlayTrack extra, or -1. It is consumed by
    * onServiceConnected or refreshPlaylistAdapter, whichever first has both a playlist and a
    * service, and then reset to -1 so a later reconnect does not start it again.
    */
   private int autoPlayTrack = -1;
   /**
    * Asks to start from track 0 when no specific track was requested. onCreate sets it false, and
    * it is cleared wherever it is consumed.
    */
   private boolean autoPlayPending;
   /**
    * Whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is expandable
    * and is restored from saved state.
    */
   private boolean needRefreshAction;
   private boolean playlistExpandable;
   /**
    * True means a refresh spinner is wanted but the menu item did not exist yet.
    * onCreateOptionsMenu checks it and shows the spinner once the item exists.
    */
   private boolean refreshInProgress;
   private boolean retainingConfig;
   private MenuItem refreshMenuItem;
   /**
    * The track-info fields below hold what dialog 2 displays. They are written to the saved state
    * and read back in onCreate, so an open dialog shows the same content after recreation.
    */
   boolean showingTrackInfo;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   private View trackInfoView;
   int trackInfoScrollY;
   /**
    * The item whose details are being fetched for dialog 3, saved as a parcelable so a fetch that
    * was under way can be started again after recreation.
    */
   AudioItem pendingItem;
   /**
    * The running metadata task. The progress dialog's cancel and onDestroy both cancel it through
    * this field.
    */
   TrackInfoTask pendingTask;
   /**
    * The uri of the last live stream whose lookup gave empty metadata. onPrepareDialog skips a new
    * network fetch for that uri. The field is volatile because it is written from a posted
    * runnable and read when the dialog is prepared.
    */
   volatile String lastBadPage;
   private ServiceConnection audioServiceConnection = new ServiceConnection() {
      // Called once the AudioService bind completes. It stores the service, refreshes the
      // controls, merges this screen's playlist with the service's, and then runs any pending
      // autoplay.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         // The binder carries a reference to the service instance. The code below checks
         // audioService for null before using it.
         audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
         serviceBound = true;
         // The controls are refreshed before the playlists are merged, so they first reflect what
         // the service is doing right now.
         updatePlayerUi();
         isProgressTracked();
         // If the service holds this screen's playlist and is paused, the elapsed time starts
         // blinking to show the pause.
         if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
            startPausedBlink();
         }

         // The playlists are merged only when both sides exist. If the service holds a non-empty
         // playlist that is the same as ours, we adopt its instance, so index and state are shared
         // and the adapter is pointed at it. If the service holds nothing or an empty list, ours
         // is handed to it. A different non-empty playlist in the service is left untouched.
         if(playlist != null && audioService != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if(servicePlaylist != null && servicePlaylist.size() != 0) {
               if(playlist.isSameAs(servicePlaylist)) {
                  playlist = servicePlaylist;
                  audioService.resumePosition = 0;
                  // isCacheTracked always returns false, so continuing playback is switched off
                  // whenever the service's playlist is adopted.
                  audioService.setContinuePlayback(isCacheTracked());
                  isCacheTracked();
                  PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                  if(adapter != null) {
                     adapter.setPlaylist(servicePlaylist);
                  }
               }
            } else {
               audioService.setPlaylist(playlist);
               audioService.resumePosition = 0;
               audioService.setContinuePlayback(isCacheTracked());
            }

            isCacheTracked();
            // Autoplay waits until the playlists are merged so it plays from the list the service
            // now holds. A specific track wins over autoPlayPending, and both are cleared so they
            // run only once.
            if(autoPlayTrack >= 0) {
               playTrack(autoPlayTrack);
               autoPlayTrack = -1;
               autoPlayPending = false;
            } else if(autoPlayPending) {
               playTrack(0);
               autoPlayPending = false;
            }
         }

         // The indicators are set from the stored preferences, which take priority over any mode
         // carried by the adopted playlist.
         updateModeIndicators();
      }

      // Only the flag is cleared. audioService keeps its last reference until onDestroy drops it.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         serviceBound = false;
      }
   };
   private ServiceConnection cacheServiceConnection = new ServiceConnection() {
      // Stores the cache service, points it at the shared cache file, and asks it to merge in this
      // screen's own cache file.
      @Override
      public final void onServiceConnected(ComponentName name, IBinder binder) {
         audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
         cacheBound = true;
         audioCacheService.selectCache("audio_cache.dat");
         audioCacheService.requestMerge("Audioplayer_1598990872_e92eb439f2_cache.dat");
         isCacheTracked();
      }

      // Losing the cache service also drops the cached state snapshot.
      @Override
      public final void onServiceDisconnected(ComponentName name) {
         cacheBound = false;
         cacheState = null;
         isCacheTracked();
      }
   };
   /**
    * Each tick toggles the elapsed-time view. Because blinkVisible starts false and is flipped
    * after it is applied, the first tick hides the view, the second shows it, and so on.
    * startBlink stops the ticks and leaves the view visible.
    */
   private BlinkController blinker = new BlinkController(new Runnable() {
      @Override
      public final void run() {
         if(currentTimeView != null) {
            if(blinkVisible) {
               currentTimeView.setVisibility(View.VISIBLE);
            } else {
               currentTimeView.setVisibility(View.INVISIBLE);
            }

            blinkVisible = !blinkVisible;
         }

      }
   });
   /**
    * Refreshes the seek bar and elapsed time once a second. It reposts itself through the seek bar
    * only while the service reports playing, so it stops on its own after a pause or stop. A
    * position of -1 means no position is known, and the elapsed time then shows 0:00.
    */
   private Runnable progressUpdater = new Runnable() {
      @Override
      public final void run() {
         if(audioService != null) {
            if(seekBar != null) {
               int position = audioService.getCurrentPosition();
               if(position != -1) {
                  seekBar.setProgress(position);
                  setCurrentTimeText(formatTime(position));
               } else {
                  seekBar.setProgress(position);
                  setCurrentTimeText("0:00");
               }

               if(audioService.isPlaying()) {
                  seekBar.postDelayed(progressUpdater, 1000L);
               }

               return;
            }

            isProgressTracked();
         }
      }
   };

   /**
    * A color of -1 means "take it from the toolbar theme". In that case primaryColor is changed
    * only when the toolbar_theme attribute resolves. The secondary color is derived from the theme
    * using the primary color, or equals the primary color when there is no theme. Transport
    * buttons, title and times get the primary color. The shuffle and repeat indicators get the
    * secondary color, which is their inactive look; the indicator updaters switch them to the
    * primary color when a mode is active.
    */
   private void applyThemeColors(int color) {
      if(color == -1) {
         int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
         if(themeRes != 0) {
            color = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeRes));
            this.primaryColor = color;
         }
      } else {
         this.primaryColor = color;
      }

      this.secondaryColor = this.primaryColor;
      int themeRes = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
      if(themeRes != 0) {
         this.secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeRes), this.primaryColor);
      }

      ImageView playView = (ImageView)this.findViewById(R.id.play);
      if(playView != null) {
         playView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
      if(pauseView != null) {
         pauseView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
      if(trackTitle != null) {
         trackTitle.setTextColor(this.primaryColor);
      }

      TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
      if(timeCurrent != null) {
         timeCurrent.setTextColor(this.primaryColor);
      }

      ImageView prevView = (ImageView)this.findViewById(R.id.prev);
      if(prevView != null) {
         prevView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView nextView = (ImageView)this.findViewById(R.id.next);
      if(nextView != null) {
         nextView.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
      if(shuffleView != null) {
         shuffleView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(repeatView != null) {
         repeatView.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
      }

      TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
      if(timeTotal != null) {
         timeTotal.setTextColor(this.primaryColor);
      }

   }

   private boolean canWriteSystemSettings() {
      // Below API 23 there is no runtime check for writing system settings, so the answer is
      // always yes there.
      return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
   }

   /**
    * Builds the "listening to" share text. With title "Song", artist "A" and year "1999" it gives
    * "Song (A, 1999)". Album and year without an artist give "Song (Alb, 1999)", and a year alone
    * gives "Song (1999)". For a web item a space and the uri are appended. An item with no title
    * falls back to its uri. A null item passes an empty string to the listening_to format.
    */
   private String describeItem(AudioItem item) {
      String text = "";
      if(item != null) {
         String title = item.title;
         if(title != null && title.length() > 0) {
            String artist = item.artist;
            String album = item.album;
            String year = item.year;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if(hasArtist || hasAlbum || hasYear) {
               String details = title + " (";
               if(hasArtist) {
                  details = details + artist;
                  if(hasAlbum) {
                     details = details + ", " + album;
                  }

                  if(hasYear) {
                     details = details + ", " + year;
                  }
               } else if(!hasAlbum) {
                  if(hasYear) {
                     details = details + year;
                  }
               } else {
                  details = details + album;
                  if(hasYear) {
                     details = details + ", " + year;
                  }
               }

               title = details + ")";
            }

            // In this branch the title is non-empty, so a web item always reads as the title, a
            // space, then the uri.
            text = item.isWebUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
         } else {
            String uri = item.uri;
            if(uri != null && uri.length() > 0) {
               text = item.uri;
            }
         }
      }

      return this.getString(R.string.listening_to, text);
   }

   private static String formatTime(int time) {
      return TimeFormatter.format(time);
   }

   private static String getEventName() {
      // Always returns "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   /**
    * Shuffle and repeat modes live in this fixed-name store. The list scroll position uses the
    * activity's own getPreferences store instead.
    */
   private SharedPreferences getPrefs() {
      return this.getSharedPreferences("com.ixlerel.dev529291.app899585.AudioActivity", Context.MODE_PRIVATE);
   }

   /**
    * loadRepeatMode falls back to OFF whenever the preferences exist, so the stored preference
    * wins. The playlist, the service and finally OFF are used only when getSharedPreferences
    * returns null.
    */
   private Playlist.RepeatMode getRepeatMode() {
      Playlist.RepeatMode mode = this.loadRepeatMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.repeatMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getRepeatMode();
         } else {
            mode = Playlist.RepeatMode.OFF;
         }
      }

      return mode;
   }

   /**
    * Type codes are 1 for ringtone, 2 for notification and 4 for alarm; any other code throws. The
    * alarm request arrives here already turned from 3 into 4.
    */
   private String getRingtoneTypeName(int type) {
      int nameRes;
      if(type != 4) {
         switch(type) {
         case 1:
            nameRes = R.string.ringtone;
            break;
         case 2:
            nameRes = R.string.notification_sound;
            break;
         default:
            throw new IllegalArgumentException("Invalid type: " + type);
         }
      } else {
         nameRes = R.string.alarm_sound;
      }

      return this.getString(nameRes);
   }

   private Playlist.ShuffleMode getShuffleMode() {
      Playlist.ShuffleMode mode = this.loadShuffleMode();
      if(mode == null) {
         if(this.playlist != null) {
            mode = this.playlist.shuffleMode;
         } else if(this.audioService != null) {
            mode = this.audioService.getShuffleMode();
         } else {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
         }
      }

      return mode;
   }

   /**
    * A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE says otherwise.
    * The result hides the ringtone menu entry and blocks type 1 in setAsRingtone.
    */
   private boolean hasTelephony() {
      TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
      return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }

   /**
    * Removing the action view puts the plain refresh icon back, and the pending-spinner flag is
    * cleared as well.
    */
   private void hideRefreshButton() {
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, (View) null);
      }

      this.refreshInProgress = false;
   }

   /**
    * A file counts as present only when the cache service is bound, the name is non-empty, and a
    * file exists at the path the service gives for that name.
    */
   private boolean isCachedFilePresent(String fileName) {
      return this.audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(this.audioCacheService.getCachedFilePath(fileName)).exists();
   }

   /**
    * Always returns false. Callers that pass its result to setContinuePlayback therefore turn
    * continuing playback off.
    */
   private static boolean isCacheTracked() {
      return false;
   }

   /**
    * True when the service holds this screen's playlist, compared with isSameAs, whatever the
    * playback state. Most controls use it to decide whether service broadcasts and buttons apply
    * to this screen.
    */
   private boolean isCurrentPlaylistPlaying() {
      return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
   }

   /**
    * True for any non-null page that differs from the last failed page, including when there is no
    * failed page yet.
    */
   private boolean isDifferentBadPage(String page) {
      return page != null && !page.equals(this.lastBadPage);
   }

   private static boolean isExternalStorageMounted() {
      return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
   }

   private static boolean isNowPlayingTracked() {
      return true;
   }

   private static boolean isPlayingStateTracked() {
      return true;
   }

   private static boolean isProgressTracked() {
      return false;
   }

   /**
    * The value is stored with name(), so valueOf reads it back. A stored string that is not a
    * RepeatMode constant makes valueOf throw IllegalArgumentException.
    */
   private Playlist.RepeatMode loadRepeatMode() {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
   }

   /**
    * The shuffle mode is kept under the PLAYLIST_MODE key and defaults to SEQUENTIAL. It reads the
    * same way as the repeat mode.
    */
   private Playlist.ShuffleMode loadShuffleMode() {
      SharedPreferences prefs = this.getPrefs();
      return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
   }

   /**
    * The local index always moves. Playback starts only when the adapter has an item at that index
    * and the service exists: the playlist is handed over, the resume position is reset, and a PLAY
    * action carrying TRACK_INDEX is sent. When the service is not bound yet, it is bound and
    * onServiceConnected refreshes the controls; otherwise they are refreshed at once.
    */
   private void playTrack(int index) {
      if(this.playlist != null) {
         this.playlist.setCurrentIndex(index);
      }

      PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
      if((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
         this.audioService.setPlaylist(this.playlist);
         this.audioService.resumePosition = 0;
         this.audioService.setContinuePlayback(false);
         Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
         intent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", index);
         this.startService(intent);
         // Clearing the cached title view makes updatePlayerUi treat the title as unset and
         // rewrite it with the service's now-playing text.
         this.titleView = null;
         if(!this.serviceBound) {
            this.serviceBinding = true;
            this.bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
            return;
         }

         this.updatePlayerUi();
      }

   }

   /**
    * Creates the adapter the first time and afterwards only swaps its playlist, then restores the
    * saved scroll position. Autoplay runs only when the service is stopped, or paused on a
    * different playlist. So if the service is paused on this same playlist, nothing starts, yet
    * autoPlayTrack is still cleared.
    */
   private void refreshPlaylistAdapter() {
      if(this.recyclerView == null) {
         return;
      }

      if(this.recyclerView.getAdapter() == null) {
         this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audioplayer_1598990872_e92eb439f2));
      } else {
         PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.setPlaylist(this.playlist);
         }
      }

      this.restoreListPosition();
      if(this.playlist != null && this.audioService != null) {
         if(this.autoPlayTrack >= 0) {
            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(this.autoPlayTrack);
            }

            this.autoPlayTrack = -1;
         } else {
            // With no track requested and no pending start, the autoplay flags are left as they
            // are.
            if(!this.autoPlayPending) {
               return;
            }

            boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
            if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
               this.playTrack(0);
            }
         }

         this.autoPlayPending = false;
      }

   }

   /**
    * Records the request first, so every later step (rationale dialog, system prompt, permission
    * result) can find it. When the permission is missing, the rationale dialog or the system
    * prompt takes over, and onRequestPermissionsResult finishes the job. When it is already
    * granted, the ringtone step runs right away with 1, 2 or 3 turned into types 1, 2 or 4, and
    * the pending fields are cleared.
    */
   private void requestStoragePermission(int request, int trackIndex) {
      this.pendingPermissionRequest = request;
      this.pendingTrackIndex = trackIndex;
      if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
         if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
               @Override
               public final void onClick(DialogInterface dialog, int which) {
                  // showConfirmDialog gives the same listener to both buttons, so "which" tells
                  // yes from no. Yes asks for the permission using the stored request code as the
                  // request code.
                  switch(which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                     return;
                  case DialogInterface.BUTTON_POSITIVE:
                     ActivityCompat.requestPermissions(Audioplayer_1598990872_e92eb439f2.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                     return;
                  default:
                     pendingPermissionRequest = -1;
                     pendingTrackIndex = -1;
                  }

               }
            }, new DialogInterface.OnCancelListener() {
               @Override
               public final void onCancel(DialogInterface dialog) {
                  pendingPermissionRequest = -1;
                  pendingTrackIndex = -1;
               }
            });
            return;
         }

         ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request);
         return;
      }

      switch(request) {
      case 1:
         this.setAsRingtone(trackIndex, 1);
         break;
      case 2:
         this.setAsRingtone(trackIndex, 2);
         break;
      case 3:
         this.setAsRingtone(trackIndex, 4);
         break;
      default:
         break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * The user is always asked first. Yes opens the system write-settings screen for this package
    * with request code 50, and onActivityResult picks up from there. No, any other button, or
    * cancelling clears the pending request.
    */
   private void requestWriteSettingsPermission(int request, int trackIndex) {
      this.pendingPermissionRequest = request;
      this.pendingTrackIndex = trackIndex;
      this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
         @Override
         public final void onClick(DialogInterface dialog, int which) {
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
               return;
            case DialogInterface.BUTTON_POSITIVE:
               Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
               intent.setData(Uri.parse("package:com.ixlerel.dev529291.app899585"));
               startActivityForResult(intent, 50);
               return;
            default:
               pendingPermissionRequest = -1;
               pendingTrackIndex = -1;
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

   /**
    * The seek bar is looked up lazily because onStop clears the cached reference.
    */
   private void resetSeekBar() {
      if(this.seekBar == null) {
         this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      }

      if(this.seekBar != null) {
         this.seekBar.setProgress(0);
      }

      this.setCurrentTimeText("0:00");
   }

   /**
    * Scrolls to the first fully visible row saved by saveListPosition, or to row 0 when nothing
    * was saved.
    */
   private void restoreListPosition() {
      SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
      if(prefs != null) {
         int listIndex = prefs.getInt("listIndex", 0);
         if(this.layoutManager != null) {
            this.layoutManager.scrollToPosition(listIndex);
         }
      }

   }

   /**
    * When no row is fully visible, -1 is stored as 0. The playlist's player state and current
    * index are stored too. commit writes synchronously, so the values are on disk before onPause
    * returns.
    */
   private void saveListPosition() {
      if(this.layoutManager != null) {
         int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
         if(firstVisible == -1) {
            firstVisible = 0;
         }

         SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
         if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
               editor.putInt("listIndex", firstVisible);
               if(this.playlist != null) {
                  editor.putString("playerState", this.playlist.playerState.name());
                  editor.putInt("currentTrack", this.playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }

   }

   /**
    * The playlist goes to the manager through its static loaded-playlist slot, not in the intent,
    * so the slot must be filled before the service is started.
    */
   private void savePlaylist() {
      Intent intent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.action.SAVE", null, this, Audioplayer_1598990872_e92eb439f2_PlaylistManager.class);
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", "Audioplayer_1598990872_e92eb439f2_playlist.json");
      Audioplayer_1598990872_e92eb439f2_PlaylistManager.setLoadedPlaylist(this.playlist);
      this.startService(intent);
   }

   private static boolean sAutoResume = true;

   /**
    * Checks are made in this order: external storage mounted, playlist present, index valid, not a
    * live stream, and telephony present for the ringtone type. Each failure shows its own toast.
    * On success SetRingtoneService gets the item, the playlist folder and the type code, and
    * answers with broadcasts to SetRingtoneReceiver.
    */
   private void setAsRingtone(int index, int type) {
      if(isExternalStorageMounted()) {
         if(this.playlist != null) {
            AudioItem item;
            if(this.playlist.isValidIndex(index)) {
               item = this.playlist.getItem(index);
            } else {
               item = null;
            }

            if(item != null) {
               if(item.kind.isLiveStream()) {
                  Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                  return;
               }

               if(!this.hasTelephony() && type == 1) {
                  Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               Intent intent = new Intent(this, SetRingtoneService.class);
               intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.AUDIO_ITEM", item);
               intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
               intent.putExtra("com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_TYPE", type);
               this.startService(intent);
               return;
            }

            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
         }

         Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
         return;
      }

      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
   }

   /**
    * The view is looked up lazily, and missing views are ignored so updates still work before the
    * controls are inflated.
    */
   private void setCurrentTimeText(String text) {
      if(this.currentTimeView == null) {
         this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
      }

      if(this.currentTimeView != null) {
         this.currentTimeView.setText(text);
      }

   }

   /**
    * The mode goes to the service, the local playlist, the indicator and the preference store, in
    * that order. A null or empty message skips the toast, which the options-menu path uses.
    */
   private void setRepeatMode(Playlist.RepeatMode mode, String message) {
      if(this.audioService != null) {
         this.audioService.setRepeatMode(mode);
      }

      if(this.playlist != null) {
         this.playlist.repeatMode = mode;
      }

      this.updateRepeatIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   /**
    * The local playlist is reshuffled on every switch to SHUFFLE. The service's playlist is
    * shuffled again only when it does not already share its order with ours, so one shared list is
    * not shuffled twice. When there is no local playlist, the service's list is always shuffled.
    */
   private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
      if(this.playlist != null) {
         this.playlist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE) {
            this.playlist.shuffle();
         }
      }

      Playlist servicePlaylist;
      if(this.audioService != null) {
         servicePlaylist = this.audioService.getPlaylist();
      } else {
         servicePlaylist = null;
      }

      if(servicePlaylist != null) {
         servicePlaylist.shuffleMode = mode;
         if(mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.sharesOrderWith(this.playlist) : true)) {
            servicePlaylist.shuffle();
         }
      }

      this.updateShuffleIndicator(mode);
      SharedPreferences prefs = this.getPrefs();
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      if(message != null && message.length() > 0) {
         this.showToast(message);
      }

   }

   // Fills the track info fields from stream metadata
   private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata) {
      String shoutcastText;
      // The empty sentinel counts the same as null, so a failed lookup shows only the item's title
      // and no stream status text.
      if(metadata != null && metadata != StreamMetadata.empty()) {
         String separator = System.getProperty("line.separator");
         // When the stream reports a current song, the title becomes the item title, a blank line,
         // then the song title. Otherwise only the item title is shown.
         this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
         // The stream status text has five lines: online or offline, current and unique listeners,
         // peak listeners, maximum listeners, and bitrate.
         shoutcastText = new StringBuilder()
               .append(this.getString(metadata.onlineStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
               .append(this.getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)).append(separator)
               .append(this.getString(R.string.metadata_peak_listeners, metadata.peakListeners)).append(separator)
               .append(this.getString(R.string.metadata_max_listeners, metadata.maxListeners)).append(separator)
               .append(this.getString(R.string.metadata_bitrate, metadata.bitrate)).toString();
      } else {
         this.trackInfoTitle = item.title;
         shoutcastText = "";
      }

      this.trackInfoShoutcast = shoutcastText;
      // The artist, album and year fields are blanked so onPrepareDialog hides those rows for
      // streams.
      this.trackInfoArtist = "";
      this.trackInfoAlbum = "";
      this.trackInfoYear = "";
      this.trackInfoDescription = item.description;
   }

   private void setTotalTimeText(String text) {
      if(this.totalTimeView == null) {
         this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
      }

      if(this.totalTimeView != null) {
         this.totalTimeView.setText(text);
      }

   }

   /**
    * statusText is updated even when the view is missing, so the saved state and later comparisons
    * still see the latest title.
    */
   private void setTrackTitle(String text) {
      this.statusText = text;
      if(this.titleView == null) {
         this.titleView = (TextView)this.findViewById(R.id.track_title);
      }

      if(this.titleView != null) {
         this.titleView.setText(text);
      }

   }

   /**
    * The same click listener is attached to yes and no, so callers must switch on the button id.
    */
   private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
      new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * When the menu item exists, the spinner shows now and refreshInProgress ends up false.
    * Otherwise refreshInProgress is set so onCreateOptionsMenu can show the spinner once the item
    * exists.
    */
   private void showRefreshButton() {
      boolean pending;
      if(this.refreshMenuItem != null) {
         MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
         pending = false;
      } else {
         pending = true;
      }

      this.refreshInProgress = pending;
   }

   /**
    * The pending fields are cleared at once, and the dialog work is posted to mainHandler so it
    * runs on that handler's thread, whichever thread calls this. The progress dialog is removed
    * before the info dialog is shown.
    */
   private void showStreamTrackInfo(final AudioItem item, final StreamMetadata metadata) {
      this.pendingTask = null;
      this.pendingItem = null;
      if(this.mainHandler != null) {
         this.mainHandler.post(new Runnable() {
            @Override
            public final void run() {
               removeDialog(3);
               setStreamTrackInfo(item, metadata);
               trackInfoScrollY = 0;
               showingTrackInfo = true;
               showDialog(2);
               // A failed lookup is remembered, so the page is not fetched again.
               if(metadata == StreamMetadata.empty() && isDifferentBadPage(item.uri)) {
                  lastBadPage = item.uri;
               }
            }
         });
      }
   }

   /**
    * Null or empty text shows nothing. Otherwise the single reused Toast gets the new text.
    */
   private void showToast(String text) {
      if(text != null && text.length() > 0) {
         if(this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
         }

         if(this.toast != null) {
            this.toast.setText(text);
            this.toast.show();
         }
      }

   }

   /**
    * Stops the blinker and leaves the elapsed time visible. The state handlers call this for
    * preparing, playing and stopped.
    */
   private void startBlink() {
      if(this.blinker != null && this.currentTimeView != null) {
         this.blinker.stop();
         this.currentTimeView.setVisibility(View.VISIBLE);
      }

   }

   /**
    * Starts the blinker. It is used when this screen's playlist is paused in the service.
    */
   private void startPausedBlink() {
      if(this.blinker != null) {
         this.blinker.start();
      }

   }

   /**
    * Builds an empty playlist with this screen's id, source, current modes and owner class, and
    * hands it to the manager through the static slot. The EXPAND intent carries the four resource
    * array ids and the file name, and asks for a save after expanding. The result arrives as
    * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the spinner started here.
    */
   private void startPlaylistExpansion() {
      Intent intent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audioplayer_1598990872_e92eb439f2_PlaylistManager.class);
      Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
      builder.id = "Audioplayer_1598990872_e92eb439f2/playlist_1";
      builder.source = Playlist.PlaylistSource.AUTOMATIC;
      builder.shuffleMode = this.getShuffleMode();
      builder.repeatMode = this.getRepeatMode();
      builder.ownerClassName = this.getClass().getName();
      Audioplayer_1598990872_e92eb439f2_PlaylistManager.setLoadedPlaylist(builder.build());
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1598990872_e92eb439f2_track_files);
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1598990872_e92eb439f2_track_titles);
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1598990872_e92eb439f2_track_descriptions);
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1598990872_e92eb439f2_track_types);
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", "Audioplayer_1598990872_e92eb439f2_playlist.json");
      intent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      this.startService(intent);
      this.showRefreshButton();
   }

   // Hands the loaded playlist to the service, keeping the current track when it is the same playlist
   private void syncServicePlaylist(Playlist newPlaylist) {
      // Callers have already set this.playlist to newPlaylist, so the contentEquals check below
      // compares the service's list with the new one.
      if(this.audioService != null && newPlaylist != null) {
         Playlist servicePlaylist = this.audioService.getPlaylist();
         if(servicePlaylist != null) {
            Playlist.ensureInitialized();
            // When the contents differ but the service holds a different playlist, nothing is
            // handed over. When the contents are equal, the index search is skipped, but the
            // player state is still copied and the list is still handed over.
            if(!servicePlaylist.contentEquals(this.playlist)) {
               if(!servicePlaylist.isSameAs(newPlaylist)) {
                  return;
               }

               // The service's own index is kept when the item at that index is the service's
               // current item. Otherwise the current item is searched for in the new list, first
               // as an item and then by uri. An index that ends up invalid, such as -1, leaves the
               // new list's own index unchanged.
               int index = servicePlaylist.getCurrentIndex();
               if(index == -1 || !AudioItem.same(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                  AudioItem currentItem = this.audioService.getCurrentItem();
                  if(currentItem != null) {
                     index = newPlaylist.indexOf(currentItem);
                     if(index == -1) {
                        index = newPlaylist.indexOfUri(currentItem.uri);
                     }
                  } else {
                     index = -1;
                  }
               }

               if(newPlaylist.isValidIndex(index)) {
                  newPlaylist.setCurrentIndex(index);
               }
            }

            // The new list takes over the service's playback state, so UI checks on playerState
            // agree with the service.
            newPlaylist.playerState = this.audioService.getPlayerState();
         }

         this.audioService.setPlaylist(newPlaylist);
         this.audioService.resumePosition = 0;
      }
   }

   /**
    * Reads the effective modes, where stored preferences win, and redraws both indicators.
    */
   private void updateModeIndicators() {
      this.updateShuffleIndicator(this.getShuffleMode());
      this.updateRepeatIndicator(this.getRepeatMode());
   }

   /**
    * The seek bar is looked up again on every call, since onStop clears it. When the service holds
    * this playlist, the bar is enabled and, once the track is prepared, filled with the duration
    * and position, and the once-a-second updater is scheduled while playing. Otherwise the bar is
    * disabled, the times read 0:00, the title reads no_track, blinking stops, and the list is
    * redrawn.
    */
   private void updatePlayerUi() {
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
      if(this.seekBar != null) {
         if(this.audioService != null && this.isCurrentPlaylistPlaying()) {
            this.seekBar.setEnabled(true);
            if(this.audioService.isPrepared()) {
               this.seekBar.setMax(this.audioService.getDuration());
               // The title is overwritten only when nothing meaningful is shown: no cached view,
               // no stored text, or the no_track text. A title set by a broadcast, such as an
               // error message, is kept.
               if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                  this.setTrackTitle(this.audioService.getNowPlayingText());
               }

               int position = this.audioService.getCurrentPosition();
               String positionText;
               if(position != -1) {
                  this.seekBar.setProgress(position);
                  positionText = TimeFormatter.format(position);
               } else {
                  this.seekBar.setProgress(0);
                  positionText = "0:00";
               }

               this.setCurrentTimeText(positionText);
               int duration = this.audioService.getDuration();
               this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
               // The updater is posted once here and reposts itself only while playing.
               if(this.audioService.isPlaying()) {
                  this.seekBar.postDelayed(this.progressUpdater, 1000L);
               }
            } else {
               this.seekBar.setProgress(0);
            }

            // A new listener is set on each refresh and replaces the earlier one.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
               @Override
               public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                  // Only drags by the user seek the service. Progress set by the code arrives with
                  // fromUser false, so the updater does not feed back into seekTo.
                  if(fromUser && audioService != null) {
                     if(isCurrentPlaylistPlaying()) {
                        audioService.seekTo(progress);
                     }

                     setCurrentTimeText(formatTime(progress));
                  }

               }

               @Override
               public final void onStartTrackingTouch(SeekBar bar) {
               }

               @Override
               public final void onStopTrackingTouch(SeekBar bar) {
               }
            });
            this.updatePlayPauseButtons(this.audioService.isPlaying());
            return;
         }

         this.seekBar.setEnabled(false);
         this.seekBar.setProgress(0);
         this.updatePlayPauseButtons(false);
         this.setCurrentTimeText("0:00");
         this.setTotalTimeText("0:00");
         this.setTrackTitle(this.getString(R.string.no_track));
         this.startBlink();
         RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
         if(adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Pause is shown only when playing is true and the service holds this playlist. Exactly one of
    * the two buttons is visible whenever both views exist.
    */
   private void updatePlayPauseButtons(boolean playing) {
      boolean showPause = playing && this.isCurrentPlaylistPlaying();
      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         if(showPause) {
            this.playButton.setVisibility(View.GONE);
         } else {
            this.playButton.setVisibility(View.VISIBLE);
         }
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         if(showPause) {
            this.pauseButton.setVisibility(View.VISIBLE);
            return;
         }

         this.pauseButton.setVisibility(View.GONE);
      }
   }

   /**
    * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon in the
    * primary color. ALL_TRACKS shows the repeat icon in the primary color. The SRC_IN filter after
    * the switch sets the final tint for these three cases.
    */
   private void updateRepeatIndicator(Playlist.RepeatMode mode) {
      ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
      if(view != null) {
         int color;
         switch(mode) {
         case OFF:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            color = this.secondaryColor;
            break;
         case ONE_TRACK:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
            color = this.primaryColor;
            break;
         case ALL_TRACKS:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
            color = this.primaryColor;
            break;
         default:
            view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
            view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * SEQUENTIAL resets the icon and uses the secondary color. SHUFFLE keeps the current drawable
    * and only switches to the primary color.
    */
   private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
      ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(button != null) {
         int color;
         switch(mode) {
         case SEQUENTIAL:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            color = this.secondaryColor;
            break;
         case SHUFFLE:
            color = this.primaryColor;
            break;
         default:
            button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
            button.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
            return;
         }

         button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
      }
   }

   /**
    * A negative index, meaning no row, is ignored. Otherwise the track plays through playTrack.
    */
   @Override
   public final void onTrackSelected(int index) {
      if(index < 0) {
         return;
      }

      this.playTrack(index);
      getEventName();
      this.getActivityTitleForAnalytics();
   }

   /**
    * Each entry's item id is the track index, so onContextItemSelected gets the track back from
    * getItemId. The group id picks the action: 6 track info (only for a non-null item), 1 ringtone
    * (only with telephony), 2 notification, 3 alarm, 4 share. An invalid index adds nothing.
    */
   @Override
   public final void onCreateTrackMenu(ContextMenu menu, int index) {
      if(this.playlist != null && this.playlist.isValidIndex(index)) {
         AudioItem item = this.playlist.getItem(index);
         if(item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
         } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         if(this.ringtoneEnabled && this.hasTelephony()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
         }

         if(this.notificationEnabled) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
         }

         if(this.alarmEnabled) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
         }

         if(this.shareEnabled) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
         }
      }
   }

   @Override
   protected String getActivityTitleForAnalytics() {
      return this.getString(R.string.Audioplayer_1598990872_e92eb439f2_activity_title);
   }

   @Override
   protected String getActivityTypeForAnalytics() {
      return "Audio";
   }

   @Override
   protected boolean getHandleCustomWindowColor() {
      return false;
   }

   @Override
   public String[] getParentClassNamesArray() {
      return this.getResources().getStringArray(R.array.activity_000_classes);
   }

   @Override
   protected boolean isDetailActivity() {
      return false;
   }

   @Override
   protected boolean isParentReachable() {
      return parentNavigator.isParentReachable(this, "material");
   }

   @Override
   protected boolean isToolbarEnabled() {
      return true;
   }

   /**
    * Request 50 is the return from the write-settings screen. If writing is now allowed and a
    * request is pending, it moves on to the storage-permission step with the same request and
    * track. If writing is still denied, the request is dropped.
    */
   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if(requestCode == 50) {
         if(this.canWriteSystemSettings()) {
            if(this.pendingPermissionRequest != -1 && this.pendingTrackIndex != -1) {
               this.requestStoragePermission(this.pendingPermissionRequest, this.pendingTrackIndex);
            }
         } else {
            this.pendingPermissionRequest = -1;
            this.pendingTrackIndex = -1;
         }
      }

      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed() {
      super.onBackPressed();
   }

   /**
    * Play hands over the playlist and sends PLAY for the current index (0 without a playlist) with
    * player type 0. Previous and next go to the service when it holds this playlist. Otherwise
    * they move the local index and redraw the list without starting playback. Shuffle toggles the
    * mode, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
    */
   @Override
   public void onClick(View view) {
      if(view != null) {
         int id = view.getId();
         if(id == R.id.play) {
            if(this.audioService != null) {
               this.audioService.setPlaylist(this.playlist);
               this.audioService.resumePosition = 0;
               Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
               intent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
               intent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
               this.startService(intent);
               getEventName();
               this.getActivityTitleForAnalytics();
            }
         } else if(id == R.id.pause) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.stop) {
            if(this.audioService != null) {
               this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
         } else if(id == R.id.prev) {
            if(this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.previous();
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.next) {
            if(this.isCurrentPlaylistPlaying()) {
               this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
            } else if(this.playlist != null) {
               this.playlist.next(Playlist.NextReason.MANUAL);
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
         } else if(id == R.id.indicator_shuffle) {
            if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
               this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
               this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
         } else if(id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            switch(mode) {
            case OFF:
               this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
               break;
            case ONE_TRACK:
               this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
               break;
            case ALL_TRACKS:
               this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Menu items with id -1 carry no track and go to the base class. Group 6 stores the item and
    * shows dialog 3, whose onPrepareDialog starts the fetch. Groups 1 to 3 go straight to the
    * storage-permission step when system settings are writable, and through the write-settings
    * dialog first when they are not. Known groups return true even when their feature switch is
    * off.
    */
   @Override
   public boolean onContextItemSelected(MenuItem menuItem) {
      int itemId = menuItem.getItemId();
      if(itemId == -1) {
         return super.onContextItemSelected(menuItem);
      }

      int groupId = menuItem.getGroupId();
      if(groupId == 6) {
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.pendingItem = item;
               this.showDialog(3);
            }
         }

         return true;
      }

      boolean trackEvent = false;
      switch(groupId) {
      case 1:
         if(this.ringtoneEnabled) {
            if(this.canWriteSystemSettings()) {
               this.requestStoragePermission(1, itemId);
            } else {
               this.requestWriteSettingsPermission(1, itemId);
            }
         }
         break;
      case 2:
         if(this.notificationEnabled) {
            if(this.canWriteSystemSettings()) {
               this.requestStoragePermission(2, itemId);
            } else {
               this.requestWriteSettingsPermission(2, itemId);
            }
         }
         break;
      case 3:
         if(this.alarmEnabled) {
            if(this.canWriteSystemSettings()) {
               this.requestStoragePermission(3, itemId);
            } else {
               this.requestWriteSettingsPermission(3, itemId);
            }
         }
         break;
      case 4:
         if(this.shareEnabled) {
            Intent shareIntent = null;
            if(this.playlist != null) {
               AudioItem item = this.playlist.getItem(itemId);
               if(item != null) {
                  String description = this.describeItem(item);
                  // When the item description is empty, the text falls back to "listening to"
                  // followed by the app name.
                  String shareText = description.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : description;
                  shareIntent = new Intent(Intent.ACTION_SEND);
                  shareIntent.setType("text/plain");
                  shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
               } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            } else {
               Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if(shareIntent != null) {
               this.startActivity(shareIntent);
            }
         }
         break;
      // Download-then-play: a PLAY PendingIntent is built carrying the track, playlist id, manager
      // action prefix, title, and a second PendingIntent that reloads the saved playlist file.
      // Each PendingIntent gets its own request code from RequestCodes.next(). The bound cache
      // service downloads directly; without it, a DOWNLOAD intent with autoplay set starts the
      // cache service. Live streams and items that cannot be downloaded are skipped.
      case 11:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.kind.isLiveStream()) {
               int requestCode = RequestCodes.next();
               Playlist currentPlaylist = this.playlist;
               String title = item.title;
               Intent playIntent = new Intent("com.ixlerel.dev529291.app899585.audio.action.PLAY", null, this, AudioService.class);
               playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TRACK_INDEX", itemId);
               playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
               if(currentPlaylist != null) {
                  playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_ID", currentPlaylist.id);
               }

               playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_MANAGER_PREFIX", Audioplayer_1598990872_e92eb439f2_PlaylistManager.getActionPrefix());
               if(title != null && !title.isEmpty()) {
                  playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.TITLE", title);
               }

               Intent loadIntent = Audioplayer_1598990872_e92eb439f2_PlaylistManager.createLoadIntent(this, "Audioplayer_1598990872_e92eb439f2_playlist.json");
               playIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
               PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
               if(playPendingIntent != null) {
                  if(this.audioCacheService != null) {
                     this.audioCacheService.download(item.uri, false, true, playPendingIntent);
                  } else {
                     Intent downloadIntent = new Intent("com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                     downloadIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", item.uri);
                     downloadIntent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", true);
                     downloadIntent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY_INTENT", playPendingIntent);
                     this.startService(downloadIntent);
                  }

                  trackEvent = true;
               } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
               }
            }
         }
         break;
      // Queues a download with no autoplay, through the bound service or through a DOWNLOAD intent
      // when the service is not bound.
      case 12:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null && item.isDownloadable() && !item.kind.isLiveStream()) {
               if(this.audioCacheService == null) {
                  Intent downloadIntent = new Intent("com.ixlerel.dev529291.app899585.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.ixlerel.dev529291.app899585.extra.AUTOPLAY", false);
                  this.startService(downloadIntent);
               } else {
                  this.audioCacheService.queueDownload(item.uri);
               }
            }
         }
         break;
      // Cancelling needs the bound cache service. Without it the entry does nothing.
      case 13:
         if(this.playlist != null && this.audioCacheService != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               this.audioCacheService.cancelDownload(item.uri);
            }
         }
         break;
      case 14:
      case 15:
         this.playTrack(itemId);
         trackEvent = true;
         break;
      // Pause and stop apply only when the service holds this playlist and this row is its current
      // track. Continuing playback is switched off first.
      case 16:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.resumePosition = 0;
            this.audioService.setContinuePlayback(false);
            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
         }
         break;
      case 17:
         if(this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
            this.audioService.resumePosition = 0;
            this.audioService.setContinuePlayback(false);
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }
         break;
      // Rewind to the start. For the current track in the service, it seeks to 0 and also resets
      // the cached position. For any other track, only the cached position is reset, which needs
      // the cache service. The list is redrawn only when something changed.
      case 18:
         if(this.audioService != null && this.playlist != null) {
            boolean changed = false;
            if(this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
               this.audioService.resumePosition = 0;
               this.audioService.setContinuePlayback(false);
               this.audioService.seekTo(0);
               if(this.audioCacheService != null) {
                  this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
               }

               changed = true;
            } else if(this.audioCacheService != null) {
               this.audioCacheService.setPlaybackPosition(this.playlist.getTrackUri(itemId), 0);
               changed = true;
            }

            if(changed) {
               RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
               if(adapter != null) {
                  adapter.notifyDataSetChanged();
               }
            }
         }
         break;
      // Deletes the cached copy, through the bound service or a DELETE intent to the cache
      // service.
      case 19:
         if(this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if(item != null) {
               if(this.audioCacheService == null) {
                  Intent deleteIntent = new Intent("com.ixlerel.dev529291.app899585.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  deleteIntent.putExtra("com.ixlerel.dev529291.app899585.extra.FROM_URI", item.uri);
                  this.startService(deleteIntent);
               } else {
                  this.audioCacheService.delete(item.uri);
               }
            }
         }
         break;
      default:
         return super.onContextItemSelected(menuItem);
      }

      if(trackEvent) {
         getEventName();
         this.getActivityTitleForAnalytics();
      }

      return true;
   }

   /**
    * Sets things up in this order: inflate the controls stub and attach the click listeners, set
    * up the list, restore the saved state, read the autoplay request, start or build the playlist,
    * then route the volume keys, load the ad, note the display rotation and apply the theme
    * colors.
    */
   @Override
   public void onCreate(Bundle savedState) {
      super.onCreate(savedState);
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
      this.setToolbarTitle(R.string.Audioplayer_1598990872_e92eb439f2_activity_title);
      ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
      if(controlsStub != null) {
         controlsStub.setLayoutResource(R.layout.music_controls);
         // With no inflated id, the inflated root keeps the id given in its own layout.
         controlsStub.setInflatedId(View.NO_ID);
         if(controlsStub.inflate() == null) {
            controlsStub.setVisibility(View.GONE);
         }
      }

      if(this.playButton == null) {
         this.playButton = (ImageButton)this.findViewById(R.id.play);
      }

      if(this.playButton != null) {
         this.playButton.setOnClickListener(this);
      }

      if(this.pauseButton == null) {
         this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
      }

      if(this.pauseButton != null) {
         this.pauseButton.setOnClickListener(this);
      }

      ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
      if(prevButton != null) {
         prevButton.setOnClickListener(this);
      }

      ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
      if(nextButton != null) {
         nextButton.setOnClickListener(this);
      }

      ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
      if(shuffleButton != null) {
         shuffleButton.setOnClickListener(this);
      }

      ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
      if(repeatButton != null) {
         repeatButton.setOnClickListener(this);
      }

      // The layout must contain the recycler view. Its layout manager is also used to save and
      // restore the scroll position.
      this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
      this.recyclerView.setHasFixedSize(true);
      this.layoutManager = new LinearLayoutManager(this);
      this.recyclerView.setLayoutManager(this.layoutManager);
      if(this.appNameRes == -1) {
         this.appNameRes = AppInfo.getAppNameRes(this);
      }

      boolean trackInfoPending;
      // trackInfoPending becomes true when the info dialog was open or a fetch was under way. A
      // pending fetch then sets the playlist load's age limit to 0.
      if(savedState != null) {
         trackInfoPending = savedState.getBoolean("ShowingTrackInfo");
         this.showingTrackInfo = trackInfoPending;
         this.lastBadPage = savedState.getString("LastBad7Html");
         this.pendingItem = (AudioItem)savedState.getParcelable("GettingTrackInfo");
         if(this.pendingItem != null) {
            trackInfoPending = true;
         }

         this.trackInfoTitle = savedState.getString("TrackInfoTitle");
         this.trackInfoAlbum = savedState.getString("TrackInfoAlbum");
         this.trackInfoArtist = savedState.getString("TrackInfoArtist");
         this.trackInfoYear = savedState.getString("TrackInfoYear");
         this.trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
         this.trackInfoDescription = savedState.getString("TrackInfoDescription");
         this.trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
         this.statusText = savedState.getString("StatusText");
         if(this.statusText != null) {
            this.setTrackTitle(this.statusText);
         }

         // The pending-spinner flag is restored so onCreateOptionsMenu can show the spinner again
         // after recreation.
         this.refreshInProgress = savedState.getBoolean("StartProgressWhenActionReady");
         this.needRefreshAction = savedState.getBoolean("NeedRefreshAction");
         this.playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
      } else {
         trackInfoPending = false;
      }

      // Only the AutoPlayTrack extra is used; the fromNotification value is read and then ignored.
      Intent launchIntent = this.getIntent();
      if(launchIntent != null) {
         this.autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
         launchIntent.getBooleanExtra("fromNotification", false);
      }

      this.autoPlayPending = false;
      // When the manager is not already loading or expanding, an expandable playlist is requested
      // from the saved file. The age limit is one day (86400000 ms), or 0 while track info is
      // showing or pending. A fixed playlist is built straight from the four resource arrays, with
      // the stored modes, and shown at once.
      if(!Audioplayer_1598990872_e92eb439f2_PlaylistManager.isLoadingOrExpanding(this)) {
         this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1598990872_e92eb439f2_track_types, R.array.Audioplayer_1598990872_e92eb439f2_track_files);
         if(this.playlistExpandable) {
            this.needRefreshAction = true;
            long maxAge = !this.showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
            Intent loadIntent = new Intent("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.action.LOAD", null, this, Audioplayer_1598990872_e92eb439f2_PlaylistManager.class);
            loadIntent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.FILENAME", "Audioplayer_1598990872_e92eb439f2_playlist.json");
            loadIntent.putExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
            this.startService(loadIntent);
         } else {
            Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
            builder.id = "Audioplayer_1598990872_e92eb439f2/playlist_1";
            Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audioplayer_1598990872_e92eb439f2_track_files, R.array.Audioplayer_1598990872_e92eb439f2_track_titles, R.array.Audioplayer_1598990872_e92eb439f2_track_descriptions, R.array.Audioplayer_1598990872_e92eb439f2_track_types);
            resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
            resourceBuilder.shuffleMode = this.getShuffleMode();
            resourceBuilder.repeatMode = this.getRepeatMode();
            resourceBuilder.ownerClassName = this.getClass().getName();
            this.playlist = resourceBuilder.build();
            this.refreshPlaylistAdapter();
         }
      } else {
         // While the manager is busy, a fresh start only works out the flags, and the spinner is
         // shown if an expansion is running. The playlist itself arrives later by broadcast.
         if(savedState == null) {
            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1598990872_e92eb439f2_track_types, R.array.Audioplayer_1598990872_e92eb439f2_track_files);
         }

         if(Audioplayer_1598990872_e92eb439f2_PlaylistManager.isExpanding(this)) {
            this.showRefreshButton();
         }
      }

      // The volume keys adjust playback volume on this screen.
      this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
      this.findViewById(R.id.contentAdLayout);
      AdController.loadContentAd();
      // The current rotation is kept in lastRotation.
      Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      if(display != null) {
         this.lastRotation = display.getRotation();
      }

      // -1 makes applyThemeColors take the colors from the toolbar theme.
      this.applyThemeColors(-1);
   }

   /**
    * Dialog 2 shows track info. Its inflated view is kept in trackInfoView for onPrepareDialog and
    * onSaveInstanceState, and OK or cancel clears showingTrackInfo. Dialog 3 is the fetch
    * progress. Cancelling it cancels the task and removes the dialog, so the next showDialog(3)
    * builds a fresh one.
    */
   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog;
      switch(id) {
      case 2:
         this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
         dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int which) {
               showingTrackInfo = false;
            }
         }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               showingTrackInfo = false;
            }
         }).create();
         break;
      case 3:
         ProgressDialog progressDialog = new ProgressDialog(this);
         dialog = progressDialog;
         progressDialog.setMessage(this.getString(R.string.getting_track_info));
         progressDialog.setIndeterminate(true);
         progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
               if(pendingTask != null) {
                  pendingTask.cancel(true);
                  pendingTask = null;
                  pendingItem = null;
                  removeDialog(3);
               }

            }
         });
         break;
      default:
         dialog = super.onCreateDialog(id);
         break;
      }

      return dialog;
   }

   /**
    * The share entry is pinned to the toolbar when shareActionEnabled, and removed otherwise. The
    * refresh entry is kept only for expandable playlists, and a spinner that was asked for before
    * the menu existed is shown now.
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      MenuInflater menuInflater = this.getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);
      if(this.shareActionEnabled) {
         MenuItem shareItem = menu.findItem(R.id.share);
         if(shareItem != null) {
            shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if(shareItem != null) {
               shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else {
         menu.removeItem(R.id.share);
      }

      if(this.needRefreshAction) {
         this.refreshMenuItem = menu.findItem(R.id.refresh);
         if(this.refreshInProgress) {
            this.showRefreshButton();
         }
      } else {
         this.refreshMenuItem = null;
         menu.removeItem(R.id.refresh);
      }

      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad() {
      super.onDelayedAdLoad();
      this.findViewById(R.id.contentAdLayout);
      AdController.loadContentAd();
   }

   /**
    * Cancels a fetch still running and drops the service reference before the base class tears
    * down.
    */
   @Override
   public void onDestroy() {
      if(this.pendingTask != null) {
         this.pendingTask.cancel(true);
         this.pendingTask = null;
      }

      this.pendingItem = null;
      this.audioService = null;
      super.onDestroy();
   }

   /**
    * goto_current_track always answers with the no_current_track toast. Refresh saves the scroll
    * position and starts an expansion. The repeat entries act only when a playlist exists. The
    * shuffle entries change the mode but return false, so the base class also sees them.
    */
   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      Playlist.ShuffleMode shuffleMode;
      Playlist.RepeatMode repeatMode;
      boolean handled;
      switch(item.getItemId()) {
      case R.id.goto_current_track:
         Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         handled = true;
         break;
      case R.id.refresh:
         this.saveListPosition();
         this.startPlaylistExpansion();
         getEventName();
         this.getActivityTitleForAnalytics();
         handled = true;
         break;
      case R.id.repeat_mode_all:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            this.setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_off:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.OFF;
            this.setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.repeat_mode_single:
         if(this.playlist != null) {
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            this.setRepeatMode(repeatMode, null);
            handled = true;
            break;
         }

         handled = false;
         break;
      case R.id.share:
         // Share text comes from the service's now-playing text, plus the uri for web items. When
         // the service has not prepared a track, the playlist's current item is described instead.
         // An empty result falls back to the app name.
         String shareText = "";
         if(this.audioService != null && this.audioService.isPrepared()) {
            String nowPlaying = this.audioService.getNowPlayingText();
            if(nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
               shareText = this.getString(R.string.listening_to, nowPlaying);
            }

            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null && currentItem.isWebUrl()) {
               if(shareText.length() > 0) {
                  shareText = shareText + " ";
               }

               shareText = shareText + currentItem.uri;
            }
         } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
            shareText = this.describeItem(this.playlist.getCurrentItem());
         }

         String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameRes)) : shareText;
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(Intent.EXTRA_TEXT, text);
         this.startActivity(shareIntent);
         handled = true;
         break;
      case R.id.shuffle_mode_off:
         shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
         this.setShuffleMode(shuffleMode, null);
         handled = false;
         break;
      case R.id.shuffle_mode_on:
         shuffleMode = Playlist.ShuffleMode.SHUFFLE;
         this.setShuffleMode(shuffleMode, null);
         handled = false;
         break;
      case R.id.stop:
         if(this.audioService != null) {
            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
         }

         handled = true;
         break;
      default:
         handled = false;
         break;
      }

      return handled || super.onOptionsItemSelected(item);
   }

   /**
    * The scroll position is saved on every pause, so the next restore after a refresh or
    * recreation returns to the same rows.
    */
   @Override
   public void onPause() {
      super.onPause();
      this.saveListPosition();
      this.retainingConfig = false;
   }

   /**
    * For dialog 2, each row's heading, divider line and text are shown when its field is non-empty
    * and hidden otherwise. For dialog 3, the fetch for pendingItem is started.
    */
   @Override
   protected void onPrepareDialog(int id, Dialog dialog) {
      super.onPrepareDialog(id, dialog);
      // The rows are filled only while showingTrackInfo is true and the view from onCreateDialog
      // exists.
      if(id == 2) {
         if(this.showingTrackInfo && this.trackInfoView != null) {
            TextView titleText = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(titleText != null) {
               titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
            }

            View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.VISIBLE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.VISIBLE);
               }

               if(artistText != null) {
                  artistText.setText(this.trackInfoArtist);
                  artistText.setVisibility(View.VISIBLE);
               }
            } else {
               if(artistHeading != null) {
                  artistHeading.setVisibility(View.GONE);
               }

               if(artistLine != null) {
                  artistLine.setVisibility(View.GONE);
               }

               if(artistText != null) {
                  artistText.setVisibility(View.GONE);
               }
            }

            View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.VISIBLE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.VISIBLE);
               }

               if(albumText != null) {
                  albumText.setText(this.trackInfoAlbum);
                  albumText.setVisibility(View.VISIBLE);
               }
            } else {
               if(albumHeading != null) {
                  albumHeading.setVisibility(View.GONE);
               }

               if(albumLine != null) {
                  albumLine.setVisibility(View.GONE);
               }

               if(albumText != null) {
                  albumText.setVisibility(View.GONE);
               }
            }

            View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.VISIBLE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.VISIBLE);
               }

               if(yearText != null) {
                  yearText.setText(this.trackInfoYear);
                  yearText.setVisibility(View.VISIBLE);
               }
            } else {
               if(yearHeading != null) {
                  yearHeading.setVisibility(View.GONE);
               }

               if(yearLine != null) {
                  yearLine.setVisibility(View.GONE);
               }

               if(yearText != null) {
                  yearText.setVisibility(View.GONE);
               }
            }

            View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.VISIBLE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.VISIBLE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setText(this.trackInfoShoutcast);
                  shoutcastText.setVisibility(View.VISIBLE);
               }
            } else {
               if(shoutcastHeading != null) {
                  shoutcastHeading.setVisibility(View.GONE);
               }

               if(shoutcastLine != null) {
                  shoutcastLine.setVisibility(View.GONE);
               }

               if(shoutcastText != null) {
                  shoutcastText.setVisibility(View.GONE);
               }
            }

            View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.VISIBLE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.VISIBLE);
               }

               if(descriptionText != null) {
                  descriptionText.setText(this.trackInfoDescription);
                  descriptionText.setVisibility(View.VISIBLE);
                  final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                  if(scrollView != null) {
                     // Posting delays the scroll until the description has been laid out.
                     // Scrolling earlier could be limited by the old content height.
                     scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }

                  return;
               }
            } else {
               if(descriptionHeading != null) {
                  descriptionHeading.setVisibility(View.GONE);
               }

               if(descriptionLine != null) {
                  descriptionLine.setVisibility(View.GONE);
               }

               if(descriptionText != null) {
                  descriptionText.setVisibility(View.GONE);
               }
            }

            return;
         }
      } else if(id == 3) {
         final AudioItem item = this.pendingItem;
         if(item != null) {
            // A live stream whose uri is the last failed page gets the empty result at once,
            // without another network request.
            if(item.kind.isLiveStream()) {
               if(this.isDifferentBadPage(item.uri)) {
                  this.pendingItem = item;
                  RemoteInfoListener streamListener = new RemoteInfoListener() {
                     @Override
                     public void onFinished(StreamMetadata result) {
                        showStreamTrackInfo(item, result);
                     }
                  };
                  // The remote task reports through showStreamTrackInfo, which posts its dialog
                  // work to the main thread.
                  RemoteInfoTask remoteTask = new RemoteInfoTask(streamListener);
                  this.pendingTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
                  return;
               }

               this.showStreamTrackInfo(item, StreamMetadata.empty());
               return;
            }

            this.pendingItem = item;
            FileInfoListener fileListener = new FileInfoListener() {
               @Override
               public void onFinished(final FileMetadata info) {
                  // The description always comes from the playlist item, never from the result.
                  pendingTask = null;
                  pendingItem = null;
                  mainHandler.post(new Runnable() {
                     @Override
                     public final void run() {
                        removeDialog(3);
                        trackInfoTitle = info.displayTitle;
                        trackInfoArtist = info.artist;
                        trackInfoAlbum = info.album;
                        // A year of 0 or less becomes an empty string, so the year row is hidden.
                        trackInfoYear = info.year > 0 ? String.valueOf(info.year) : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                     }
                  });
               }
            };
            // Assets are read through a file descriptor. Other items go to MetadataTask by uri.
            if(item.isAsset()) {
               AssetInfoTask assetTask = new AssetInfoTask(fileListener);
               this.pendingTask = assetTask;
               try {
                  String fileName = item.uri;
                  String folder = this.playlist.folder;
                  // The playlist folder is put in front of the asset name. For example, folder
                  // "tracks" and uri "a.mp3" give "tracks/a.mp3", while a null or empty folder
                  // gives just "a.mp3".
                  String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                  assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                  return;
               } catch (IOException e) {
                  e.printStackTrace();
                  this.pendingTask = null;
                  this.pendingItem = null;
                  if(this.mainHandler != null) {
                     this.mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                           removeDialog(3);
                           Toast.makeText(Audioplayer_1598990872_e92eb439f2.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                     });
                  }

                  return;
               }
            }

            MetadataTask metadataTask = new MetadataTask(fileListener);
            this.pendingTask = metadataTask;
            metadataTask.execute(new String[]{item.uri});
            return;
         }

         // With no pending item, for example after it was cleared, the progress dialog is removed
         // and the error toast is shown.
         if(this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
               @Override
               public final void run() {
                  removeDialog(3);
                  Toast.makeText(Audioplayer_1598990872_e92eb439f2.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               }
            });
         }
      }

   }

   /**
    * Puts a check on the submenu entries that match the effective shuffle and repeat modes each
    * time the menu is shown. A repeat mode other than ONE_TRACK or ALL_TRACKS checks the off
    * entry.
    */
   @Override
   public boolean onPrepareOptionsMenu(Menu menu) {
      MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
      if(shuffleItem != null) {
         SubMenu subMenu = shuffleItem.getSubMenu();
         if(subMenu != null) {
            MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
      if(repeatItem != null) {
         SubMenu subMenu = repeatItem.getSubMenu();
         if(subMenu != null) {
            Playlist.RepeatMode mode = this.getRepeatMode();
            int itemId = R.id.repeat_mode_off;
            switch(mode) {
            case ONE_TRACK:
               itemId = R.id.repeat_mode_single;
               break;
            case ALL_TRACKS:
               itemId = R.id.repeat_mode_all;
               break;
            default:
               break;
            }

            MenuItem checkedItem = subMenu.findItem(itemId);
            if(checkedItem != null) {
               checkedItem.setChecked(true);
            }
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   /**
    * Requests 1, 2 and 3 lead to ringtone types 1, 2 and 4, and act only when the first result is
    * a grant. The pending fields are cleared after every result, including codes passed to the
    * base class.
    */
   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch(requestCode) {
      case 1:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, 1);
         }
         break;
      case 2:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, 2);
         }
         break;
      case 3:
         if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.setAsRingtone(this.pendingTrackIndex, 4);
         }
         break;
      default:
         super.onRequestPermissionsResult(requestCode, permissions, grantResults);
         break;
      }

      this.pendingPermissionRequest = -1;
      this.pendingTrackIndex = -1;
   }

   /**
    * The ad controller is told about the restart only when the playlist is expandable.
    */
   @Override
   protected void onRestart() {
      super.onRestart();
      if(this.playlistExpandable) {
         AdController.onRestart();
      }

   }

   @Override
   protected void onRestoreInstanceState(Bundle savedState) {
      super.onRestoreInstanceState(savedState);
   }

   @Override
   public void onResume() {
      super.onResume();
   }

   /**
    * Marks that the activity is being kept across a configuration change. onPause clears the mark.
    */
   @Override
   public Object onRetainCustomNonConfigurationInstance() {
      this.retainingConfig = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   /**
    * The keys written here must match those read back in onCreate. The scroll offset is read from
    * the live dialog only while it is showing; otherwise no offset is written and onCreate falls
    * back to 0.
    */
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
      if(this.pendingItem != null) {
         outState.putParcelable("GettingTrackInfo", this.pendingItem);
      }

      outState.putString("LastBad7Html", this.lastBadPage);
      outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
      if(this.showingTrackInfo && this.trackInfoView != null) {
         View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
         if(scrollView != null) {
            this.trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
         }
      }

      outState.putString("TrackInfoTitle", this.trackInfoTitle);
      outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
      outState.putString("TrackInfoArtist", this.trackInfoArtist);
      outState.putString("TrackInfoYear", this.trackInfoYear);
      outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
      outState.putString("TrackInfoDescription", this.trackInfoDescription);
      outState.putBoolean("StartProgressWhenActionReady", this.refreshInProgress);
      outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
      outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
      outState.putString("StatusText", this.statusText);
   }

   /**
    * Binds with a START action and player type 0 unless a bind is already done or under way. Each
    * of the three receivers is registered once, through the local broadcast manager, so only
    * in-process broadcasts reach them. The controls are refreshed at the end.
    */
   @Override
   public void onStart() {
      super.onStart();
      this.playerType = PodcastPreferences.getPlayerType(this);
      if(!this.serviceBound && !this.serviceBinding) {
         this.serviceBinding = true;
         Intent startIntent = new Intent("com.ixlerel.dev529291.app899585.audio.action.START", null, this, AudioService.class);
         startIntent.putExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
         this.bindService(startIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
      }

      if(this.audioServiceReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev529291.app899585.broadcast.STATE_CHANGED");
         filter.addAction("com.ixlerel.dev529291.app899585.broadcast.NOW_PLAYING_TEXT_CHANGED");
         filter.addAction("com.ixlerel.dev529291.app899585.broadcast.POSITION_CHANGED");
         filter.addAction("com.ixlerel.dev529291.app899585.broadcast.TRACK_CHANGED");
         filter.addAction("com.ixlerel.dev529291.app899585.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.audioServiceReceiver = new AudioServiceReceiver();
         if(this.audioServiceReceiver != null) {
            this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
         }
      }

      if(this.ringtoneReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET");
         filter.addAction("com.ixlerel.dev529291.app899585.SetRingtoneService.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.ringtoneReceiver = new SetRingtoneReceiver();
         if(this.ringtoneReceiver != null) {
            this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
         }
      }

      if(this.playlistReceiver == null) {
         IntentFilter filter = new IntentFilter("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_LOADED");
         filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_SAVED");
         filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         filter.addAction("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.ERROR");
         filter.addCategory(Intent.CATEGORY_DEFAULT);
         this.playlistReceiver = new PlaylistManagerReceiver();
         if(this.playlistReceiver != null) {
            this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
         }
      }

      this.updatePlayerUi();
   }

   /**
    * An expandable playlist is saved unless the manager is already saving or expanding. The cache
    * task is cancelled, the service is unbound, and the receivers are unregistered. The cached
    * views are cleared so they are looked up again after the next start.
    */
   @Override
   public void onStop() {
      super.onStop();
      if(this.playlistExpandable && !Audioplayer_1598990872_e92eb439f2_PlaylistManager.isSavingOrExpanding(this)) {
         this.savePlaylist();
      }

      if(this.cacheTask != null) {
         this.cacheTask.cancel(true);
         this.cacheTask = null;
      }

      if(this.serviceBound || this.serviceBinding) {
         this.unbindService(this.audioServiceConnection);
         this.serviceBound = false;
         this.serviceBinding = false;
      }

      if(this.audioServiceReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
         this.audioServiceReceiver = null;
      }

      if(this.ringtoneReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
         this.ringtoneReceiver = null;
      }

      if(this.playlistReceiver != null) {
         this.broadcastManager.unregisterReceiver(this.playlistReceiver);
         this.playlistReceiver = null;
      }

      this.titleView = null;
      this.seekBar = null;
      this.hideRefreshButton();
   }

   /**
    * A swatch of -1 leaves the control bar's background alone. The text color is always passed on,
    * and -1 there means the toolbar theme picks it.
    */
   @Override
   protected void onToolbarSwatchReady(int toolbarSwatch, int textColor) {
      if(toolbarSwatch != -1) {
         this.toolbarColor = toolbarSwatch;
         LinearLayout controls = (LinearLayout)this.findViewById(R.id.music_controls);
         if(controls != null) {
            controls.setBackgroundColor(this.toolbarColor);
         }
      }

      this.applyThemeColors(textColor);
   }

   @Override
   protected void onUserLeaveHint() {
   }

   @Override
   protected void setContentView() {
      this.setContentView(R.layout.audio_main);
   }

   public class SetRingtoneReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!"com.ixlerel.dev529291.app899585.SetRingtoneService.RINGTONE_SET".equals(action)) {
            "com.ixlerel.dev529291.app899585.SetRingtoneService.ERROR".equals(action);
         }

      }
   }

   /**
    * Receives the playlist manager's outcomes. LOADED and EXPANDED adopt the list from the static
    * slot and keep the current shuffle and repeat modes. NOT_LOADED starts an expansion. An ERROR
    * whose status is ERROR_EXPANDING hides the spinner. SAVED needs no action.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         boolean loaded = "com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
         boolean updateService = true;
         if(loaded) {
            // Whether to hand the list to the service is decided against the old playlist, before
            // it is replaced. It is skipped when there is no service, or when the service holds
            // some other playlist.
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist loadedPlaylist = Audioplayer_1598990872_e92eb439f2_PlaylistManager.getLoadedPlaylist();
            if(loadedPlaylist != null) {
               playlist = loadedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               // After a load the adopted list is saved again. The expanded branch below does not
               // save, because startPlaylistExpansion already asked the manager to save after
               // expanding.
               savePlaylist();
               if(updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }

               isPlayingStateTracked();
               updatePlayerUi();
               isProgressTracked();
               if(audioService != null && isCurrentPlaylistPlaying() && audioService.getPlayerState() == AudioService.PlaybackState.Paused) {
                  startPausedBlink();
               }

               isCacheTracked();
            }

            return;
         }

         if("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
            startPlaylistExpansion();
            return;
         }

         if("com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
            if(audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
               updateService = false;
            }

            Playlist.RepeatMode repeatMode = getRepeatMode();
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            Playlist expandedPlaylist = Audioplayer_1598990872_e92eb439f2_PlaylistManager.getLoadedPlaylist();
            if(expandedPlaylist != null) {
               playlist = expandedPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;
               syncServicePlaylist(playlist);
               refreshPlaylistAdapter();
               updateModeIndicators();
               if(updateService) {
                  audioService.setPlaylist(playlist);
                  audioService.resumePosition = 0;
               }

               isCacheTracked();
            }

            // Expansion is finished, so the spinner started by startPlaylistExpansion is removed.
            hideRefreshButton();
            return;
         }

         if(!"com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
               && "com.ixlerel.dev529291.app899585.Audioplayer_1598990872_e92eb439f2.PlaylistManager.broadcast.ERROR".equals(action)) {
            String statusExtra = intent.getStringExtra("com.ixlerel.dev529291.app899585.PlaylistManager.extra.STATUS");
            if(statusExtra != null) {
               // The status extra must name an ErrorStatus constant, or valueOf throws.
               ErrorStatus status = ErrorStatus.valueOf(statusExtra);
               switch(status) {
               case ERROR_EXPANDING:
                  hideRefreshButton();
                  break;
               default:
                  break;
               }
            }
         }
      }
   }

   public class AudioCacheServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         isCacheTracked();
      }
   }

   /**
    * Every broadcast is ignored unless the service holds this screen's playlist. A state change
    * updates the buttons, title and blinking, then redraws the list. Position broadcasts move the
    * seek bar. Now-playing text becomes the title. Error messages replace the title. TRACK_CHANGED
    * needs no action.
    */
   public class AudioServiceReceiver extends BroadcastReceiver {
      @Override
      public void onReceive(Context context, Intent intent) {
         String action = intent.getAction();
         if(!isCurrentPlaylistPlaying()) {
            return;
         }

         if("com.ixlerel.dev529291.app899585.broadcast.STATE_CHANGED".equals(action)) {
            String state = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.STATE");
            intent.getIntExtra("com.ixlerel.dev529291.app899585.extra.PLAYER_TYPE", 0);
            // Preparing shows the pause button with the time at 0:00. Stopped resets the bar,
            // shows play, and blanks any real title. Playing does a full refresh. Paused shows
            // play and starts blinking.
            switch(AudioService.PlaybackState.valueOf(state)) {
            case Preparing:
               if(audioService != null) {
                  setTrackTitle(audioService.getNowPlayingText());
               }

               updatePlayPauseButtons(true);
               startBlink();
               if(seekBar != null) {
                  seekBar.setProgress(0);
               }

               setCurrentTimeText("0:00");
               break;
            case Stopped:
               resetSeekBar();
               updatePlayPauseButtons(false);
               startBlink();
               if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                  setTrackTitle("");
               }
               break;
            case Playing:
               isPlayingStateTracked();
               updatePlayerUi();
               updatePlayPauseButtons(true);
               startBlink();
               break;
            case Paused:
               updatePlayPauseButtons(false);
               startPausedBlink();
               break;
            default:
               break;
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }

            return;
         }

         if("com.ixlerel.dev529291.app899585.broadcast.POSITION_CHANGED".equals(action)) {
            if(seekBar != null) {
               // When the extra is missing, the position defaults to 0.
               int position = intent.getIntExtra("com.ixlerel.dev529291.app899585.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               setCurrentTimeText(formatTime(position));
               return;
            }

            isProgressTracked();
            return;
         }

         if("com.ixlerel.dev529291.app899585.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            isNowPlayingTracked();
            String nowPlaying = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.NOW_PLAYING_TEXT");
            // Empty text shows no_track. Text that arrives while the service is stopped and a real
            // title is shown is blanked, matching the Stopped handling. For example, after a stop
            // with "Song" shown, a late "Song" update leaves the title empty.
            if(nowPlaying != null && nowPlaying.length() != 0) {
               if(audioService != null
                     && audioService.getPlayerState() == AudioService.PlaybackState.Stopped
                     && statusText != null
                     && !statusText.equals(getString(R.string.no_track))) {
                  nowPlaying = "";
               }
            } else {
               nowPlaying = getString(R.string.no_track);
            }

            setTrackTitle(nowPlaying);
            return;
         }

         if(!"com.ixlerel.dev529291.app899585.broadcast.TRACK_CHANGED".equals(action)
               && "com.ixlerel.dev529291.app899585.broadcast.ERROR".equals(action)) {
            String errorMessage = intent.getStringExtra("com.ixlerel.dev529291.app899585.extra.ERROR_MESSAGE");
            if(errorMessage != null) {
               setTrackTitle(errorMessage);
            }
         }
      }
   }

   /**
    * Brings the cache service's records back in line with the files on disk for each playlist
    * item, and reports whether any record changed. The activity field must be set before execute.
    * The loop checks isCancelled between items, so the cancel in onStop ends it early.
    */
   final class CacheSyncTask extends AsyncTask {
      Audioplayer_1598990872_e92eb439f2 activity;

      @Override
      protected final Object doInBackground(Object[] params) {
         Playlist currentPlaylist = activity.playlist;
         boolean changed = false;
         if(currentPlaylist != null && activity.audioCacheService != null) {
            boolean storageReadable = DeviceStatus.isStorageReadable();
            boolean canDownload = DeviceStatus.canDownload();
            // With the service bound, play statuses are also fixed. Only the service's current
            // item, and only when the playlist is shared, can be marked streaming, playing or
            // paused. Other items left as playing or streaming are set to stopped.
            if(activity.audioService != null) {
               boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When the service holds another playlist, the empty item is used as the comparison
               // target.
               AudioItem playingItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
               int count = activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     boolean isPlayingItem = item.matches(playingItem);
                     if(activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        // A cached record whose file is gone or unreadable loses its cached flag.
                        // A downloaded but unflagged record gains the flag when its file exists,
                        // and otherwise falls back to NONE.
                        if(cacheItem.cached) {
                           if(!(storageReadable && activity.isCachedFilePresent(cacheItem.fileName))) {
                              activity.audioCacheService.setCached(uri, false);
                              changed = true;
                           }
                        } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                           if(storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setCached(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                           }

                           changed = true;
                        }

                        CacheItem.CacheStatus status = cacheItem.status;
                        // Queued items are queued again only when downloading is allowed and the
                        // item is a downloadable non-live track.
                        if(canDownload && status == CacheItem.CacheStatus.QUEUED) {
                           if(item.isDownloadable() && !item.kind.isLiveStream()) {
                              activity.audioCacheService.queueDownload(item.uri);
                           }
                        } else if((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) && (!isCurrentPlaylist || !isPlayingItem)) {
                           activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
                           changed = true;
                        }
                     }

                     if(isCurrentPlaylist && isPlayingItem) {
                        CacheItem.CacheStatus playingStatus;
                        if(activity.audioService.isPlaying()) {
                           if(activity.audioService.isStreaming()) {
                              playingStatus = CacheItem.CacheStatus.STREAMING;
                           } else {
                              playingStatus = CacheItem.CacheStatus.PLAYING;
                           }
                        } else {
                           // A current item that is neither playing nor paused keeps its status
                           // and does not count as a change.
                           if(!activity.audioService.isPaused()) {
                              continue;
                           }

                           playingStatus = CacheItem.CacheStatus.PAUSED;
                        }

                        activity.audioCacheService.setStatus(uri, playingStatus);
                        changed = true;
                     }
                  }
               }
            } else {
               // Without the service, only the cached flags and downloaded statuses are fixed;
               // play statuses are left alone.
               int count = activity.playlist.size();
               changed = false;
               for(int index = 0; index < count && !isCancelled(); index++) {
                  AudioItem item = activity.playlist.getItem(index);
                  if(item != null) {
                     String uri = item.uri;
                     if(activity.audioCacheService.containsItem(uri)) {
                        CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                        if(cacheItem.cached) {
                           if(storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                              continue;
                           }

                           activity.audioCacheService.setCached(uri, false);
                        } else {
                           if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                              continue;
                           }

                           if(storageReadable && activity.isCachedFilePresent(cacheItem.fileName)) {
                              activity.audioCacheService.setCached(uri, true);
                           } else {
                              activity.audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
                           }
                        }

                        changed = true;
                     }
                  }
               }
            }
         } else if(activity.playlist != null) {
            AudioCacheService cacheService = activity.audioCacheService;
         }

         return changed;
      }

      @Override
      protected final void onCancelled() {
      }

      /**
       * The list is redrawn only when the task was not cancelled and some record changed.
       */
      @Override
      protected final void onPostExecute(Object result) {
         Boolean changed = (Boolean)result;
         if(!isCancelled() && changed && activity.recyclerView != null) {
            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
            if(adapter != null) {
               adapter.notifyDataSetChanged();
            }
         }

      }
   }
}
