/*
 * Logs a user in and checks the messages the change-password and change-name pages give for bad
 * input: a wrong current password, a new password that is too short, and a confirmation that does
 * not match. All three of these errors appear after a single submit. The rename page refuses an
 * empty name, then the user's current name.
 */
package com.ElroRio.user;

import android.app.Activity;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.R;

import org.junit.Test;

import static com.ElroRio.user.FormMessagesTest.error;
import static com.ElroRio.user.FormMessagesTest.submit;
import static com.ElroRio.user.LoginTest.fill;
import static com.ElroRio.user.LoginTest.loggedIn;
import static com.ElroRio.user.LoginTest.tapHeader;
import static org.junit.Assert.assertEquals;

public class AccountFormsTest extends StubTestBase {

    @Test
    public void accountPagesRefuseBadInput() throws Exception {
        Activity settings = tapHeader(loggedIn("nao", "nao@example.org", "naopass", 0));
        settings.findViewById(R.id.user_password_change).performClick();
        Activity password = next(settings);
        // All three fields are wrong at once, so each field must carry its own error after the one
        // tap.
        fill(password, R.id.password, "wrongpass");
        fill(password, R.id.password_new, "abc");
        fill(password, R.id.password_new_confirm, "abd");
        password.findViewById(R.id.email_sign_in_button).performClick();
        assertEquals("当前密码错误", error(password, R.id.password));
        assertEquals("新密码太短", error(password, R.id.password_new));
        assertEquals("两次输入的新密码不一致", error(password, R.id.password_new_confirm));

        settings.findViewById(R.id.user_bt_changename).performClick();
        Activity name = next(settings);
        submit(name, R.id.change_bt_update, "新昵称不能为空！");
        fill(name, R.id.change_new_name, "nao");
        // "nao" is the name the user logged in with.
        submit(name, R.id.change_bt_update, "新昵称和旧昵称相同！");
    }
}
