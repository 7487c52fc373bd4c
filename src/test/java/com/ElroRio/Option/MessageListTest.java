package com.ElroRio.Option;

import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Message center: the stub's message is fetched into SQLite, badged on the Options tab, listed, and opens its subject. */
public class MessageListTest extends StubTestBase {
    /** The app's CrashHandler would end the JVM on a worker thread's exception: fail the test instead. */
    static Throwable crash;
    /**
     * Runs before each test and replaces any handler an earlier test or app start left. An
     * exception left uncaught on a worker thread is kept, and noCrash fails the test on it.
     */
    @org.junit.Before public void trapCrashes() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); }); }
    @org.junit.After public void noCrash() { org.junit.Assert.assertNull("uncaught on a worker thread", crash); }

    /** Stores a registered user as a past login left it; the Options tab logs in with it. */
    public static int storeUser(String name) {
        return storeLogin(name, name + "@example.org", 500);
    }

    public static void openOptionsTab(MainActivity app) throws Exception {
        ((TabLayout) app.findViewById(R.id.home_tablayout)).getTabAt(3).select();
        // The badge view exists only once the fourth tab's page is built.
        waitFor(() -> app.findViewById(R.id.msg_tv_title) != null);
    }

    @Test
    public void messageIsFetchedBadgedListedAndOpensItsSubject() throws Exception {
        int uid = storeUser("neko");
        int other = Backend.addUser("tora", "tora@example.org", "x", 0);
        int subject = Backend.addSubject(uid, "求番名", "这是哪部番", "kuwo", "3282303");
        // Any source the player opens reports 4000 ms, so the subject's attachment can be prepared
        // without real media.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(4000, 0));
        // Sent from tora to neko and tied to the subject by its id, passed as a string.
        Backend.addMessage("MESSAGE", other, "tora", uid, "neko", "求番名", "是轻音少女", String.valueOf(subject));

        MainActivity app = startApp();
        openOptionsTab(app);
        TextView badge = (TextView) app.findViewById(R.id.msg_tv_title);
        // With one message the badge reads " 1", leading space included.
        waitFor(() -> badge.getText().toString().equals(" 1"));
        assertEquals("求番名", ((TextView) app.findViewById(R.id.option_messagecenter_lastmsg_title)).getText().toString());
        assertEquals("是轻音少女", ((TextView) app.findViewById(R.id.option_messagecenter_lastmsg_content)).getText().toString());

        app.findViewById(R.id.option_vbtn_messagecenter).performClick();
        Activity page = OptionPagesTest.open(app);
        // Opening the message center empties the badge.
        assertEquals("", badge.getText().toString());
        ListView list = OptionPagesTest.find(page.getWindow().getDecorView(), ListView.class);
        waitFor(() -> OptionPagesTest.rows(list).containsAll(java.util.Arrays.asList("求番名", "tora", "是轻音少女")));

        list.performItemClick(null, 1, 0);
        assertTrue(screenTexts(OptionPagesTest.open(page)).contains("这是哪部番"));
        // Opened again and closed before the link of its attachment comes back: the late reply finds the player released.
        list.performItemClick(null, 1, 0);
        // Waits until the second click has asked for the subject page again.
        waitFor(() -> org.robolectric.Shadows.shadowOf(page).peekNextStartedActivity() != null);
        // The page is created and destroyed without resuming, so it is gone before the
        // attachment's link arrives.
        org.robolectric.Robolectric.buildActivity(com.ElroRio.gui.CommonActivity.class,
                org.robolectric.Shadows.shadowOf(page).getNextStartedActivity()).create().destroy();
        // Gives the worker thread time to answer. Idling then runs the late reply on the main
        // looper, where any exception reaches the crash trap.
        Thread.sleep(1000);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
