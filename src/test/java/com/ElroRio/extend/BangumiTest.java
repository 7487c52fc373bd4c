/*
 * Drives the schedule extension end to end against the stub backend. openItem reaches an extension
 * by name through the shortcut page, and detailOf builds on it. detailOf files one title under
 * today and 千与千寻 under tomorrow, checks that the seven day sections start at today, then taps the
 * title and its first Douban match. detailOf leaves the match list in the matches field, so the
 * recycling test must call detailOf before reading it. poster asks Robolectric's bitmap shadow
 * which file a row's image was decoded from.
 */
package com.ElroRio.extend;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;
import com.ElroRio.unit.ExtendItem;
import com.obvatec.share.ShareResourceIds;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Calendar;

import stubserver.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** 番组表 from the extensions tab: the week from today, a title's Douban matches, its detail, and sharing its poster. */
public class BangumiTest extends StubTestBase {
    /**
     * Indexed by Calendar.DAY_OF_WEEK minus one, so index 0 is 星期日 and index 6 is 星期六.
     */
    static final String[] WEEK = {"星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六"};

    /** Extensions tab → "+" → the shortcut page → taps the item with this name, as a user does. */
    public static void openItem(MainActivity main, String name) throws Exception {
        ((android.support.v4.view.ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.extend_standard) != null);
        AdapterView<?> shortcuts = main.findViewById(R.id.extend_standard);
        // The page entry is the last position; added shortcuts go ahead of it, as ExtendTabTest
        // shows with a new one landing at 0.
        shortcuts.performItemClick(null, shortcuts.getCount() - 1, 0);
        AdapterView<?> grid = next(main, CommonActivity.class).findViewById(R.id.extend_inactive);
        for (int i = 0; i < grid.getCount(); i++) {
            // The loop does not stop at the first match, so every item with this name is clicked.
            if (((ExtendItem) grid.getAdapter().getItem(i)).getName().equals(name)) grid.performItemClick(null, i, i);
        }
    }

    /**
     * The CommonView page is the content view's first child; callers cast it to the view they
     * expect, such as the RecyclerView of matches.
     */
    public static ViewGroup page(Activity activity) {
        return (ViewGroup) ((ViewGroup) activity.findViewById(R.id.content)).getChildAt(0);
    }

    /** Opens the schedule, taps the title in today's section and then its first Douban match. */
    private CommonActivity detailOf(MainActivity main, String title) throws Exception {
        // DAY_OF_WEEK runs from 1 for Sunday to 7, so subtracting one gives an index into WEEK. On
        // a Saturday it is 6, and tomorrow's (6 + 1) % 7 wraps to 0, 星期日.
        int today = Calendar.getInstance().get(Calendar.DAY_OF_WEEK) - 1;
        Backend.addBangumi(title, WEEK[today]);
        Backend.addBangumi("千与千寻", WEEK[(today + 1) % 7]);
        openItem(main, "番组表");
        final ViewGroup week = next(main, CommonActivity.class).findViewById(R.id.bangumi_content);
        // The sections are built asynchronously; waiting for all seven keeps the heading checks
        // from reading a partial list.
        waitFor(() -> week.getChildCount() == 7);
        for (int i = 0; i < 7; i++) {
            TextView name = week.getChildAt(i).findViewById(R.id.bangumi_tv_week);
            // Sections start at today: on a Friday (5), child 2 must read WEEK[(5 + 2) % 7], which
            // is 星期日.
            assertEquals(WEEK[(today + i) % 7], name.getText().toString());
        }
        // Child 1 is tomorrow's section, so finding 千与千寻 there shows that titles land under their
        // own weekday.
        assertEquals("千与千寻", ((java.util.Map<?, ?>) ((AdapterView<?>) week.getChildAt(1)
                .findViewById(R.id.bangumi_gv_animelist)).getItemAtPosition(0)).get("name"));
        AdapterView<?> todays = week.getChildAt(0).findViewById(R.id.bangumi_gv_animelist);
        for (int i = 0; i < todays.getCount(); i++) {
            if (((java.util.Map<?, ?>) todays.getItemAtPosition(i)).get("name").equals(title)) todays.performItemClick(null, i, i);
        }
        final RecyclerView list = (RecyclerView) page(next(main, CommonActivity.class));
        waitFor(() -> list.getChildCount() > 0);
        // Kept for the recycling test, which inspects these rows after the detail page is open.
        matches = list;
        list.getChildAt(0).performClick();
        return next(main, CommonActivity.class);
    }

    /** The Douban match list that the last detailOf went through. */
    private RecyclerView matches;

    /**
     * Returns null while the row shows no BitmapDrawable, such as before its poster arrives. The
     * row must be laid out, because otherwise the holder lookup returns null.
     */
    private static String poster(RecyclerView list, int row) {
        Drawable d = ((ImageView) list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.anime_image)).getDrawable();
        return d instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) d).getBitmap()).getCreatedFromPath() : null;
    }

    @Test
    public void aRecycledRowDropsTheLatePosterOfItsOldPlace() throws Exception {
        MainActivity main = startFreshApp();
        detailOf(main, "轻音少女");
        RecyclerView list = matches;
        // Both posters must be on screen so that their source paths can be compared afterwards.
        waitFor(() -> poster(list, 0) != null && poster(list, 1) != null);
        String first = poster(list, 0), second = poster(list, 1);
        // Row 0 is bound to the second match, whose poster must load again, then back to the first, which is cached.
        assertTrue(new File(second).delete());
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(0);
        list.getAdapter().onBindViewHolder(row, 1);
        list.getAdapter().onBindViewHolder(row, 0);
        // The file reappearing shows the late load finished; the sleep and the main-looper idle
        // let its delivery run before the row is checked.
        waitFor(() -> new File(second).exists());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        // The late result for position 1 must not replace the poster of the position the row now
        // shows.
        assertEquals(first, poster(list, 0));
    }

    @Test
    public void scheduleStartsTodayAndATitleOpensItsDoubanMatchesAndDetail() throws Exception {
        MainActivity main = startFreshApp();
        CommonActivity detail = detailOf(main, "轻音少女");
        // The search for 轻音少女 found both seasons; the first is shown in detail.
        final TextView summary = detail.findViewById(R.id.anime_detail_summary);
        // The summary fills in after the detail opens, so the test waits for the text instead of
        // reading it at once.
        waitFor(() -> summary.getText().toString().equals("高中轻音部的日常。"));
        String info = ((TextView) detail.findViewById(R.id.anime_detail_info)).getText().toString();
        // Fields are separated by newlines, and the voice actors are joined with a comma.
        assertEquals("片名：轻音少女\n原名：けいおん!\n年代：2009\n声优：丰崎爱生,日笠阳子", info);
    }

    @Test
    public void sharingThePosterOpensTheShareSheet() throws Exception {
        MainActivity main = startFreshApp();
        final CommonActivity detail = detailOf(main, "你的名字");
        // The listener is not there when the page first appears, so a click made right away would
        // open nothing.
        waitFor(() -> detail.findViewById(R.id.anime_detail_image).hasOnClickListeners());
        detail.findViewById(R.id.anime_detail_image).performClick();
        CommonActivity viewer = next(main, CommonActivity.class);
        viewer.findViewById(R.id.share_show).performClick();
        // The share sheet is the most recent dialog Robolectric recorded.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof BottomSheetDialog && sheet.isShowing());
        assertNotNull(sheet.findViewById(ShareResourceIds.ShareViewIds.imageButton1));

        // QQ gets the poster as a content:// stream, which other apps may read from Android 7 on
        assertEquals("content", shareToQq(main).getScheme());
    }
}
