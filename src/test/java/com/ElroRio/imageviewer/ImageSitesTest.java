/*
 * Drives the image-site screens end to end against the Boards stub server. Each test seeds posts,
 * and sometimes a pool, through Boards, opens the site with openFavorite, waits on its grid with
 * grid, and enters the viewer with tapFirst. openFavorite writes the site's preference before
 * startFreshApp and moves the home pager to the favorites page. It then finds the banner list by
 * searching the view tree, taps the banner and builds whatever activity that tap started. The
 * field main keeps the launched MainActivity so later StoragePathResolver calls have a context. A
 * save is confirmed only when the folder holds exactly one file with the expected bytes.
 */
package com.ElroRio.imageviewer;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.AppCompatSpinner;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.boorupool.PoolListActivity;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonActivity;
import com.ElroRio.unit.ExtendButtonItem;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubserver.Boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The image sites from the Favorites home tab: grid, paging, viewer, save. */
public class ImageSitesTest extends StubTestBase {

    /**
     * Set by openFavorite and read afterwards to build StoragePathResolver, so every test calls
     * openFavorite before resolving its save folder.
     */
    private MainActivity main;

    /** Starts the app with the named site among the user's shortcuts and taps its Favorites banner. */
    private Activity openFavorite(String name) throws Exception {
        // Written before startFreshApp so the new app instance loads the site among its shortcuts;
        // the key is "Unit.Standard." followed by the name exactly as passed, apostrophe or suffix
        // included.
        PreferencesHelper.putString(RuntimeEnvironment.getApplication(), "Unit.Standard." + name, "true");
        main = startFreshApp();
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(2);
        // Only items with a nonzero image resource get a banner, kept in ExtendManager order, so
        // the index of name in this list is the adapter position to scroll to.
        List<String> banners = new ArrayList<>();
        for (ExtendItem item : ExtendManager.getInstance().getItems()) {
            if (((ExtendButtonItem) item).getImageRes() != 0) banners.add(item.getName());
        }
        final int position = banners.indexOf(name);
        // Right after start the banner list may not be attached or may have no rows yet, so the
        // search is polled until favorites finds it.
        waitFor(() -> favorites(main.getWindow().getDecorView()) != null);
        RecyclerView list = favorites(main.getWindow().getDecorView());
        // RecyclerView creates holders only for laid-out rows, so the wait after scrolling ensures
        // the holder at position exists before it is clicked.
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        // Dropping earlier starts makes getNextStartedActivity below return the intent produced by
        // this click.
        shadowOf(main).clearNextStartedActivities();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Robolectric only records the intent, so the activity class named in its component is
        // built with that intent and taken through setup (create, start, resume).
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    /**
     * Depth-first search for the first RecyclerView whose first child contains a unit_image view;
     * an empty RecyclerView never matches, so callers poll until rows exist, and null means none
     * was found.
     */
    private static RecyclerView favorites(View v) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getChildCount() > 0
                && ((RecyclerView) v).getChildAt(0).findViewById(R.id.unit_image) != null) return (RecyclerView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                RecyclerView r = favorites(((ViewGroup) v).getChildAt(i));
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Only touchable views are checked, and the whole label must match; the AssertionError fails
     * the test at once when the button is absent.
     */
    private static Button button(Activity a, String text) {
        for (View v : a.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && text.equals(((Button) v).getText().toString())) return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }

    /** The one file in dir holds exactly these bytes. */
    private static boolean saved(File dir, byte[] expected) throws Exception {
        // listFiles gives null for a missing folder, which counts as not saved; a second file also
        // fails the check, which is why the wallpaper test empties the folder first.
        File[] files = dir.listFiles();
        return files != null && files.length == 1 && java.util.Arrays.equals(expected, Files.readAllBytes(files[0].toPath()));
    }

    /** A grid page with all pages loaded (items start 0 high, so every page is reached at once). */
    private static RecyclerView grid(Activity page, int count) throws Exception {
        // Both conditions must hold: the adapter count alone could be read while another page is
        // still arriving, so the hidden loading view marks the count as final; with count 0 this
        // checks an empty result.
        final RecyclerView grid = page.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == count
                && page.findViewById(R.id.sankaku_loading).getVisibility() == View.GONE);
        return grid;
    }

