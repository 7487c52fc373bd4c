/*
 * Logs in a user with 150 points, buys a rename card, and renames the user, checking the card
 * count, the dialogs and the header's name and balance.
 */
package com.ElroRio.user;

import android.app.Activity;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;

import static com.ElroRio.user.LoginTest.dialog;
import static com.ElroRio.user.LoginTest.fill;
import static com.ElroRio.user.LoginTest.loggedIn;
import static com.ElroRio.user.LoginTest.ok;
import static com.ElroRio.user.LoginTest.tapHeader;
import static com.ElroRio.user.LoginTest.text;

public class ChangeNameTest extends StubTestBase {

    @Test
    public void buyANameCardAndRename() throws Exception {
        final MainActivity main = loggedIn("rin", "rin@example.org", "rinpass", 150);
        Activity settings = tapHeader(main);
        settings.findViewById(R.id.user_bt_changename).performClick();
        final Activity page = next(settings);
        // The card count starts at 0.
        waitFor(() -> "0".equals(text(page, R.id.change_tv_num)));

        page.findViewById(R.id.change_bt_buy).performClick();
        // The card costs 100 points, confirmed in a dialog.
        ok(dialog("确定消耗 100 宅兑换 1 张改名卡？"));
        dialog("购买成功").dismiss();
        waitFor(() -> "1".equals(text(page, R.id.change_tv_num)));

        fill(page, R.id.change_new_name, "rin2");
        page.findViewById(R.id.change_bt_update).performClick();
        ok(dialog("昵称修改成功"));
        // The balance drops from 150 to 50 after the card purchase, and the header shows the new
        // name.
        waitFor(() -> "rin2".equals(text(main, R.id.user_name)) && "50宅".equals(text(main, R.id.user_balance)));
    }
}
