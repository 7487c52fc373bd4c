/*
 * Tests the Pixiv ranking screens against the Pixiv stub. seed registers one artist and one work
 * per title, and makes those works the ranking for a date and mode. pickDate works the toolbar's
 * history item and DatePickerDialog the way a user does, then builds the CommonActivity that
 * opens. The tests cover today's daily ranking on the home grid, the extra ranking tabs with one
 * mode chosen, and a seeded past date beside a day that has no ranking.
 */
package com.ElroRio.pixiv;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.time.LocalDate;

import stubserver.Pixiv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The Pixiv home tab: today's ranking, another mode, a past date, and a date with no ranking. */
public class PixivRankingTest extends StubTestBase {

    static void seed(String date, String mode, String... titles) {
        Pixiv.addArtist("2001", "ゆき", "");
        String[] ids = new String[titles.length];
        for (int i = 0; i < titles.length; i++) {
            // Each id is the absolute hash of date, mode and title, modulo 1000000, plus 81000000,
            // so the same inputs always give the same id.
            ids[i] = String.valueOf(Math.abs((date + mode + titles[i]).hashCode()) % 1000000 + 81000000);
            Pixiv.addIllust(ids[i], titles[i], "2001", 1, "冬");
        }
        Pixiv.setRanking(date, mode, ids);
    }

    /** The toolbar's history item, a day picked as the user does, and the page it opens. */
    static CommonActivity pickDate(MainActivity main, int daysAgo) {
        // Clearing earlier starts makes getNextStartedActivity return the page this pick opens.
        shadowOf(main).clearNextStartedActivities();
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_pixiv_history_ranking));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        LocalDate day = LocalDate.now().minusDays(daysAgo);
        // DatePickerDialog months count from 0 while LocalDate's count from 1, hence the minus
        // one: March, value 3, is set as 2.
        picker.updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the positive button's handler, which starts the page read below.
        shadowOf(Looper.getMainLooper()).idle();
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void rankingTabListsTodaysWorks() throws Exception {
        seed(Pixiv.date(0), "daily", "今日の一枚", "今日の二枚");
        final MainActivity main = startApp();
        final RecyclerView grid = main.findViewById(R.id.pixiv_recyclerview);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        waitFor(() -> screenTexts(main).contains("今日の二枚"));
        // Ranking order is kept, so position 0 holds the first seeded title.
        assertEquals("今日の一枚", ((android.widget.TextView) grid.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.ranking_ItemIllustName)).getText().toString());
    }

    @Test
    public void moreRankingShowsTheTabsAndAModeListsItsWorks() throws Exception {
        seed(Pixiv.date(0), "weekly", "週の一枚");
        final MainActivity main = startApp();
        final RecyclerView grid = main.findViewById(R.id.pixiv_recyclerview);
        waitFor(() -> grid.getAdapter().getItemCount() > 0);
        TabLayout tabs = main.findViewById(R.id.tablayout);
        // Five seconds of idling let delayed UI work run, showing the tabs stay hidden until asked
        // for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, tabs.getVisibility());
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        main.onMenuItemClick(toolbar.getMenu().findItem(R.id.action_pixiv_more_ranking));
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // The menu item reveals the tabs, and tab index 3 is expected to load the weekly mode,
        // whose single work then fills the grid.
        tabs.getTabAt(3).select();
        waitFor(() -> grid.getAdapter().getItemCount() == 1);
        waitFor(() -> screenTexts(main).contains("週の一枚"));
    }

    @Test
    public void historyRankingListsAPastDateAndADateWithoutRankingShowsTheErrorPage() throws Exception {
        // Only the date five days back has a ranking, so the day four days back has none.
        seed(Pixiv.date(5), "daily", "五日前の一枚", "五日前の二枚");
        final MainActivity main = startApp();
        final RecyclerView home = main.findViewById(R.id.pixiv_recyclerview);
        // The home load finishes before the history picker is used.
        waitFor(() -> home.getAdapter().getItemCount() > 0);

        final CommonActivity past = pickDate(main, 5);
        waitFor(() -> screenTexts(past).contains("五日前の二枚"));
        assertEquals(2, ((RecyclerView) past.findViewById(R.id.pixiv_recyclerview)).getAdapter().getItemCount());

        final CommonActivity empty = pickDate(main, 4);
        waitFor(() -> screenTexts(empty).contains("无法访问P站"));
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.pixiv_recyclerview)).getAdapter().getItemCount());
        // The error page also reports the HTTP 400 status; the screen texts are joined so the
        // check finds it inside a longer text.
        waitFor(() -> String.join("\n", screenTexts(empty)).contains("HTTP 400"));
    }
}
