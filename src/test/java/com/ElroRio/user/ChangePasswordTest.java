/*
 * Changes a logged-in user's password, first showing that an empty new password is refused, then
 * opens the login page and checks that only the new password logs in.
 */
package com.ElroRio.user;

import android.app.Activity;
import android.widget.EditText;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;

import static com.ElroRio.user.LoginTest.dialog;
import static com.ElroRio.user.LoginTest.fill;
import static com.ElroRio.user.LoginTest.loggedIn;
import static com.ElroRio.user.LoginTest.login;
import static com.ElroRio.user.LoginTest.tapHeader;
import static org.junit.Assert.assertEquals;

public class ChangePasswordTest extends StubTestBase {

    @Test
    public void changeThePasswordThenLogInWithTheNewOne() throws Exception {
        MainActivity main = loggedIn("yuki", "yuki@example.org", "oldpass", 0);
        Activity settings = tapHeader(main);
        settings.findViewById(R.id.user_password_change).performClick();
        Activity page = next(settings);
        fill(page, R.id.password, "oldpass");
        page.findViewById(R.id.email_sign_in_button).performClick(); // new password left empty
        // The expected error text comes from the string resource, not a literal.
        assertEquals(page.getString(R.string.error_invalid_new_password),
                String.valueOf(((EditText) page.findViewById(R.id.password_new)).getError()));
        fill(page, R.id.password_new, "newpass");
        fill(page, R.id.password_new_confirm, "newpass");
        page.findViewById(R.id.email_sign_in_button).performClick();
        // Dismissing the success dialog keeps the dialog helper from matching it again later.
        dialog("密码修改成功").dismiss();

        new LoginPage(main, main).show(); // as UserApi.showLoginDialog opens it
        Activity loginPage = next(main);
        // The old password is tried first and must be refused after the change.
        login(loginPage, "yuki@example.org", "oldpass");
        dialog("登录失败:密码错误").dismiss();
        login(loginPage, "yuki@example.org", "newpass");
        dialog("登录成功");
    }
}
