/*
 * Drives UserApi and AppCore end to end against the stub backend. It registers a user, checks that
 * a login with the wrong password is refused with the server's message and that one with the right
 * password returns the stored name, and then sends feedback and reads the feedback list back
 * through EventReporter. Each call reports through a callback, so results are captured in
 * AtomicReference holders and polled with waitFor before asserting.
 */
package com.ElroRio.Core;

import com.ElroRio.DB.UserProfile;
import com.ElroRio.StubTestBase;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.user.UserApi;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The backend replacement answers the app's own account and feedback calls from the state it keeps. */
public class BackendTest extends StubTestBase {

    /**
     * Builds the profile the API sends, with extra carrying PasswordHasher.hash of the plain
     * password, so a login with another password does not match the registered one.
     */
    static UserProfile user(String name, String email, String password) {
        UserProfile p = new UserProfile();
        p.name = name;
        p.email = email;
        p.extra = PasswordHasher.hash(password);
        return p;
    }

    /**
     * Starts a login and returns a holder that ends up with the UserProfile on success or the
     * error message String on failure; it stays null until the callback runs, which is why callers
     * wait on it.
     */
    static AtomicReference<Object> login(UserApi api, UserProfile p) {
        final AtomicReference<Object> result = new AtomicReference<>();
        api.login(p, new UserApi.LoginCallback() {
            @Override public void onSuccess(UserProfile profile) { result.set(profile); }
            @Override public void onError(String msg) { result.set(msg); }
        });
        return result;
    }

    @Test
    public void registersLogsInAndKeepsFeedback() throws Exception {
        UserApi api = new UserApi(RuntimeEnvironment.getApplication());
        final AtomicReference<UserApi.ApiResponse> registered = new AtomicReference<>();
        api.register(user("mio", "mio@example.org", "right"), registered::set);
        waitFor(() -> registered.get() != null);
        assertTrue(registered.get().isSuccess());

        // The name is left empty here, yet the accepted login below still returns "mio", so the
        // name comes from the registered account.
        final AtomicReference<Object> refused = login(api, user("", "mio@example.org", "wrong"));
        waitFor(() -> refused.get() != null);
        assertEquals("密码错误", refused.get());

        final AtomicReference<Object> accepted = login(api, user("", "mio@example.org", "right"));
        waitFor(() -> accepted.get() != null);
        assertEquals("mio", ((UserProfile) accepted.get()).name);

        final AtomicReference<Boolean> sent = new AtomicReference<>();
        AppCore.getInstance().sendFeedback("图片打不开", "点开就闪退", () -> sent.set(true));
        waitFor(() -> sent.get() != null);
        // Asks for the feedback list with the current AppCore user id; the raw reply must carry
        // both the title just sent and the poster's name.
        final AtomicReference<ApiResponse> list = new AtomicReference<>();
        new EventReporter(AppCore.ServerUrls.buildUrl("User/Feedback.php"), AppCore.getInstance().getUserId(), "feedbacklist")
                .send(list::set);
        waitFor(() -> list.get() != null);
        assertTrue(list.get().getRaw().contains("图片打不开"));
        assertTrue(list.get().getRaw().contains("mio"));
    }
}
