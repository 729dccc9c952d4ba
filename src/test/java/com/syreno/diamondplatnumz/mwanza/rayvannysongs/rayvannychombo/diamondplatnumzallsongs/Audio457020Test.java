/*
 * Exercises the Audio457020 screen under Robolectric, each test with a fresh ScreenHost that
 * tearDown closes, asserting on the screen's views, the bound AudioService's state, toasts,
 * dialogs and the activities and services it starts. playing() folds the service's state and
 * current title into one string such as "Playing Song two", so one assertion checks both. rotate
 * recreates the activity through the same controller, so screen must be reread after it. The
 * ringtone tests step in order through the write-settings dialog, the settings screen and the
 * storage permission request before SetRingtoneService is started.
 */
package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.pendingPolls;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.shown;
import static com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.ScreenHost.text;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.TimeUnit;

/**
 * The Audio457020 screen's jobs, each through the real screen started from its launcher intent,
 * bound to a real AudioService (ScreenHost plays the system's part).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio457020Test {
    /**
     * Prefixes both the extra names SetRingtoneService reads and the screen's preference file
     * name, so a change of package must be mirrored here.
     */
    private static final String PKG = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs";

    private ScreenHost host;
    /**
     * Kept across rotate; screen is always taken from it again, since a recreated activity is a
     * new instance.
     */
    private ActivityController<Audio457020> controller;
    private Audio457020 screen;

    @Before
    public void setUp() throws Exception {
        // A new host per test gives each test its own AudioService; the shuffle test builds a
        // second one to act as a new process.
        host = new ScreenHost();
    }

    @After
    public void tearDown() {
        // The shuffle test calls this mid-test, so the host must tolerate being closed before a
        // new one is made.
        host.close();
    }

    private void launch(Intent intent) {
        controller = host.launch(Audio457020.class, intent);
        screen = controller.get();
    }

    private void launch() {
        launch(host.launcherIntent(Audio457020.class));
    }

    private void rotate() {
        controller.recreate();
        host.settle();
        screen = controller.get();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String playing() {
        AudioItem item = host.audioService.getCurrentItem();
        // With no track chosen the title part is the literal null, as in "Stopped null".
        return host.audioService.getState() + " " + (item != null ? item.title : null);
    }

    private String sharedText() {
        // Consumes the next started activity, so each call must match exactly one share action
        // made before it.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void opensWithTitleListAndIdleControlStrip() {
        launch();

        assertEquals("Songs", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());
        // Three rows for the three tracks of the screen's arrays; index 1 is the second one.
        assertEquals(3, list().getAdapter().getItemCount());
        View row = list().getChildAt(1);
        assertEquals("Song two", text(row, R.id.row_title));
        assertEquals("Second song", text(row, R.id.row_description));
        assertEquals(screen.getString(R.string.no_track), text(screen, R.id.track_title));
        // No track yet, so the total time is TimeFormat of zero, "0:00".
        assertEquals("0:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.play));
        assertFalse(shown(screen, R.id.pause));
        assertFalse(screen.findViewById(R.id.seekbar).isEnabled());
        // The bound service was handed the screen's playlist.
        assertEquals(3, host.audioService.getPlaylist().size());
        assertEquals("Stopped null", playing());
    }

    @Test
    public void rowAndControlStripDrivePlayback() {
        launch();

        host.tapRow(screen, 1);
        assertEquals("Playing Song two", playing());
        assertEquals("Song two", text(screen, R.id.track_title));
        // A 30 s track is under an hour, so TimeFormat gives the m:ss form.
        assertEquals("0:30", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would; 12000 ms is 12 s
        // and 0 minutes, shown as "0:12".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        host.settle();
        assertEquals(12000, host.audioService.getCurrentPosition());
        assertEquals("0:12", text(screen, R.id.time_current));

        host.click(screen, R.id.pause);
        assertEquals("Paused Song two", playing());
        assertTrue(shown(screen, R.id.play));
        host.click(screen, R.id.play);
        assertEquals("Playing Song two", playing());
        // Each redraw while playing replaced the pending position poll instead of adding one.
        assertEquals(1, pendingPolls(screen, "progressUpdater"));

        // Next and prev move through the list in order here, as shuffle is off by default.
        host.click(screen, R.id.next);
        assertEquals("Playing Song three", playing());
        assertEquals("Song three", text(screen, R.id.track_title));
        host.click(screen, R.id.prev);
        assertEquals("Playing Song two", playing());
        host.click(screen, R.id.stop);
        assertEquals("Stopped Song two", playing());
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKept() throws Exception {
        launch();

        // The toast text confirms the shuffle tap reached both the screen and the service.
        host.click(screen, R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.PlaylistMode.SHUFFLE, host.audioService.getPlaylistMode());
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        // A second repeat tap moves on from ONE_TRACK to ALL_TRACKS.
        host.click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.audioService.getRepeatMode());
        // The menu sets a mode directly rather than cycling, so repeat_mode_single lands on
        // ONE_TRACK whatever it was.
        host.menu(screen, R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audioService.getPlaylistMode());
        host.menu(screen, R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());

        // A new start (new process: a fresh service) builds its playlist with the stored modes.
        tearDown();
        host = new ScreenHost();
        launch();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.audioService.getRepeatMode());
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, host.audioService.getPlaylistMode());
        // The repeat mode is stored by enum name under REPEAT_MODE in the PKG + ".AudioActivity"
        // preferences.
        assertEquals("ONE_TRACK", screen.getSharedPreferences(PKG + ".AudioActivity", Context.MODE_PRIVATE)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void sharesFromMenuAndRowMenu() {
        launch();

        host.menu(screen, R.id.share);
        // With no current track the shared text names the playlist title; once a row is tapped it
        // names that track.
        assertEquals("Listening to Songs", sharedText());
        host.rowMenu(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Song three", sharedText());
        host.tapRow(screen, 0);
        host.menu(screen, R.id.share);
        assertEquals("Listening to Song one", sharedText());
    }

    @Test
    @Config(qualifiers = "h300dp")
    public void goesToCurrentTrack() {
        launch();
        LinearLayoutManager rows = (LinearLayoutManager) list().getLayoutManager();

        host.menu(screen, R.id.goto_current_track);
        // With nothing playing the menu item only gives a toast and does not scroll.
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        host.tapRow(screen, 0);
        rows.scrollToPosition(2);
        host.settle();
        assertTrue(rows.findFirstVisibleItemPosition() > 0);
        host.menu(screen, R.id.goto_current_track);
        assertEquals(0, rows.findFirstVisibleItemPosition());
    }

    @Test
    public void autoPlayTrackPlaysOnceAndPlaybackSurvivesRotation() {
        // AutoPlayTrack is a zero-based row index: 2 plays the third row, Song three.
        launch(host.launcherIntent(Audio457020.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Playing Song three", playing());

        host.tapRow(screen, 0);
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        // Playback lives in the bound service, so it and the seek position outlast the recreated
        // screen.
        rotate();
        assertEquals("Playing Song one", playing());
        assertEquals("Song one", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));

        // Paused after the rotation, Play goes on where it paused.
        host.click(screen, R.id.pause);
        host.click(screen, R.id.play);
        assertEquals("Playing Song one", playing());
        // At least, not equal: playback may have moved past 12000 ms since the seek.
        assertTrue(host.audioService.getCurrentPosition() >= 12000);
    }

    @Test
    public void stoppedBeforeTheServiceConnectsLetsTheBindingGo() {
        // Built by hand rather than through host.launch so the lifecycle can stop before the host
        // settles, and registered in host.screens like launched screens.
        controller = Robolectric.buildActivity(Audio457020.class, host.launcherIntent(Audio457020.class));
        host.screens.add(controller);
        // Left at once: the screen stops before the main thread hands it the connection.
        controller.create().start().stop();
        // The screen's own connection must be among the unbound ones, so onStop released the
        // binding although no connection had been handed over.
        Object connection = ReflectionHelpers.getField(controller.get(), "audioServiceConnection");
        assertTrue(shadowOf(host.app).getUnboundServiceConnections().contains(connection));
    }

    @Test
    public void trackInfoOfBundledTrackShowsProgressThenInfoAndSurvivesRotation() throws Exception {
        launch();

        // The track info item on a bundled track starts trackInfoTask and puts up a progress
        // dialog first.
        host.rowMenu(screen, 0, R.string.audio_context_menu_track_info);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());
        // Waits up to 20 s for the background lookup; settle then lets its answer run on the main
        // looper.
        screen.trackInfoTask.get(20, TimeUnit.SECONDS);
        host.settle();

        // (Robolectric's managed dialogs: removeDialog(3) forgets the progress dialog without
        // closing it, and a recreated screen gets no dialog back; the screen's fields carry it.)
        assertEquals(2, (int) shadowOf(screen).getLastShownDialogId());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Song one", text(info, R.id.title_text));
        assertEquals("First song", text(info, R.id.description_text));
        // The artist view is hidden for this track, as its lookup gave no artist.
        assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        // The task field is cleared once the answer is delivered, so no finished task is kept for
        // cancelling.
        assertNull(screen.trackInfoTask);

        rotate();
        assertTrue(screen.showingTrackInfo);
        assertEquals("Song one", screen.trackInfoTitle);
        assertEquals("First song", screen.trackInfoDescription);
    }

    private void denyWriteSettings(boolean denied) {
        // MODE_ERRORED on the write-settings app op makes the screen treat that right as refused;
        // MODE_ALLOWED grants it.
        shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), screen.getPackageName(),
                denied ? AppOpsManager.MODE_ERRORED : AppOpsManager.MODE_ALLOWED);
    }

    /** Answers the screen's permission dialog (the support AlertDialog) with a button. */
    private void answerPermissionDialog(String message, int button) {
        // The cast fails unless the screen shows its request with the support AlertDialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, text(dialog, android.R.id.message));
        dialog.getButton(button).performClick();
        host.settle();
    }

    /** The write-settings screen opened for the result; the user comes back from it. */
    private void returnFromWriteSettings() {
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // RESULT_CANCELED is always returned, so the tests show the screen rechecks the app op
        // itself instead of trusting the result code.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
    }

    @Test
    public void setsRingtoneAfterWriteSettingsAndStoragePermission() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        // Refused at first so that the ringtone item has to go through the write-settings dialog.
        denyWriteSettings(true);

        host.rowMenu(screen, 1, R.string.audio_context_menu_ringtone);
        answerPermissionDialog(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        // Granted while the user is away, so the recheck on return passes and leads on to the
        // storage request.
        denyWriteSettings(false);
        returnFromWriteSettings();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not answer permission requests itself, so the callback is called with
        // the request's own code.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});

        // The service is only recorded as started, not run; the test checks the extras it would
        // read.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
        AudioItem item = set.getParcelableExtra(PKG + ".SetRingtoneService.AUDIO_ITEM");
        assertEquals("Song two", item.title);
        assertEquals("Audio457020/playlist_884070_686881_457020", set.getStringExtra(PKG + ".SetRingtoneService.AUDIO_FOLDER"));
        // 1 is RingtoneManager.TYPE_RINGTONE, the type the ringtone item asks for.
        assertEquals(1, set.getIntExtra(PKG + ".SetRingtoneService.RINGTONE_TYPE", 0));
    }

    @Test
    public void refusedPermissionsSetNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        launch();
        denyWriteSettings(true);

        // Write settings still refused after the settings screen: nothing more is asked.
        host.rowMenu(screen, 0, R.string.audio_context_menu_notification_sound);
        answerPermissionDialog(screen.getString(R.string.write_settings_permission_request), DialogInterface.BUTTON_POSITIVE);
        returnFromWriteSettings();
        // No storage request at all shows that nothing further was asked once write settings
        // stayed refused.
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // Storage refused: no sound is set.
        denyWriteSettings(false);
        // Write settings is now allowed, so the alarm item skips the dialog and goes straight to
        // the storage request.
        host.rowMenu(screen, 0, R.string.audio_context_menu_alarm_sound);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // A denied storage answer leaves SetRingtoneService unstarted.
        assertNull(shadowOf(host.app).getNextStartedService());
    }
}
