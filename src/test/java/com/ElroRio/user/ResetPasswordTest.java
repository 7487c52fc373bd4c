/*
 * Requests a password reset for a registered user from the login page and checks the confirmation
 * dialog and the first mail the stub backend recorded.
 */
package com.ElroRio.user;

import android.app.Activity;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.R;
import com.ElroRio.crypto.PasswordHasher;

import org.junit.Test;

import stubserver.Backend;

import static com.ElroRio.user.LoginTest.dialog;
import static com.ElroRio.user.LoginTest.fill;
import static com.ElroRio.user.LoginTest.tapLogin;
import static com.ElroRio.user.LoginTest.withText;
import static org.junit.Assert.assertTrue;

public class ResetPasswordTest extends StubTestBase {

    @Test
    public void requestAResetFromTheLoginPage() throws Exception {
        Backend.addUser("kai", "kai@example.org", PasswordHasher.hash("forgot"), 0);
        Activity login = tapLogin(startApp());
        withText(login.getWindow().getDecorView(), "忘记密码").performClick();
        Activity page = next(login);
        fill(page, R.id.password_reset_email, "kai@example.org");
        page.findViewById(R.id.password_reset_submit).performClick();

        dialog("重置邮件已发送到 kai@example.org");
        // The recorded mail begins with a "to:" line holding the user's address.
        assertTrue(Backend.mails().get(0).startsWith("to:kai@example.org"));
    }
}
