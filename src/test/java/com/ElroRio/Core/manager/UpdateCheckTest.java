/*
 * Exercises the update check run at each app start against the stub backend. With no newer version
 * no dialog appears. After the stub publishes version 2, the next start shows a dialog carrying
 * its notes, and pressing the neutral button closes it. A third start shows no new dialog and
 * leaves the update event count at 2.
 */
package com.ElroRio.Core.manager;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.ElroRio.StubTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The silent update check at start: a dialog only for a newer version, none while "忽略" holds. */
public class UpdateCheckTest extends StubTestBase {

    @Test
    public void updateDialogOnlyForNewerVersionAndNotAfterIgnore() throws Exception {
        startApp();
        waitFor(() -> Backend.eventCount("update") == 1);
        settle();
        // Nothing newer than the installed version exists yet, so once replies have settled no
        // dialog may be shown.
        assertNull(ShadowDialog.getLatestDialog());

        Backend.setLatestVersion(2, "2.0", "新的排行榜", new byte[]{1, 2, 3});
        startApp();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).toString(),
                texts(dialog.getWindow().getDecorView()).contains("新的排行榜"));
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Runs the queued main-thread work so the dismissal takes effect before isShowing is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        startApp();
        settle();
        assertEquals(2, Backend.eventCount("update"));
        // The latest dialog is still the one dismissed above, so the third start opened none.
        assertEquals(dialog, ShadowDialog.getLatestDialog());
    }

    /** Lets replies that would come back arrive. */
    private static void settle() throws Exception {
        // Fifty rounds of idling the main looper with 20 ms sleeps, about a second in all, so
        // callbacks posted by worker threads get run.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
