/*
 * Starts downloads of pixiv images for the image viewer, and of an artist's whole body of work.
 * createDownloader turns a PixivIllust into a DownloadTask registered with TaskManager, picks a
 * single-file or a multi-page manga delegate by page count, and starts the task. downloadArtist
 * registers a task delegated to ArtistDownloader and starts it only if TaskManager accepts it.
 * Both build their paths through StoragePathResolver from the Context given at construction.
 * getCookie separately supplies a fixed cookie header string.
 */
package com.ElroRio.pixiv;

import android.content.Context;
import android.text.TextUtils;

import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.util.MainThreadHandler;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PixivImageProvider implements ImagesDataProvider {

    private static MainThreadHandler helper = new MainThreadHandler();
    private Context context = null;
    private boolean cancelled = false;
    private List<PixivIllust> images = new ArrayList<>();
    private PixivImageProvider.ProviderListener listener = null;

    public PixivImageProvider(Context context) {
        this.context = context;
    }

    /**
     * Builds one semicolon-separated cookie header value by joining fixed name=value pairs, so
     * every call returns the same string.
     */
    public static String getCookie() {
        return "p_ab_id=9; metric_is_active=0; "
                + "metric_ab_test_id=3; login_ever=yes; "
                + "__gads=ID=YOUR_GADS_ID; "
                + "auto_view_enabled=1; bookmark_tag_type=count; bookmark_tag_order=desc; "
                + "module_orders_mypage=%5B%7B%22name%22%3A%22following_new_illusts%22%2C%22visible%22%3Atrue%7D%2C%7B%22name%22%3A%22spotlight%22%2C%22visible%22%3Atrue%7D%2C%7B%22name%22%3A%22everyone_new_illusts%22%2C%22visible%22%3Atrue%7D%2C%7B%22name%22%3A%22featured_tags%22%2C%22visible%22%3Atrue%7D%2C%7B%22name%22%3A%22contests%22%2C%22visible%22%3Afalse%7D%2C%7B%22name%22%3A%22mypixiv_new_illusts%22%2C%22visible%22%3Atrue%7D%2C%7B%22name%22%3A%22booth_follow_items%22%2C%22visible%22%3Afalse%7D%5D; "
                + "PHPSESSID=YOUR_PHPSESSID; "
                + "__utma=235335808.YOUR_CLIENT_ID.1359624596.1415929081.1415940310.208; "
                + "__utmb=235335808.1.10.1415940310; "
                + "__utmc=235335808; "
                + "__utmz=235335808.1415866687.205.18.utmcsr=saucenao.com|utmccn=(referral)|utmcmd=referral|utmcct=/search.php; "
                + "__utmv=235335808.|2=login%20ever=yes=1^3=plan=normal=1^4=index=cool_d=1^5=gender=male=1^6=user_id="
                + "YOUR_USER_ID=1; " + "_ga=GA1.2.YOUR_CLIENT_ID.1359624596";
    }

    @Override
    public DownloadTask createDownloader(ImageInfo image) {
        DownloadTask task = null;
        // Any other ImageInfo type starts nothing, and the method returns null.
        if (image instanceof PixivIllust) {
            PixivIllust targetImg = (PixivIllust) image;
            // Only a pageCount of exactly 1 takes the single-file path; any other value, including
            // 0, takes the manga path below.
            if (targetImg.pageCount == 1) {
                // A save path already set on the image is kept; otherwise it defaults to the pixiv
                // folder plus the image name, and that path then becomes the task's large icon.
                if (TextUtils.isEmpty(targetImg.getSavePath())) {
                    targetImg.setSavePath(new StoragePathResolver(context)
                            .getFilePath("pixiv")
                            + File.separator + targetImg.getName());
                }
                // The task is added under the "pixiv" category with the medium-size URL and a
                // description carrying the illust id. The delegate is attached before start() is
                // called.
                task = TaskManager
                        .getInstance()
                        .addTaskWithDesc("pixiv", targetImg.getMediumUrl(),
                                "图片id：" + targetImg.illustId);
                task.setLargeIconPath(targetImg.getSavePath());
                task.setIconPath(targetImg.getLocalThumbPath());
                PixivIllustDownloader delegate = new PixivIllustDownloader(
                        task, targetImg);
                task.setDelegate(delegate);
                task.start();
                StatLogger.reportPixiv("单图下载", targetImg.authorId + "_"
                        + targetImg.illustId);
            } else {
                // Multi-page works are reported before the task is created, while the single-image
                // path reports after start().
                StatLogger.reportPixiv("漫画模式下载", targetImg.authorId + "_"
                        + targetImg.illustId);
                // The task name carries the illust id, and setFileCount sets how many files to
                // expect. For example, a pageCount of 3 gives a three-file task run by
                // PixivMangaDownloader.
                task = TaskManager.getInstance().addTaskWithDesc(
                        "pixiv manga " + targetImg.illustId,
                        targetImg.getMediumUrl(),
                        "图片id：" + targetImg.illustId);
                task.setFileCount(targetImg.pageCount);
                task.setLargeIconPath(targetImg.getSavePath());
                task.setIconPath(targetImg.getLocalThumbPath());
                task.setDelegate(new PixivMangaDownloader(task, targetImg));
                task.start();
            }
            UiUtil.showToast(context, "任务+1");
        }
        return task;
    }

    public DownloadTask downloadArtist(PixivIllustor illustor) {
        String id = illustor.getUserId();
        // The artist id is the task's source, and the same "画师id：" label serves as both name and
        // description.
        DownloadTask task = new DownloadTask("画师id：" + id, id, "画师id：" + id);
        // The task is configured and started only when TaskManager accepts it; when it is refused,
        // the unstarted task is still returned.
        if (TaskManager.getInstance().addTaskObject(task)) {
            task.setIconResId(R.drawable.ic_folder_white_48dp);
            task.setLargeIconPath(new StoragePathResolver(context).getFilesDirPath()
                    + "/pixiv/" + id);
            task.setDelegate(new ArtistDownloader(
                    context, illustor, task));
            task.start();
        }
        return task;
    }

    @Override
    public String getSourceName() {
        // Matches the "pixiv" category used when single-image tasks are added in createDownloader.
        return "pixiv";
    }

    @Override
    public void loadPage(int page, ListCallback callback) {
    }


    @Override
    public void attach(Context context) {

    }

    public interface ProviderListener {
    }

}
