/*
 * Drives SetRingtoneService the way a screen does and checks what it broadcasts and what it leaves
 * in the system sound settings. setSound registers a local receiver that appends each reply action
 * to replies. It builds a one-track playlist over an asset folder, passes the item, folder and
 * sound type as extras, and runs the service on the test thread. It then idles the main looper so
 * the queued broadcasts reach the receiver. Each test compares replies and the default sound URIs
 * afterwards.
 */
package com.elmemex.dev.momolandfullsongfree.mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/** Sends SetRingtoneService the intent a screen's setSound sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Every action and extra key is this prefix plus a suffix, so an error in the prefix makes
     * every key and action miss.
     */
    private static final String S = "com.elmemex.dev.momolandfullsongfree.mp3.SetRingtoneService.";
    private static final String FOLDER = "Audio373660/playlist_842025_750743_373660";

    private final Application context = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();

    private void setSound(String file, int soundType) {
        IntentFilter filter = new IntentFilter(S + "RINGTONE_SET");
        filter.addAction(S + "ERROR");
        // An intent is matched only if all its categories are in the filter, so the default
        // category is listed as well.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                replies.add(intent.getAction());
            }
        }, filter);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        builder.name = FOLDER;
        // Each array holds one entry for the single track, so item 0 is the file under test.
        Playlist playlist = builder.addTracks(new String[] {file}, new String[] {"Tone"},
                new String[] {""}, new String[] {"file"}).build();
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(S + "AUDIO_ITEM", playlist.getItem(0));
        intent.putExtra(S + "AUDIO_FOLDER", playlist.folder);
        intent.putExtra(S + "RINGTONE_TYPE", soundType);
        // The host's part: the shadow MimeTypeMap knows no types
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("mp3", "audio/mpeg");
        // handleIntent finishes the service's work before it returns, but LocalBroadcastManager
        // delivers on the main looper, so replies stays empty until the idle below.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aTrackBecomesTheDefaultNotificationSound() throws Exception {
        setSound("tone_a.mp3", RingtoneManager.TYPE_NOTIFICATION);
        assertEquals(List.of(S + "RINGTONE_SET"), replies);

        // Only the notification default is changed; the ringtone default is checked to stay null.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
        // Authority "media" shows the default points at a media store entry, not at the asset
        // itself.
        assertEquals("media", uri.getAuthority());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));

        // The media store entry holds a copy of the asset
        try (InputStream asset = context.getAssets().open(FOLDER + "/tone_a.mp3");
             InputStream copy = context.getContentResolver().openInputStream(uri)) {
            // Comparing every byte shows the whole asset was copied, not only its start.
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void aTrackThatCannotBeCopiedSendsError() {
        // missing.mp3 is absent from the asset folder, so the copy fails, ERROR is the only reply
        // and no ringtone default is written.
        setSound("missing.mp3", RingtoneManager.TYPE_RINGTONE);
        assertEquals(List.of(S + "ERROR"), replies);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_RINGTONE));
    }
}
