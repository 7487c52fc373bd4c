/*
 * Exercises the Pixiv artist sheet against the Pixiv and Backend stubs. openSheet seeds one artist
 * with two works and ranks one of them in today's daily ranking. It then starts the app, taps the
 * author on the first ranking card and returns the latest dialog, handing the activity back
 * through the one-element array. next builds the CommonActivity most recently started from the
 * main activity. The bookmark test stores a login before openSheet. It bookmarks from the sheet,
 * reaches the bookmark list through the drawer handler and the artist ranking through the toolbar
 * handler, then repeats the ranking inside offline.
 */
package com.ElroRio.pixiv;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.Backend;
import stubserver.Pixiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The artist sheet from a ranking card: the artist's works, and a bookmark listed in the drawer and the artist ranking. */
public class PixivArtistTest extends StubTestBase {

    /** Starts the app with a work of the artist in today's ranking and taps its author: the sheet it shows. */
    static Dialog openSheet(MainActivity[] main) throws Exception {
        // Only the second work is ranked, so card 0 shows it and its author 2201.
        Pixiv.addArtist("2201", "しずく", "水彩");
        Pixiv.addIllust("83000001", "雨の日", "2201", 1, "雨");
        Pixiv.addIllust("83000002", "晴れの日", "2201", 1, "晴");
        Pixiv.setRanking(Pixiv.date(0), "daily", "83000002");
        main[0] = startApp();
        final RecyclerView grid = main[0].findViewById(R.id.pixiv_recyclerview);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // The click goes to the pixiv_illustor view inside the card, not to the card itself.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.pixiv_illustor).performClick();
        // The sheet is a dialog, so it is read from ShadowDialog rather than from a started
        // intent.
        return ShadowDialog.getLatestDialog();
    }

    static CommonActivity next(MainActivity main) {
        // getNextStartedActivity takes the recorded intent, so each call builds the next activity
        // main started.
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void artistSheetShowsTheArtistAndListsTheirWorks() throws Exception {
        MainActivity[] main = new MainActivity[1];
        Dialog sheet = openSheet(main);
        // The sheet's ID field is filled from the tapped card's artist.
        assertEquals("2201", ((TextView) sheet.findViewById(R.id.pixiv_et_IllustorID)).getText().toString());
        // The profile arrives asynchronously, so the sheet's toolbar texts are polled until its
        // content appears.
        waitFor(() -> texts(sheet.findViewById(R.id.pixiv_tb_Illustor)).contains("日本"));
        sheet.findViewById(R.id.pixiv_btn_illustor_works).performClick();
        final CommonActivity works = next(main[0]);
        final RecyclerView grid = works.findViewById(R.id.pixiv_recyclerview);
        waitFor(() -> grid.getAdapter().getItemCount() == 2);
        // The title combines name, id in brackets and the work count, here 2.
        assertEquals("しずく[2201] [2]", works.getTitle().toString());
        waitFor(() -> screenTexts(works).containsAll(java.util.Arrays.asList("雨の日", "晴れの日")));
        // All the works came with the profile: no further page is loading.
        assertFalse(screenTexts(works).contains("正在加载"));
    }

    @Test
    public void aBookmarkedArtistIsListedInBookmarksAndTheArtistRanking() throws Exception {
        // Stored before openSheet so the app it starts logs in; the bookmark is tapped only after
        // the user database reports loggedIn.
        int uid = storeLogin("mio", "mio@example.org", 0);
        MainActivity[] main = new MainActivity[1];
        Dialog sheet = openSheet(main);
        waitFor(() -> AppCore.getInstance().getUserDb().stats.loggedIn);
        sheet.findViewById(R.id.pixiv_btn_mark).performClick();
        // The bookmark result shows in a new dialog, so the test first waits for a dialog other
        // than the sheet.
        waitFor(() -> ShadowDialog.getLatestDialog() != sheet);
        waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("收藏成功"));

        // The drawer handler is called directly with the bookmark menu item rather than by opening
        // the drawer.
        main[0].onNavigationItemSelected(((NavigationView) main[0].findViewById(R.id.nav_view)).getMenu().findItem(R.id.nav_bookmark));
        final CommonActivity bookmarks = next(main[0]);
        // The count in the title reaches 1 once the bookmark list has loaded.
        waitFor(() -> "我的收藏(1)".equals(bookmarks.getTitle().toString()));
        waitFor(() -> screenTexts(bookmarks).containsAll(java.util.Arrays.asList("2201", "しずく")));

        Toolbar toolbar = main[0].findViewById(R.id.toolbar);
        main[0].onMenuItemClick(toolbar.getMenu().findItem(R.id.action_pixiv_illustor_ranking));
        final CommonActivity ranking = next(main[0]);
        waitFor(() -> "民萌收藏排行榜(1)".equals(ranking.getTitle().toString()));
        // The ranking row shows rank #1, one bookmark and the artist's name.
        waitFor(() -> screenTexts(ranking).containsAll(java.util.Arrays.asList("#1", "1", "しずく")));

        // With the network down the list closes its progress dialog and says it failed.
        offline(() -> {
            main[0].onMenuItemClick(toolbar.getMenu().findItem(R.id.action_pixiv_illustor_ranking));
            next(main[0]);
            waitFor(() -> texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("失败了呢"));
            return null;
        });
        // No ProgressDialog among all dialogs shown in the test may still be showing after the
        // offline run.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }
}
