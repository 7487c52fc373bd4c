/*
 * Checks that the main screen's toolbar search turns a query into the right suggestion against the
 * stub Pixiv server, and that tapping that suggestion, or submitting the query, opens a
 * CommonActivity with the matching artist, illust or word results. The search helper types a
 * query, checks the suggestion text at a given position, taps it, and builds the activity from the
 * Intent the main screen recorded. Each result page fills in asynchronously, so the test waits on
 * its views before asserting. The stub artist and three works are registered before the app
 * starts.
 */
package com.ElroRio.pixiv;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import stubserver.Pixiv;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The toolbar search: an artist id, an illust id and a word each open their page. */
public class PixivSearchTest extends StubTestBase {

    /** Types the query into the toolbar's SearchView and taps the suggestion at position. */
    static CommonActivity search(MainActivity main, String query, int position, String suggestion) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        SearchView search = (SearchView) toolbar.getMenu().findItem(R.id.action_search).getActionView();
        search.setQuery(query, false);
        // The suggestion list is read as the first child of the search_result container, so this
        // breaks if the layout puts anything before the ListView there.
        ListView list = (ListView) ((ViewGroup) main.findViewById(R.id.search_result)).getChildAt(0);
        assertEquals(suggestion, list.getAdapter().getItem(position));
        list.performItemClick(null, position, position);
        // getNextStartedActivity consumes the recorded Intent, and setup() runs the activity
        // through create, start and resume so its views exist.
        return Robolectric.buildActivity(CommonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void artistIdIllustIdAndWordEachOpenTheirPage() throws Exception {
        Pixiv.addArtist("2301", "ほし", "");
        Pixiv.addIllust("84000001", "夕焼けの町", "2301", 1, "夕焼け");
        Pixiv.addIllust("84000002", "夕焼けの海", "2301", 1, "夕焼け", "海");
        Pixiv.addIllust("84000003", "朝の町", "2301", 1, "朝");
        MainActivity main = startApp();

        // The expected title is the artist name, the id in brackets, and the count of works; the
        // three works registered for 2301 give the 3.
        final CommonActivity artist = search(main, "2301", 0, "P站画师id：2301");
        waitFor(() -> "ほし[2301] [3]".equals(artist.getTitle().toString()));
        assertEquals(3, ((RecyclerView) artist.findViewById(R.id.pixiv_recyclerview)).getAdapter().getItemCount());

        // For this numeric query the illust-id suggestion is expected at position 1, not 0.
        final CommonActivity illust = search(main, "84000003", 1, "P站插画id：84000003");
        final TextView desc = illust.findViewById(R.id.imageviewer_desc);
        waitFor(() -> desc.getText().toString().contains("画师ID"));
        // The description holds the title, the id and the page count of 1 on one line, then the
        // artist's name and id.
        assertEquals("朝の町\n84000003  1\n画师名：ほし\n画师ID：2301", desc.getText().toString());

        // Submitting a word, not an id, searches it by name as its only suggestion does.
        ((SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search).getActionView()).setQuery("朝", true);
        // Word results use R.id.recyclerView, a different view from the artist page's
        // pixiv_recyclerview.
        final RecyclerView submitted = Robolectric.buildActivity(CommonActivity.class, shadowOf(main).getNextStartedActivity()).setup().get().findViewById(R.id.recyclerView);
        waitFor(() -> submitted.getAdapter().getItemCount() == 1);

        final CommonActivity word = search(main, "夕焼け", 0, "P站插画名：夕焼け");
        final RecyclerView found = word.findViewById(R.id.recyclerView);
        // Two registered works carry 夕焼け: 84000001 and 84000002.
        waitFor(() -> found.getAdapter().getItemCount() == 2);
        assertEquals("pixiv 1 2", word.getTitle().toString());
    }
}
