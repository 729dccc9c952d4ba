/*
 * Shows one playlist of audio tracks as a scrolling list with play, pause, seek, previous, next,
 * shuffle and repeat controls, and drives an audio playback service and an audio cache service
 * that it binds to. The list is built straight from track resource arrays, or, when it can be
 * expanded, requested from a playlist manager service that loads, expands and saves it and answers
 * through local broadcasts. onCreate asks for the list, onStart binds the playback service and
 * registers the three receivers, onServiceConnected decides whether screen and service share one
 * playlist object, and onStop saves, unbinds and unregisters. Shuffle and repeat choices persist
 * in shared preferences, while scroll position and the track-info dialog survive recreation
 * through preferences and saved instance state. A per-row context menu offers track info, sharing
 * and setting a track as ringtone, notification or alarm sound, gated by write-settings and
 * storage permissions.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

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
import android.graphics.Color;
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Serves as its own click listener for the control buttons and as the list adapter's item-click
 * and context-menu listener, so taps on rows and buttons all land in this class.
 */
public class Audio457034 extends AndromoActivity implements View.OnClickListener,
                                                           AudioListAdapter.OnItemClickListener,
                                                           AudioListAdapter.OnItemContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Shared by every instance of the screen; isParentReachable asks it, under the "material" key,
     * whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Toolbar colour received from onToolbarSwatchReady; set only when that colour is not white,
     * and then also painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Last text written through setTrackTitle, kept even when no title view was found. Several
     * places compare it with the no_track string to decide whether the shown title may be
     * overwritten, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Set in onServiceConnected and cleared only in onDestroy; it is null until the first bind
     * completes, which is why nearly every use first checks it.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Cache service taken from cacheConnection; the context menu's cache actions call it directly
     * when present and fall back to start intents when it is null.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background cache reconciliation; onStop cancels it so its loops stop between items.
     */
    private CacheUpdateTask cacheTask;
    /**
     * Root view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info description; saved across recreation and applied after
     * layout in onPrepareDialog, and reset to 0 each time fresh info is shown.
     */
    int trackScrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. A non-null value after recreation means a fetch was under
     * way, so onCreate treats the dialog as being restored; it is cleared when results arrive or
     * the progress dialog is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch for the track-info dialog; cancelled by onDestroy and by cancelling the
     * progress dialog.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewBadHtml: a live stream whose URI equals it skips the stream-info fetch
     * and gets an empty result at once. It is saved and restored under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded by the playlist manager; it decides whether
     * onStop saves the list and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both a playlist and the service are available;
     * onServiceConnected and refreshList consume it, and autoPlayTrack takes precedence over it.
     */
    private boolean startPlayPending;
    /**
     * Set when the activity is being kept across a configuration change and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers that the refresh spinner was wanted before the options menu existed;
     * onCreateOptionsMenu applies it once refreshItem is found.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True while the track-info dialog is open; both dialog exits clear it and onPrepareDialog
     * fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * Dropped when the cache service disconnects.
     */
    private PendingServiceTask pendingTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Resource id for the app name, fetched in onCreate; share texts fall back to it when a track
     * gives no description.
     */
    int defaultTitleRes = -1;
    /**
     * pendingType and pendingIndex remember a sound request waiting on a permission: type 1 is
     * ringtone, 2 notification and 3 alarm, index is the list position, and -1 in either means
     * nothing is pending. The type also serves as the permission request code so
     * onRequestPermissionsResult can route the answer.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private StreamType playerType = StreamType.STREAM;
    /**
     * Single Toast reused by showToast, so a new message replaces the text of the previous one.
     */
    private Toast toast = null;
    /**
     * Both colours start with the same value and are replaced by applyToolbarColors; activeColor
     * tints enabled controls and text, inactiveColor the shuffle and repeat indicators when their
     * mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * serviceBinding marks a bind that has been requested but not yet connected, so onStart and
     * playTrack do not bind twice; onStop unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches for the context menu: each gates both the menu entry and the matching
     * branch in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true the share action is pinned to the toolbar, otherwise it is removed from the
     * options menu.
     */
    private boolean shareOnBar = true;
    /**
     * Visibility the blinker gives the current-time view on its next run.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info results
     * are routed through it before dialogs are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Screen rotation captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the "AutoPlayTrack" launch extra, or -1. It is read only on a fresh start
     * and is consumed once by whichever of onServiceConnected or refreshList first has both a
     * playlist and the service.
     */
    private int autoPlayTrack = -1;

    /**
     * Handles the playlist manager's answers: LOADED and EXPANDED replace the screen's list with
     * the manager's current playlist, NOT_LOADED triggers an expansion from the track resources,
     * and ERROR stops the refresh spinner when an expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and means the service may be handed the new list; it turns false when no
            // service is bound, or when the service holds a playlist that is not this one. A
            // service with no playlist yet leaves it true, so it gets this list.
            boolean audioPlaying = true;
            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioPlaying = false;
                }

                // The modes are read before the swap and written onto the loaded list, so the
                // user's current shuffle and repeat choices win over whatever the loaded list
                // carried.
                Playlist.RepeatMode oldRm = getRepeatMode();
                Playlist.PlaylistMode oldPm = getPlaylistMode();
                Playlist loadedPlaylist = Audio457034_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRm;
                    playlist.playlistMode = oldPm;
                    // Moves the current track index and playback state from the service's old list
                    // onto the new one before the service is pointed at it.
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());
                    // The adopted list, now carrying the current modes, is written back through
                    // the manager.
                    savePlaylist();
                    // Only when the service is free or already on this playlist; a service playing
                    // another playlist keeps it.
                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    // Redraws seek bar, times and buttons for the adopted list.
                    updateControls();

                    // A service paused on this list starts the time display blinking, the same cue
                    // onServiceConnected gives.
                    if (audioService != null &&
                        isPlayingThisPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing could be loaded, so the list is rebuilt from the track resources; the
                // answer comes back as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same adoption as for PLAYLIST_LOADED except that no save is sent here, since
                // expandPlaylist's request already carries SAVE_AFTER_EXPANDING, and the refresh
                // spinner stops whether or not a list arrived.
                if (audioService == null ||
                    audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    audioPlaying = false;
                }

                Playlist.RepeatMode oldRm = getRepeatMode();
                Playlist.PlaylistMode oldPm = getPlaylistMode();
                Playlist loadedPlaylist = Audio457034_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRm;
                    playlist.playlistMode = oldPm;
                    updateServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getPlaylistMode());
                    updateRepeatIcon(getRepeatMode());

                    if (audioPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra must be the name of a PlaylistStatus constant; valueOf throws
                // IllegalArgumentException for any other name.
                String statusString = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        // Only an expansion error ends the refresh spinner; load and save errors
                        // leave the screen as it is.
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist with the files on disk and with
     * what the playback service is doing, off the main thread. doInBackground returns whether any
     * entry changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheUpdateTask extends AsyncTask {
        Audio457034 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            // Reads the playlist and both services from the activity it holds; with no list or no
            // cache service nothing is checked and the result is false.
            Playlist currentList = activity.playlist;
            boolean cacheUpdated = false;

            if (currentList != null && activity.cacheService != null) {
                // When cached files are not usable every fileExists below is false, so every
                // cached entry gets marked as not downloaded.
                boolean keepCachedFiles = NetworkState.isCacheUsable();
                boolean downloadQueued = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The playing item is used only when the service plays this same playlist;
                    // otherwise an empty item is compared, and the playback-state updates further
                    // down are skipped because audioPlaying is false.
                    boolean audioPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = audioPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    // The loop checks for cancellation before each item, so a cancel from onStop
                    // stops it between items.
                    for (int index = 0; index < count && isCancelled() == false; index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // If item is in cache they might want to delete it.
                                if (cacheItem.cached == true) {
                                    // The file is looked for only when cached files are usable and
                                    // the entry has a non-empty path, resolved through the cache
                                    // service; a missing file marks the entry as no longer
                                    // downloaded.
                                    boolean fileExists = keepCachedFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ? new File(activity.cacheService.getCachedFilePath(cacheItem.filePath)).exists() : false;
                                    if (fileExists == false) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = keepCachedFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ? new File(activity.cacheService.getCachedFilePath(cacheItem.filePath)).exists() : false;

                                    // If they still want to keep the copy, change from DOWNLOADED to CACHED.
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, true); // Change to cache state
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE); // "None" state.
                                    }
                                    cacheUpdated = true;
                                }

                                // Has not been cached (yet). Will this song be cached?
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are sent to the download queue again only when
                                // downloads are allowed and the item is cacheable and not a live
                                // stream.
                                if (downloadQueued && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && item.trackType.isLiveStream() == false) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (audioPlaying == false || isCurrent == false) {
                                        // Change to "done" state.
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                        cacheUpdated = true;
                                    }
                                }
                            }

                            // Currently the item being played?
                            if (audioPlaying && isCurrent) {
                                // The current track is marked STREAMING or PLAYING depending on
                                // how the service plays it, or PAUSED when paused; any other
                                // service state leaves the entry unchanged.
                                if (activity.audioService.isPlaying()) {
                                    CacheItem.CacheState newState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                    activity.cacheService.setState(fromUri, newState);
                                    cacheUpdated = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound playback service only the file checks run; no playback
                    // states are touched.
                    int count = activity.playlist.size();

                    for (int index = 0; index < count && isCancelled() == false; index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String fromUri = item.uri;

                            if (activity.cacheService.hasItem(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);

                                // If item is in cache they might want to delete it.
                                boolean fileExists;
                                if (cacheItem.cached == true) {
                                    fileExists = keepCachedFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ? new File(activity.cacheService.getCachedFilePath(cacheItem.filePath)).exists() : false;
                                    if (fileExists == false) {
                                        activity.cacheService.setDownloaded(fromUri, false);
                                        cacheUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = keepCachedFiles && activity.cacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 ? new File(activity.cacheService.getCachedFilePath(cacheItem.filePath)).exists() : false;
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(fromUri, true); // Change to cache state
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE); // "None" state.
                                    }
                                    cacheUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            // Boxed so the untyped AsyncTask can hand it to onPostExecute, which unboxes it.
            return new Boolean(cacheUpdated);
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean updated = (Boolean) o;
            // A cancelled task never redraws, and an unchanged cache leaves the list alone.
            if (isCancelled() == false && updated && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection() {

        /**
         * Audio service has bound to this activity.
         * @param className
         * @param service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service taken from its reference;
            // updateControls then redraws with the connected service.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateControls();

            if (audioService != null && isPlayingThisPlaylist()) {
                // If paused when bound show the indicator blinking.
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }

            // If the service already holds a non-empty list for this same playlist, the screen
            // switches to the service's object so both share current index, order and state. If
            // the service's list is another playlist, both keep their own. If the service has no
            // list or an empty one, it is given this screen's list.
            if (playlist != null && audioService != null) {
                Playlist anotherPlaylist = audioService.getPlaylist();
                if (anotherPlaylist != null && anotherPlaylist.size() != 0) {
                    boolean useAnother = playlist.isSamePlaylist(anotherPlaylist);
                    if (useAnother) {
                        playlist = anotherPlaylist;
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recycler.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(anotherPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // A pending auto-play track wins over startPlayPending; both are cleared after one
                // use so a later rebind does not replay.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayPending = false;
                } else if (startPlayPending) {
                    playTrack(0);
                    startPlayPending = false;
                }
            }
            // The indicators are redrawn after every connect.
            updateShuffleIcon(getPlaylistMode());
            updateRepeatIcon(getRepeatMode());
        }

        /**
         * Audio service has un-bound from this activity.
         * @param arg0
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        /**
         * Audio cache service has bound to this activity.
         * @param className
         * @param service
         */
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Same binder pattern as audioConnection.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The shared cache file is set before this screen's own cache file is merged into it.
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio457034_cache.dat");
        }

        /**
         * Audio cache service has un-bound from this activity.
         * @param arg0
         */
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingTask = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        @Override
        public final void run() {
            // Each run flips the time view between visible and invisible; stopBlink leaves it
            // visible.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressRunner = new Runnable() {
        @Override
        public final void run() {
            // Refreshes the seek bar and current time from the service and reposts itself every
            // 1000 ms while the service is playing, so the loop ends by itself once playback
            // stops.
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // -1 means the service has no position; the progress call is still made with
                    // -1 and the time shows 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar, so updateControls can remove a pending copy
                        // before starting a new loop.
                        seekBar.postDelayed(Audio457034.this.progressRunner, 1000L);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Private preferences holding the REPEAT_MODE and PLAYLIST_MODE choices across launches.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get repeat mode from the preferences, if available.
     * Otherwise get mode from current playlist.
     * Otherwise get repeat mode from whatever is playing.
     * Otherwise supply the default, which is "repeat off".
     * @return Repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences sp = getAppPrefs();
        // With a preferences object a missing key gives OFF, so the later fallbacks to the
        // playlist, the service and OFF apply only when no preferences object is returned. A
        // stored name that is not a RepeatMode constant makes valueOf throw.
        Playlist.RepeatMode result = sp != null ? Playlist.RepeatMode.valueOf(sp.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            result = Playlist.RepeatMode.OFF;
        }
        return result;
    }

    /**
     * Get playlist mode from the preferences, if available.
     * Otherwise get mode from current playlist.
     * Otherwise get playlist mode from whatever is playing.
     * Otherwise supply the default, which is "sequential" mode.
     * @return Playlist mode.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        SharedPreferences sp = getAppPrefs();
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default for a missing key.
        Playlist.PlaylistMode result = sp != null ? Playlist.PlaylistMode.valueOf(sp.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name())) : null;
        if (result == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            result = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return result;
    }

    /**
     * Entry point for setting a track as a system sound once write-settings access exists. It
     * stores the request, then either starts it at once when external storage write is granted, or
     * asks for that permission, showing an explanation dialog first when the platform says one is
     * due. The type is passed as the permission request code and answered in
     * onRequestPermissionsResult.
     */
    private void setSoundWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;

        int writeExternalStoragePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writeExternalStoragePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType is the request code, so the answer maps back to
                                // ringtone, notification or alarm.
                                ActivityCompat.requestPermissions(Audio457034.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Refusing clears the pending request so a later grant cannot act
                                // on it.
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                String reason = getString(R.string.file_save_permission_request);
                showConfirmDialog(reason, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Maps the menu's type to the RingtoneManager type; for example type 2 at list
            // position 5 calls startSetRingtone(5, TYPE_NOTIFICATION). Any other type does
            // nothing.
            switch (type) {
                case 1:
                    startSetRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared once started directly, since no permission answer will follow.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the stored playlist file, passing the largest age it
     * should accept. onCreate passes one day, or 0 when the track-info dialog is open or being
     * restored; onRestart passes one day. The answer arrives in PlaylistManagerReceiver.
     */
    private void startPlaylistLoad(long maxAgeMillisecs) {
        // Tell the playlist manager to load the playlist.
        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.action.LOAD", null, this, Audio457034_PlaylistManager.class);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME", "Audio457034_playlist.json");
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    private void applyToolbarColors(int albumSwatchTextColor) {
        // White means no colour was taken from the artwork: the active colour becomes the contrast
        // colour of the toolbar theme, and stays as it was if the theme attribute does not
        // resolve.
        if (albumSwatchTextColor == Color.WHITE) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                albumSwatchTextColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeRes));
                activeColor = albumSwatchTextColor;
            }
        } else {
            activeColor = albumSwatchTextColor;
        }

        // The inactive colour starts equal to the active one and is derived from the toolbar theme
        // colour and the active colour when the theme resolves.
        inactiveColor = activeColor;
        int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, themeRes), activeColor);
        }

        // Playback buttons and time texts take the active colour; shuffle and repeat start with
        // the inactive one until updateShuffleIcon and updateRepeatIcon recolour them by mode.
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        ImageView previous = findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Applies a playlist mode to the screen's list and to the service's list, shuffling when
     * SHUFFLE is chosen, then updates the indicator, persists the choice and shows the optional
     * toast. A null or empty message shows nothing.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist currentPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (currentPlaylist != null) {
            currentPlaylist.playlistMode = mode;

            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                // The service's list is reshuffled only when it is another list object than this
                // screen's list. The screen's own list, just shuffled above, is not shuffled again.
                boolean differentLists = playlist != null ? !currentPlaylist.isSameInstance(playlist) : true;
                if (differentLists) {
                    currentPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        // Remember for later.
        SharedPreferences sp = getAppPrefs();
        // commit writes synchronously, so the choice is stored before the toast appears;
        // getPlaylistMode reads it from here next time.
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast...
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Pushes the repeat mode to the service through its setter and to the screen's list directly,
     * then persists it the same way setPlaylistMode does.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        // Remember for later.
        SharedPreferences sp = getAppPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show toast...
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Makes trackIndex current in the screen's list, then, when the adapter has an item there and
     * the service exists, hands the list to the service and sends its play action with the index.
     * Without an item or a service only the list's current index moves.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter myAdapter = (AudioListAdapter) recycler.getAdapter();
        AudioItem item = myAdapter != null ? myAdapter.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Forgetting the cached title view makes the next setTrackTitle look it up again.
            titleView = null;
            // If the service is not bound, the same play intent is used to bind, and
            // onServiceConnected redraws the controls; otherwise they are redrawn here.
            if (serviceBound == false) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current track and playback state.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.checkConsistency();
                // When the service's list already equals the screen's list, the index search is
                // skipped and only the playback state moves across. A list for another playlist is
                // left alone and the method returns without touching the service.
                if (currentPlaylist.isEqualTo(playlist) == false) {
                    if (currentPlaylist.isSamePlaylist(newPlaylist) == false) {
                        return;
                    }
                    // Starts from the index the old list has as current.
                    int newIndex = currentPlaylist.getCurrentIndex();

                    // The stored index is trusted only while it points, in the new list, at the
                    // item being played. Otherwise the item is searched in the new list, first as an object,
                    // then by URI. Example: the current track is at 4 in the old list and 2 in the
                    // new one, so the new current index becomes 2.
                    if (newIndex == -1 ||
                        AudioItem.areSameTrack(newPlaylist.getItem(newIndex), audioService.getCurrentItem()) == false) {
                        // The new index comes from the service's current item: first its position
                        // as an object in the new list, and if not found, the position of its URI.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // What index in the new list matches the current list's index?
                            newIndex = newPlaylist.indexOf(current);

                            // If index in old list but not new list use track's URL instead.
                            if (newIndex == -1) {
                                newIndex = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            newIndex = -1;
                        }
                    }
                    // An index that was not found, or that falls outside the new list, leaves the
                    // new list's own current index unchanged.
                    if (newPlaylist.isValidIndex(newIndex)) {
                        newPlaylist.setCurrentIndex(newIndex);
                    }
                }

                // Playback state is in the current list but should be transferred to the new list.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Request code for the system write-settings screen, kept apart from the permission request
     * codes 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // Coming back from the settings screen resumes a pending request through
                // setSoundWithPermission, which may then still ask for storage permission.
                if (canWriteSettings()) {
                    if (pendingType != -1 && pendingIndex != -1) {
                        setSoundWithPermission(pendingType, pendingIndex);
                    }
                } else {
                    // Clear so it won't trigger unexpectedly on the next call.
                    pendingType = -1;
                    // Cleared together with pendingType when access was not granted.
                    pendingIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457034_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether a parent screen is reachable for this activity.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Used when the app may not change system settings: stores the pending request, explains why
     * access is needed, and on OK opens the system screen for this app's package. The result
     * returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Declining or cancelling drops the pending request.
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        String reason = getString(R.string.write_settings_permission_request);
        showConfirmDialog(reason, clickListener, cancelListener);
    }

    /**
     * Shows a short toast, reusing the single Toast so each new message replaces the text of the
     * one on screen. Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Builds share text such as "Title (Album, Artist, Year) uri", leaving out the empty
     * parts. Example: title "A", artist "C", no album, with a URL gives "A (C) <uri>". Without a
     * title, the URI alone is used. The result is wrapped in the listening_to string; an empty
     * one gives "", so that the callers fall back to the app name.
     */
    private String describeTrack(AudioItem item) {
        String result = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Brackets are added only when at least one of album, artist or year is present;
                // for example title "A", album "B" and year "Y" gives "A (B, Y)", and title "A"
                // with only year "Y" gives "A (Y)".
                if (hasAlbum || hasArtist || hasYear) {
                    result = title + " (";
                    if (hasAlbum) {
                        result += album;
                        if (hasArtist) {
                            result += ", " + artist;
                        }
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else if (hasArtist) {
                        result += artist;
                        if (hasYear) {
                            result += ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            result += year;
                        }
                    }
                    result += ")";
                } else {
                    result = title;
                }

                // The URI is appended after a space only when the item says it may be shared.
                if (item.isUriShareable()) {
                    if (result.length() > 0) {
                        result += " ";
                    }
                    result += item.uri;
                }
            } else {
                // Without a title only the URI is used; with neither, the result stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    result = item.uri;
                }
            }
        }

        result = result.length() > 0 ? getString(R.string.listening_to, result) : "";
        return result;
    }

    /**
     * Label for a RingtoneManager sound type, used in the toasts of startSetRingtone. Any other
     * value throws, so callers pass only the three types named here.
     */
    private String typeName(int type) {
        int strId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(strId);
    }

    /**
     * If the refresh menu item exists, its action view becomes a progress indicator; if the menu
     * is not built yet, progressWhenReady makes onCreateOptionsMenu do it later.
     */
    private void updateRefreshItem() {
        boolean needIndicator = false;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        } else {
            needIndicator = true;
        }
        progressWhenReady = needIndicator;
    }

    /**
     * Clears the progress view and the pending flag so a menu built later shows the plain refresh
     * item.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * The view is looked up on first use and cached.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Records the text in statusText before touching the view, so the no_track comparisons and the
     * saved state hold the latest text even when no title view exists.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, SHUFFLE tints the current icon
     * with the active colour, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIcon(Playlist.PlaylistMode mode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon inactive, ONE_TRACK the repeat-one icon active and ALL_TRACKS the
     * repeat icon active; the last colour filter applied in each case is the SRC_IN one at the
     * end. Other modes fall back to the inactive repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    view.setColorFilter(color);
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateControls() {
        // Looked up on every call because onStop drops the reference.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Live controls appear only when the service holds this screen's playlist; otherwise
            // the branch at the end resets everything to the idle state.
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrackLoaded()) {
                    int duration = audioService.getDuration();
                    // The seek bar's range is the track duration, so progress values from the
                    // service map directly onto it.
                    seekBar.setMax(duration);

                    // The title is replaced by the service's now-playing text only when no title
                    // view is cached, no text was set, or the title still reads no_track, so an
                    // error message set earlier stays visible.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String text = audioService.getNowPlayingText();
                        setTrackTitle(text);
                    }

                    String text;
                    int current = audioService.getCurrentPosition();
                    // -1 means the service reports no position; the bar and time then show the
                    // start.
                    if (current != -1) {
                        seekBar.setProgress(current);
                        text = TimeFormat.format(current);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    duration = audioService.getDuration();
                    // A duration of -1 shows 0:00 as the total.
                    text = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(text);
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop. It stops by itself when playback
                        // ends. One loop at a time: a redraw replaces it.
                        seekBar.removeCallbacks(progressRunner);
                        seekBar.postDelayed(progressRunner, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Only drags by the user seek, and only while the service plays this list; the
                // time text follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar view, int progress, boolean byUser) {
                        if (byUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Make correct play/pause button show up.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Idle state: disabled bar, zero times, no_track title, no blinking, and the rows
                // redrawn against the new state.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Save the current settings for the list, such as scroll position.
     */
    private void savePosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, together with
            // the list's player state and current track, in this activity's own preferences;
            // refreshList scrolls back to listIndex.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != -1 ? index : 0;
            SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
            if (sharedPref != null) {
                SharedPreferences.Editor editor = sharedPref.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Asks the playlist manager to rebuild the list from the track resource arrays. A playlist
     * carrying the asset folder, current modes and this activity's class name is placed in the
     * manager before the request is sent, and the request asks it to save after expanding. The
     * refresh spinner starts here and stops when PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist() {
        // Tell the playlist manager to expand the playlist.
        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio457034_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.assetFolder = "Audio457034/playlist_884070_686881_457034";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.playlistMode = getPlaylistMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio457034_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457034_track_files);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457034_track_titles);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457034_track_descriptions);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457034_track_types);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME", "Audio457034_playlist.json");
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        updateRefreshItem();
    }

    /**
     * Shows the current playlist: creates the adapter on first use or swaps its list, scrolls to
     * the saved row, then handles any pending auto-play. Does nothing before onCreate has set up
     * the recycler.
     */
    private void refreshList() {
        if (recycler == null) {
            return;
        }

        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio457034));
        } else {
            AudioListAdapter myAdapter = (AudioListAdapter) recycler.getAdapter();
            if (myAdapter != null) {
                myAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        if (sharedPref != null) {
            int index = sharedPref.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // A pending play starts only when the service is stopped, or paused on another playlist,
        // so it never interrupts this list's playback. For example autoPlayTrack 3 with the
        // service paused on this same list plays nothing, yet the 3 is still cleared.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playing == false)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayPending) {
                boolean playing = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playing == false)) {
                    playTrack(0);
                }
            } else {
                // Skip resetting startPlayPending
                return;
            }
            // Reached only when a pending request was handled; with no list or no service it stays
            // set for onServiceConnected.
            startPlayPending = false;
        }
    }

    /**
     * Writes the screen's playlist through the manager; the list is placed in the manager before
     * the SAVE request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.action.SAVE", null, this, Audio457034_PlaylistManager.class);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME", "Audio457034_playlist.json");
        Audio457034_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Yields "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only when the service plays this list; exactly one of the two
        // buttons is visible at a time.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True whenever the service holds this screen's playlist, whether it plays, pauses or is
        // stopped.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before Android M no runtime check exists, so access is assumed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to play and stop button clicks.
     * @param view
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Hands the screen's list to the service and plays its current index, or 0
                    // with no list, using player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        eventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                case R.id.prev:
                    // When the service plays this list the service moves to the other track;
                    // otherwise only the list's current position moves and the rows redraw, and
                    // nothing plays.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Toggles between SEQUENTIAL and SHUFFLE and confirms with a toast.
                    if (getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, confirming each step with
                    // a toast.
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called right before a context menu is displayed but after its options
     * are built.
     * @param menu
     * @param position
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Menu groups encode the action: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
        // share. Every entry's item id is the list position, which onContextItemSelected reads
        // back; an invalid position adds nothing.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs a device that reports a phone, as hasPhone decides.
            if (ringtoneEnabled && hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Respond to clicks on the context menu for items in the list.
     * @param item
     * @return true if the menu item was processed
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the list position set by onCreateItemContextMenu; -1 marks items
        // that are not the screen's own.
        int position = item.getItemId();

        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        // Track info: stores the item and shows the progress dialog, whose onPrepareDialog starts
        // the fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(position);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(TASK1_KEY);
                }
            }
            return true;
        }

        Intent intent = null;
        switch (groupId) {
            // Groups 1 to 3 first need permission to change system settings; with it, the storage
            // permission step follows, and without it the system settings screen is offered.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            // Builds the share text with describeTrack and opens the system share
                            // chooser with it as plain text.
                            String body = describeTrack(audioItem);
                            // An item with neither title nor URI is shared with the app name.
                            if (body.length() == 0) {
                                body = getString(R.string.listening_to, AppConfig.getAppName(this, defaultTitleRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, body);
                        } else {
                            Toast.makeText(this,
                                R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        // Group 11 downloads a cacheable, non-live track and starts playback when
                        // the download ends. Each PendingIntent gets a fresh request code so it
                        // does not reuse an earlier one with the same action and component.
                        int pendingAutoStartCode = RequestCodeGenerator.next();
                        Playlist autoStartPlaylist = playlist;
                        String autoStartTitle = audioItem.title;
                        Intent autoStartIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.audio.action.PLAY", null, this, AudioService.class);
                        autoStartIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", position);
                        autoStartIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                        if (autoStartPlaylist != null) {
                            autoStartIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_ID", autoStartPlaylist.id);
                        }
                        // The play intent carries the track index, playlist id, manager prefix,
                        // title when present, and a PendingIntent that reloads this playlist's
                        // file.
                        autoStartIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio457034_PlaylistManager.getPrefix());
                        if (autoStartTitle != null && autoStartTitle.isEmpty() == false) {
                            autoStartIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TITLE", autoStartTitle);
                        }
                        Intent loadIntent = Audio457034_PlaylistManager.createLoadIntent(this, "Audio457034_playlist.json");
                        autoStartIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));

                        PendingIntent autoStartPendingIntent = PendingIntent.getService(this, pendingAutoStartCode, autoStartIntent, 0);
                        // Without a PendingIntent nothing is downloaded and the user is told the
                        // service could not be started.
                        if (autoStartPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // The bound cache service is called directly; otherwise a DOWNLOAD intent
                        // with the autoplay extras goes to the cache service.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false, true, autoStartPendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT", autoStartPendingIntent);
                            startService(cacheIntent);
                        }
                        eventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    // Group 12 queues a cacheable, non-live track for download without autoplay,
                    // through the bound service when present.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Group 13 cancels the track's download; it needs the bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 play the selected track.
            case 14:
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                return true;
            case 16: {
                // Groups 16 and 17 pause or stop only when the selected row is the service's
                // current track in this same playlist; otherwise they do nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            }
            case 18: {
                // Group 18 restarts a track: for the service's current track it seeks to 0 and
                // clears the stored progress, for any other track it only clears the stored
                // progress; the rows redraw when something changed.
                boolean cacheUpdated = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        cacheUpdated = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        cacheUpdated = true;
                    }

                    if (cacheUpdated) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                // Group 19 deletes the track's cached file, through the bound cache service or a
                // DELETE intent.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String fromUri = audioItem.uri;
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(fromUri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            }
            default:
                return super.onContextItemSelected(item);
        }
        // Handled groups that fell through still report the item as consumed.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers on it.
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457034_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their layout file, which
            // onToolbarSwatchReady looks up to colour their background.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton previous = findViewById(R.id.prev);
        if (previous != null) {
            previous.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recycler = findViewById(R.id.recycler);
        // Row changes then do not resize the recycler, so it skips a relayout on content changes.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        if (defaultTitleRes == -1) {
            defaultTitleRes = AppConfig.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // Restores what onSaveInstanceState wrote; the keys on both sides must match.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running when the screen was destroyed counts as restoring the
            // dialog.
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreated screen does not auto-play again.
        if (intent != null && savedInstanceState == null) { // a recreated screen (rotation) has consumed it
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlayPending = false;

        // While the manager is idle, an expandable list is requested from it and a plain list is
        // built from the resources at once.
        if (Audio457034_PlaylistManager.isLoadingOrExpanding(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457034_track_types, R.array.Audio457034_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // Tell the playlist manager to load the playlist.
                long maxAge = !showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L;
                // The usual one-day limit drops to 0 while the track-info dialog is open or being
                // restored.
                startPlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.assetFolder = "Audio457034/playlist_884070_686881_457034";
                builder = builder.addTracks(this, R.array.Audio457034_track_files, R.array.Audio457034_track_titles, R.array.Audio457034_track_descriptions, R.array.Audio457034_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.playlistMode = getPlaylistMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                // Built synchronously with the current modes and shown through refreshList.
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start while the manager is busy, only the flags are set; its answer
                // arrives through PlaylistManagerReceiver.
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio457034_track_types, R.array.Audio457034_track_files);
            }
            // An expansion in progress shows the refresh spinner.
            if (Audio457034_PlaylistManager.isExpanding(this)) {
                updateRefreshItem();
            }
        }

        // Hardware volume keys then adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAdViewHolder.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // White means no artwork colour yet, so the controls take theme-based colours until
        // onToolbarSwatchReady supplies one.
        applyToolbarColors(Color.WHITE);
    }

    @Override
    protected void onDestroy() {
        // A running fetch is cancelled so it cannot deliver into a destroyed screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAdViewHolder.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // shareOnBar pins the share action to the toolbar with its icon; otherwise the item is
        // removed.
        if (shareOnBar) {
            MenuItem item = menu.findItem(R.id.share);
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
        // The refresh item exists only for expandable playlists; a spinner requested before the
        // menu existed is applied now.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                updateRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Scrolls to the list's current track, or explains that there is none.
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                consumed = true;
                break;
            }
            case R.id.refresh:
                // The scroll position is stored before the list is rebuilt so refreshList can
                // return to it.
                savePosition();
                expandPlaylist();
                eventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.share:
                String addressMessage = "";
                // With a loaded track, the share text is the service's now-playing text, unless it
                // reads no_track, plus a shareable URI. Otherwise it is describeTrack of the
                // list's current item, and finally the app name.
                if (audioService != null && audioService.hasTrackLoaded()) {
                    String stationTitle = audioService.getNowPlayingText();
                    if (stationTitle != null && stationTitle.length() > 0 && !stationTitle.equals(getString(R.string.no_track))) {
                        addressMessage = getString(R.string.listening_to, stationTitle);
                    }
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isUriShareable()) {
                        if (addressMessage.length() > 0) {
                            addressMessage += " ";
                        }
                        addressMessage += currentTrack.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        addressMessage = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (addressMessage.length() == 0) {
                    addressMessage = getString(R.string.listening_to, AppConfig.getAppName(this, defaultTitleRes));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, addressMessage);
                startActivity(sendIntent);
                consumed = true;
                break;
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            }
            default:
                break;
        }
        // Items not consumed here go to the base class.
        if (consumed == false) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }
        return consumed;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Save instance fields, e.g. scroll position.
        savePosition();

        // The flag is cleared here because onRetainCustomNonConfigurationInstance sets it for one
        // change only.
        configChanging = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The description scroll offset is captured only while the dialog is showing and its
        // scroll view exists.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Called when the activity is kept across a configuration change; the flag lasts until the
        // next onPause.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The stream type is read again on every start.
        playerType = PodcastPreferences.getStreamType(this);

        // Bind to the service
        if (serviceBound == false && serviceBinding == false) {
            // Marked before binding so onStop can unbind even if the connection has not arrived
            // yet.
            serviceBinding = true;
            Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only if onStop has not left one in place; onStop
        // unregisters and clears all three.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, filter);
            }
        }

        // Update the UI.
        updateControls();
    }

    /**
     * Ids of the two managed dialogs: METADATA_DIALOG_KEY shows the gathered info, TASK1_KEY is
     * the progress dialog whose preparation starts the fetch.
     */
    final static int METADATA_DIALOG_KEY = 2;
    final static int TASK1_KEY = 3;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case METADATA_DIALOG_KEY: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            }
            case TASK1_KEY: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next showDialog builds a fresh one; without a running task the
                        // dialog stays.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(TASK1_KEY);
                        }
                    }
                });
                dialog = pd;
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Receives a fetch result, clears the fetch state, and posts the dialog switch to the main
     * thread: the progress dialog is removed, the info prepared, the scroll reset and the metadata
     * dialog shown.
     */
    void showTrackInfo(final AudioItem item, final AudioResult stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    removeDialog(TASK1_KEY);
                    fillTrackInfo(item, stats);
                    trackScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(METADATA_DIALOG_KEY);
                    isNewBadHtml(item.uri);
                }
            };
            handler.post(r);
        }
    }

    // The track-info callbacks (StreamInfoListener, TrackInfoListener, AssetErrorRunnable,
    // NoItemRunnable) reach the screen through these four.
    void onAudioResult(AudioItem item, AudioResult result) { showTrackInfo(item, result); }
    /**
     * Clears the fetch state.
     */
    void stopRetrieving() { trackInfoTask = null; trackInfoItem = null; }
    void setUIAudioInfo() { }
    /**
     * Resets the description scroll offset.
     */
    void prepareInfoDialog() { trackScrollY = 0; }

    private void fillTrackInfo(AudioItem item, AudioResult stats) {
        String shoutcast;
        // With stream stats the title gets the current song after a blank line, so "Radio" and
        // song "S" give "Radio", an empty line, then "S"; the stats text lists online status,
        // current and unique listeners, peak, maximum and bitrate, one per line. Without stats
        // only the item title is used.
        if (stats != null && stats != AudioResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Build heading and supporting text to be concatenated.
            trackTitle = stats.getSongTitle().length() > 0
                ? item.title + lineSeparator + lineSeparator + stats.getSongTitle()
                : item.title;

            // A status of 0 reads as offline, any other value as online.
            shoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners,
                    stats.currentListeners, stats.uniqueListeners);

            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, stats.peakListeners);

            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, stats.maxListeners);

            shoutcast += lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackTitle = item.title;
            shoutcast = "";
        }
        trackShoutcast = shoutcast;
        // Artist, album and year are always emptied, so onPrepareDialog hides those sections.
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True for a non-null URI that differs from lastBadHtml; a null URI gives false.
     */
    boolean isNewBadHtml(String fromUri) {
        return fromUri != null && fromUri.equals(lastBadHtml) == false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case METADATA_DIALOG_KEY:
                // Each section of the info dialog is shown only when its text is non-empty, and
                // hidden with its heading and divider line otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleView.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                    }

                    // Omit artist line if there is no artist name.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (artistView != null) {
                            artistView.setText(trackArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (artistView != null) {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    // Omit album line if there is no album name.
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (albumView != null) {
                            albumView.setText(trackAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (albumView != null) {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    // Omit year line if there is no year.
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (yearView != null) {
                            yearView.setText(trackYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (yearView != null) {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    // Omit shoutcast line if there is no shoutcast info.
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setText(trackShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (shoutcastView != null) {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    // Omit the description if there is no description.
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setText(trackDescription);
                            descriptionView.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout, once the
                            // description text has been measured.
                            final ScrollView scroll = trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                scroll.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scroll.scrollTo(0, trackScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (descriptionView != null) {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case TASK1_KEY:
                AudioItem item = trackInfoItem;
                if (item != null) {
                    // Live streams fetch stream info unless their URI equals lastBadHtml, in which
                    // case empty stats are shown at once.
                    if (item.trackType.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoListener listener = new StreamInfoListener(this, item);
                            TrackInfoFetcher fetcher = new TrackInfoFetcher(listener);
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        // Save the track info item in case the dialog is dismissed.
                        trackInfoItem = item;

                        TrackInfoListener listener = new TrackInfoListener(this, item);
                        // Assets are opened from the playlist's asset folder: folder "F" and URI
                        // "t.mp3" give "F/t.mp3"; an empty or null folder leaves the URI
                        // unchanged. Anything else is fetched remotely by URI.
                        if (item.isAsset()) {
                            AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                            trackInfoTask = loader;
                            try {
                                String relativeUri = item.uri;
                                String pathname = playlist.assetFolder;
                                if (pathname != null && !"".equals(pathname)) {
                                    relativeUri = pathname + "/" + relativeUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(relativeUri);
                                loader.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new AssetErrorRunnable(this, item));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With no item to describe, a runnable for that case is posted instead.
                    if (handler != null) {
                        handler.post(new NoItemRunnable(this));
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The check marks in the shuffle and repeat submenus mirror the stored modes each time the
        // menu opens.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.PlaylistMode pm = getPlaylistMode();
                menuItem = submenu.findItem(pm == Playlist.PlaylistMode.SEQUENTIAL ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode rm = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (rm) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes 1 to 3 are the pendingType values that setSoundWithPermission passed,
        // so a grant starts the matching sound type for pendingIndex; a denial does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Reset the cycle.
        pendingType = -1;
        // Cleared with pendingType after every answer, granted or not.
        pendingIndex = -1;
    }

    /**
     * Start or get updated content.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // When the user comes back to this activity we may need to load or
        // expand playlist information depending on what the PlaylistManager has done.
        if (playlistExpandable) {
            // Only expandable playlists are refreshed on return.
            ContentAdViewHolder.notifyPageView();

            // Determine what needs to be done.
            PlaylistStatus status = Audio457034_PlaylistManager.getStatus(this);
            // EXPANDED expands again and SAVED reloads the stored file with a one-day limit; any
            // other status leaves the list as it is.
            switch (status) {
                case EXPANDED:
                    expandPlaylist();
                    break;
                case SAVED:
                    startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The list is saved on leaving unless the manager is already saving or expanding.
        if (playlistExpandable && Audio457034_PlaylistManager.isSavingOrExpanding(this) == false) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds whenever a bind was requested, even one that has not connected yet.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Views may be rebuilt before the next start, so the cached references are dropped and
        // looked up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int albumSwatchTextColor) {
        // White means no usable colour; the controls' background is changed only for another
        // colour, while the text and icon colours are always reapplied.
        if (toolbarColor != Color.WHITE) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(albumSwatchTextColor);
    }

    private void showConfirmDialog(String reason, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener that switches on the button pressed; dismissing the
        // dialog goes to the cancel listener.
        new AlertDialog.Builder(this).setMessage(reason).setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service counts as having a phone; a device reporting PHONE_TYPE_NONE
        // does not.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * trackIndex is the playlist position. External storage must be mounted, streams are refused,
     * and ringtones need a device that reports a phone.
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        String state = Environment.getExternalStorageState();
        // Storage must be mounted before the request is handed on; otherwise a toast names the
        // sound type that could not be set.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                AudioItem selectedItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (selectedItem != null) {
                    if (selectedItem.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist's asset folder and the RingtoneManager type go to
                        // SetRingtoneService; its result comes back as a local broadcast to
                        // SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.assetFolder);
                        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reflects the playback service's broadcasts on the controls; everything is ignored unless the
     * service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (isPlayingThisPlaylist() == false) {
                // Ignore broadcasts for other playlists.
                return;
            }

            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.STATE");
                intent.getIntExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                // The STATE extra must be the name of a PlaybackState constant; valueOf throws on
                // a missing or unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing already shows the pause button and the new title, with the
                    // position reset to the start.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        stopBlink();

                        // A stopped service blanks the title, unless it already reads no_track.
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing does a full redraw, which also restarts the once-a-second
                        // progress loop.
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the play button and blinks the time.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // The rows redraw after every state change.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped, a non-empty text is blanked unless
                // the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && statusText.equals(getString(R.string.no_track)) == false) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    // An error message from the service replaces the track title.
                    setTrackTitle(message);
                }
            }
        }
    }

    private void stopBlink() {
        // Only acts once the time view is known, and leaves it visible.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Respond to requests to play a content item.
     * @param position The position of the track that was clicked.
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        eventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
}
