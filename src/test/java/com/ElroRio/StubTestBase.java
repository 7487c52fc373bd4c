package com.ElroRio;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.unit.ExtendManager;
import com.ElroRio.user.UserApi;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import stubserver.Backend;
import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tests that reach the stub server through the JVM's proxy settings, as the app's own classes do. TLS runs on the
 * JDK's provider: the stub server's TLS cannot start while Robolectric's Conscrypt provider is installed.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class StubTestBase {

    @BeforeClass
    public static void startStubServer() throws Exception {
        // Runs once per test class, so tests in one class share the backend's users, messages and
        // feedback.
        StubServer.start();
        Backend.reset();
    }

    /** Runs the main looper until the condition holds; replies come back on worker threads. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1500 tries with 20 ms sleeps: about 30 s, plus idling time, before failing.
        for (int i = 0; i < 1500; i++) {
            // Idles first, so callbacks that worker replies posted run before the check.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** A user the backend holds (password "secret"), stored as the app's signed-in user, as after a login. */
    public static int storeLogin(String name, String email, int balance) {
        // The same hash goes to the backend and into profile.extra, so the stored login matches
        // what the backend holds.
        String hash = PasswordHasher.hash("secret");
        int uid = Backend.addUser(name, email, hash, balance);
        UserApi api = new UserApi(RuntimeEnvironment.getApplication());
        UserProfile profile = api.getProfile();
        profile.uid = String.valueOf(uid);
        profile.email = email;
        profile.extra = hash;
        // Saved before any MainActivity starts, so the next startApp finds a signed-in user.
        api.save();
        return uid;
    }

    /**
     * Starts the app as a new process would: a fresh extension registry and storage paths (ExtendManager and
     * StoragePathResolver's paths live as long as the process), and errors on the stub server's threads only
     * printed, so they never reach the app's crash handler.
     */
    public static MainActivity startFreshApp() throws Exception {
        // Replaces any handler a test installed in its @Before.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        java.lang.reflect.Field instance = ExtendManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Static fields set to null, as in a process that never set them.
        instance.set(null, null);
        for (String path : new String[]{"basePath", "filesDirPath", "cacheDirPath", "savedBasePath"}) {
            // the paths an earlier test kept lie in that test's own folder
            java.lang.reflect.Field f = com.ElroRio.Core.manager.StoragePathResolver.class.getDeclaredField(path);
            f.setAccessible(true);
            f.set(null, null);
        }
        return startApp();
    }

    /** Runs the step with the network down: the proxy's port refuses connections. */
    public static void offline(java.util.concurrent.Callable<?> step) throws Exception {
        String http = System.getProperty("http.proxyPort"), https = System.getProperty("https.proxyPort");
        // Port 1 refuses connections, so each request fails at once instead of timing out.
        System.setProperty("http.proxyPort", "1");
        System.setProperty("https.proxyPort", "1");
        // The finally block restores both ports even when the step throws.
        try { step.call(); } finally { System.setProperty("http.proxyPort", http); System.setProperty("https.proxyPort", https); }
    }

    /** Taps QQ in the open share sheet, with QQ installed, and returns the stream that from sent it. */
    public static android.net.Uri shareToQq(Activity from) throws Exception {
        android.content.ComponentName qq = new android.content.ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Registers the target activity and an image-send filter, so resolving the share intent
        // finds it.
        shadowOf(from.getPackageManager()).addActivityIfNotPresent(qq);
        shadowOf(from.getPackageManager()).addIntentFilterForActivity(qq, filter);
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(com.obvatec.share.ShareResourceIds.ShareViewIds.imageButton3).performClick();
        // Takes the intent the tap started off the queue and returns its EXTRA_STREAM.
        return shadowOf(from).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
    }

    /** Builds the activity that from started last, which must be of this type. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Fails and names both classes when a different activity was started.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Starts the activity the given one asked for. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Class<Activity> cls = (Class<Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts MainActivity as the launcher does and grants the permissions it asks for, as a user would. */
    public static MainActivity startApp() throws Exception {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup must have requested permissions. The request is answered below as if every one
        // were granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granted on the application as well, so later permission checks agree with the result
        // passed to the activity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        int[] granted = new int[request.requestedPermissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        // The request can also appear as a started intent with ACTION_REQUEST_PERMISSIONS.
        // Removing it keeps open() and next() from taking it for the app's next screen.
        if (shadowOf(activity).peekNextStartedActivity() != null && PackageManager.ACTION_REQUEST_PERMISSIONS
                .equals(shadowOf(activity).peekNextStartedActivity().getAction())) {
            shadowOf(activity).getNextStartedActivity(); // the permission dialog, answered above
        }
        // The content view fills asynchronously, so the method returns only once it has a child.
        waitFor(() -> ((ViewGroup) activity.findViewById(R.id.content_view)).getChildCount() > 0);
        return activity;
    }

    /** The texts of the shown TextViews under view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        // An invisible or gone view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return out;
        // Empty TextViews add nothing, so blank labels do not shift the positions that callers
        // count on.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out;
    }

    public static List<String> screenTexts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }
}
