/*
 * Rebuilds DownloadTasks from stored TaskInfo for anime-pictures URLs and registers them with
 * TaskManager. A post-page URL is first fetched asynchronously so its big_preview_cont link can
 * replace the task URL, while a download_image URL gets its DownloadJob and is restarted at once.
 * tryHandle returns false for any other URL.
 */
package com.ElroRio.animepic;

import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.net.HttpRequest.ResponseCallback;
import com.ElroRio.download.DownloadJob;
import com.ElroRio.download.TaskInfo;
import com.ElroRio.download.TaskManager.TaskHandler;
import com.ElroRio.util.Logger;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * Task handler for anime-pictures URLs; it claims post-page and download-image URLs.
 */
public class AnimePicturesUrlHandler implements TaskHandler {

    /**
     * The task is registered before the page arrives, so it appears in TaskManager even if the
     * fetch fails; on failure only its description changes.
     */
    public DownloadTask handlePostPage(TaskInfo info) {
        Logger.verbose(this, info.toString());
        final DownloadTask task = new DownloadTask(info);
        task.setIconResId(R.drawable.favicon_animepictures);
        TaskManager.getInstance().addTaskObject(task);
        new HttpRequest(info.getUrl()).getAsync(new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                Element element = Jsoup.parse(result).getElementById("big_preview_cont");
                if (element == null) {
                    onFailure(200, result);
                    return;
                }
                element = element.child(0);
                // The first link inside big_preview_cont is made absolute; a page without it
                // fails the task above.
                String downUrl = "https://anime-pictures.net" + element.attr("href");
                Logger.verbose("downUrl", downUrl);
                task.getInfo().setUrl(downUrl);
                task.getInfo().update();
                task.setDelegate(new DownloadJob(task,1));
                try {
                    // An exception from restart is printed and the task is left as it is.
                    task.restart();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                task.setTaskDesc("下载失败");
            }
        });
        return task;
    }

    @Override
    public boolean tryHandle(TaskInfo info) {
        // res starts true and is cleared only when neither prefix matches; the post-page branch
        // reports true at once, before its asynchronous fetch has finished.
        boolean res = true;
        DownloadTask task = null;

        if (info.getUrl().startsWith("https://anime-pictures.net/pictures/view_post/")) {
            handlePostPage(info);
        } else if (info.getUrl().startsWith("https://anime-pictures.net/pictures/download_image/")) {
            task = new DownloadTask(info);
            task.setIconResId(R.drawable.favicon_animepictures);
            TaskManager.getInstance().addTaskObject(task);
            task.setDelegate(new DownloadJob(task,1));
            try {
                task.restart();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            res = false;
        }

        return res;
    }
}
