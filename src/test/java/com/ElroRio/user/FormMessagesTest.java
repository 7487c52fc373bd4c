/*
 * Checks the messages the login, password-reset and sign-up pages give for empty or malformed
 * fields. The helpers submit a page and wait for a message dialog, read a field's inline error, or
 * fill the whole sign-up form with a fixed email. The sub-pages are reached from the login page's
 * title-bar text buttons.
 */
package com.ElroRio.user;

import android.app.Activity;
import android.widget.EditText;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.R;

import org.junit.Test;

import static com.ElroRio.user.LoginTest.dialog;
import static com.ElroRio.user.LoginTest.fill;
import static com.ElroRio.user.LoginTest.login;
import static com.ElroRio.user.LoginTest.tapLogin;
import static com.ElroRio.user.LoginTest.withText;
import static org.junit.Assert.assertEquals;

public class FormMessagesTest extends StubTestBase {

    /**
     * The dialog is dismissed so that a later wait cannot match it again.
     */
    static void submit(Activity page, int button, String message) throws Exception {
        page.findViewById(button).performClick();
        dialog(message).dismiss();
    }

    static String error(Activity page, int field) {
        // String.valueOf turns a missing error into the text "null", so an absent error fails the
        // comparison instead of throwing.
        return String.valueOf(((EditText) page.findViewById(field)).getError());
    }

    static void signUp(Activity page, String name, String password, String confirm, String message) throws Exception {
        fill(page, R.id.user_signup_username, name);
        fill(page, R.id.user_signup_email, "a@example.org");
        fill(page, R.id.user_signup_password, password);
        fill(page, R.id.user_signup_password_confirm, confirm);
        submit(page, R.id.user_signup_submit, message);
    }

    @Test
    public void emptyOrMalformedFieldsGetThePagesMessages() throws Exception {
        Activity loginPage = tapLogin(startApp());
        // The email is malformed.
        login(loginPage, "not-an-email", "abcd");
        dialog("无效的邮箱格式").dismiss();
        // A 3-character password is refused as too short and a 17-character one as too long.
        login(loginPage, "a@example.org", "abc");
        dialog("密码长度小于4位").dismiss();
        login(loginPage, "a@example.org", "abcdefghijklmnopq");
        dialog("密码长度大于16位").dismiss();

        // withText searches the view tree for the text button.
        withText(loginPage.getWindow().getDecorView(), "忘记密码").performClick();
        Activity reset = next(loginPage);
        reset.findViewById(R.id.password_reset_submit).performClick();
        assertEquals("邮件不能为空", error(reset, R.id.password_reset_email));

        withText(loginPage.getWindow().getDecorView(), "注册").performClick();
        Activity register = next(loginPage);
        signUp(register, "", "abcd", "abcd", "用户名不能为空");
        // The confirmation differs from the password by one character.
        signUp(register, "ann", "abcd", "abce", "两次密码不一致");
    }
}
