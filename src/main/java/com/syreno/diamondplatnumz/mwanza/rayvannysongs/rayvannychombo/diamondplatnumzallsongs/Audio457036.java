/*
 * Shows one playlist of tracks in a RecyclerView above a bar of playback controls, and drives an
 * AudioService that it binds to in onStart and unbinds in onStop. Local broadcasts from the
 * service update the seek bar, time labels, title and play/pause buttons through
 * AudioServiceReceiver. The playlist comes from one of two sources: it is built straight from
 * resource arrays, or, when it is expandable, the playlist manager service loads, expands and
 * saves it and PlaylistManagerReceiver picks up the result. Shuffle and repeat modes live in
 * shared preferences and are pushed to both this screen's playlist and the service's. A long press
 * offers ringtone, notification and alarm setting through permission steps and SetRingtoneService,
 * sharing, a track-info dialog and cache actions.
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
 * Acts as the click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so every row tap and long press arrives in this class.
 */
public class Audio457036 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {
    private static boolean featureEnabled = true;

    /**
     * -1 means the app name resource has not been looked up yet; onCreate fills it from AppConfig,
     * and sharing uses it for the fallback text when a track yields no share text.
     */
    int appNameId = -1;

    private static AndromoActivity.ParentChecker parentHelper;

    /**
     * Request code waiting on a permission step: 1 for ringtone, 2 for notification sound, 3 for
     * alarm. -1 means nothing is pending. It is cleared after the step finishes or is cancelled.
     */
    private int pendingRequest;
    /**
     * Playlist index of the track waiting on the same permission step; -1 when none. It travels
     * with pendingRequest through the dialogs, onRequestPermissionsResult and onActivityResult.
     */
    private int pendingTrack;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private StreamType playerType;
    private Toast toast;
    /**
     * Set only in onServiceConnected. serviceBinding below is set as soon as bindService is
     * called. onStop unbinds when either flag is set, so a bind that has not connected yet is also
     * released.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags are all true from the constructor. They decide which context-menu entries are
     * added and whether a chosen entry is acted on.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareInMenu;
    /**
     * Toggled by each run of blinkRunner, so the current-time label alternates between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    private int displayRotation;
    /**
     * Track index from the "AutoPlayTrack" launch extra; -1 means none. Whichever of
     * onServiceConnected or refreshList runs with both service and playlist ready consumes it and
     * puts it back to -1.
     */
    private int autoPlayTrack;
    /**
     * Created in the constructor, so it posts to the thread that built the activity. Track-info
     * results use it to reach the dialogs.
     */
    private final Handler handler;

    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Each receiver field is non-null only while that receiver is registered with the local
     * broadcast manager: onStart creates and registers it, and onStop unregisters it and sets it
     * back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Cancelled and dropped in onStop so it cannot redraw a list that is no longer on screen.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Last text handed to setTrackTitle, even when the title view was not found. Several places
     * compare it with the no_track string to decide whether the title may be overwritten or
     * cleared.
     */
    private String statusText;
    /**
     * These fields hold what dialog 2 shows. showTrackInfo fills them, and they are saved and
     * restored with the instance state so the dialog survives recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. When it is non-null after a restore, onCreate treats track
     * info as showing, and onPrepareDialog(3) starts the fetch for it.
     */
    AudioItem pendingItem;

    /**
     * URI of the last stream whose HTML could not be used. isNewHtml compares against it so the
     * same stream is not fetched again. It is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * True when the playlist goes through the playlist manager. In that case onStop saves it and
     * onRestart reloads or re-expands it. It is also saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once, as soon as the service and the playlist are both ready;
     * onCreate always sets it to false.
     */
    private boolean autoPlayFirst;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The list shown by the adapter. When the service already holds the same playlist,
     * onServiceConnected swaps this field for the service's instance so that both share one
     * current index and state.
     */
    private Playlist playlist;

    /**
     * Tints for the controls. applyThemeColors replaces both values with colors taken from the
     * toolbar theme or the palette swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * These view references are looked up lazily. onStop sets seekBar and titleView to null, so
     * they are found again after the screen returns.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Background task that is fetching track info. It is cancelled when the progress dialog is
     * cancelled or in onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Set when dialog 2 should show filled fields; onPrepareDialog(2) fills the views only while
     * it is true. Dismissing or cancelling the dialog clears it.
     */
    boolean showingTrackInfo;

    int trackInfoScrollY;

    /**
     * Refresh action from the options menu, or null when the menu has not been built or refresh
     * was removed from it. progressPending records a startProgress call made while refreshItem was
     * null so that onCreateOptionsMenu can replay it.
     */
    private MenuItem refreshItem;
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist is
     * expandable.
     */
    private boolean needRefresh;

    /**
     * Set to null when the cache service disconnects.
     */
    private AudioRowHolder rowHolder;

    /**
     * Last palette swatch color used as the background of the control bar.
     */
    private int toolbarColor;

