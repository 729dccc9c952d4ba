package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * The playback service of the four screens. They start it with its own actions (PLAY with a track
 * index, PAUSE, STOP, PREVIOUS, NEXT) and bind to it to hand over their playlist and read its
 * state. It plays the playlist's current item with a MediaPlayer, moves on by the playlist's
 * repeat and shuffle modes when a track ends, and reports every change as a local broadcast that
 * the screens' AudioServiceReceiver reads. It runs in the foreground while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String PKG = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs";
    private static final String ACTION_PLAY = PKG + ".audio.action.PLAY";
    private static final String ACTION_PAUSE = PKG + ".audio.action.PAUSE";
    private static final String ACTION_STOP = PKG + ".audio.action.STOP";
    private static final String ACTION_PREVIOUS = PKG + ".audio.action.PREVIOUS";
    private static final String ACTION_NEXT = PKG + ".audio.action.NEXT";
    private static final String EXTRA_TRACK_INDEX = PKG + ".extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PKG + ".extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = PKG + ".extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PKG + ".extra.PLAYLIST_LOAD_INTENT";
    private static final String CHANNEL_ID = "audio_playback";

    /**
     * The running service, for the managers' static hooks; set and cleared on the main thread.
     */
    private static AudioService instance;

    /**
     * Where a newly loaded track starts (ms), and where the next play of the loaded track starts
     * when auto-resume is off and it is not paused; the screens write 0.
     */
    public int resumePosition = 0;

    private boolean autoResume = true;
    private MediaPlayer player;
    private boolean prepared = false;
    private boolean startWhenPrepared = true;
    private int startPosition = 0;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * The playlist currentItem was loaded from: the screens' lists share file names.
     */
    private Playlist currentPlaylist;
    private String nowPlayingText = "";
    private int playerType = 0;
    private int lastStartId = 0;
    /**
     * A PLAY for a playlist this service does not hold waits here for onPlaylistLoaded.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    /**
     * Set when the manager expanded the held playlist anew; a PLAY for it then reloads it.
     */
    private boolean playlistStale = false;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            if (playlistId != null && (playlist == null || playlistStale || !playlistId.equals(playlist.id))) {
                // Not held (the download finished after the screen went away): load the saved
                // playlist and play once onPlaylistLoaded brings it.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                try {
                    if (loadIntent != null) {
                        loadIntent.send();
                    }
                } catch (PendingIntent.CanceledException e) {
                    pendingPlaylistId = null;
                }
            } else {
                pendingPlaylistId = null;
                play(Math.max(index, 0));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null) {
                playlist.previous();
                playCurrentItem();
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                playCurrentItem();
            }
        }
        // START only creates the service for the binding.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Called by the playlist managers on their worker threads after reading a saved playlist. A
     * PLAY waiting for that playlist plays it; a held playlist with the same id is replaced by the
     * newer instance, keeping the track that plays current.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null) {
                        instance.adoptPlaylist(loaded);
                    }
                }
            });
        }
    }

    /**
     * Called by the playlist managers on their worker threads with the playlist they expanded
     * anew; the held one with that id is out of date from then on.
     */
    static void onPlaylistExpanded(final Playlist template) {
        if (template != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (instance != null && template.isSamePlaylist(instance.playlist)) {
                        instance.playlistStale = true;
                    }
                }
            });
        }
    }

    private void adoptPlaylist(Playlist loaded) {
        if (pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)) {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(Math.max(pendingTrackIndex, 0));
        } else if (playlist != null && playlist.isSamePlaylist(loaded) && !playlist.isSameInstance(loaded)) {
            int index = currentItem != null ? loaded.indexOfUri(currentItem.uri) : -1;
            if (loaded.isValidIndex(index)) {
                loaded.setCurrentIndex(index);
            }
            loaded.playlistMode = playlist.playlistMode;
            loaded.repeatMode = playlist.repeatMode;
            loaded.playerState = state;
            setPlaylist(loaded);
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        if (playlist != this.playlist) {
            playlistStale = false;
        }
        this.playlist = playlist;
    }

    /**
     * With auto-resume off, the next PLAY of the loaded track, when it is not paused, starts it
     * again at resumePosition; a paused track goes on from where it paused. Each PLAY turns it
     * back on.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return hasTrackLoaded() && player.isPlaying();
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /**
     * True when the loaded track comes over the network rather than from the app's assets.
     */
    public boolean isStreaming() {
        return currentItem != null && state != PlaybackState.Stopped && currentItem.isUriShareable();
    }

    public boolean hasTrackLoaded() {
        return player != null && prepared;
    }

    public int getCurrentPosition() {
        return hasTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasTrackLoaded()) {
            player.seekTo(position);
            Intent intent = newBroadcast("POSITION_CHANGED");
            intent.putExtra(PKG + ".extra.SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * The track loaded in the player (or last loaded), which may differ from the playlist's
     * current item while a screen moves its cursor.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.PlaylistMode getPlaylistMode() {
        return playlist != null ? playlist.playlistMode : Playlist.PlaylistMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    /**
     * Plays the playlist's item at index. The loaded track goes on from where it is when it is
     * paused or auto-resume is on, else it starts again at resumePosition; any other track is
     * loaded and starts at resumePosition.
     */
    private void play(int index) {
        boolean resume = autoResume;
        autoResume = true;
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        if (player == null || state == PlaybackState.Stopped || !item.isSameTrack(currentItem)
                || !playlist.isSamePlaylist(currentPlaylist)) {
            load(item, resumePosition);
        } else if (!prepared) {
            startWhenPrepared = true;
            if (!resume && state != PlaybackState.Paused) {
                startPosition = resumePosition;
            }
            setState(PlaybackState.Preparing);
        } else {
            if (!resume && state != PlaybackState.Paused) {
                player.seekTo(resumePosition);
            }
            if (!player.isPlaying()) {
                player.start();
            }
            setState(PlaybackState.Playing);
        }
    }

    /**
     * Plays the playlist's current item from the start after a move, or stops when the list has
     * run out (repeat OFF).
     */
    private void playCurrentItem() {
        AudioItem item = playlist.getCurrentItem();
        if (item == null) {
            stop();
        } else {
            load(item, 0);
        }
    }

    private void load(AudioItem item, int position) {
        releasePlayer();
        currentItem = item;
        currentPlaylist = playlist;
        startWhenPrepared = true;
        startPosition = position;
        nowPlayingText = item.title != null && item.title.length() > 0 ? item.title : item.uri;
        broadcaster.sendBroadcast(newBroadcast("TRACK_CHANGED"));
        Intent text = newBroadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PKG + ".extra.NOW_PLAYING_TEXT", nowPlayingText);
        broadcaster.sendBroadcast(text);
        setState(PlaybackState.Preparing);
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        try {
            if (item.isAsset()) {
                AssetFileDescriptor fd = getAssets().openFd(playlist.assetFolder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(this, Uri.parse(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void pause() {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            startWhenPrepared = false;
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        pendingPlaylistId = null;
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf(lastStartId);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        if (startWhenPrepared) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * ONE_TRACK plays the track again; otherwise the playlist moves on in its play order, and a
     * list that has run out (repeat OFF) stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist == null) {
            stop();
            return;
        }
        if (playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
            mp.start();
            setState(PlaybackState.Playing);
        } else {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            playCurrentItem();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        return true;
    }

    /**
     * The loaded track cannot be played: the player is dropped, the state goes to Stopped and
     * the screens are told why.
     */
    private void fail() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        Intent intent = newBroadcast("ERROR");
        intent.putExtra(PKG + ".extra.ERROR_MESSAGE", getString(R.string.error_unable_to_play_track, nowPlayingText));
        broadcaster.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /**
     * Records the state in the service and its playlist, keeps the service in the foreground only
     * while it plays, and broadcasts STATE_CHANGED.
     */
    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        if (newState == PlaybackState.Playing) {
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_play)
                    .setContentTitle(nowPlayingText)
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setOngoing(true)
                    .setShowWhen(false)
                    .build();
            startForeground(R.id.audio_playback_notification, notification);
        } else {
            stopForeground(true);
        }
        Intent intent = newBroadcast("STATE_CHANGED");
        intent.putExtra(PKG + ".extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcaster.sendBroadcast(intent);
    }

    private static Intent newBroadcast(String name) {
        Intent intent = new Intent(PKG + ".broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
