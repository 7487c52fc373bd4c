/*
 * Checks the first screen after start, with a stored signed-in user and one notice on the stub
 * server: the home tabs, the notice text, and the user's name and balance. The notice and the user
 * are added before startApp so the app's first requests find them.
 */
package com.ElroRio.animedb;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.ElroRio.StubTestBase;

import org.junit.Test;

import java.util.List;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends StubTestBase {

    @Test
    public void startShowsTheHomeScreenAndTheStoredUser() throws Exception {
        Backend.addNotice(1, "今晚更新新番", "");
        int uid = storeLogin("neko", "neko@example.org", 50);

        final MainActivity activity = startApp();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.home_tablayout);
        // Four tabs, with the second one, index 1, selected on start.
        assertEquals(4, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        waitFor(() -> screenTexts(activity).contains("今晚更新新番"));
        List<String> texts = screenTexts(activity);
        for (int i = 0; i < 4; i++) assertTrue(texts.contains(tabs.getTabAt(i).getText().toString()));
        // The name comes from a later reply, so it is awaited before the balance set by storeLogin
        // is read.
        waitFor(() -> "neko".equals(((TextView) activity.findViewById(R.id.user_name)).getText().toString()));
        assertEquals("50宅", ((TextView) activity.findViewById(R.id.user_balance)).getText().toString());
    }
}
