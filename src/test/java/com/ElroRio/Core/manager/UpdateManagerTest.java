/*
 * Checks the manual update check reached from the toolbar menu. With nothing newer on the stub it
 * reports that the app is current. After version 2 is published, it shows the version and the
 * notes, and accepting downloads the package into the cache directory and starts an install intent
 * through the app's file provider. A default uncaught-exception handler stores any worker-thread
 * throwable so that the after hook fails the test.
 */
package com.ElroRio.Core.manager;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import stubserver.Backend;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Toolbar "check for updates": none newer says so; the stub's newer version is shown, downloaded and installed. */
public class UpdateManagerTest extends StubTestBase {
    /** The app's CrashHandler would end the JVM on a worker thread's exception: fail the test instead. */
    static Throwable crash;
    /**
     * Installed before each test so that an exception on any thread without its own handler is
     * recorded in crash and printed.
     */
    @org.junit.Before public void trapCrashes() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); }); }
    @org.junit.After public void noCrash() { org.junit.Assert.assertNull("uncaught on a worker thread", crash); }

    /**
     * Remembers the current latest dialog and waits for a different one that is not a
     * ProgressDialog, so the progress shown during the request is skipped and the result dialog is
     * returned.
     */
    static Dialog checkFromToolbar(MainActivity app) throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        app.onMenuItemClick(new RoboMenuItem(R.id.action_check_update));
        waitFor(() -> ShadowDialog.getLatestDialog() != before && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void checksForANewerVersionThenDownloadsAndInstallsIt() throws Exception {
        MainActivity app = startApp();
        // Lets the silent check at start reach the server before the manual check begins.
        waitFor(() -> Backend.eventCount("update") > 0);
        Dialog none = checkFromToolbar(app);
        assertEquals("已是最新版本", ((TextView) none.findViewById(android.R.id.message)).getText().toString());

        byte[] apk = "new version apk".getBytes();
        Backend.setLatestVersion(2, "2.0", "修复若干问题", apk);
        AlertDialog dialog = (AlertDialog) checkFromToolbar(app);
        // The first info line begins with the version name, and the second is the notes verbatim.
        assertTrue(((TextView) dialog.findViewById(R.id.update_info_textView1)).getText().toString().startsWith("版本号：2.0"));
        assertEquals("修复若干问题", ((TextView) dialog.findViewById(R.id.update_info_textView2)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The install intent appears only after the download finishes, so the test polls for it.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("com.ElroRio.animedb.fileprovider", install.getData().getAuthority());
        // The download is expected under StoragePathResolver's cache directory as
        // update-<versionName>.apk, here update-2.0.apk, holding exactly the bytes the stub
        // served.
        File file = new File(new StoragePathResolver(app).getCacheDirPath(), "update-2.0.apk");
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }
}
