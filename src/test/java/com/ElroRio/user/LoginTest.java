package com.ElroRio.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.crypto.PasswordHasher;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;

public class LoginTest extends StubTestBase {

    /** Taps the toolbar's login item and returns the page it opens. */
    static Activity tapLogin(MainActivity main) throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        main.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_login_signup));
        return next(main);
    }

    static void fill(Activity page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Waits for a dialog showing the message and returns it. */
    static Dialog dialog(final String message) throws Exception {
        // Each poll rechecks every step: there may be no dialog yet, the latest one may still be
        // an earlier dialog, or it may have no message view.
        waitFor(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            TextView tv = d == null ? null : (TextView) d.findViewById(android.R.id.message);
            // The whole text must match exactly, so added spaces or punctuation in the message
            // make the wait run on.
            return d != null && d.isShowing() && tv != null && message.equals(tv.getText().toString());
        });
        // This reads the latest dialog again after the wait. If another dialog opened in between,
        // that one is returned instead.
        return ShadowDialog.getLatestDialog();
    }

    /** Fills the login page and taps submit. */
    static void login(Activity page, String email, String password) {
        fill(page, R.id.user_login_email, email);
        fill(page, R.id.user_login_pwd, password);
        page.findViewById(R.id.user_login_submit).performClick();
    }

    static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Taps OK on a dialog the app's UiUtil showed. */
    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
    }

    /** The title-bar text button (or any view) showing this text. */
    static View withText(View view, String text) {
        // The search is depth first and includes the root itself. It returns the first match in
        // child order, or null when nothing shows exactly this text.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        // The loop condition doubles as the type check, so a view that is not a group runs no
        // iterations.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** A registered user logs in from the app's start; returns the main screen once the header shows the name. */
    static MainActivity loggedIn(final String name, String email, String password, int points) throws Exception {
        // The stored hash must equal what the login page sends, or the password comparison fails.
        Backend.addUser(name, email, PasswordHasher.hash(password), points);
        final MainActivity main = startApp();
        login(tapLogin(main), email, password);
        ok(dialog("登录成功"));
        // The header may fill in after the dialog, so the test waits for the name instead of
        // reading it once.
        waitFor(() -> name.equals(text(main, R.id.user_name)));
        return main;
    }

    /** Taps the drawer header (the account settings once logged in). */
    static Activity tapHeader(MainActivity main) throws Exception {
        main.findViewById(R.id.nav_header).performClick();
        return next(main);
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneShowsNameAndPoints() throws Exception {
        // The user is seeded with 120 points. The balance view shows that number followed by the
        // suffix asserted at the end.
        Backend.addUser("mika", "mika@example.org", PasswordHasher.hash("right1"), 120);
        final MainActivity main = startApp();
        Activity page = tapLogin(main);

        login(page, "mika@example.org", "wrong1");
        dialog("登录失败:密码错误").dismiss();

        login(page, "mika@example.org", "right1");
        ok(dialog("登录成功"));
        waitFor(() -> "mika".equals(text(main, R.id.user_name)));
        assertEquals("120宅", text(main, R.id.user_balance));
    }
}
