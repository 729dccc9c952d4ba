package com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm. The screens start it with
 * the track (AUDIO_ITEM), the playlist's asset folder (AUDIO_FOLDER) and a RingtoneManager type
 * (RINGTONE_TYPE: 1, 2 or 4). The track is copied to the public Ringtones, Notifications or Alarms
 * folder, registered with the media store as that kind of sound and made the default of its type.
 * The outcome goes out as a local broadcast, RINGTONE_SET or ERROR (with ERROR_MESSAGE), carrying
 * the request's extras.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.syreno.diamondplatnumz.mwanza.rayvannysongs.rayvannychombo.diamondplatnumzallsongs.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", -1);

        Intent result = new Intent(PREFIX + "RINGTONE_SET");
        try {
            setAsSound(item, folder, type);
        } catch (Exception e) {
            result.setAction(PREFIX + "ERROR");
            result.putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : name);
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // The file goes to the public folder of its type: from Android 10 the media store places it
        // there by relative path, before that it is named by its path in the folder.
        String selection;
        String[] args;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
            selection = MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?";
            args = new String[]{directory + "/", name};
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException("Cannot create " + dir);
            }
            String path = new File(dir, name).getAbsolutePath();
            values.put(MediaStore.MediaColumns.DATA, path);
            selection = MediaStore.MediaColumns.DATA + "=?";
            args = new String[]{path};
        }

        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new URL(item.uri).openStream()) {
            // A copy set before is overwritten and keeps its media store entry.
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            ContentResolver resolver = getContentResolver();
            Uri uri = null;
            try (Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID}, selection, args, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    uri = ContentUris.withAppendedId(table, cursor.getLong(0));
                    resolver.update(uri, values, null, null);
                }
            }
            if (uri == null) {
                uri = resolver.insert(table, values);
            }
            if (uri == null) {
                throw new IOException("The media store refused " + name);
            }
            try (OutputStream out = resolver.openOutputStream(uri, "wt")) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        }
    }
}