    private static CommonActivity tapFirst(Activity page, RecyclerView grid) throws Exception {
        // Scrolling back to the top guarantees that position 0 gets a holder even if the grid was
        // scrolled earlier.
        grid.scrollToPosition(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        ((ImageViewHolder) grid.findViewHolderForAdapterPosition(0)).imageView.performClick();
        // The thumbnail tap starts a CommonActivity, which next builds from the recorded intent.
        return next(page, CommonActivity.class);
    }

    @Test
    public void booruJsonSiteShowsPostsPagesAndSavesTheTappedImage() throws Exception {
        Boards.clear();
        int newest = 0;
        // Fifty posts alternate a q-rated q_only post and an s-rated sky post; only the 25 sky
        // posts are expected in the grid, and newest keeps the id of the last one added, whose
        // image the first tile's download must match.
        for (int i = 0; i < 25; i++) {
            Boards.addPost("konachan", "q_only", 'q');
            newest = Boards.addPost("konachan", "sky", 's');
        }
        Activity page = openFavorite("konachan'");
        RecyclerView grid = grid(page, 25);
        // The title is the site, a page number and the post count; the page number may read 2 or 3
        // because the grid reaches every page at once.
        assertTrue(page.getTitle().toString(), page.getTitle().toString().matches("konachan [23] 25"));

        CommonActivity viewer = tapFirst(page, grid);
        // The counter reads position over total, so 1/25 means the viewer opened on the first of
        // the 25 loaded posts.
        assertEquals("1/25", ((TextView) viewer.findViewById(R.id.imageviewer_count)).getText().toString());
        button(viewer, "下载").performClick();
        final byte[] expected = Boards.image("konachan", newest);
        // For this site the save folder comes from getFilePath with the site key, while the html
        // site below uses a subfolder of getFilesDirPath.
        final File dir = new File(new StoragePathResolver(main).getFilePath("konachan"));
        // The download finishes asynchronously, so the file check is polled.
        waitFor(() -> saved(dir, expected));
    }

    @Test
    public void wallpaperIsSetFromTheSavedImage() throws Exception {
        Boards.clear();
        int post = Boards.addPost("konachan", "sky", 's');
        Activity page = openFavorite("konachan'");
        CommonActivity viewer = tapFirst(page, grid(page, 1));
        // The folder is emptied after the viewer opens, so the single file saved expects can only
        // come from the wallpaper action.
        final File dir = new File(new StoragePathResolver(main).getFilePath("konachan"));
        for (File f : dir.listFiles()) f.delete();
        button(viewer, "设置壁纸").performClick();
        // WallpaperManager can't load under this Robolectric: the code reaches it with the saved file.
        Throwable error = null;
        try {
            // The condition never holds; the test expects the wait to end in the
            // NoClassDefFoundError that the wallpaper step raises.
            waitFor(() -> false);
        } catch (NoClassDefFoundError e) {
            error = e;
        }
        // The stack trace ties the error to SystemUtil.setWallpaper rather than to some other
        // failure.
        assertTrue(java.util.Arrays.toString(error.getStackTrace()).contains("SystemUtil.setWallpaper"));
        // The image is on disk even though the wallpaper call itself failed.
        assertTrue(saved(dir, Boards.image("konachan", post)));
    }

    @Test
    public void htmlSiteShowsThePostsOfItsTag() throws Exception {
        Boards.clear();
        // Three sky posts rated q, s and e; the grid is expected to hold only the s post, and the
        // download must match its image.
        Boards.addPost("sankaku", "sky", 'q');
        int safe = Boards.addPost("sankaku", "sky", 's');
        Boards.addPost("sankaku", "sky", 'e');
        Activity page = openFavorite("sankaku站");
        CommonActivity viewer = tapFirst(page, grid(page, 1));
        button(viewer, "下载").performClick();
        final byte[] expected = Boards.image("sankaku", safe);
        // Here the folder is the site key under the app's files directory.
        final File dir = new File(new StoragePathResolver(main).getFilesDirPath(), "sankaku");
        waitFor(() -> saved(dir, expected));
    }

    @Test
    public void poolOpensItsImages() throws Exception {
        Boards.clear();
        // Posts a and b share the cat tag and make up the pool Cats, while the dog post is in no
        // pool, so the site grid shows 3 and the pool page 2.
        int a = Boards.addPost("konachan", "cat", 's');
        int b = Boards.addPost("konachan", "cat", 's');
        Boards.addPost("konachan", "dog", 's');
        Boards.addPool("konachan", "Cats", a, b);
        Activity page = openFavorite("konachan'");
        grid(page, 3);
        AppCompatSpinner spinner = find(page.getWindow().getDecorView(), AppCompatSpinner.class);
        // Spinner item 1 opens the pool list as a new activity, so the test polls until an intent
        // has been started.
        spinner.setSelection(1);
        waitFor(() -> shadowOf(page).peekNextStartedActivity() != null);
        final PoolListActivity pools = next(page, PoolListActivity.class);
        final RecyclerView list = find(pools.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> list.getChildCount() == 1);
        // texts collects the row's text; the one pool row must show only its name.
        assertEquals("[Cats]", texts(list.getChildAt(0)).toString());
        list.getChildAt(0).performClick();
        CommonActivity poolPage = next(pools, CommonActivity.class);
        grid(poolPage, 2);
    }

    /**
     * Depth-first search returning the first view of the given type, the root included, or null
     * when none exists.
     */
    private static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T s = find(((ViewGroup) v).getChildAt(i), type);
                if (s != null) return s;
            }
        }
        return null;
    }

    @Test
    public void konachanPostKeepsAnEncodedSlashInItsTag() {
        com.ElroRio.animepic.KonachanPost post = new com.ElroRio.animepic.KonachanPost();
        // The %2F inside the file name stays part of the tag fate/stay_night instead of splitting
        // it, while %20 separates the tags; the site prefix and number before the tags do not
        // appear in the list.
        post.setDownloadUrl("http://konachan.com/image/0a1b/Konachan.com%20-%207%20fate%2Fstay_night%20sky.jpg");
        assertEquals(java.util.Arrays.asList("fate/stay_night", "sky"), post.getTagList());
    }

    @Test
    public void tagWithNoPostsShowsAnEmptyGrid() throws Exception {
        Boards.clear();
        // The only post is rated q, which the grid leaves out, so the site shows 0 posts on page
        // 1.
        Boards.addPost("konachan", "sky", 'q');
        Activity page = openFavorite("konachan'");
        grid(page, 0);
        assertEquals("konachan 1 0", page.getTitle().toString());
        // The jump dialog confirmed with its page field left empty changes nothing.
        page.findViewById(R.id.plugin_add).performClick();
        ((android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog())
                .getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the confirm queued before the title is read again.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("konachan 1 0", page.getTitle().toString());
    }

    @Test
    public void originalAskedOnTheFirstPageIsShownThereAfterASwipe() throws Exception {
        Boards.clear();
        // Two posts, so the viewer's pager has a page 1 to swipe to.
        Boards.addPost("konachan", "sky", 's');
        Boards.addPost("konachan", "sky", 's');
        Activity page = openFavorite("konachan'");
        CommonActivity viewer = tapFirst(page, grid(page, 2));
        ViewPager pager = viewer.findViewById(R.id.vp_images);
        final ImageView first = (ImageView) pager.getChildAt(0);
        waitFor(() -> first.getDrawable() != null);
        // The thumbnail drawable is kept so its replacement can be detected by identity.
        final Object thumb = first.getDrawable();
        viewer.findViewById(R.id.imageviewer_show_origin).performClick();
        pager.setCurrentItem(1);
        // After asking for the original and swiping to page 1, the first page's drawable must
        // still be replaced by something other than the thumbnail.
        waitFor(() -> first.getDrawable() != thumb);
    }

    @Test
    public void lockedSiteShowsThirtyPostsAndAsksToUnlock() throws Exception {
        // reset is used instead of clear here; the site is expected to serve 30 posts after it.
        Boards.reset();
        Activity page = openFavorite("lolibooru");
        grid(page, 30);
        // Once the grid is loaded the unlock prompt is expected as the latest dialog and already
        // showing.
        android.app.Dialog prompt = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        ((android.support.v7.app.AlertDialog) prompt).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Confirming the prompt starts a CommonActivity whose layout has the permission_unlock
        // view.
        assertTrue(next(page, CommonActivity.class).findViewById(R.id.permission_unlock) != null);
    }
}
