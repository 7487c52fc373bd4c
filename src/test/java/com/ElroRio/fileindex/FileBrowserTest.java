/*
 * Drives FileBrowserActivity over image files written into the app's storage folders or temporary
 * directories, using bytes from the stub boards. Activities are built with Robolectric, either
 * from the intent the file manager button started or from a file URI. tap clicks rows by File name
 * and drains the main looper so the list shows the folder it moved to. choose picks an entry by
 * its label in the latest AlertDialog's list; deletion, wallpaper, sharing and quick opening are
 * all reached through it.
 */
package com.ElroRio.fileindex;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.Boards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The file manager from the extensions tab, over two saved images. */
public class FileBrowserTest extends StubTestBase {

    /**
     * Rows are File objects; the loop does not stop at the first match, so every row with this
     * name is clicked.
     */
    private static void tap(ListView list, String name) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(name)) list.performItemClick(null, i, i);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Labels are compared by equality with the list items, so the items must be the strings
     * themselves; an unknown label clicks nothing.
     */
    private static void choose(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i))) dialog.getListView().performItemClick(null, i, i);
        }
    }

    @Test
    public void savedImagesAreBrowsedOneDeletedTheOtherSetAsWallpaper() throws Exception {
        final MainActivity main = startApp();
        File dir = new File(new StoragePathResolver(main).getFilePath("konachan"));
        File first = new File(dir, "first.jpg");
        File second = new File(dir, "second.jpg");
        // Two different images, so the remaining file can be told apart after the deletion.
        Files.write(first.toPath(), Boards.image("konachan", 100001));
        Files.write(second.toPath(), Boards.image("konachan", 100002));
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.other_vbtn_filemanager) != null);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.other_vbtn_filemanager).performClick();
        // The button starts the activity through an intent; building from that intent gives a live
        // FileBrowserActivity.
        Intent intent = shadowOf(main).getNextStartedActivity();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, intent).setup().get();
        ListView list = browser.findViewById(R.id.filebrowser_listview);
        // Entering konachan lists exactly the two images written above.
        tap(list, "konachan");
        assertEquals(2, list.getCount());

        tap(list, "first.jpg");
        choose("删除文件");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        assertEquals(1, list.getCount());
        // The list keeps File objects, so the survivor compares equal to second.
        assertEquals(second, list.getItemAtPosition(0));

        // WallpaperManager does not load under this Robolectric: the chosen file reaches setWallpaper.
        tap(list, "second.jpg");
        try {
            choose("快速设为壁纸");
            fail();
        } catch (NoClassDefFoundError e) {
            // The stack trace must pass through SystemUtil.setWallpaper, which shows the chosen
            // file got that far before the missing class stopped it.
            assertTrue(Arrays.toString(e.getStackTrace()).contains("SystemUtil.setWallpaper"));
        }
    }

    @Test
    public void typeOnlyShowsStorageAndBackFromHomeLeaves() throws Exception {
        startApp();
        // An intent with only a type and no data leaves no current directory.
        assertEquals(null, Robolectric.buildActivity(FileBrowserActivity.class, new Intent().setType("*/*")).setup().get().currentDir);
        // As many folders tapped as home has parents, then home, then back: back counts from home.
        File home = Environment.getExternalStorageDirectory();
        home.mkdirs();
        int levels = 0;
        // Counts home's ancestors; a home at /a/b/c has the parents /a/b, /a and /, giving 3.
        for (File f = home.getParentFile(); f != null; f = f.getParentFile()) levels++;
        File dir = Files.createTempDirectory("browse").toFile();
        File deep = dir;
        // Builds a chain dir/d/d/... exactly levels deep, so tapping "d" levels times reaches its
        // bottom.
        for (int i = 0; i < levels; i++) (deep = new File(deep, "d")).mkdirs();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent().setData(Uri.fromFile(dir))).setup().get();
        ListView list = browser.findViewById(R.id.filebrowser_listview);
        for (int i = 0; i < levels; i++) tap(list, "d");
        browser.onMenuItemClick(new RoboMenuItem(R.id.action_filebrowser_home));
        browser.onBackPressed();
        // If back stepped into the folders entered before home, the activity would not be
        // finishing.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void anImageOutsideTheSharedFoldersGoesToQqAsACopyInTheCache() throws Exception {
        startApp();
        // A temporary directory lies outside the app's shared folders.
        File dir = Files.createTempDirectory("volume").toFile();
        Files.write(new File(dir, "far.jpg").toPath(), Boards.image("konachan", 100004));
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class, new Intent().setData(Uri.fromFile(dir))).setup().get();
        tap(browser.findViewById(R.id.filebrowser_listview), "far.jpg");
        choose("分享");
        Uri sent = shareToQq(browser);
        assertEquals("content", sent.getScheme());
        // The bytes must match the original image, copied under the same name into the cache's
        // share folder.
        assertTrue(Arrays.equals(Boards.image("konachan", 100004), Files.readAllBytes(new File(new File(browser.getCacheDir(), "share"), "far.jpg").toPath())));
    }

    @Test
    public void imageWithAnUpperCaseExtensionOpensInTheQuickViewer() throws Exception {
        final MainActivity main = startApp();
        File dir = new File(new StoragePathResolver(main).getFilePath("shots"));
        // The upper-case extension must still be recognised as an image.
        Files.write(new File(dir, "SHOT.JPG").toPath(), Boards.image("konachan", 100003));
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.other_vbtn_filemanager) != null);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.other_vbtn_filemanager).performClick();
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        ListView list = browser.findViewById(R.id.filebrowser_listview);
        tap(list, "shots");
        tap(list, "SHOT.JPG");
        choose("快速打开");
        com.ElroRio.gui.CommonActivity viewer = next(browser, com.ElroRio.gui.CommonActivity.class);
        // The viewer's counter shows one image out of one.
        assertEquals("1/1", ((android.widget.TextView) viewer.findViewById(R.id.imageviewer_count)).getText().toString());
        // Sharing from the viewer must not throw; the test ends without further checks.
        viewer.findViewById(R.id.share_show).performClick();
    }
}
