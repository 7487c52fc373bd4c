/*
 * Follows the drawer's support page to the donation goods and taps one. Without a login this only
 * shows a toast and starts no activity. After a user logs in, the same tap opens the pay page for
 * that user, and paying there reports unpaid with the balance unchanged. Uncaught worker-thread
 * exceptions are stored in a static field and checked after each test.
 */
package com.ElroRio.user;

import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Option.OptionPagesTest;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** Drawer "support us" → donate → pay: asks for a login first, then ends unpaid. */
public class DonateTest extends StubTestBase {
    /** The app's CrashHandler would end the JVM on a worker thread's exception: fail the test instead. */
    static Throwable crash;
    @org.junit.Before public void trapCrashes() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); }); }
    /**
     * A stored throwable fails the test after it has run.
     */
    @org.junit.After public void noCrash() { org.junit.Assert.assertNull("uncaught on a worker thread", crash); }

    @Test
    public void donatingNeedsALoginAndEndsUnpaid() throws Exception {
        MainActivity app = startApp();
        Activity support = OptionPagesTest.drawer(app, R.id.nav_support_us);
        support.findViewById(R.id.support_us_donate).performClick();
        // open returns the next started activity, and find returns the first RecyclerView under
        // its decor view.
        RecyclerView goods = OptionPagesTest.find(OptionPagesTest.open(support).getWindow().getDecorView(), RecyclerView.class);
        // More than one child is waited for so that position 1 exists before it is tapped.
        waitFor(() -> goods.getChildCount() > 1);
        goods.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(() -> "请先登录".equals(ShadowToast.getTextOfLatestToast()));
        // Every recorded Intent is drained; each must have no component, so no explicit activity
        // was started while logged out.
        for (android.content.Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertNull(i.getComponent());
        }

        // The user starts with 500 points, which the last assertion expects to remain.
        int uid = Backend.addUser("neko", "neko@example.org", com.ElroRio.crypto.PasswordHasher.hash("secret"), 500);
        app.onMenuItemClick(new org.robolectric.fakes.RoboMenuItem(R.id.action_login_signup));
        Activity login = OptionPagesTest.open(app);
        ((android.widget.EditText) login.findViewById(R.id.user_login_email)).setText("neko@example.org");
        ((android.widget.EditText) login.findViewById(R.id.user_login_pwd)).setText("secret");
        login.findViewById(R.id.user_login_submit).performClick();
        // The login runs asynchronously; the user database's loggedIn flag shows it has finished.
        waitFor(() -> AppCore.getInstance().getUserDb().stats.loggedIn);
        // The goods list from the first attempt is reused, so the same item is tapped once logged
        // in.
        goods.findViewHolderForAdapterPosition(1).itemView.performClick();
        Activity pay = OptionPagesTest.open(app);
        assertEquals("夏冰冬奶", ((TextView) pay.findViewById(R.id.bmob_name)).getText().toString());
        assertEquals("￥3.00元", ((TextView) pay.findViewById(R.id.bmob_price)).getText().toString());
        assertEquals("neko", ((TextView) pay.findViewById(R.id.bmob_username)).getText().toString());
        pay.findViewById(R.id.bmob_btn_wxpay).performClick();
        AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("未支付", ((TextView) result.findViewById(android.R.id.message)).getText().toString());
        // The unpaid result leaves the balance at 500.
        assertEquals(500, Backend.user(uid).balance);
    }
}
