/*
 * Covers the download path from the board grid. openGrid starts the app fresh, makes sure the
 * konachan' shortcut is on the extensions tab, opens it and waits for the stub's posts. download
 * taps a grid image and then the viewer's download button, which starts CoreService and adds a
 * task to TaskManager. The tests then read the task list, stop and resume a task, fetch a finished
 * one again, check a failing one, and restore a half-done task from its saved block state. main is
 * set by openGrid or startApp, and openTaskList reads it.
 */
package com.ElroRio.downloader;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.ElroRio.Core.CoreService;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.StubTestBase;
import com.ElroRio.animedb.MainActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.download.TaskInfo;
import com.ElroRio.fileindex.FileBrowserActivity;
import com.ElroRio.gui.CommonActivity;
import com.ElroRio.imageviewer.ImageViewHolder;
import com.ElroRio.unit.ExtendItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Arrays;

import stubserver.Boards;
import stubserver.Media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Saving board images from the app's start: the task list, stopping, resuming, failing. */
public class DownloadsTest extends StubTestBase {

    private MainActivity main;
    private RecyclerView grid;
    private Activity gridPage;

    /** Starts the app, adds the konachan' shortcut on the extensions tab, opens it and waits for its posts. */
    private void openGrid(int posts) throws Exception {
        // A fresh start keeps the shortcut set and file paths of earlier tests in the same JVM
        // from carrying over.
        main = startFreshApp();
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.extend_standard) != null);
        AdapterView<?> shortcuts = main.findViewById(R.id.extend_standard);
        // Cleared so that next() below reads the page this click starts, not one queued during
        // start-up.
        shadowOf(main).clearNextStartedActivities();
        // If konachan' is not first, the last shortcut opens the page of inactive ones, where a
        // long press on konachan' and a positive answer add it, after which it is expected at
        // position 0.
        if (!((ExtendItem) shortcuts.getAdapter().getItem(0)).getName().equals("konachan'")) {
            shortcuts.performItemClick(null, shortcuts.getAdapter().getCount() - 1, 0);
            AdapterView<?> inactive = next(main, CommonActivity.class).findViewById(R.id.extend_inactive);
            for (int i = 0; i < inactive.getCount(); i++) {
                if (((ExtendItem) inactive.getItemAtPosition(i)).getName().equals("konachan'")) {
                    inactive.getOnItemLongClickListener().onItemLongClick(inactive, null, i, i);
                }
            }
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // The confirm dialog may be either the support AlertDialog or the framework one, so
            // both are handled.
            if (d instanceof AlertDialog) ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            else ((android.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        shadowOf(main).clearNextStartedActivities();
        shortcuts.performItemClick(null, 0, 0);
        gridPage = next(main, CommonActivity.class);
        grid = gridPage.findViewById(R.id.recyclerView);
        // Waits until the adapter holds exactly posts items and the last one, index posts - 1, is
        // laid out, so download(position) finds a view holder.
        waitFor(() -> grid.getAdapter().getItemCount() == posts && grid.findViewHolderForAdapterPosition(posts - 1) != null);
    }

    /** Taps the grid's image at position, then the viewer's "下载" button. */
    private void download(int position) {
        ((ImageViewHolder) grid.findViewHolderForAdapterPosition(position)).imageView.performClick();
        Activity viewer = next(gridPage, CommonActivity.class);
        // getTouchables yields the views that take taps; any Button whose text is 下载 is clicked.
        for (View v : viewer.getWindow().getDecorView().getTouchables()) {
            if (v instanceof Button && "下载".equals(((Button) v).getText().toString())) v.performClick();
        }
    }

    private TaskListActivity openTaskList() throws Exception {
        ((ViewPager) main.findViewById(R.id.vp)).setCurrentItem(0);
        // The page behind the tab may not hold its button until the looper has run.
        waitFor(() -> main.findViewById(R.id.other_vbtn_taskactivity) != null);
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.other_vbtn_taskactivity).performClick();
        return next(main, TaskListActivity.class);
    }

    /**
     * The task rows are the last child of the layout root and are found by position, because no id
     * is used for them.
     */
    private static RecyclerView rows(TaskListActivity tasks) {
        ViewGroup root = (ViewGroup) ((ViewGroup) tasks.findViewById(android.R.id.content)).getChildAt(0);
        return (RecyclerView) root.getChildAt(root.getChildCount() - 1);
    }

    /**
     * Taps every list entry whose text equals label; if none matches, nothing happens.
     */
    private static void chooseItem(String label) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            if (label.equals(dialog.getListView().getItemAtPosition(i))) dialog.getListView().performItemClick(null, i, i);
        }
    }

    /**
     * The path where a finished konachan image is expected: the board's folder, plus the md5 the
     * stub derives from the board and post id, plus .jpg.
     */
    private static File savedFile(int id) {
        return new File(new StoragePathResolver(RuntimeEnvironment.getApplication()).getFilePath("konachan"), Boards.md5("konachan", id) + ".jpg");
    }

    private static byte[] bytes(File file) throws Exception {
        // A missing file reads as empty, so waitFor can keep polling until the file appears.
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    @Test
    public void twoImagesShowInTheTaskListOneIsStoppedAndResumedBothLandOnDisk() throws Exception {
        Boards.clear();
        final int a = Boards.addPost("konachan", "sky", 's');
        final int b = Boards.addPost("konachan", "snow", 's');
        openGrid(2);
        TaskListActivity tasks;
        synchronized (Boards.class) { // holds the image host's answers until both rows are seen
            // Post b, at grid position 1, is queued first and so heads the task list at row 0,
            // which the checks below expect.
            download(1);
            download(0);
            // The first download is expected to have started the core service.
            Intent core = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(CoreService.class.getName(), core.getComponent().getClassName());
            tasks = openTaskList();
            final RecyclerView rows = rows(tasks);
            assertEquals(2, rows.getChildCount());
            assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.task_name)).getText().toString().contains(b + ""));
            assertEquals(View.VISIBLE, rows.getChildAt(1).findViewById(R.id.task_progress).getVisibility());
            // Row 1, a's task, is cancelled from its menu; waitFor runs while the lock is still
            // held, until that row is gone.
            rows.getChildAt(1).performClick();
            chooseItem("取消任务");
            waitFor(() -> rows.getChildCount() == 1);
        }
        final byte[] imageB = Boards.image("konachan", b);
        // Once the lock is released, b's task completes with the exact image bytes, while a's file
        // must not match yet.
        waitFor(() -> TaskManager.getInstance().getTasks().isEmpty() && Arrays.equals(imageB, bytes(savedFile(b))));
        assertFalse(Arrays.equals(Boards.image("konachan", a), bytes(savedFile(a))));

        // The next start's download service picks the stopped task up again.
        Robolectric.buildService(DownloadService.class, new Intent(RuntimeEnvironment.getApplication(), DownloadService.class)).create();
        final byte[] imageA = Boards.image("konachan", a);
        waitFor(() -> TaskManager.getInstance().getTasks().isEmpty() && Arrays.equals(imageA, bytes(savedFile(a))));

        // A record's "重新下载" fetches its image again; the toolbar's "打开文件夹" opens the folder it is saved in.
        Files.write(savedFile(b).toPath(), new byte[1]);
        // b's file was overwritten with one byte above, so only a real second fetch can make it
        // match again.
        tasks = openTaskList();
        // Rows are matched to records by index, so row i stands for records.get(i).
        for (int i = 0; i < tasks.records.size(); i++) {
            if (new File(tasks.records.get(i).filePath).equals(savedFile(b))) rows(tasks).getChildAt(i).performClick();
        }
        chooseItem("重新下载");
        // Choosing to download again queues exactly one new task.
        assertEquals(1, TaskManager.getInstance().getTasks().size());
        waitFor(() -> TaskManager.getInstance().getTasks().isEmpty() && Arrays.equals(imageB, bytes(savedFile(b))));

        shadowOf(tasks).clearNextStartedActivities();
        android.support.v7.widget.Toolbar bar = tasks.findViewById(android.support.v7.appcompat.R.id.action_bar);
        // Fires the folder action through the menu, without tapping the toolbar.
        bar.getMenu().performIdentifierAction(R.id.action_tasklist_folder, 0);
        FileBrowserActivity browser = next(tasks, FileBrowserActivity.class);
        android.widget.ListView files = browser.findViewById(R.id.filebrowser_listview);
        boolean listed = false;
        // The browser must list the folder that b's file lies in among its items.
        for (int i = 0; i < files.getCount(); i++) listed |= savedFile(b).getParentFile().equals(files.getItemAtPosition(i));
        assertTrue(listed);
    }

    @Test
    public void aMissingImageFailsVisibly() throws Exception {
        Boards.clear();
        Boards.addPost("konachan", "sky", 's');
        openGrid(1);
        // The post is removed after the grid has loaded, so the image request fails and both the
        // failure toast and the failed row appear.
        Boards.clear();
        download(0);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("下载失败"));
        TaskListActivity tasks = openTaskList();
        assertTrue(screenTexts(tasks).toString(), screenTexts(tasks).contains("下载失败"));
    }

    @Test
    public void aRestoredTaskFetchesOnlyTheBlocksItLacks() throws Exception {
        // The track must be longer than two 16384-byte blocks, so that block 1 lies wholly inside
        // it.
        Media.addTrack("4400001", "op", "band", 3);
        final byte[] track = Media.track("4400001");
        assertTrue(track.length > 2 * 16384);
        main = startApp();
        String url = "http://other.web.ri01.sycdn.kuwo.cn/resource/n1/4400001.mp3";
        File file = new File(new StoragePathResolver(main).getFilePath("music"), "op.mp3");
        // The row and the file as an earlier run left them: block 1 written and marked, the rest not.
        TaskInfo info = new TaskInfo();
        info.setTaskId(url);
        info.setUrl(url);
        info.setFileName(file.getAbsolutePath());
        info.insert();
        info.initFileLength(track.length);
        // Block 1 is marked done while the file holds only zeros there, which lets the test tell a
        // skipped block from a fetched one.
        info.markBlockDone(1);
        info.getBlockInfo().getRanges().get(0).advance(16383); // one byte short: block 0 stays pending
        TaskRecord record = new TaskRecord();
        record.url = url;
        DownloadDao.getInstance().insert(record);
        // The file is pre-sized to the full length and filled with zero bytes, as a partly written
        // download would be.
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(track.length);
        out.close();

        // Creating the service restores the stored task and fetches only its pending blocks.
        Robolectric.buildService(DownloadService.class, new Intent(main, DownloadService.class)).create();
        waitFor(() -> TaskManager.getInstance().getTasks().isEmpty());
        byte[] saved = Files.readAllBytes(file.toPath());
        // Bytes 0 to 16383 and everything from 32768 on must hold the track, while bytes 16384 to
        // 32767 stay zero, showing that block 1 was not fetched again.
        assertArrayEquals(Arrays.copyOfRange(track, 0, 16384), Arrays.copyOfRange(saved, 0, 16384));
        assertArrayEquals(new byte[16384], Arrays.copyOfRange(saved, 16384, 32768));
        assertArrayEquals(Arrays.copyOfRange(track, 32768, track.length), Arrays.copyOfRange(saved, 32768, track.length));
        boolean finished = false;
        for (TaskRecord r : DownloadDao.getInstance().getFinished()) finished |= url.equals(r.url);
        assertTrue(finished);
        DownloadDao.getInstance().delete(record); // the database outlives this test
        // The query string is dropped when the file name is taken from the URL.
        assertEquals("4400001.mp3", UrlUtils.fileNameFromUrl(url + "?from=list/top"));
    }
}
