/*
 * Walks Back through its stages on one MainActivity. A search query is cleared first, and an open
 * drawer is closed next. After that, the first Back only shows a toast and the second tries to end
 * the process. While the radio player runs, Back brings up a dialog instead. A SecurityManager
 * intercepts the exit call, so the call can be counted and stopped without ending the test JVM.
 */
package com.ElroRio.animedb;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import com.ElroRio.StubTestBase;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back: clears the search, then closes the drawer, then asks for a second press (or, while music plays, asks). */
public class BackPressTest extends StubTestBase {

    @Test
    public void backClearsSearchClosesDrawerAndExits() throws Exception {
        MainActivity main = startApp();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("miku", false);
        main.onBackPressed();
        assertEquals("", search.getQuery().toString());

        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // Ten steps of 100 ms give the close animation a second of main-looper time.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            drawer.computeScroll(); // the settle animation advances as the drawer is drawn
        }
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(main.isFinishing());

        final AtomicInteger exits = new AtomicInteger();
        // Grants every permission check except exit, so only System.exit is intercepted: each
        // attempt is counted and turned into a SecurityException.
        SecurityManager noExit = new SecurityManager() {
            @Override public void checkPermission(java.security.Permission perm) { }
            @Override public void checkPermission(java.security.Permission perm, Object context) { }
            @Override public void checkExit(int status) {
                exits.incrementAndGet();
                throw new SecurityException("exit " + status);
            }
        };
        // This first press, made before the manager is installed, only arms the second-press
        // prompt; the second press, under noExit, is expected to call exit exactly once.
        main.onBackPressed();
        System.setSecurityManager(noExit);
        try {
            main.onBackPressed();
        } finally {
            // Removed in finally so later code runs without the manager even if the press throws.
            System.setSecurityManager(null);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("再按一次返回键【退出】", ShadowToast.getTextOfLatestToast());
        assertEquals(1, exits.get());

        // The radio started from its extension item: Back asks whether to close the player.
        String radio = "http://69.60.255.236:8000";
        // Gives the stream URL a 60000 ms length and no preparation delay, so the shadow player
        // can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(radio), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Opens the extension item keyed animenfo, which starts the radio that the Back dialog
        // asks about.
        for (ExtendItem item : ExtendManager.getInstance().getStandardUnits()) {
            if (item.getKey().equals("animenfo")) item.open();
        }
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("是否关闭播放器？"));
        // The negative button is expected to close the player and finish the activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }
}
