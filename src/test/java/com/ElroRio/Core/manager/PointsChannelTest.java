/*
 * Checks that a points frame pushed over the server channel shows a toast with the signed amount
 * and that only a gain changes the stored balance. A logged-in user with 50 points is stored, and
 * the test waits for the channel connection and the user name on screen before pushing frames.
 */
package com.ElroRio.Core.manager;

import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.user.UserApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;

/** Points frames (type "3") from the server's channel: a toast, and credits added to the profile. */
public class PointsChannelTest extends StubTestBase {

    @Test
    public void pointsFrameShowsToastAndCreditsOnlyGains() throws Exception {
        int uid = storeLogin("mio", "mio@example.org", 50);
        UserApi api = new UserApi(RuntimeEnvironment.getApplication());

        final MainActivity main = startApp();
        waitFor(() -> Backend.connectedMembers() == 1);
        waitFor(() -> "mio".equals(((TextView) main.findViewById(R.id.user_name)).getText().toString()));
        // Fifty short waits of 20 ms, about one second, so the credit below lands after the
        // start-up logins instead of racing them.
        for (int i = 0; i < 50; i++) { waitFor(() -> true); Thread.sleep(20); } // lets the other start-up logins finish
        Backend.givePoints(uid, 30);
        waitFor(() -> "民萌积分+30宅".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(80, api.getProfile().stats.balance);
        waitFor(() -> "80宅".equals(((TextView) main.findViewById(R.id.user_balance)).getText().toString()));

        // A loss still toasts its amount, but the balance stays at 80 (50 + 30), with nothing
        // taken off.
        Backend.givePoints(uid, -20);
        waitFor(() -> "民萌积分-20宅".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(80, api.getProfile().stats.balance);
    }
}
