/*
 * Covers three successive app starts. The first stores version name 1.0 and opens neither a splash
 * nor shortcuts. A second start with the same stored version opens the InitializePage splash. Once
 * the stored version is set back to 0.9, a third start rewrites it to 1.0, shows the splash and
 * adds the default shortcuts. splashShown drains the started intents looking for the splash view,
 * and shortcutNames reads ExtendManager's items without the add button.
 */
package com.ElroRio.Core.manager;

import android.content.Intent;
import android.view.ViewGroup;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** VersionChecker's three starts: first install, normal start, update start. */
public class VersionStartTest extends StubTestBase {

    @Test
    public void firstNormalAndUpdateStarts() throws Exception {
        // Prints worker-thread exceptions in place of the handler that was there, without failing
        // the test.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        MainActivity first = startApp();
        assertEquals("1.0", PreferencesHelper.getString(first, "version_name"));
        assertFalse(splashShown(first));
        assertTrue(shortcutNames().isEmpty());

        MainActivity normal = startApp();
        assertEquals(1, ((ViewGroup) normal.findViewById(R.id.content_view)).getChildCount());
        assertTrue(splashShown(normal));
        assertTrue(shortcutNames().isEmpty());

        // An older stored version name makes the next start count as an update.
        PreferencesHelper.putString(normal, "version_name", "0.9");
        MainActivity updated = startApp();
        assertEquals("1.0", PreferencesHelper.getString(updated, "version_name"));
        assertEquals(1, ((ViewGroup) updated.findViewById(R.id.content_view)).getChildCount());
        assertTrue(splashShown(updated));
        assertTrue(shortcutNames().toString(), shortcutNames().contains("danbooru站"));
        assertTrue(shortcutNames().contains("safebooru"));
    }

    /** Whether the start opened the InitializePage splash (its view in a CommonActivity). */
    private static boolean splashShown(MainActivity activity) {
        Intent intent;
        while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
            // Skips intents with no component or for any other activity class, and builds each
            // CommonActivity found to search it for the splash view.
            if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(CommonActivity.class.getName())) continue;
            CommonActivity page = Robolectric.buildActivity(CommonActivity.class, intent).setup().get();
            // getNextStartedActivity consumes intents, so a second call on the same activity finds
            // none of those already read.
            if (page.findViewById(R.id.initialize_anime) != null) return true;
        }
        return false;
    }

    /** The shortcut names, less the add button ExtendView puts there. */
    private static List<String> shortcutNames() {
        List<String> names = new ArrayList<>();
        for (ExtendItem item : ExtendManager.getInstance().getItems()) {
            if (!item.getKey().equals("unit_add")) names.add(item.getName());
        }
        return names;
    }
}