    static {
        // One checker shared by all instances; isParentReachable asks it about this activity.
        parentHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Every -1 here is the "none" value that later code tests for: no pending request, no pending
     * track, no rotation recorded, no autoplay track.
     */
    public Audio457036() {
        pendingRequest = -1;
        pendingTrack = -1;
        playerType = StreamType.STREAM;
        toast = null;

        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = true;
        shareInMenu = true;
        blinkVisible = false;

        handler = new Handler();

        displayRotation = -1;
        autoPlayTrack = -1;
    }

    /**
     * Turns AudioService broadcasts into updates of the control bar. Every broadcast is ignored
     * unless the service holds this screen's playlist, so a different list playing elsewhere never
     * changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.STATE");
                intent.getIntExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                // stateName must name a PlaybackState constant; Enum.valueOf throws on null or on
                // an unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button at once, takes the title from the service,
                    // stops any pause blink and resets the position to 0:00 before the track
                    // length is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        // onStop sets seekBar to null, so a broadcast arriving later looks the
                        // view up again before resetting it to 0.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        resetBlink();
                        // A title other than the no_track text is cleared to an empty string. The
                        // no_track text itself is left in place, so "no track" stays visible after
                        // a stop.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // updateControls reloads the duration and the position and starts the
                        // once-a-second progress loop.
                        updateControls();
                        updatePlayButtons(true);
                        resetBlink();
                        break;

                    case Paused:
                        updatePlayButtons(false);
                        // A paused track blinks its current time until a Preparing, Stopped or
                        // Playing state calls resetBlink.
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show each track's state, so the whole list is redrawn after any state
                // change. recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same units as the seek bar, whose maximum
                    // updateControls sets from the service's getDuration.
                    int position = intent.getIntExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.NOW_PLAYING_TEXT");
                // Null or empty text shows the no_track string. Non-empty text is still blanked
                // while the service is stopped and the title is something other than no_track,
                // which matches the Stopped case above.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!"com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.TRACK_CHANGED".equals(action)
                    && "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles broadcasts from the playlist manager service. The new list itself is passed through
     * the manager's static getLoadedPlaylist rather than through the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String statusName;
            PlaylistStatus status;
            Playlist loaded;
            Playlist.RepeatMode repeatMode;
            Playlist.PlaylistMode playlistMode;
            boolean samePlaylist;

            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced. It is true when a service exists
                // and it either has no playlist or holds one that isSamePlaylist with the current
                // field. For example, a null service gives false, and a service with a null
                // playlist gives true.
                samePlaylist = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                // The modes come from preferences first, so the loaded file cannot override the
                // user's current shuffle and repeat choice.
                repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();
                loaded = Audio457036_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // override it with the playback state saved in preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    // syncPlaylist hands the list to the service when it holds the same playlist
                    // or none, keeping the service's current track where it can.
                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saves the list back through the manager so that the preference modes just
                    // applied are stored with it.
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    // If the service was already paused on this playlist, the time label resumes
                    // blinking.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkRunner != null) {
                            blinkRunner.start();
                        }
                    }
                }
            }
            else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // expand it
                expandPlaylist();
            }
            else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED, except that nothing is saved here, because the
                // expand request already asked the manager to save after expanding. The spinner is
                // stopped whether or not a playlist came back.
                samePlaylist = !(audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSamePlaylist(playlist));
                repeatMode = getRepeatMode();
                playlistMode = getPlaylistMode();
                loaded = Audio457036_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;

                    // override it with the playback state saved in preferences
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = playlistMode;

                    syncPlaylist(playlist);

                    refreshList();
                    updateShuffleIndicator(getPlaylistMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopProgress();
            }
            else if (!"com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.ERROR".equals(action)) {
                statusName = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // statusName must name a PlaylistStatus constant. Only ERROR_EXPANDING has an
                    // effect: it stops the refresh spinner that expandPlaylist started. Saving and
                    // loading errors change nothing on screen.
                    status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        default:
                            break;
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Once bound, adopts the service and reconciles playlists. A service with an empty or null
     * list receives this screen's list; a service already holding the same playlist lends its
     * instance to this screen; a service holding a different list keeps it.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service; the steps after this line check
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateControls();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinkRunner != null) {
                        blinkRunner.start();
                    }
                }
            }
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // Every path that hands over or adopts a playlist resets resumePosition to 0 and
                // turns autoResume off.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSamePlaylist(p)) {
                    playlist = p;
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(p);
                    }
                }

                // The launch extra takes priority over autoPlayFirst, and both are consumed so
                // each plays at most once. This runs only when both the playlist and the service
                // are present.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicators follow the stored preferences, not the service's values.
            updateShuffleIndicator(getPlaylistMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes here; audioService keeps its last value until onDestroy
            // sets it to null.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Points the cache service at the shared cache file and merges in this screen's own cache
        // file.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            // Initialize the service
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio457036_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The row holder is dropped along with the cache connection.
            rowHolder = null;
        }

    };

    /**
     * Each run flips the current-time label between visible and invisible. resetBlink stops the
     * runner and leaves the label visible.
     */
    private BlinkRunner blinkRunner = new BlinkRunner(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Re-posts itself every 1000 ms while the service reports playing. The loop ends when playback
     * stops, or when the service or the seek bar is null, as it is after onStop.
     */
    private Runnable progressRunner = new Runnable() {

        @Override
        public final void run() {
            if (audioService == null || seekBar == null) {
                return;
            }

            final int position = audioService.getCurrentPosition();
            // getCurrentPosition returns -1 when no position is known; the label then reads 0:00,
            // and setProgress clamps the -1 to the bar's minimum.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTime(TimeFormat.format(position));
            }
            else {
                seekBar.setProgress(position);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, 1000);
            }
        }

    };

