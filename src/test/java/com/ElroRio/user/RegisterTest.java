/*
 * Signs up a new user from the login page and checks that the backend stored the name and the
 * hashed password.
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
import static org.junit.Assert.assertEquals;

public class RegisterTest extends StubTestBase {

    @Test
    public void signUpFromTheLoginPage() throws Exception {
        Activity login = tapLogin(startApp());
        withText(login.getWindow().getDecorView(), "注册").performClick();
        Activity page = next(login);
        fill(page, R.id.user_signup_username, "sora");
        fill(page, R.id.user_signup_email, "sora@example.org");
        fill(page, R.id.user_signup_password, "blue42");
        fill(page, R.id.user_signup_password_confirm, "blue42");
        page.findViewById(R.id.user_signup_submit).performClick();

        dialog("注册成功,重新登录即可");
        assertEquals("sora", Backend.userByEmail("sora@example.org").name);
        // The backend must hold PasswordHasher.hash of the typed password.
        assertEquals(PasswordHasher.hash("blue42"), Backend.userByEmail("sora@example.org").password);
    }
}
