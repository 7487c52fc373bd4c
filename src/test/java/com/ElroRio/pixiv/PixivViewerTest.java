/*
 * Puts chosen works into today's daily ranking on the stub Pixiv server, opens one from the main
 * grid, and checks the viewer. One check pages through a three-page manga and the other downloads
 * a single-page work. openWork waits until the grid has bound the tapped position, clicks its
 * icon, and builds the CommonActivity that was started. The manga test lays out the page list by
 * hand so that its images load into the thumbnail cache. The download test compares the saved file
 * byte for byte with the image the stub serves.
 */
package com.ElroRio.pixiv;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.Pixiv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A work of today's ranking opened in the viewer: a manga pages through, a single page downloads. */
public class PixivViewerTest extends StubTestBase {

    /** Starts the app with today's ranking holding the given works and taps the image of the one at position. */
    static CommonActivity openWork(int position, String... ids) throws Exception {
        // Pixiv.date(0) is taken here as today's date, so the ranking is the one the main screen
        // loads first.
        Pixiv.setRanking(Pixiv.date(0), "daily", ids);
        final MainActivity main = startApp();
        final RecyclerView grid = main.findViewById(R.id.pixiv_recyclerview);
        // The adapter count can be correct before the row is laid out;
        // findViewHolderForAdapterPosition returns null until then, so both conditions are waited
        // for.
        waitFor(() -> grid.getAdapter().getItemCount() == ids.length && grid.findViewHolderForAdapterPosition(position) != null);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.ItemIllustIcon).performClick();
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void aMangaWorkShowsItsPagesAndTheViewerPagesOn() throws Exception {
        Pixiv.addArtist("2101", "まんが家", "");
        Pixiv.addIllust("82000001", "三頁の漫画", "2101", 3, "漫画");
        Pixiv.addIllust("82000002", "一枚絵", "2101", 1, "絵");
        final CommonActivity viewer = openWork(0, "82000001", "82000002");
        ViewPager pager = viewer.findViewById(R.id.vp_images);
        final TextView count = viewer.findViewById(R.id.imageviewer_count);
        // The counter counts works in the ranking, here two, not pages inside a work.
        assertEquals("1/2", count.getText().toString());
        RecyclerView pages = null;
        // If the pager holds no RecyclerView child, pages stays null and the next assertion
        // throws.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i) instanceof RecyclerView) pages = (RecyclerView) pager.getChildAt(i);
        }
        // The three pages come from the page count of 3 given to addIllust for 82000001.
        assertEquals(3, pages.getAdapter().getItemCount());
        // Laid out as the pager would show it: each page's image is fetched to its thumbnail path.
        pages.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        pages.layout(0, 0, 1080, 1920);
        // Thumbnails go under the "pixiv" cache path, named <id>_p<page>.jpg, and the file on disk
        // is that name mapped through CacheCleaner.cacheName.
        String thumbs = new StoragePathResolver(viewer).getCachePath("pixiv");
        for (int p = 0; p < 3; p++) {
            final File page = new File(new CacheCleaner().cacheName(thumbs + "/82000001_p" + p + ".jpg"));
            // Pages 0, 1 and 2 are each waited for, so every page of the manga must be fetched.
            waitFor(page::exists);
        }
        // Moving to item 1 shows the second work: the counter reads 2/2 and the description
        // switches to its title.
        pager.setCurrentItem(1);
        assertEquals("2/2", count.getText().toString());
        assertTrue(((TextView) viewer.findViewById(R.id.imageviewer_desc)).getText().toString().startsWith("一枚絵"));
        // On the last work the down arrow is hidden.
        assertEquals(View.INVISIBLE, viewer.findViewById(R.id.nav_down).getVisibility());
    }

    @Test
    public void downloadSavesTheOriginalOfTheWork() throws Exception {
        Pixiv.addArtist("2102", "えかき", "");
        Pixiv.addIllust("82000011", "保存する絵", "2102", 1, "絵");
        CommonActivity viewer = openWork(0, "82000011");
        // Every touchable Button labelled 下载 in the window is clicked.
        for (View v : viewer.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && "下载".equals(((Button) v).getText().toString())) v.performClick();
        }
        // The expected bytes are the stub's image for page 0 of the work.
        final byte[] expected = Pixiv.image("82000011", 0);
        final File dir = new File(new StoragePathResolver(viewer).getFilePath("pixiv"));
        // Downloads go under getFilePath, not the cache path, and the directory must end up
        // holding exactly one file identical to the served image.
        waitFor(() -> dir.listFiles() != null && dir.listFiles().length == 1
                && Arrays.equals(expected, Files.readAllBytes(dir.listFiles()[0].toPath())));
    }
}