    /**
     * Brings the cache service's records for each track into line with the files on disk and with
     * what the service is playing. doInBackground returns a Boolean that says whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class PlaylistCacheTask extends AsyncTask {

        /**
         * Must be set before execute, because doInBackground reads the playlist and services
         * through it.
         */
        Audio457036 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            AudioCacheService acs;
            String path;
            AudioItem current;
            AudioItem track;
            CacheItem ci;
            CacheItem.CacheState cs;
            boolean cacheUsable;
            boolean autoCache;
            boolean changed = false;

            Playlist list = activity.playlist;
            // Without a playlist or a bound cache service nothing is touched, and false is
            // returned.
            if (list == null || activity.cacheService == null) {
                if (activity.playlist != null) {
                    acs = activity.cacheService;
                }
            }
            else {
                // Get the network state and the current track (if playing)
                cacheUsable = NetworkState.isCacheUsable();
                autoCache = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // The service's current item is used only when it holds this playlist;
                    // otherwise AudioItem.empty() is compared instead.
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked before each track, so cancelling from onStop ends the
                    // loop early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            path = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(current);

                            // If we have it, set its status appropriately
                            if (activity.cacheService.hasItem(path)) {
                                ci = activity.cacheService.getItem(path);
                                // An entry marked cached stays so only while the cache is usable
                                // and its file is on disk. Otherwise the mark is cleared.
                                if (ci.cached) {
                                    if (!(cacheUsable && isCacheFilePresent(activity, ci.filePath))) {
                                        activity.cacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                }
                                else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && isCacheFilePresent(activity, ci.filePath)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                cs = ci.state;
                                // When downloads are allowed, entries still QUEUED are queued
                                // again, but only for cacheable tracks that are not live streams.
                                if (autoCache && cs == CacheItem.CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(track.uri);
                                    }
                                }
                                else if ((cs == CacheItem.CacheState.PLAYING || cs == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrentTrack)) {
                                    // Marked as playing in the cache but not the current track, so clear it
                                    activity.cacheService.setState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED to
                            // match the player. A current track that is neither playing nor paused
                            // is skipped, and its record stays as it was.
                            if (samePlaylist && isCurrentTrack) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.PLAYING);
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    activity.cacheService.setState(path, CacheItem.CacheState.PAUSED);
                                }
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service, only the cached and downloaded marks are checked
                    // against the disk; a consistent entry is skipped without counting as a
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        track = activity.playlist.getItem(i);
                        if (track != null) {
                            path = track.uri;
                            if (activity.cacheService.hasItem(path)) {
                                ci = activity.cacheService.getItem(path);
                                if (ci.cached) {
                                    if (cacheUsable && isCacheFilePresent(activity, ci.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(path, false);
                                }
                                else {
                                    if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && isCacheFilePresent(activity, ci.filePath)) {
                                        activity.cacheService.setDownloaded(path, true);
                                    }
                                    else {
                                        activity.cacheService.setState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed because the untyped AsyncTask passes results as Object.
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean changed = (Boolean) o;
            // A cancelled task never touches the views. Unchanged records cause no redraw.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                // notify the adapter, to refresh the display
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

    }

    /**
     * The path is the cache key that getCachedFilePath turns into a file location. The result is
     * false without a bound cache service or with a null or empty key.
     */
    static boolean isCacheFilePresent(Audio457036 activity, String path) {
        if (activity.cacheService != null && path != null && path.length() > 0) {
            String filePath = activity.cacheService.getCachedFilePath(path);
            File f = new File(filePath);
            return f.exists();
        }
        return false;
    }

    private static String getEventName() {
        // Always returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label for error toasts; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Builds the share text for an item. Title "Song", artist "A" and album "B" give "Song (A,
     * B)", then a space and the URI for remote items. With no title, only the URI is used, or ""
     * if that is empty. The result is wrapped in the listening_to string; an empty one gives "",
     * so that the callers fall back to the app name.
     */
    private String formatNowPlaying(AudioItem item) {
        String s = "";
        if (item != null) {
            s = item.title;
            if (s != null && s.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", ";
                            s += album;
                        }
                        if (hasYear) {
                            s += ", ";
                            s += year;
                        }
                    }
                    else if (hasAlbum) {
                        s += album;
                        if (hasYear) {
                            s += ", ";
                            s += year;
                        }
                    }
                    else if (hasYear) {
                        s += year;
                    }
                    s += ")";
                }
                if (item.isUriShareable()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            }
            else {
                s = item.uri;
                if (s == null || s.length() <= 0) {
                    s = "";
                }
            }
        }

        return s.length() > 0 ? getString(R.string.listening_to, s) : "";
    }

    /**
     * The pending values are stored first, because the permission dialog and the system request
     * both finish in other callbacks that read them back. When WRITE_EXTERNAL_STORAGE is already
     * granted, the sound is set at once and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, int where) {
        pendingRequest = requestCode;
        pendingTrack = where;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the platform says a rationale should be shown, the user confirms first, and
                // OK then makes the same system request.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read back from pendingRequest, so
                                        // onRequestPermissionsResult gets the 1, 2 or 3 stored
                                        // above.
                                        ActivityCompat.requestPermissions(Audio457036.this,
                                                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Cancel, or any other button, drops the pending request
                                        // so that a later result cannot act on it.
                                        pendingRequest = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequest = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }
            // The pending values are kept on this path, because onRequestPermissionsResult uses
            // pendingTrack and clears both fields afterwards.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        // Request codes 1, 2 and 3 select ringtone, notification sound and alarm sound; any other
        // code does nothing.
        switch (requestCode) {
            case 1:
                setTrackAsSound(where, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setTrackAsSound(where, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setTrackAsSound(where, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    /**
     * Checks run in this order: external storage mounted, a playlist present, a valid index, not a
     * live stream, and telephony present when a ringtone is wanted. Each failure shows its own
     * toast and stops. On success the item, its asset folder and the sound type go to
     * SetRingtoneService.
     */
    private void setTrackAsSound(int where, int soundType) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundName(soundType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = (playlist.isValidIndex(where)) ? playlist.getItem(where) : null;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getSoundName(soundType)), Toast.LENGTH_LONG).show();
                    return;
                }
                // hasTelephony also returns true when no TelephonyManager is available, so only a
                // device that reports PHONE_TYPE_NONE is refused.
                if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.AUDIO_FOLDER", playlist.assetFolder);
                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_TYPE", soundType);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up on first use, and the text is skipped silently if the layout has no
     * such view.
     */
    private void setCurrentTime(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }
    }

