/*
 * Each intent is handled on the IntentService worker thread, one at a time. onHandleIntent reads
 * the item, folder and type extras and hands them to setSound. setSound picks the shared-storage
 * folder, builds the media-store row and moves the bytes through copy. The outcome always goes
 * back as one local broadcast. A missing item, a media-store insert that returns null, or any
 * IOException or runtime failure on the way all end as the ERROR broadcast.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm: copies it (the asset under
 * the playlist's folder, or the remote file) to shared storage, registers it with the media store
 * and makes it the default of that type. Replies with RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Every extra key and reply action is built on this prefix. Callers build the same strings,
     * for example PREFIX + "AUDIO_ITEM" for the item extra, so changing it breaks them.
     */
    private static final String PREFIX = "com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.";

    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";

    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        boolean set = false;
        // IntentService can pass a null intent, and an intent may carry no item; both skip
        // setSound and fall through to the error reply.
        AudioItem item = intent != null ? intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null;
        if (item != null) {
            try {
                // A missing type extra means a ringtone. The folder is used only for asset items,
                // so it may be null for remote ones.
                set = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER),
                        intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
            }
        }
        // The reply is sent on every path, so a listener always gets exactly one of the two
        // actions per intent.
        Intent reply = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        // With this category on the reply, a receiver's filter matches only if it lists
        // CATEGORY_DEFAULT.
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        // A notification goes to the notifications folder and an alarm to the alarms folder. Any
        // other type, the ringtone included, goes to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        // The stored file name is the item's last path segment, so "…/x/tone.mp3" becomes
        // "tone.mp3". Its extension gives the MIME type; for an unknown extension the column is
        // simply left out.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        // For the three known types exactly one of these flags is true. IS_MUSIC false keeps the
        // file out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);

        ContentResolver resolver = getContentResolver();
        Uri uri;
        // An asset is opened as folder + "/" + uri inside the app's assets; anything else is
        // fetched over the network. The try block closes the input on every exit.
        try (InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri)
                : new URL(item.uri).openStream()) {
            // From API 29 the media store owns shared storage, so the row is inserted first and
            // the file is written through the returned uri.
            if (Build.VERSION.SDK_INT >= 29) {
                // Shared storage is the media store's: it makes the file in the folder and opens it
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // A null uri here means nothing was created, so setSound returns false before any
                // bytes are copied.
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Below API 29 the file is written directly into the public folder first, then
                // registered by its absolute path in DATA.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    return false;
                }
            }
        }
        // The default is changed only after the copy has finished and the row exists; any earlier
        // failure leaves the old default in place.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * copy closes the output it is given but not the input, which stays with the caller's try
     * block. The loop stops when read returns 0 or -1.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (OutputStream output = out) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                output.write(buffer, 0, n);
            }
        }
    }
}
