/*
 * Exercises the extensions tab against the stub backend. Most tests first call startExtendTab,
 * which sets the main field that login, unlockPage and the button lookups depend on. login seeds a
 * backend user and signs in through UserApi, blocking until its success callback runs. press
 * clicks a button on the latest dialog and drains the main looper, so the click's effects are
 * visible to the next assertion. longPress calls a list's long-click listener directly. The
 * Subject parsing test needs no app at all.
 */
package com.ElroRio.extend;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;
import com.ElroRio.subject2.Subject;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.user.UserApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The extensions tab from the app's start: shortcuts, unlocking with points, plugins, subjects. */
public class ExtendTabTest extends StubTestBase {

    /**
     * Set by startExtendTab; login, unlockPage and the tab button lookups read it, so that call
     * must come first.
     */
    private MainActivity main;

    /** Starts the app, grants its permissions and shows the extensions tab. */
    private AdapterView<?> startExtendTab() throws Exception {
        main = startFreshApp();
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.extend_standard) != null);
        // Drops the activities queued during startup, so the next one taken is the one the test's
        // own tap starts.
        shadowOf(main).clearNextStartedActivities();
        return main.findViewById(R.id.extend_standard);
    }

    private int login(int balance) throws Exception {
        int uid = Backend.addUser("user" + balance, balance + "@example.com", "hash", balance);
        UserProfile p = new UserProfile();
        p.email = balance + "@example.com";
        // The same "hash" string the backend user was created with serves as the password.
        p.extra = "hash";
        final AtomicBoolean done = new AtomicBoolean();
        new UserApi(main).login(p, new UserApi.LoginCallback() {
            @Override public void onSuccess(UserProfile profile) { done.set(true); }
            @Override public void onError(String error) { }
        });
        // The login runs asynchronously; only the success callback sets done.
        waitFor(done::get);
        return uid;
    }

    /** Builds the activity the last one started (a CommonView page or an activity). */
    /** The root view of the CommonView page an activity shows. */
    private static View page(Activity activity) {
        return ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
    }

    /**
     * The support AlertDialog is tried first, otherwise the dialog is cast to the framework one;
     * any other dialog type makes the cast throw.
     */
    private static void press(int button) {
        Dialog d = ShadowDialog.getLatestDialog();
        if (d instanceof AlertDialog) ((AlertDialog) d).getButton(button).performClick();
        else ((android.app.AlertDialog) d).getButton(button).performClick();
        // Idling the main looper runs whatever the click posted before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static void longPress(AdapterView<?> grid, int position) {
        // The listener is called directly, with a null view and the position doubling as the id; a
        // list without a long-click listener throws here.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, position, position);
    }

    @Test
    public void shortcutIsAddedFromShortcutPageAndRemoved() throws Exception {
        AdapterView<?> grid = startExtendTab();
        // A fresh tab holds only the entry that opens the shortcut page.
        assertEquals(1, grid.getAdapter().getCount());
        grid.performItemClick(null, 0, 0);
        CommonActivity page = next(main, CommonActivity.class);
        AdapterView<?> inactive = page.findViewById(R.id.extend_inactive);
        String name = ((ExtendItem) inactive.getAdapter().getItem(0)).getName();
        longPress(inactive, 0);
        // Confirming the add grows the tab's adapter from 1 to 2, with the new shortcut placed
        // ahead of the page entry.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, grid.getAdapter().getCount());
        assertEquals(name, ((ExtendItem) grid.getAdapter().getItem(0)).getName());
        // Long-pressing the added shortcut and confirming removes it, bringing the count back to
        // 1.
        longPress(grid, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, grid.getAdapter().getCount());
    }

    @Test
    public void siteIsUnlockedWithEnoughPointsOnly() throws Exception {
        startExtendTab();
        int poor = login(10);
        // Forcing the lock makes the attempt start from a locked site, whatever earlier state was
        // stored.
        Permission.UnitPermission.ZEROCHAN.setLocked();
        CommonActivity page = unlockPage(Permission.UnitPermission.ZEROCHAN);
        page.findViewById(R.id.permission_unlock).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // With 10 points the unlock is refused, so the site stays locked and the server balance is
        // untouched. The failure message carries the page's texts.
        assertTrue(screenTexts(page).toString(), Permission.UnitPermission.ZEROCHAN.isLocked());
        assertEquals(10, Backend.user(poor).balance);

        // The second login replaces the first session; its 150 points cover the cost of 100.
        int rich = login(150);
        page = unlockPage(Permission.UnitPermission.ZEROCHAN);
        assertEquals("100", ((TextView) page.findViewById(R.id.permission_cost)).getText().toString());
        page.findViewById(R.id.permission_unlock).performClick();
        waitFor(() -> Permission.UnitPermission.ZEROCHAN.isValid());
        // 150 − 100 = 50 on the server, and the locally cached profile must show the same balance.
        assertEquals(50, Backend.user(rich).balance);
        assertEquals(50, new UserApi(main).getProfile().userInfo.balance);
    }

    /** Market → the permission list → tap the site → "解锁" → the unlock page with its cost loaded. */
    private CommonActivity unlockPage(Permission.UnitPermission permission) throws Exception {
        main.findViewById(R.id.other_vbtn_market).performClick();
        CommonActivity list = next(main, CommonActivity.class);
        ListView listView = (ListView) page(list);
        // The list's rows follow the enum order, so the ordinal picks this site's row; the
        // confirmation dialog that follows is accepted.
        listView.performItemClick(null, permission.ordinal(), permission.ordinal());
        press(DialogInterface.BUTTON_POSITIVE);
        final CommonActivity page = next(list, CommonActivity.class);
        waitFor(() -> page.findViewById(R.id.permission_unlock).getVisibility() == View.VISIBLE);
        return page;
    }

    @Test
    public void pluginIsListedDownloadedAndDeleted() throws Exception {
        startExtendTab();
        // The build's packaged resources file serves as the plugin payload; its byte length later
        // shows that the download is complete. The path is relative, so the test needs that build
        // output.
        byte[] apk = Files.readAllBytes(new File("target/resources.ap_").toPath());
        Backend.addPlugin("demo", "demo plugin", "1.0", "a plugin", apk);
        main.findViewById(R.id.other_vbtn_pluginmanager).performClick();
        com.ElroRio.PluginManager.PluginListActivity plugins = next(main, com.ElroRio.PluginManager.PluginListActivity.class);
        // No plugins are installed at the start.
        assertEquals(0, ((ListView) plugins.findViewById(R.id.list)).getCount());

        plugins.findViewById(R.id.plugin_add).performClick();
        CommonActivity store = next(plugins, CommonActivity.class);
        // The store's list is the second child of its page.
        final ListView storeList = (ListView) ((ViewGroup) page(store)).getChildAt(1);
        waitFor(() -> storeList.getCount() == 1);
        storeList.performItemClick(null, 0, 0);
        press(DialogInterface.BUTTON_POSITIVE);
        final File saved = new File(new com.ElroRio.Core.manager.StoragePathResolver(main).getFilePath("plugins"), "demo.apk");
        // An equal length means every byte has been written to the plugins folder.
        waitFor(() -> saved.length() == apk.length);

        // A newly built list activity shows what is on disk now, including the downloaded file.
        plugins = Robolectric.buildActivity(com.ElroRio.PluginManager.PluginListActivity.class).setup().get();
        ListView installed = plugins.findViewById(R.id.list);
        assertEquals(1, installed.getCount());
        longPress(installed, 0);
        // Confirming the deletion must remove the file and empty the list.
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(saved.exists());
        assertEquals(0, installed.getCount());
    }

    @Test
    public void subjectWithoutReplyCountIsTaggedWithoutCrashing() throws Exception {
        // The JSON carries no reply count; parsing must still succeed and yield no tags.
        Subject subject = Subject.parse(new JSONObject("{\"title\":\"t\",\"name\":\"n\",\"content\":\"c\",\"intime\":\"2020-01-01\"}"));
        assertTrue(subject.getTags().isEmpty());
    }

    @Test
    public void subjectAndReplyArePostedAndListed() throws Exception {
        startExtendTab();
        // Posting needs a signed-in user; a zero balance is enough here.
        login(0);
        main.findViewById(R.id.other_vbtn_subject).performClick();
        CommonActivity list = next(main, CommonActivity.class);
        ViewGroup pool = list.findViewById(R.id.buttonpool);
        // The first button in the list page's pool opens the editor; the editor's own first pool
        // button submits.
        pool.getChildAt(0).findViewById(R.id.plugin_add).performClick();
        CommonActivity editor = next(list, CommonActivity.class);
        ((EditText) editor.findViewById(R.id.subject_edit_title)).setText("hello");
        ((EditText) editor.findViewById(R.id.subject_edit_content)).setText("first subject");
        ((ViewGroup) editor.findViewById(R.id.buttonpool)).getChildAt(0).findViewById(R.id.plugin_add).performClick();
        // Waits both for the backend to store the subject and for the dialog that follows, before
        // dismissing it.
        waitFor(() -> Backend.subjects().size() == 1 && ShadowDialog.getLatestDialog() != null);
        press(DialogInterface.BUTTON_POSITIVE);

        main.findViewById(R.id.other_vbtn_subject).performClick();
        list = next(main, CommonActivity.class);
        final RecyclerView recycler = list.findViewById(R.id.recyclerView);
        // Waits for the adapter's item and for its laid-out row, so the row's texts can be read.
        waitFor(() -> recycler.getAdapter().getItemCount() == 1 && recycler.getChildCount() == 1);
        assertTrue(texts(recycler.getChildAt(0)).contains("hello"));
        // page 1 at each opening, then page 2 (empty) for the last row; binding that row again asks no more
        waitFor(() -> Backend.eventCount("feedbacklist") == 3);
        // Rebinding row 0 is what would ask for another page if the empty second page were not
        // remembered.
        recycler.getAdapter().notifyItemChanged(0);
        waitFor(() -> !recycler.hasPendingAdapterUpdates() && !recycler.isLayoutRequested());
        // Gives any extra request time to reach the backend before the count is checked again.
        Thread.sleep(1000);
        assertEquals(3, Backend.eventCount("feedbacklist"));
        recycler.getChildAt(0).performClick();
        CommonActivity detail = next(list, CommonActivity.class);
        ((EditText) detail.findViewById(R.id.subject_reply_et)).setText("a reply");
        detail.findViewById(R.id.subject_reply_btn_submit).performClick();
        waitFor(() -> Backend.subjects().get(0).replies.size() == 1);
        final ListView replies = detail.findViewById(R.id.subject_reply_list);
        // A progress dialog can be the latest dialog while the reply is sent; the wait skips it
        // and stops at the result dialog.
        waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        press(DialogInterface.BUTTON_POSITIVE);
        // The list grows to two entries, and position 1 must hold the new reply.
        waitFor(() -> replies.getCount() == 2);
        assertEquals("a reply", ((java.util.Map<?, ?>) replies.getItemAtPosition(1)).get("content"));
    }
}