    /**
     * This also moves the playlist's current index to the position before the item is read. The
     * item comes from the adapter, not from the playlist.
     */
    private AudioItem getItemAt(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = adapter.getItem(position);
        }
        return item;
    }

    /**
     * Hands this screen's playlist to the service and asks it to play the given index. Nothing
     * happens without an item or a service, so the first tap before the service connects is
     * dropped.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = getItemAt(trackIndex);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Setting titleView to null makes updateControls treat the title as not yet set, so
            // the new track's title is taken from the service.
            titleView = null;
            // When a service object is known but the connection has dropped, it is bound again
            // with the same play intent; otherwise the controls are refreshed now.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    /**
     * Rebuilds the control bar from the service's state. The seek bar is looked up again on each
     * call because onStop drops it. With no service, or with the service holding a different list,
     * everything is reset to the no_track state.
     */
    private void updateControls() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if (audioService == null || !isPlaylistPlaying()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);

        // With no track loaded the bar stays enabled but at 0, and the duration and labels are
        // left as they were.
        if (!audioService.hasTrackLoaded()) {
            seekBar.setProgress(0);
        }
        else {
            seekBar.setMax(audioService.getDuration());

            // only set the title if it wasn't set already
            if (titleView == null || (statusText == null ||
                    statusText.equals(getString(R.string.no_track)))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            String current;
            // -1 from the service means no known position, and the bar and label then show 0.
            int currentPos = audioService.getCurrentPosition();
            if (currentPos != -1) {
                seekBar.setProgress(currentPos);
                current = TimeFormat.format(currentPos);
            }
            else {
                seekBar.setProgress(0);
                current = "0:00";
            }
            setCurrentTime(current);

            int totalPos = audioService.getDuration();
            String total = "0:00";
            if (totalPos != -1) {
                total = TimeFormat.format(totalPos);
            }
            setTotalTime(total);
            if (audioService.isPlaying()) {
                // Starts the once-a-second progress loop while playing; a redraw replaces it.
                seekBar.removeCallbacks(progressRunner);
                seekBar.postDelayed(progressRunner, 1000);
            }
        }

        // A new listener is set on each call. A drag seeks only when the service holds this
        // playlist, but the time label follows the thumb in either case.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if (isPlaylistPlaying()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }

        });

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The pause button shows only while the service holds this playlist and isPlaying is true;
     * otherwise the play button shows. For example, updatePlayButtons(true) while another list is
     * playing still shows play.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean hide = (isPlaying && isPlaylistPlaying());

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (hide) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (hide) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void resetBlink() {
        // Nothing happens until the time label has been found, so a blink started before then
        // keeps running.
        if (blinkRunner != null && timeCurrentView != null) {
            blinkRunner.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * One Toast is reused so that a new message replaces the text of the one on screen instead of
     * queuing behind it. Null or empty messages are ignored.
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
     * A fixed, private preferences file holds the shuffle and repeat modes. The scroll position
     * and player state go to getPreferences, which is a separate file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name defaults to SEQUENTIAL, and valueOf either returns a constant or throws. The
     * fallback chain below therefore runs only when getPrefs returns null: the playlist's mode,
     * then the service's mode, then SEQUENTIAL.
     */
    private Playlist.PlaylistMode getPlaylistMode() {
        Playlist.PlaylistMode mode = null;
        SharedPreferences p = getPrefs();
        if (p != null) {
            mode = Playlist.PlaylistMode.valueOf(p.getString("PLAYLIST_MODE",
                    Playlist.PlaylistMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.playlistMode;
            }
            else if (audioService != null) {
                mode = audioService.getPlaylistMode();
            }
            else {
                mode = Playlist.PlaylistMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getPlaylistMode, with OFF as the stored default and as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences p = getPrefs();
        if (p != null) {
            mode = Playlist.RepeatMode.valueOf(p.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Applies the mode to the service and to this screen's playlist, updates the indicator and
     * stores the mode with commit, which writes synchronously. A null or empty message shows no
     * toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor editor = p.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF uses the inactive tint and returns early. The other modes fall through to the tint at
     * the end with activeColor; ONE_TRACK and ALL_TRACKS differ by icon.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView iv = findViewById(R.id.indicator_repeat);
        if (iv != null) {
            int color;

            switch (repeatMode) {
                case ONE_TRACK:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int primaryColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    iv.setColorFilter(primaryColor);
                    color = activeColor;
                    break;

                case OFF:
                default:
                    iv.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shuffles this screen's playlist and the service's. When the service holds the very same
     * instance, it was shuffled just above and is not shuffled again.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist p = (audioService != null) ? audioService.getPlaylist() : null;
        if (p != null) {
            p.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE &&
                    ((playlist != null) ? !p.isSameInstance(playlist) : true)) {
                p.shuffle();
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * SEQUENTIAL resets the icon and keeps the inactive tint; SHUFFLE keeps the current icon with
     * the active tint. Both share the setColorFilter call at the end.
     */
    private void updateShuffleIndicator(Playlist.PlaylistMode mode) {
        ImageButton ib = findViewById(R.id.indicator_shuffle);
        if (ib != null) {
            int color = inactiveColor;
            switch (mode) {
                case SEQUENTIAL:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    ib.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    ib.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            ib.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track where possible
    private void syncPlaylist(Playlist loaded) {
        if (audioService != null && loaded != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.checkConsistency();
                // When the service's list equals this screen's playlist field, the index search is
                // skipped. A service list that is not the same playlist as the loaded one returns
                // without handing anything over.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(loaded)) {
                        return;
                    }
                    // The service's index is used only while it points, in the loaded list, at
                    // the item the service reports as current. Otherwise the item is looked up in
                    // the loaded list, first as an item and then by URI. An index that fails
                    // isValidIndex leaves the loaded list's index as it was.
                    int index = current.getCurrentIndex();
                    // Example: the service's index 3 still points at its current item in the
                    // loaded list, so 3 is kept. If that item now sits at 5, indexOf finds 5, and
                    // indexOfUri is tried when indexOf returns -1.
                    if (index == -1 || !AudioItem.areSameTrack(loaded.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = loaded.indexOf(item);
                            if (index == -1) {
                                index = loaded.indexOfUri(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }
                // The loaded list takes the service's playback state so that the rows draw the
                // right state.
                loaded.playerState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Stores the pending request and asks the user to open the system screen for modifying
     * settings. That screen returns through onActivityResult with request code 50, which carries
     * on with the storage permission step.
     */
    private void requestWriteSettingsPermission(int requestCode, int where) {
        pendingRequest = requestCode;
        pendingTrack = where;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs"));
                            startActivityForResult(intent, 50);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequest = -1;
                            pendingTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingRequest = -1;
                    pendingTrack = -1;
                }
            }
        );
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a cancel goes
     * to the separate cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The spinner replaces the refresh action view. Without a refresh item the request is
     * remembered, and onCreateOptionsMenu replays it once the menu exists.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressPending = false;
        }
        else {
            progressPending = true;
        }
    }

    private boolean canWriteSettings() {
        // Writing system settings needs a runtime grant only from API 23 on; earlier versions
        // always allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Puts an empty expander-built list into the manager's static holder. It then asks the manager
     * service to expand the playlist from the track resource arrays into the JSON file and to save
     * it, and starts the refresh spinner. The result arrives as PLAYLIST_EXPANDED or as an ERROR
     * status.
     */
    private void expandPlaylist() {
        Intent serviceIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio457036_PlaylistManager.class);
        Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
        pe.assetFolder = "Audio457036/playlist_884070_686881_457036";
        pe.expandMode = Playlist.ExpandMode.AUTOMATIC;
        pe.playlistMode = getPlaylistMode();
        pe.repeatMode = getRepeatMode();
        pe.activityClassName = this.getClass().getName();
        Audio457036_PlaylistManager.setLoadedPlaylist(pe.build());
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457036_track_files);
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457036_track_titles);
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457036_track_descriptions);
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457036_track_types);
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME", "Audio457036_playlist.json");
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startProgress();
    }

    private void stopProgress() {
        // Clears the spinner and the pending flag, so a spinner asked for before the menu existed
        // is not replayed later.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressPending = false;
    }

    /**
     * The current playlist goes into the manager's static holder before the SAVE intent is sent,
     * so the holder must be filled first.
     */
    private void savePlaylist() {
        Intent serviceIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.action.SAVE", null, this, Audio457036_PlaylistManager.class);
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME", "Audio457036_playlist.json");
        Audio457036_PlaylistManager.setLoadedPlaylist(playlist);
        startService(serviceIntent);
    }

    /**
     * maxage is in milliseconds and goes to the manager with the file name. The outcome arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxage) {
        Intent serviceIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.action.LOAD", null, this, Audio457036_PlaylistManager.class);
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME", "Audio457036_playlist.json");
        serviceIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxage);
        startService(serviceIntent);
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, then scrolls to the saved
     * "listIndex" row. With the service ready, a pending autoplay runs only if the service is
     * stopped, or paused on a different playlist, so ongoing playback of this list is never
     * restarted.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio457036));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // read the scrolling position
        int idx = 0;
        SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
        if (p != null) {
            idx = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(idx);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The autoplay request is consumed even when it was not played, so it cannot fire
                // on a later refresh.
                autoPlayTrack = -1;
                autoPlayFirst = false;
            }
            else if (autoPlayFirst) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    private void savePreferences() {
        if (layoutManager != null) {
            // Stores the first fully visible row. -1, which means no row is fully visible, is
            // stored as 0.
            int idx = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (idx == -1) {
                idx = 0;
            }
            SharedPreferences p = getPreferences(Context.MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor e = p.edit();
                if (e != null) {
                    e.putInt("listIndex", idx);
                    if (playlist != null) {
                        // The player state and current index are stored alongside the scroll
                        // position only when a playlist exists.
                        e.putString("playerState", playlist.playerState.name());
                        e.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this screen's playlist, whether it is playing, paused or
     * stopped.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457036_activity_title);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The item being fetched is kept so that onCreate can restore it and treat the screen as
        // showing track info.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // While the info dialog is open, the scroll offset is read from its live scroll view;
        // otherwise the field keeps its last value and is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, player state and current index are written on every pause.
        savePreferences();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.STATE_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio457036_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();

            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            // Removing dialog 3 makes the next showDialog(3) build a fresh dialog,
                            // so onPrepareDialog starts a new fetch instead of reusing the
                            // cancelled one.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareInMenu) {
            MenuItem shareOption = menu.findItem(R.id.share);
            if (shareOption != null) {
                shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareOption != null) {
                    shareOption.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareOption.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startProgress();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                mi = sub.findItem(getPlaylistMode() == Playlist.PlaylistMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int modeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    default:
                    case OFF:
                        modeId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        modeId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        modeId = R.id.repeat_mode_all;
                        break;
                }

                mi = sub.findItem(modeId);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // A missing title shows the track_has_no_title string instead of an empty
                        // line.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable, after the text
                            // has been laid out, so that a restored dialog reopens where it was.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // With no pending item, for example after restoring without one, the progress
                // dialog is removed and a toast says the info is unavailable.
                if (pendingItem != null) {
                    final AudioItem item = pendingItem;

                    // A live stream's HTML is fetched only when its URI differs from the last
                    // failed one. A repeat of a failed URI skips the fetch and shows the dialog
                    // with an empty result.
                    if (item.trackType.isLiveStream()) {
                        // Only fetch the stream's HTML if it isn't the last one that failed
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;

                            TrackInfoFetcher fetcher = new TrackInfoFetcher(new AudioItemCallback(this, item));
                            trackInfoTask = fetcher;
                            fetcher.execute(new String[]{item.uri});
                        }
                        else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    }
                    else {
                        pendingItem = item;

                        // The asset path gets the playlist's asset folder as a prefix when one is
                        // set, so a URI "track.mp3" in folder "F" opens "F/track.mp3". If openFd
                        // fails, the task and pending item are cleared and InfoReadyRunnable is
                        // posted instead.
                        if (item.isAsset()) {
                            AssetTrackInfoLoader loader = new AssetTrackInfoLoader(new InfoLoadedCallback(this, item));
                            trackInfoTask = loader;
                            try {
                                String assetPath = item.uri;
                                String folder = playlist.assetFolder;
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                loader.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            }
                            catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new InfoReadyRunnable(this, item));
                                }
                            }
                        }
                        else {
                            // Tracks that are not assets are handed to RemoteTrackInfoTask by URI.
                            RemoteTrackInfoTask loader = new RemoteTrackInfoTask(new InfoLoadedCallback(this, item));
                            trackInfoTask = loader;
                            loader.execute(new String[]{item.uri});
                        }
                    }
                }
                else {
                    // The failure runnable is posted rather than run at once, so it executes after
                    // onPrepareDialog returns.
                    if (handler != null) {
                        handler.post(new InfoFailedRunnable(this));
                    }
                }
                break;

            default:
                break;
        }

    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony()) {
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

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // -1 is not a row position, so the item is passed to the base class.
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        boolean changed = false;

        AudioItem track;

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    }
                    else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    }
                    else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    }
                    else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;

            case 4:
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String s = formatNowPlaying(track);
                            if (s.length() == 0) {
                                // With no share text from the track, the message names the app
                                // instead.
                                s = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, s);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case 6:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        pendingItem = track;
                        // Showing dialog 3 triggers onPrepareDialog(3), which starts the fetch for
                        // pendingItem.
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Downloads a cacheable, non-live track and attaches a PendingIntent that asks
                // AudioService to play it once the download finishes. The intent carries the
                // index, playlist id, manager prefix, title and a PendingIntent that reloads the
                // playlist file. The download goes through the bound cache service when there is
                // one, or otherwise through a DOWNLOAD intent.
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                        // Each PendingIntent gets its own code from RequestCodeGenerator, because
                        // Android reuses a PendingIntent whose code and intent match an existing
                        // one.
                        int downloadRequestId = RequestCodeGenerator.next();
                        Playlist playingPlaylist = playlist;
                        String trackTitle = track.title;

                        Intent playIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                        if (playingPlaylist != null) {
                            playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_ID",
                                    playingPlaylist.id);
                        }
                        playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457036_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TITLE", trackTitle);
                        }

                        Intent reloadIntent = Audio457036_PlaylistManager.createLoadIntent(this,
                                "Audio457036_playlist.json");
                        playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodeGenerator.next(), reloadIntent, 0));
                        PendingIntent autoplayIntent = PendingIntent.getService(this,
                                downloadRequestId, playIntent, 0);
                        if (autoplayIntent != null) {
                            if (cacheService != null) {
                                cacheService.download(track.uri, false, true,
                                        autoplayIntent);
                            }
                            else {
                                String fromUri = track.uri;

                                Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
                                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY",
                                        true);
                                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT",
                                        autoplayIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        else {
                            // Without an autoplay PendingIntent nothing is downloaded, and the
                            // item still counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;

            case 12:
                // Queues a cacheable, non-live track for download without autoplay, through the
                // bound service or a DOWNLOAD intent.
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isCacheable() && !track.trackType.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.queueDownload(track.uri);
                        }
                        else {
                            String fromUri = track.uri;

                            Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", fromUri);
                            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it the entry falls through to
                // the final return true.
                if (playlist != null && cacheService != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        cacheService.cancelDownload(track.uri);
                        return true;
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // Pause, stop and rewind act only when the row is the current track of the
                // playlist the service holds.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                        return true;
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                        return true;
                    }
                }
                break;

            case 18:
                // On the current track, rewinding seeks the player to 0 and resets the cached
                // progress. On any other row only the cached progress is reset, and that needs the
                // cache service.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        changed = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            case 19:
                // Deletes the cached file directly through the bound service, or otherwise through
                // a DELETE intent to the cache service.
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(track.uri);
                            return true;
                        }
                        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", track.uri);
                        startService(intent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Fills the track-info fields from a station result and opens dialog 2 on the handler's
     * thread. AudioResult.empty() means no station data.
     */
    private void showTrackInfo(final AudioItem track, final AudioResult result) {
        // The task and pending item are cleared at once; the dialog work is posted to the
        // handler's thread.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // A station result sets the title to the track title, a blank line and the
                    // current song, for example "Radio" plus "Song" gives "Radio", two line
                    // separators, then "Song". With no song title only the track title is used.
                    // The station block lists the online or offline status, the listeners, the
                    // peak, the maximum and the bitrate, one per line.
                    if (result != null && result != AudioResult.empty()) {
                        // We have everything from the Shoutcast HTML
                        String nl = System.getProperty("line.separator");
                        String title = result.getSongTitle();
                        if (title.length() <= 0) {
                            title = track.title;
                        }
                        else {
                            title = track.title + nl + nl + result.getSongTitle();
                        }
                        trackInfoTitle = title;
                        trackInfoShoutcast =
                                ((result.status != 0) ? getString(R.string.metadata_status_online) :
                                        getString(R.string.metadata_status_offline)) + nl +
                                getString(R.string.metadata_current_listeners,
                                        result.currentListeners, result.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) +
                                nl + getString(R.string.metadata_max_listeners,
                                        result.maxListeners) + nl + getString(R.string.metadata_bitrate, result.bitrate);
                    }
                    else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are always blank here, so dialog 2 hides those
                    // sections, and the scroll starts at the top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(track.uri);
                }
            });
        }
    }

    // The track-info callbacks (AudioItemCallback, InfoLoadedCallback, InfoReadyRunnable,
    // InfoFailedRunnable) reach the screen through these four.
    void stopRetrieving() {
        // With pendingItem cleared, the next onPrepareDialog(3) takes the failure path.
        trackInfoTask = null;
        pendingItem = null;
    }

    // Dialog 2 is filled from the trackInfo fields in onPrepareDialog(2).
    void setUIAudioInfo() {
    }

    // A new item's info opens scrolled to the top.
    void prepareInfoDialog() {
        trackInfoScrollY = 0;
    }

    void onAudioResult(AudioItem item, AudioResult result) {
        // Forwards to showTrackInfo, which posts the dialog update to the handler.
        showTrackInfo(item, result);
    }

    // True when the path differs from the last HTML that could not be used
    private boolean isNewHtml(String path) {
        // A null path is never new, so such a stream goes straight to showTrackInfo with an empty
        // result.
        return path != null && !path.equals(lastBadHtml);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
         return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded into the layout's ad container after the base class's delayed
        // load.
        ContentAdViewHolder.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean changed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current track, or shows a toast when there is none.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                changed = true;
                break;

            case R.id.refresh:
                // Saves the scroll position, then rebuilds the playlist from the resource arrays
                // through the manager, with a spinner shown until it finishes.
                savePreferences();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                changed = true;
                break;

            case R.id.repeat_mode_all:
                // Repeat modes are changed only when a playlist exists; otherwise the base class
                // gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    changed = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    changed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    changed = true;
                }
                break;

            case R.id.share: {
                String nowPlaying = "";
                // With a track loaded, the share text is the service's now-playing text wrapped in
                // listening_to, plus the URI when the item allows it; the no_track text counts as
                // empty. Without a loaded track, formatNowPlaying describes the playlist's current
                // item.
                if (audioService != null && audioService.hasTrackLoaded()) {
                    nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying == null || nowPlaying.length() <= 0 ||
                            nowPlaying.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                    else {
                        nowPlaying = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isUriShareable()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += current.uri;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        nowPlaying = formatNowPlaying(playlist.getCurrentItem());
                    }
                }
                if (nowPlaying.length() == 0) {
                    // The fallback names the app, so the share intent never carries empty text.
                    nowPlaying = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                changed = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // Shuffle entries leave changed false, so the base class is also offered the item.
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                changed = true;
                break;

            default:
                break;
        }

        if (!changed) {
            if (!(super.onOptionsItemSelected(item)))
                return false;
            return true;
        }
        return true;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only an expandable playlist is reloaded after a restart. An EXPANDED status expands
        // again, and a SAVED status loads the file if it is at most 24 × 60 × 60 × 1000 =
        // 86,400,000 ms, one day, old.
        if (playlistExpandable) {
            ContentAdViewHolder.notifyPageView();
            PlaylistStatus status = Audio457036_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records that the instance is being retained; onPause clears the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457036_activity_title);
        ViewStub playControls = findViewById(R.id.music_controls);
        if (playControls != null) {
            playControls.setLayoutResource(R.layout.music_controls);
            // The inflated controls keep the id from their own layout.
            playControls.setInflatedId(View.NO_ID);
            // When inflation gives no view, the stub is hidden so that no empty bar remains.
            View inflated = playControls.inflate();
            if (inflated == null) {
                playControls.setVisibility(View.GONE);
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
        ImageButton control = findViewById(R.id.prev);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = findViewById(R.id.next);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setOnClickListener(this);
        }
        control = findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip relayout of itself when the adapter contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }

        boolean showTrackInfo = false;
        if (savedInstanceState != null) {
            // A restored pendingItem also counts as showing track info; this changes the load age
            // chosen below.
            showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The title is restored before any service broadcast arrives, so the bar does not
                // flash no_track.
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; a recreated screen has played it already.
            // onServiceConnected or refreshList consumes the value.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Audio457036_PlaylistManager.isLoading(this)) {
            // A playlist that is not expandable is built at once from the resource arrays with the
            // stored modes and shown. An expandable one is loaded from the JSON file, and the
            // result arrives as a broadcast.
            if (!(playlistExpandable = Playlist.isExpandable(this, R.array.Audio457036_track_types,
                    R.array.Audio457036_track_files))) {
                Playlist.PlaylistExpander pe = new Playlist.PlaylistExpander(this);
                pe.assetFolder = "Audio457036/playlist_884070_686881_457036";
                Playlist.PlaylistExpander tracks = pe.addTracks(this, R.array.Audio457036_track_files,
                        R.array.Audio457036_track_titles,
                        R.array.Audio457036_track_descriptions,
                        R.array.Audio457036_track_types);
                tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                tracks.playlistMode = getPlaylistMode();
                tracks.repeatMode = getRepeatMode();
                tracks.activityClassName = this.getClass().getName();
                playlist = tracks.build();
                refreshList();
            }
            else {
                // The refresh menu item is kept for expandable playlists.
                needRefresh = true;
                long maxAge = 0L;

                if (!(showingTrackInfo || showTrackInfo)) {
                    // One day in milliseconds; 0 is passed instead while track info is showing or
                    // pending.
                    maxAge = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAge);
            }
        }
        else {
            // While the manager is still loading, the flags are recomputed only on a fresh start;
            // a recreated screen keeps the restored values. The spinner is shown again if an
            // expansion is running.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio457036_track_types,
                        R.array.Audio457036_track_files);
            }
            if (Audio457036_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }

        // The volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        ContentAdViewHolder.loadContentAd(this, findViewById(R.id.contentAdLayout));

        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            // The display's rotation is stored for this instance.
            displayRotation = d.getRotation();
        }
        // -1 asks applyThemeColors to take the active color from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch was found; the control bar then keeps its background, but the
        // controls are still tinted with the given text color.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    private void applyThemeColors(int textColor) {

        if (textColor == -1) {
            // Get the color for the current theme
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.loadTheme(this, themeId));
            }
        }
        else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.loadTheme(this, themeId), activeColor);
        }

        ImageView control = findViewById(R.id.play);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = findViewById(R.id.pause);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        tv = findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }
        control = findViewById(R.id.prev);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = findViewById(R.id.next);
        if (control != null) {
            control.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        control = findViewById(R.id.indicator_shuffle);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        control = findViewById(R.id.indicator_repeat);
        if (control != null) {
            control.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(activeColor);
        }

    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id. Play, pause and stop need the service; prev and next use the
        // service only when it holds this playlist and otherwise move this list's cursor.
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play hands this playlist to the service and starts at its current index, or at 0
                // when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.resumePosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                // Without the service holding this list, only the local cursor moves and the rows
                // are redrawn; nothing plays.
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            }
            else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between the two modes, with a toast naming the new one.
            Playlist.PlaylistMode mode = getPlaylistMode();
            if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = getRepeatMode();
            // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // with a toast for each step.
            switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If writing is now allowed
        // and a request is still pending, the chain continues with the storage permission step;
        // otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingRequest, pendingTrack);
                }
            }
            else {
                pendingRequest = -1;
                pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

}
