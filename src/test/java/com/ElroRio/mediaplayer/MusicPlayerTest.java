/*
 * Tests the music player and the radio on the extensions tab against the Backend and Pcs stubs,
 * with ShadowMediaPlayer standing in for playback. start prepares each run. It gives every media
 * source a duration, keeps the first MediaPlayer created in the static player, adds one stored
 * user per process and saves that user's profile before startFreshApp. onlineList opens the
 * player, switches to the cloud list and waits for a given row count. row and indexOf read rows
 * straight from the adapter, so a row need not be on screen. Because player and uid are static,
 * later tests in the process reuse the same player and user.
 */
package com.ElroRio.mediaplayer;

import android.media.MediaPlayer;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.user.UserApi;
import com.baidu.api.PCS;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import stubserver.Backend;
import stubserver.Pcs;

import static com.ElroRio.extend.BangumiTest.openItem;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The music player and the radio from the extensions tab; the media player is Robolectric's shadow. */
public class MusicPlayerTest extends StubTestBase {
    /**
     * Cloud path of the track under test: it is URL-encoded into the expected stream address and
     * must come back as the path extra of the recommendation intent.
     */
    private static final String TRACK = "/apps/AnimeMusic/music/secret base.mp3";
    /** The one MediaPlayer the app's MusicPlayer makes for the whole process. */
    private static MediaPlayer player;
    /**
     * Static so Backend gets the user only once per process; 0 means not yet added.
     */
    private static int uid;

    /** Starts the app with a stored user (so the channel connects) and playable media. */
    private MainActivity start() throws Exception {
        // MediaInfo(60000, 0) gives every source a 60000 ms duration and no preparation delay, so
        // prepare completes at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The listener keeps whichever player arrives first and ignores any later one, and it is
        // registered only while player is still null.
        if (player == null) ShadowMediaPlayer.setCreateListener((p, shadow) -> player = player == null ? p : player);
        // The profile stores the same hash Backend has for the user in its extra field.
        String hash = PasswordHasher.hash("pw");
        if (uid == 0) uid = Backend.addUser("listener", "listener@example.org", hash, 0);
        UserApi api = new UserApi(org.robolectric.RuntimeEnvironment.getApplication());
        UserProfile profile = api.getProfile();
        profile.uid = String.valueOf(uid);
        profile.email = "listener@example.org";
        profile.extra = hash;
        // Saved before startFreshApp so the new app instance starts as this user and can connect
        // the channel.
        api.save();
        return startFreshApp();
    }

    /** Opens the player from the extensions tab and lists the cloud tracks. */
    private MusicMainActivity onlineList(MainActivity main, final int count) throws Exception {
        openItem(main, "音乐播放器");
        MusicMainActivity music = next(main, MusicMainActivity.class);
        final ListView list = music.findViewById(R.id.musicplayer_musiclist);
        music.findViewById(R.id.music_online).performClick();
        waitFor(() -> list.getCount() == count);
        return music;
    }

    /** The row the list shows for position i. */
    private static View row(ListView list, int i) {
        // getView with a null convertView builds a fresh row whatever the ListView has laid out,
        // so any position can be read.
        return list.getAdapter().getView(i, null, list);
    }

