package com.ElroRio.extend;

import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import stubserver.Pcs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 最萌铃音 from the extensions tab: a cloud ringtone is downloaded and set as the notification tone. */
public class RingtoneTest extends StubTestBase {

    /**
     * Inserts into the media store are only recorded (no provider), so the test reads back the
     * first recorded insert instead of a row.
     */
    @Test
    public void aRingtoneIsDownloadedAndBecomesTheNotificationTone() throws Exception {
        // Robolectric's fake media store takes concrete MIME types only; the device's (API 28, the app's target)
        // takes audio/*. With no provider the resolver records the calls.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        // The tone is played once set; the media player is Robolectric's shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = startFreshApp();
        BangumiTest.openItem(main, "最萌铃音");
        RingtonesListActivity ringtones = next(main, RingtonesListActivity.class);
        final ListView list = ringtones.getListView();
        // Rows arrive asynchronously; the lookup below needs all three present, or indexOf would
        // give -1 and getChildAt would return null.
        waitFor(() -> texts(list).size() == 3);
        // The row is found by its text, so the test does not depend on list order.
        list.getChildAt(texts(list).indexOf("nyan.mp3")).findViewById(R.id.ringtone_btn_op).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitFor(() -> "设置通知铃声成功！".equals(ShadowToast.getTextOfLatestToast()));
        // get(0) is the first insert the resolver recorded, which must be the downloaded tone.
        ShadowContentResolver.InsertStatement insert = shadowOf(ringtones.getContentResolver()).getInsertStatements().get(0);
        File saved = new File(insert.getContentValues().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("nyan.mp3", saved.getName());
        assertArrayEquals(Pcs.get("/apps/AnimeMusic/ringtones/nyan.mp3"), Files.readAllBytes(saved.toPath()));
        assertTrue(insert.getContentValues().getAsBoolean(MediaStore.Audio.Media.IS_NOTIFICATION));
        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(ringtones, RingtoneManager.TYPE_NOTIFICATION);
        // The default tone must be a child of the inserted collection, i.e. insert URI + "/" + id;
        // the message prints the actual URI on failure.
        assertTrue(String.valueOf(tone), tone.toString().startsWith(insert.getUri().toString() + "/"));
    }
}
