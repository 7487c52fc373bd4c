package com.ElroRio;

import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import stubserver.Backend;
import stubserver.StubServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Tests that reach the stub server through the JVM's proxy settings, as the app's own classes do. */
@RunWith(RobolectricTestRunner.class)
public abstract class StubTestBase {

    @BeforeClass
    public static void startStubServer() throws Exception {
        StubServer.start();
        Backend.reset();
    }

    /** Runs the main looper until the condition holds; replies come back on worker threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