    /**
     * Linear search on the music_name text; -1 when no row matches.
     */
    private static int indexOf(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((TextView) row(list, i).findViewById(R.id.music_name)).getText().toString().equals(name)) return i;
        }
        return -1;
    }

    @Test
    public void cloudTracksAreListedAndOnePlaysThroughTheLocalProxy() throws Exception {
        // The cloud root is expected to list four entries.
        MusicMainActivity music = onlineList(start(), 4);
        ListView list = music.findViewById(R.id.musicplayer_musiclist);
        int row = indexOf(list, "secret base.mp3");
        // performItemClick takes row as both the position and the id.
        list.performItemClick(null, row, row);
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        // Playback is expected through a local proxy on port 8080 whose url parameter is the
        // encoded download address, built from the current access token and the encoded track
        // path.
        String source = "https://pcs.baidu.com/rest/2.0/pcs/stream?method=download&access_token="
                + PCS.AcceccToken() + "&path=" + URLEncoder.encode(TRACK, "utf-8");
        String local = "http://127.0.0.1:8080/?url=" + URLEncoder.encode(source, "utf-8");
        assertEquals(DataSource.toDataSource(local), shadowOf(player).getDataSource());
        // Reading the proxy address must return exactly the bytes the Pcs stub holds for the
        // track.
        try (InputStream in = new URL(local).openStream()) {
            assertArrayEquals(Pcs.get(TRACK), in.readAllBytes());
        }
        assertEquals("secret base.mp3", ((TextView) music.findViewById(R.id.tvMusicName)).getText().toString());
    }

    @Test
    public void aRecommendedTrackIsShownInTheTickerAndOpensThePlayerOnIt() throws Exception {
        final MainActivity main = start();
        // The recommendation only reaches the ticker once the channel has a connected member, so
        // the test waits for it first.
        waitFor(() -> Backend.connectedMembers() > 0);
        MusicMainActivity music = onlineList(main, 4);
        ListView list = music.findViewById(R.id.musicplayer_musiclist);
        // The row's operation button opens a list dialog, and its item 2 sends the recommendation
        // that later shows in the main screen's ticker.
        row(list, indexOf(list, "secret base.mp3")).findViewById(R.id.music_btn_op).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        waitFor(() -> screenTexts(main).contains("secret base.mp3"));
        // Every touchable TextView showing the track name is clicked.
        for (View v : main.getWindow().getDecorView().getTouchables()) {
            if (v instanceof TextView && ((TextView) v).getText().toString().equals("secret base.mp3")) v.performClick();
        }
        android.content.Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TRACK, intent.getStringExtra("path"));
        // The recommended track plays once; a later switch to the online list leaves the paused player alone.
        MusicMainActivity opened = org.robolectric.Robolectric.buildActivity(MusicMainActivity.class, intent).setup().get();
        waitFor(() -> shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        opened.findViewById(R.id.btnMusicPlayStop).performClick();
        opened.findViewById(R.id.music_online).performClick();
        // The looper is idled, background work gets 500 ms, and the looper is idled again so a
        // late callback has run before the state is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
    }

    @Test
    public void aFolderOpensWithItsParentEntryAndGoesBack() throws Exception {
        MusicMainActivity music = onlineList(start(), 4);
        final ListView list = music.findViewById(R.id.musicplayer_musiclist);
        int row = indexOf(list, "ed");
        list.performItemClick(null, row, row);
        // Until the folder's listing comes back the list shows no rows of the folder it left.
        assertEquals(0, list.getCount());
        waitFor(() -> list.getCount() == 2);
        // The folder lists two rows with the track at index 1, leaving index 0 for the parent
        // entry.
        assertEquals(1, indexOf(list, "Don't say lazy.mp3"));
        list.performItemClick(null, indexOf(list, "上一级"), 0);
        // Choosing the parent entry brings back the four root entries.
        waitFor(() -> list.getCount() == 4);
    }

    @Test
    public void theRadioItemStartsAndStopsTheStream() throws Exception {
        MainActivity main = start();
        // Count of radio events before the test, so exactly one new event is expected.
        int logged = Backend.eventCount("radio");
        openItem(main, "AnimeNfo电台");
        waitFor(() -> player != null && shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        assertEquals(DataSource.toDataSource("http://69.60.255.236:8000"), shadowOf(player).getDataSource());
        waitFor(() -> Backend.eventCount("radio") == logged + 1);
        // Opening the item a second time pauses the player and logs no further radio event.
        openItem(main, "AnimeNfo电台");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(player).getState());
        assertEquals(logged + 1, Backend.eventCount("radio"));
    }
}
