/*
 * Runs an audio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * drives a separately running AudioService with start intents while also binding to it to read its
 * state. Control enters through lifecycle callbacks. onCreate builds the list or asks the playlist
 * manager service to load it, onStart binds the audio service and registers three local broadcast
 * receivers, and onStop undoes both. Playback, playlist and error events come back through those
 * receivers, which replace the shared playlist field and redraw the player strip. Track info,
 * ringtone setting and sharing run as context-menu flows tied together by dialog ids, permission
 * request codes and pending fields.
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

public class Audio457020 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * One checker shared by every instance of this screen; isParentReachable delegates to it with
     * the material style name.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set only by the audio service connection and cleared in onDestroy. Binding finishes some
     * time after onStart, so almost every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcast;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Text shown by the track info dialog (id 2). It is kept in fields so that onSaveInstanceState
     * can store it and onCreate can restore it when the activity is recreated while the dialog is
     * open.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null while the progress dialog (id 3) waits for
     * a loader. It is saved under GettingTrackInfo, so a recreated activity treats the info dialog
     * as wanted.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup failed; isNewBadHtml compares against it to
     * skip a repeat fetch. It is volatile, so a write from whichever thread runs the fetcher's
     * failure callback is seen by later reads.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources must be expanded through the playlist manager service. It
     * decides whether onCreate loads through the manager, whether onRestart reloads and whether
     * onStop saves.
     */
    private boolean playlistExpandable;
    private boolean autoPlayFirst;
    private boolean configRetained;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh animation was asked for before the refresh menu item existed;
     * onCreateOptionsMenu starts the animation once the item is found.
     */
    private boolean refreshPending;
    /**
     * Whether the refresh menu item is kept at all; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean refreshNeeded;
    /**
     * True from the moment dialog 2 is requested until it is closed by a button or cancelled; it
     * is saved and, after recreation, forces a fresh playlist load.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the screen shows. It is replaced by the service's instance when they match, and
     * by the manager's instance after a load or expand, so no method should keep an older
     * reference.
     */
    private Playlist playlist;
    private AudioRowHolder rowHolder;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means not yet known; onCreate fills it from the app configuration, and sharing passes it
     * when looking up the app name.
     */
    int appNameId = -1;
    /**
     * Ringtone type (1 ringtone, 2 notification, 3 alarm) and track position waiting for a
     * permission, or -1 for none. They carry the request across the settings screen or the
     * permission prompt and are reset on every outcome.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private StreamType playerType = StreamType.STREAM;
    private Toast toast = null;
    /**
     * Tints for active and inactive controls; applyToolbarTheme overwrites both as soon as the
     * theme or the toolbar swatch supplies a color.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    /**
     * serviceBinding marks a bindService already issued, so onStart and playTrack do not bind a
     * second time before the first connection arrives; onStop clears both flags.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;
    private boolean blinkShowing = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track position from the launching intent's AutoPlayTrack extra, or -1. It is consumed once,
     * by the service connection or by refreshList, whichever first runs with both a playlist and a
     * service.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the checks below still allow
            // audioService to be null after this.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Draw the controls from the service state as soon as the binding exists; a paused
            // track of this playlist also starts the blinking time.
            refreshPlayerUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Share one playlist instance with the service. A non-empty service list that matches
            // ours is adopted, so the current index and player state are the same object on both
            // sides, and the adapter is given it. A service with no list receives ours. A
            // non-empty service list that does not match is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // The stored resume position and auto-resume flag are cleared whenever a
                        // playlist is handed over or adopted, as playTrack and the play button
                        // also do.
                        audioService.resumePosition = 0;
                        audioService.setAutoResume(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoResume(false);
                }
                // Autoplay runs once: a requested track wins over autoPlayFirst, and both are
                // cleared so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // The icons are drawn from the stored modes, which getShuffleMode and getRepeatMode
            // read from preferences.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * When the cache service is bound, this records it and points it at the shared cache file and
     * at this screen's own playlist cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCacheFile("audio_cache.dat");
            cacheService.mergeCache("Audio457020_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // rowHolder is dropped together with the binding.
            rowHolder = null;
        }
    };
    // Blinks the current time while playback is paused
    private BlinkRunner blinker = new BlinkRunner(new Runnable() {
        // Each run flips the current-time view between visible and invisible; blinkShowing holds
        // which way the next run goes, and stopBlinking forces the view back to visible.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkShowing) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkShowing = !blinkShowing;
            }
        }
    });
    /**
     * Polls the service about once a second. Each run copies the position into the seek bar and
     * the time text, then reschedules itself on the seek bar only while the service reports
     * playing, so pausing or stopping ends the loop. A position of -1 from the service is shown as
     * 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one item: the title, then artist, album and year inside
     * parentheses joined by commas and skipping empty ones, then the URI when the item says it is
     * shareable. With title Song, artist A, no album, year 2001 and shareable uri u the text is
     * Song (A, 2001) u. The result goes through the listening_to format string; an empty
     * description gives "", so that the callers fall back to the app name.
     */
    private String describeTrack(final AudioItem item) {
        String trackDescription = "";
        if (item != null) {
            final String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                // Parentheses appear only when at least one of artist, album or year is present; a
                // title alone is used as it stands.
                if ((hasArtist) || (hasAlbum) || (hasYear)) {
                    trackDescription = title + " (";
                    if (hasArtist) {
                        trackDescription = trackDescription + artist;
                        if (hasAlbum) {
                            trackDescription = trackDescription + ", " + album;
                            if (hasYear) {
                                trackDescription = trackDescription + ", " + year;
                            }
                        } else if (hasYear) {
                            trackDescription = trackDescription + ", " + year;
                        }
                    } else {
                        // Without an artist, the first field present opens the parentheses with no
                        // leading comma; album B and year 2001 give Song (B, 2001).
                        if (hasAlbum) {
                            trackDescription = trackDescription + album;
                            if (hasYear) {
                                trackDescription = trackDescription + ", "
                                       + year;
                            }
                        } else if (hasYear) {
                            trackDescription = trackDescription + year;
                        }
                    }
                    trackDescription = trackDescription + ")";
                } else {
                    trackDescription = title;
                }
                // The URI is appended only to titled items, separated by one space.
                if (item.isUriShareable()) {
                    if (trackDescription.length() > 0) {
                        trackDescription = trackDescription + " ";
                    }
                    trackDescription = (trackDescription + item.uri);
                }
            } else {
                // With no title the description is the raw URI, whether or not it is shareable,
                // and stays empty when there is no URI either.
                final String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    trackDescription = item.uri;
                }
            }
        }
        return trackDescription.length() > 0
                ? getString(R.string.listening_to, trackDescription) : "";
    }

    /**
     * Last step before setting a sound. It stores the type and track as pending and, if write
     * storage permission is missing, asks for it using the type (1, 2 or 3) as the request code,
     * so onRequestPermissionsResult can map the code back to a ringtone type. With the permission
     * already held it calls setAsSound directly and clears the pending values.
     */
    private void requestStorageThenSet(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the user refused before, an explanation comes first; only its positive button
            // leads to the system request, while any other button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio457020.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
            // Return now; the sound is set later from onRequestPermissionsResult if the user
            // grants.
            return;
        }
        // Type numbers are the context menu group ids: 1 ringtone, 2 notification, 3 alarm; any
        // other value sets nothing but still clears the pending request.
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing requiredFreshness
     * in milliseconds as the MAX_AGE_MILLISECS extra. PlaylistManagerReceiver reacts to the
     * manager's PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts.
     */
    private void startPlaylistLoad(long requiredFreshness) {
        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.LOAD",
                null, this, Audio457020_PlaylistManager.class);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME",
                "Audio457020_playlist.json");
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
                requiredFreshness);
        startService(intent);
    }

    /**
     * Copies a fetch result into the dialog fields. With a non-empty result the title gains a
     * blank line and the result's own title, and the status text lists online state, current and
     * unique listeners, peak, maximum and bitrate, one per line. Otherwise only the item's title
     * is kept. Artist, album and year are always blanked here, so those dialog rows stay hidden
     * after a fetch.
     */
    private void fillTrackInfo(AudioItem item, AudioResult audioResult) {
        String description;
        // The != test is a reference comparison with the object empty() returns.
        if ((audioResult != null) && (audioResult != AudioResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            if (audioResult.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + lineSeparator + lineSeparator + audioResult.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            description = getString(
                    audioResult.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSeparator +
                    getString(R.string.metadata_current_listeners, audioResult.currentListeners, audioResult.uniqueListeners) + lineSeparator +
                    getString(R.string.metadata_peak_listeners, audioResult.peakListeners) + lineSeparator +
                    getString(R.string.metadata_max_listeners, audioResult.maxListeners) + lineSeparator +
                    getString(R.string.metadata_bitrate, audioResult.bitrate);
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Every loader outcome ends here. The task and item are cleared at once, so a state save
     * during the hand-off no longer records a pending fetch. The dialog switch is posted: remove
     * progress dialog 3, fill the fields, reset the scroll to the top and show dialog 2.
     */
    private void showTrackInfo(final AudioItem item, final AudioResult audioResult) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    fillTrackInfo(item, audioResult);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE keeps whatever drawable the button has and tints it with activeColor; every other
     * mode resets the shuffle drawable and tints it with inactiveColor.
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
                    color = inactiveColor;
                    break;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to the local playlist, to the service's playlist, to the icon and to
     * the mode preferences, then shows the message when one is given. Choosing SHUFFLE reshuffles
     * each list; the service's list is skipped when isSameInstance reports it identical to the local
     * one, so the same list is not shuffled twice.
     */
    private void setPlaylistMode(Playlist.PlaylistMode mode, String message) {
        if (playlist != null) {
            playlist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playlistMode = mode;
            if (mode == Playlist.PlaylistMode.SHUFFLE && (playlist == null || !servicePlaylist.isSameInstance(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes the change before returning, so a following getShuffleMode reads
                // the new mode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable and every other mode the plain repeat drawable. OFF
     * and unknown modes are tinted with inactiveColor, ONE_TRACK and ALL_TRACKS with activeColor;
     * the final setColorFilter replaces any filter set inside the switch.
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
                    view.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the repeat mode to the service directly and to the local playlist, then updates the
     * icon and stores the mode under REPEAT_MODE, where getRepeatMode reads it.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences preferences = getModePreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both callers pass a click listener that switches on the which argument and a cancel listener
     * that clears the pending ringtone request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing is true and the
     * service holds this playlist, so playback started from another screen shows play here. The
     * buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only with a bound cache service and a non-empty path whose mapped cache file exists;
     * CacheSyncTask uses it to check records against the disk.
     */
    private boolean isCachedFileOnDisk(String path) {
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getCachedFilePath(path)).exists();
    }

    /**
     * True when uri differs from the last stream whose lookup failed; a null uri never counts as
     * new.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Used when canWriteSettings is false. After an explanation it opens the system write-settings
     * screen for this package with request code 50; onActivityResult takes the stored type and
     * track from there and continues to requestStorageThenSet.
     */
    private void requestWriteSettingsThenSet(int type, int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Hands a freshly loaded playlist to the service, keeping its current track when it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service has a list that isEqualTo does not equate with the activity's, the new
        // list goes over only if it matches the service's. Its current index is then the service
        // index while that points, in the new list, at the service's current item, otherwise the
        // current item found by identity and then by URI. A service index of -1 with a current
        // item whose uri sits at position 2 of the new list gives position 2.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkConsistency();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(newPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not valid for the new list, such as -1, leaves the new list's
                    // current index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getState();
            }
            // A service without a playlist simply receives the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the text of the shown one.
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
     * -1 means derive the active color from the toolbar theme's title color; if the theme
     * attribute is missing, activeColor keeps its previous value. inactiveColor starts equal to
     * activeColor and becomes the theme's subtitle color when available. Play, pause, prev, next
     * and the time and title texts use activeColor; shuffle and repeat start with inactiveColor.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTitleTextColor(ThemeUtils.getThemedContext(this, theme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }
        inactiveColor = activeColor;
        int theme = ThemeUtils.getAttrResourceId(this,
                R.attr.toolbar_theme);
        if (theme != 0) {
            inactiveColor = ThemeUtils.getSubtitleTextColor(ThemeUtils.getThemedContext(this, theme), activeColor);
        }
        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView currentTime = findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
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
        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the track index is
     * valid, the track is not a live stream, and, for ringtones, that the device has a phone
     * radio; each failure shows its own toast. On success SetRingtoneService receives the item,
     * the playlist folder and the ringtone type, and reports back through broadcasts that
     * SetRingtoneReceiver listens for.
     */
    private void setAsSound(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams are refused for every sound type.
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // hasPhoneService is true when no TelephonyManager is available, so only a
                    // device reporting no phone type is refused here.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.AUDIO_ITEM",
                            item);
                    intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.AUDIO_FOLDER",
                            playlist.assetFolder);
                    intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                        getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * The playlist's current index moves first. Playback starts only when the adapter has an item
     * at that position and the service is known: the service gets the playlist and a PLAY intent
     * carrying TRACK_INDEX. Without a binding it also binds with the same intent and the
     * connection callback redraws the player; with one, the player is redrawn now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX",
                    index);
            startService(intent);
            // Forces setTrackTitle to look the title view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Always returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display string; any other type throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getSoundTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(resId);
    }

    /**
     * statusText is kept even when the view is missing, because refreshPlayerUi and the service
     * receiver compare it against the no_track text and onSaveInstanceState stores it.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the bundled resource arrays through the manager service. A
     * template with the asset folder, automatic expand mode, the stored modes and this class as
     * owner is handed to the manager statically, then the EXPAND intent names the four resource
     * arrays and asks for a save after expanding. The refresh animation runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio457020_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.assetFolder = "Audio457020/playlist_884070_686881_457020";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playlistMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio457020_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio457020_track_files);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio457020_track_titles);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio457020_track_descriptions);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio457020_track_types);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME",
                "Audio457020_playlist.json");
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or gives it the current playlist, scrolls back to the
     * position saved under listIndex, then runs any pending autoplay. A requested track plays only
     * when the service is stopped, or paused on another playlist: && binds tighter than ||, so a
     * stopped service always qualifies.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio457020));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when it was not played, so it is tried only
                // once.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingThis) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a preference file with a fixed name, while list position
     * and current track go to getPreferences, which is keyed to this activity.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, defaulting to OFF. valueOf throws on a stored name that is not a
     * RepeatMode constant and never returns null, so the fallbacks to the playlist, the service
     * and OFF apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same rule as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL; an unknown stored
     * name throws instead of falling back.
     */
    private Playlist.PlaylistMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.PlaylistMode mode;
        if (preferences != null) {
            mode = Playlist.PlaylistMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlaylistMode.SEQUENTIAL.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.playlistMode;
            }
            if (audioService != null) {
                return audioService.getPlaylistMode();
            }
            mode = Playlist.PlaylistMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, and with a playlist
     * its player state and current index, in this activity's preferences; refreshList scrolls back
     * to listIndex. Nothing is saved without a layout manager.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Whether the service's playlist matches ours; it routes prev and next, enables seeking and
     * filters the service broadcasts.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime check for this permission, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Without a menu item yet, the animation starts once the menu is created
    private void startRefreshAnimation() {
        boolean startLater;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        } else {
            startLater = true;
        }
        // refreshPending is true only when the start is deferred; it is saved across recreation.
        refreshPending = startLater;
    }

    /**
     * Used when the service stops: zeroes the bar and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Also clears refreshPending so a later menu creation does not start the animation again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshPending = false;
    }

    /**
     * Redraws the control strip from the service. When the service holds this playlist it enables
     * the seek bar, sets its range to the track duration, fills title and times, restarts polling
     * while playing and installs a seek listener; otherwise everything resets to 0:00 and no_track
     * and the list is redrawn. The seek bar is looked up every time because onStop drops it.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when none is shown
                    // yet or it still reads no_track, so an error message already in the title
                    // stays.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String positionText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        // Polling starts only while playing; progressUpdater stops rescheduling
                        // once playback pauses. One chain at a time: a redraw replaces it.
                        seekBar.removeCallbacks(progressUpdater);
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only the user's own drags seek. The service is told only while it holds
                        // this playlist, but the time text follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            // The list is redrawn so no row stays marked as playing.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the current playlist to the manager statically and asks it to write the JSON file that
     * startPlaylistLoad later reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.action.SAVE",
                null, this, Audio457020_PlaylistManager.class);
        intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.FILENAME",
                "Audio457020_playlist.json");
        Audio457020_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only once the time view has been found, and leaves it visible so a stop during the
     * hidden phase does not leave the time blank.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Negative positions are ignored; any other row plays through playTrack.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position and its group id the action: 6 track info, 1
     * ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected switches on the
     * group and reads the position back from the item id. The ringtone entry also needs a phone
     * radio.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, position, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((ringtoneEnabled) && (hasPhoneService())) {
                contextMenu.add(1, position, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, position, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, position, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, position, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457020_activity_title);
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsThenSet. Only
     * whether writing is now allowed matters, not the result code: with permission and a complete
     * pending request the flow moves on to the storage check, without permission the pending
     * request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingRingtoneType != -1) && (pendingTrackIndex != -1)) {
                    requestStorageThenSet(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control strip's buttons by view id. Play hands the playlist to the service
     * and starts its current index; pause and stop send the service's own actions. Prev and next
     * go through the service only when it holds this playlist, otherwise they move the local
     * index. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                // Play does nothing until the service is bound; without a playlist it asks for
                // track 0.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    } else {
                        index = 0;
                    }
                    play.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", index);
                    play.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                    startService(play);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prev);
                } else if (playlist != null) {
                    playlist.previous();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(next);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.PlaylistMode mode = getShuffleMode();
                if (mode == Playlist.PlaylistMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id carries the track position, and -1 goes to the superclass. Group 6 opens the
     * track info flow; groups 1 to 3 pass the write-settings check and then the storage check; 4
     * shares; 11 to 19 act on the cache or player for one track; unknown groups go to the
     * superclass. Handled groups return true even when a guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int menuItemId = item.getItemId();
        if (menuItemId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1:
                        // Without write-settings permission the settings screen comes first, and
                        // requestStorageThenSet follows from onActivityResult.
                        if (ringtoneEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(1, menuItemId);
                            } else {
                                requestWriteSettingsThenSet(1, menuItemId);
                            }
                        }
                        return true;
                    case 2:
                        if (notificationEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(2, menuItemId);
                            } else {
                                requestWriteSettingsThenSet(2, menuItemId);
                            }
                        }
                        return true;
                    case 3:
                        if (alarmEnabled) {
                            if (canWriteSettings()) {
                                requestStorageThenSet(3, menuItemId);
                            } else {
                                requestWriteSettingsThenSet(3, menuItemId);
                            }
                        }
                        return true;
                    case 4:
                        if (shareEnabled) {
                            Intent shareIntent = null;
                            if (playlist != null) {
                                final AudioItem shareItem = playlist.getItem(menuItemId);
                                if (shareItem != null) {
                                    // An empty description falls back to the app name inside the
                                    // listening_to text.
                                    String messageText = describeTrack(shareItem);
                                    if (messageText.length() == 0) {
                                        messageText = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, messageText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            }
                        }
                        return true;
                    // Group 11 downloads the track and plays it when done. A PLAY intent with the
                    // track, playlist id, manager action prefix, title and a pending load intent
                    // for the saved playlist is wrapped in a PendingIntent for the cache service,
                    // given directly when bound or through a DOWNLOAD intent with AUTOPLAY set.
                    // Fresh RequestCodeGenerator request codes keep intents that differ only in extras from
                    // being merged by the system.
                    case 11:
                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                int requestCode = RequestCodeGenerator.next();
                                final Playlist currentPlaylist = playlist;
                                final String title = audioItem.title;
                                Intent playIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.audio.action.PLAY",
                                        null, this, AudioService.class);
                                playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TRACK_INDEX", menuItemId);
                                playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_MANAGER_PREFIX", Audio457020_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio457020_PlaylistManager.createLoadIntent(this, "Audio457020_playlist.json");
                                playIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this, RequestCodeGenerator.next(), loadIntent, 0));
                                PendingIntent playPending = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (playPending == null) {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                                if (cacheService != null) {
                                    cacheService.download(audioItem.uri, false, true, playPending);
                                } else {
                                    Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY_INTENT", playPending);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        return true;
                    // Group 12 queues a download without playback; live streams and items that are
                    // not cacheable are skipped.
                    case 12:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null && audioItem.isCacheable() && !audioItem.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItem.uri);
                                } else {
                                    Intent cacheIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.AUTOPLAY", false);
                                    startService(cacheIntent);
                                }
                            }
                        }
                        return true;
                    // Group 13 cancels a download, and only with a bound cache service.
                    case 13:
                        if (playlist != null && cacheService != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                cacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        return true;
                    // Groups 14 and 15 both play the track.
                    case 14:
                    case 15:
                        playTrack(menuItemId);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    // Pause (16) and stop (17) act only when the service holds this playlist and
                    // the row is its current track, so the entry on any other row does nothing.
                    case 16:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                            audioService.resumePosition = 0;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                        }
                        return true;
                    // Group 18 rewinds. For the current track of this playing list the service
                    // seeks to 0 and the cached position is reset; for any other row only the
                    // cached position is reset, which needs the cache service. The list is redrawn
                    // only when something changed.
                    case 18:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemId)) {
                                audioService.resumePosition = 0;
                                audioService.setAutoResume(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setProgress(playlist.getItemUri(menuItemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(menuItemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        return true;
                    // Group 19 deletes the cached file, directly or through a DELETE intent when
                    // the cache service is not bound.
                    case 19:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(menuItemId);
                            if (audioItem != null) {
                                if (cacheService != null) {
                                    cacheService.deleteCachedFile(audioItem.uri);
                                } else {
                                    Intent deleteIntent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                }
                            }
                        }
                        return true;
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (playlist != null) {
                final AudioItem audioItem = playlist.getItem(menuItemId);
                if (audioItem != null) {
                    audioItem.trackType.isLiveStream();
                    trackInfoItem = audioItem;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Wires the control strip, sets up the list, restores dialog and refresh state, reads the
     * autoplay request and then obtains a playlist. An expandable playlist is loaded by the
     * manager service unless the manager is already loading or expanding; a plain one is built at
     * once from the resource arrays. Binding to the audio service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcast = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio457020_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated view's own id unchanged.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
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
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = AppConfig.getAppNameId(this);
        }
        boolean savedShowingTrackInfo;
        // Restores what onSaveInstanceState wrote; a saved pending item also counts as a wanted
        // info dialog, which forces a fresh playlist load below.
        if (savedInstanceState != null) {
            savedShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = savedShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                savedShowingTrackInfo = true;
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
                setTrackTitle(statusText);
            }
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            savedShowingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // -1 means no track was requested; a recreated screen has played it already.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        // With the manager idle, the track types and files decide whether expanding is needed.
        if (!Audio457020_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio457020_track_types,
                    R.array.Audio457020_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long requiredFreshness;
                // The max age is 0 when the info dialog was open, otherwise one day.
                if ((showingTrackInfo) || (savedShowingTrackInfo)) {
                    requiredFreshness = 0L;
                } else {
                    requiredFreshness = DateUtils.DAY_IN_MILLIS;
                }
                startPlaylistLoad(requiredFreshness);
            } else {
                // A non-expandable list is built in place with the stored modes and shown at once,
                // with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.assetFolder = "Audio457020/playlist_884070_686881_457020";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio457020_track_files,
                        R.array.Audio457020_track_titles,
                        R.array.Audio457020_track_descriptions,
                        R.array.Audio457020_track_types);
                filled.expandMode = Playlist.ExpandMode.AUTOMATIC;
                filled.playlistMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.activityClassName = getClass().getName();
                playlist = filled.build();
                refreshList();
            }
        } else {
            // The manager is busy: after recreation the saved flags stand, on a fresh start they
            // are computed here, and an expansion in progress keeps the refresh animation running.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio457020_track_types, R.array.Audio457020_track_files);
            }
            if (Audio457020_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        ContentAdViewHolder.loadContentAd(this, findViewById(R.id.contentAdLayout));
        final WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 lets applyToolbarTheme take its colors from the theme until onToolbarSwatchReady
        // supplies a text color.
        applyToolbarTheme(-1);
    }

    /**
     * Id 2 inflates audio_track_info into trackInfoView, which onPrepareDialog fills before each
     * showing, and both listeners in its chain clear showingTrackInfo. Id 3 is an indeterminate
     * progress dialog shown while the info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(final int dialogId) {
        Dialog dialog;
        switch (dialogId) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).
                        setTitle(R.string.audio_context_menu_track_info).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops a running fetch and removes the dialog, so
                // the next request creates it afresh.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    /**
     * Share is shown as an action or removed. Refresh is kept only when refreshNeeded, and a
     * deferred animation starts now that its item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareAsAction) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        ContentAdViewHolder.loadContentAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and drops the service reference; unbinding already happened in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle items report unhandled after applying the mode, so the superclass also sees them;
     * repeat items count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;

            case R.id.refresh:
                // Saves the scroll position first so refreshList can restore it after the new list
                // arrives.
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Share text prefers the service: its now-playing text unless empty or no_track, plus
            // the current item's URI when shareable. Without a loaded track it describes the
            // playlist's current item; with neither, it uses the app name inside listening_to.
            case R.id.share:
                String shareMessage = "";
                if ((audioService != null) && (audioService.hasTrackLoaded())) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0) && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        shareMessage = getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (nowPlayingItem.isUriShareable()) {
                            if (shareMessage.length() > 0) {
                                shareMessage = shareMessage + " ";
                            }
                            shareMessage = shareMessage + nowPlayingItem.uri;
                        }
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    shareMessage = describeTrack(currentItem);
                }
                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to, AppConfig.getAppName(this, appNameId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.PlaylistMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.PlaylistMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;

            default:
                break;
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Saves list position and current track on every pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    /**
     * Runs before each showing of a managed dialog. For id 2 it fills the title, artist, album,
     * year, status and description sections, hiding the heading, divider and text of any empty
     * one. For id 3 it starts the loader suited to the item and returns, leaving showTrackInfo to
     * swap the dialogs.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if ((showingTrackInfo && (trackInfoView != null))) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    final String text;
                    // An empty or missing title shows the track_has_no_title text.
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        text = trackInfoTitle;
                    } else {
                        text = getString(R.string.track_has_no_title);
                    }
                    titleText.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View divider = trackInfoView.findViewById(R.id.artist_line);
                TextView text = trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                text = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                text = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                text = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                text = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted, so the scroll runs after this pass and the saved offset
                            // applies to the filled text.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A live stream is queried through TrackInfoFetcher unless it is the stream whose last
            // lookup failed, which gets an empty result at once. A bundled asset is read through
            // AssetTrackInfoLoader, and any other URI goes to RemoteTrackInfoTask. Every outcome ends
            // in showTrackInfo.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    // Streams whose status page already failed are not queried again
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoFetcher fetcher = new TrackInfoFetcher(new AudioListener() {
                            @Override
                            public final void onTrackInfo(String uri, AudioResult result) {
                                showTrackInfo(item, result);
                            }

                            @Override
                            public final void onTrackInfoFailed(String uri, AudioResult result, String html) {
                                // Remember the failing URI so the next request for it skips the
                                // fetch.
                                lastBadHtml = uri;
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTask = fetcher;
                        fetcher.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, AudioResult.empty());
                    return;
                }
                trackInfoItem = item;
                AudioListener listener = new AudioListener() {
                    @Override
                    public final void onTrackInfo(String uri, AudioResult result) {
                        showTrackInfo(item, result);
                    }

                    @Override
                    public final void onTrackInfoFailed(String uri, AudioResult result, String html) {
                        showTrackInfo(item, result);
                    }
                };
                if (item.isAsset()) {
                    AssetTrackInfoLoader loader = new AssetTrackInfoLoader(listener);
                    trackInfoTask = loader;
                    try {
                        String uri = item.uri;
                        String folder = playlist.assetFolder;
                        String path;
                        // Assets sit under the playlist folder when one is set: folder f and uri
                        // a.mp3 give f/a.mp3.
                        if ((folder != null) && (!"".equals(folder))) {
                            path = (folder + "/" + uri);
                        } else {
                            path = uri;
                        }
                        loader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    showTrackInfo(item, AudioResult.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                RemoteTrackInfoTask loader = new RemoteTrackInfoTask(listener);
                trackInfoTask = loader;
                loader.execute(new String[]{item.uri});
                return;
            }
            // No item: only the progress dialog is removed, posted so it happens after this
            // callback.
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
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * is shown; an unknown repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.PlaylistMode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.PlaylistMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuId = R.id.repeat_mode_off;
                switch (mode) {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    default:
                        break;
                }
                MenuItem item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle permission request response from user
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Codes 1 to 3 are the ringtone types requestStorageThenSet used as request codes. A grant
        // runs setAsSound with the pending track, and every outcome, foreign codes included,
        // clears the pending request afterwards.
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from the background with an expandable list: a playlist in the EXPANDED state is
        // expanded again, a SAVED one is reloaded with the one-day limit, and other statuses do
        // nothing.
        if (playlistExpandable) {
            ContentAdViewHolder.notifyPageView();
            PlaylistStatus status = Audio457020_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is read live from the view,
     * since only an open dialog has one.
     */
    @Override
    public void onSaveInstanceState(final Bundle state) {
        super.onSaveInstanceState(state);
        if (trackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        state.putString("LastBad7Html", lastBadHtml);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", refreshPending);
        state.putBoolean("NeedRefreshAction", refreshNeeded);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Binds once, registers the three local receivers only if onStop released them, and redraws
     * the controls, which show no track until the binding connects.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getStreamType(this);
        // serviceBinding stops a second bind while one started here or in playTrack is still
        // pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
            Intent intent = new Intent("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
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
                localBroadcast.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcast.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcast.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters and nulls the receivers so onStart registers them again,
     * drops cached views that are looked up anew, and stops the refresh animation.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio457020_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // A binding is unbound once asked for, whether or not its connection has arrived or is still
        // there; serviceBinding is reset here as well.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcast.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcast.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcast.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 for the swatch color keeps the strip's background; the title text color goes to
     * applyToolbarTheme, where -1 again means take it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int vibrantTitleTextColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(vibrantTitleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. A loaded or expanded playlist replaces the field with the
     * stored modes, is synchronised into the service and shown. A failed load falls back to
     * expanding from resources, and ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // wasPlaying is computed against the old playlist before it is replaced: true when
                // the service has no playlist or holds one matching the list being reloaded.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio457020_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Modes come from preferences, so a change made while loading survives the
                    // reload.
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is saved back at once.
                    savePlaylist();
                    // A service that had this list or none receives the new instance even when
                    // syncServicePlaylist declined it.
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved to load, so the list is built from the resource arrays instead.
                expandPlaylist();
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without a save, since the expand intent already asked for
                // one; the animation stops whether or not a playlist arrived.
                boolean wasPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.PlaylistMode shuffleMode = getShuffleMode();
                Playlist managerPlaylist = Audio457020_PlaylistManager.getCurrentPlaylist();
                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playlistMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.Audio457020.PlaylistManager.broadcast.ERROR".equals(action)) {
                String value = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.PlaylistManager.extra.STATUS");
                if (value != null) {
                    // valueOf throws on a name that is not a PlaylistStatus constant.
                    final PlaylistStatus status = PlaylistStatus.valueOf(value);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            return;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            return;
                    }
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
     * Mirrors the service's broadcasts in the control strip, but only while the service holds this
     * playlist; events from another screen's playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.STATE");
                intent.getIntExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.PLAYER_TYPE", 0);
                // Preparing shows pause and resets the time; Stopped resets the bar and blanks the
                // title unless it reads no_track; Playing redraws everything, which restarts
                // polling; Paused shows play and blinks the time. The list is redrawn after every
                // state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && (!statusText.equals(getString(
                                R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0.
                    final int newPosition = intent.getIntExtra(
                            "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(newPosition);
                    setCurrentTime(TimeFormat.format(newPosition));
                }
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. A non-empty text arriving while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(
                            R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if ((statusText != null) && (!statusText.equals(getString(
                                R.string.no_track)))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; since it differs from no_track,
                // refreshPlayerUi leaves it in place.
                String message = intent.getStringExtra("com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        /**
         * Read by doInBackground and onPostExecute, so it must be set before execute.
         */
        Audio457020 activity;

        /**
         * Walks every playlist item until cancelled and returns whether any cache record changed.
         * A record marked cached is cleared when the cache is unusable or its file is gone; a
         * downloaded but unmarked one is marked cached or reset to NONE. With a service it also
         * requeues QUEUED downloads, turns PLAYING or STREAMING records of other items into
         * STOPPED, and sets the current item's state from the player.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if ((activity.playlist != null) && (activity.cacheService != null)) {
                boolean cacheUsable = NetworkState.isCacheUsable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlayingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another list plays, each item is compared against AudioItem.empty()
                    // instead of the service's current item.
                    AudioItem playingItem = isPlayingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(playingItem);
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(cacheUsable && activity.isCachedFileOnDisk(cacheItem.filePath))) {
                                        activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheUsable && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Requeuing needs downloads allowed and a cacheable item that is
                                // not a live stream.
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.trackType.isLiveStream()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingThisPlaylist || !isCurrentTrack)) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item becomes STREAMING or PLAYING while playing and
                            // PAUSED when paused; a player doing neither leaves the record
                            // untouched through continue.
                            if (isPlayingThisPlaylist && isCurrentTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setState(uri, state);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the disk check runs; continue skips records that
                    // already agree with the disk, so changed stays false for them.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (cacheUsable && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheUsable && activity.isCachedFileOnDisk(cacheItem.filePath)) {
                                        activity.cacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when the task was not cancelled and something changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            final Boolean modified = (Boolean) result;
            if (!isCancelled() && modified && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
