/*
 * Drives the settings page from the main screen's menu, changes the start view through its list
 * dialog and picks the first theme, then starts the app a second time to check that both choices
 * took hold. A before/after pair installs a default uncaught-exception handler that stores the
 * throwable in a shared static field, and after each test asserts that field is still null, so an
 * error on a worker thread fails the test.
 */
package com.ElroRio.Option;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

public class SettingsPageTest extends StubTestBase {
    /** The app's CrashHandler would end the JVM on a worker thread's exception: fail the test instead. */
    static Throwable crash;
    /**
     * Prints the exception and keeps it, so noCrash can report it once the test body has returned.
     */
    @org.junit.Before public void trapCrashes() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); }); }
    @org.junit.After public void noCrash() { org.junit.Assert.assertNull("uncaught on a worker thread", crash); }

    @Test
    public void themeColourAndStartViewTakeEffectOnTheNextStart() throws Exception {
        MainActivity app = startApp();
        app.onMenuItemClick(new RoboMenuItem(R.id.action_settings));
        Activity settings = OptionPagesTest.open(app);
        TextView startView = (TextView) settings.findViewById(R.id.settings_startview);
        assertEquals("启动界面：支配者(默认)", startView.getText().toString());
        startView.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("启动界面：关闭", startView.getText().toString());

        settings.findViewById(R.id.settings_theme).performClick();
        // The theme tap starts another page whose rows may not be laid out yet, so the test waits
        // until the RecyclerView has children before tapping row 0.
        RecyclerView themes = OptionPagesTest.find(OptionPagesTest.open(settings).getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> themes.getChildCount() > 0);
        themes.findViewHolderForAdapterPosition(0).itemView.performClick();

        // A second MainActivity stands for the next start: its toolbar must carry the chosen
        // theme's colour.
        MainActivity next = startApp();
        assertEquals(Color.parseColor("#e51c23"), ((ColorDrawable) next.findViewById(R.id.toolbar).getBackground()).getColor());
        // Drains every activity the new start launched; with the start view turned off, none of
        // them may be CommonActivity.
        for (Intent i; (i = shadowOf(next).getNextStartedActivity()) != null; ) {
            assertNotEquals(new ComponentName(next, CommonActivity.class), i.getComponent());
        }
    }
}
