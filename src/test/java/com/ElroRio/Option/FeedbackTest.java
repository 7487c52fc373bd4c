/*
 * Walks the feedback flow through the UI against the stub backend. A stored user logs in via the
 * Options tab, and the drawer's feedback entry opens a list page whose add button opens a form.
 * Submitting the form must finish it and show the new entry in the list after resume, and opening
 * that entry shows it with a reply box. An empty reply sends nothing, while a filled one shows a
 * result dialog whose positive button leads to the reply appearing in the list and in the stub's
 * stored feedback.
 */
package com.ElroRio.Option;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drawer "feedback": post one through NewFeedbackPage, see it listed, open it and reply. */
public class FeedbackTest extends StubTestBase {
    /** The app's CrashHandler would end the JVM on a worker thread's exception: fail the test instead. */
    static Throwable crash;
    /**
     * Installed before each test so that an exception on any thread without its own handler is
     * recorded in crash and printed.
     */
    @org.junit.Before public void trapCrashes() { Thread.setDefaultUncaughtExceptionHandler((t, e) -> { crash = e; e.printStackTrace(); }); }
    @org.junit.After public void noCrash() { org.junit.Assert.assertNull("uncaught on a worker thread", crash); }

    @Test
    public void feedbackIsPostedListedAndRepliedTo() throws Exception {
        // Stores the login the Options tab uses; opening that tab logs in, so the test waits for
        // loggedIn before posting.
        MessageListTest.storeUser("neko");
        MainActivity app = startApp();
        MessageListTest.openOptionsTab(app);
        waitFor(() -> AppCore.getInstance().getUserDb().stats.loggedIn);

        app.onNavigationItemSelected(((android.support.design.widget.NavigationView) app.findViewById(R.id.nav_view))
                .getMenu().findItem(R.id.nav_feedback));
        ActivityController<CommonActivity> listPage = Robolectric.buildActivity(CommonActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        listPage.get().findViewById(R.id.plugin_add).performClick();
        // The list page is paused while the form is open and resumed after it finishes, so the
        // list is checked as it looks on returning.
        listPage.pause();
        Activity newPage = OptionPagesTest.open(listPage.get());
        ((EditText) newPage.findViewById(R.id.new_feedback_title)).setText("闪退");
        ((EditText) newPage.findViewById(R.id.new_feedback_body)).setText("打开排行就闪退");
        newPage.findViewById(R.id.new_feedback_submit).performClick();
        // Submitting must finish the form page; the list is read only after that.
        waitFor(newPage::isFinishing);
        listPage.resume();
        ListView list = OptionPagesTest.find(listPage.get().getWindow().getDecorView(), ListView.class);
        // The row must show the title, the poster's name, the body and the text "0".
        waitFor(() -> OptionPagesTest.rows(list).containsAll(Arrays.asList("闪退", "neko", "打开排行就闪退", "0")));

        list.performItemClick(null, 1, 0);
        Activity detail = OptionPagesTest.open(listPage.get());
        assertTrue(screenTexts(detail).containsAll(Arrays.asList("闪退", "打开排行就闪退", "neko")));
        android.app.Dialog shown = ShadowDialog.getLatestDialog();
        detail.findViewById(R.id.subject_reply_btn_submit).performClick();   // empty: nothing is sent
        // The latest dialog is unchanged, so neither a progress nor a result dialog was opened.
        assertEquals(shown, ShadowDialog.getLatestDialog());
        ((EditText) detail.findViewById(R.id.subject_reply_et)).setText("已修复");
        detail.findViewById(R.id.subject_reply_btn_submit).performClick();
        // Waits past the progress dialog for the result dialog, whose positive button is pressed
        // before the replies list is read.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) && ShadowDialog.getLatestDialog() != shown);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ListView replies = (ListView) detail.findViewById(R.id.subject_reply_list);
        waitFor(() -> OptionPagesTest.rows(replies).contains("已修复"));
        // Backend.feedbacks() holds the posted entry first, and it must carry exactly one reply.
        assertEquals(1, Backend.feedbacks().get(0).replies.size());
    }
}
