package com.ElroRio.animedb;

import android.os.Environment;

import com.ElroRio.StubTestBase;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The crash handler the app installs writes a report file and uploads it to the backend. */
public class CrashReportTest extends StubTestBase {

    @Test
    public void anUncaughtExceptionLeavesACrashFileThatTheBackendHolds() throws Exception {
        // Mounted storage lets the handler write under the external cache dir.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = startApp();
        // startApp leaves the app's handler installed as the JVM default.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        // uncaughtException runs this, then sleeps 3 s and ends the process, which would end the test JVM.
        Method handle = CrashHandler.class.getDeclaredMethod("handleException", Throwable.class);
        handle.setAccessible(true);
        // Runs on this thread. The upload finishes later, hence the wait below.
        handle.invoke(CrashHandler.getInstance(), new IllegalStateException("broken on purpose"));
        File[] files = new File(main.getExternalCacheDir(), "crash").listFiles();
        // Exactly one report file under "crash".
        assertEquals(1, files.length);
        String report = new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
        assertTrue(report.contains("java.lang.IllegalStateException: broken on purpose"));
        waitFor(() -> Backend.crashReports().size() == 1);
        // The uploaded text equals the file read as UTF-8.
        assertEquals(report, Backend.crashReports().get(0));
    }
}
