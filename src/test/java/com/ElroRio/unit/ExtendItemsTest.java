/*
 * Opens the extension shortcut page from the main pager's first tab and taps each of its 16 items
 * in turn. An item passes if it starts a CommonActivity whose content view has children, starts
 * any other activity, or starts music playback that was not already running. The names of items
 * that fail are collected so that one assertion reports all of them.
 */
package com.ElroRio.unit;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;
import com.ElroRio.mediaplayer.MusicPlayer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** AppCore's extension items, opened one by one from the shortcut page as a user does. */
public class ExtendItemsTest extends StubTestBase {

    @Test
    public void everyRegisteredItemOpensItsPage() throws Exception {
        // Worker-thread exceptions are printed, not handled by the default handler, so that one
        // failing item does not end the run.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // The stream address gets MediaInfo with a 60000 ms duration and no preparation delay, so
        // the music item can prepare and play under ShadowMediaPlayer.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://69.60.255.236:8000"),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        final MainActivity main = startApp();
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.extend_standard) != null);
        // Clearing the recorded intents ensures that the next one read is the shortcut page's.
        shadowOf(main).clearNextStartedActivities();
        ((AdapterView<?>) main.findViewById(R.id.extend_standard)).performItemClick(null, 0, 0);
        CommonActivity shortcuts = build(shadowOf(main).getNextStartedActivity());
        AdapterView<?> grid = shortcuts.findViewById(R.id.extend_inactive);
        assertEquals(16, grid.getCount());

        List<String> openedNothing = new ArrayList<>();
        for (int i = 0; i < grid.getCount(); i++) {
            String name = ((ExtendItem) grid.getAdapter().getItem(i)).getName();
            boolean wasPlaying = MusicPlayer.getInstance().isPlaying();
            grid.performItemClick(null, i, i);
            // Idling the main looper runs work the click posted, so any Intent or playback it
            // starts is visible below.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Intent started = shadowOf(main).getNextStartedActivity();
            if (started == null) {
                // With no Intent, the item counts as working only if playback was off before the
                // click and on after it.
                if (wasPlaying || !MusicPlayer.getInstance().isPlaying()) openedNothing.add(name);
            } else if (started.getComponent().getClassName().equals(CommonActivity.class.getName())) {
                ViewGroup content = build(started).findViewById(R.id.content);
                // An empty content container means the page opened blank.
                if (content.getChildCount() == 0) openedNothing.add(name);
            }
        }
        assertTrue("opened nothing: " + openedNothing, openedNothing.isEmpty());
    }

    private static CommonActivity build(Intent intent) {
        return Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
    }
}
