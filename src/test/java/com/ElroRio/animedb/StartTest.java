package com.ElroRio.animedb;

import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.user.UserApi;
import com.ElroRio.DB.UserProfile;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest extends StubTestBase {

    @Test
    public void startShowsTheHomeScreenAndTheStoredUser() throws Exception {
        Backend.addNotice(1, "今晚更新新番", "");
        String hash = PasswordHasher.hash("secret");
        int uid = Backend.addUser("neko", "neko@example.org", hash, 50);
        UserApi api = new UserApi(RuntimeEnvironment.getApplication());
        UserProfile profile = api.getProfile();
        profile.uid = String.valueOf(uid);
        profile.email = "neko@example.org";
        profile.extra = hash;
        api.save();

        final MainActivity activity = startApp();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.home_tablayout);
        assertEquals(4, tabs.getTabCount());
        assertEquals(1, tabs.getSelectedTabPosition());
        waitFor(() -> screenTexts(activity).contains("今晚更新新番"));
        List<String> texts = screenTexts(activity);
        for (int i = 0; i < 4; i++) assertTrue(texts.contains(tabs.getTabAt(i).getText().toString()));
        waitFor(() -> "neko".equals(((TextView) activity.findViewById(R.id.user_name)).getText().toString()));
        assertEquals("50宅", ((TextView) activity.findViewById(R.id.user_balance)).getText().toString());
    }
}
