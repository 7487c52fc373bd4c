/*
 * Shared helpers for the option-page tests, plus two tests of their own. open waits for the next
 * intent with a component, builds that activity class by name and runs it through setup; drawer
 * selects a navigation item and opens what it starts; find searches a view tree depth-first; rows
 * renders every adapter row and collects its texts. The tests check that the about, help and QR
 * code pages show their texts and that the situation list shows the update event with the server's
 * count.
 */
package com.ElroRio.Option;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.List;

import stubserver.Backend;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The drawer's about and help, the Options tab's QR code and the toolbar's situation list. */
public class OptionPagesTest extends StubTestBase {
    /** The app's CrashHandler would end the JVM on a worker thread's exception: fail the test instead. */
    static Throwable crash;
    /**
     * Installed before each test so that an exception on any thread without its own handler is
     * recorded in crash and printed.
     */
    @org.junit.Before public void trapCrashes() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); }); }
    @org.junit.After public void noCrash() { org.junit.Assert.assertNull("uncaught on a worker thread", crash); }

    @SuppressWarnings("unchecked")
    public static Activity open(Activity from) throws Exception {
        // A one-element array lets the lambda keep the found intent, since locals captured by a
        // lambda must be effectively final.
        Intent[] next = new Intent[1];
        waitFor(() -> {
            Intent i = shadowOf(from).getNextStartedActivity();
            // Intents with no component are consumed and skipped; polling goes on until one names
            // an activity class.
            if (i != null && i.getComponent() != null) next[0] = i;
            return next[0] != null;
        });
        Intent i = next[0];
        // Class.forName loads the activity class the intent names, so any Activity subclass can be
        // opened; this cast is the unchecked one the annotation covers.
        return Robolectric.buildActivity((Class<Activity>) Class.forName(i.getComponent().getClassName()), i).setup().get();
    }

    public static Activity drawer(MainActivity app, int id) throws Exception {
        app.onNavigationItemSelected(((NavigationView) app.findViewById(R.id.nav_view)).getMenu().findItem(id));
        return open(app);
    }

    public static <T extends View> T find(View v, Class<T> cls) {
        // Returns v itself when it matches, else the first match in child order, searching each
        // child fully before the next; returns null when nothing matches.
        if (cls.isInstance(v)) return cls.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), cls);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** The texts of a list's rows, made by its adapter. */
    public static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Each row is inflated afresh through getView with no recycled view; a null adapter gives
        // an empty list.
        for (int i = 0; a != null && i < a.getCount(); i++) out.addAll(texts(a.getView(i, null, list)));
        return out;
    }

    @Test
    public void aboutHelpAndQrCodeShowTheirPages() throws Exception {
        MainActivity app = startApp();
        // The about page must show the app name and the version line for the installed 1.0.
        assertTrue(screenTexts(drawer(app, R.id.nav_about)).containsAll(
                java.util.Arrays.asList(app.getString(R.string.app_name), "版本 1.0")));
        assertTrue(screenTexts(drawer(app, R.id.nav_help)).contains(app.getString(R.string.pages_help_text)));
        ((TabLayout) app.findViewById(R.id.home_tablayout)).getTabAt(3).select();
        // The Options tab's views appear only after the tab is selected, so the test waits for the
        // QR button.
        waitFor(() -> app.findViewById(R.id.option_vbtn_qrcode) != null);
        app.findViewById(R.id.option_vbtn_qrcode).performClick();
        assertTrue(screenTexts(open(app)).contains(app.getString(R.string.pages_qrcode)));
    }

    @Test
    public void situationListsTheEventsTheServerHasSeen() throws Exception {
        MainActivity app = startApp();
        // Makes sure at least one update event reached the server before the situation page opens.
        waitFor(() -> Backend.eventCount("update") > 0);
        app.onMenuItemClick(new RoboMenuItem(R.id.action_situation));
        ListView list = find(open(app).getWindow().getDecorView(), ListView.class);
        waitFor(() -> rows(list).contains("update"));
        List<String> rows = rows(list);
        // Rows are flattened texts, so the count sits two entries after the event name, as in
        // ["update", x, "3"]; it must equal the stub's count for update.
        assertTrue(rows.get(rows.indexOf("update") + 2).equals(String.valueOf(Backend.eventCount("update"))));
    }
}
