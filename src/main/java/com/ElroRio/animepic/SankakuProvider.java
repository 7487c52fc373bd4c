/*
 * Supplies image listings and downloads for one image host. loadPage fetches a list page filtered
 * by the rating tag that setRating chose, parseImageUrls pulls out the .jpg links, and
 * createImageItem turns each link into an ImageInfo with thumbnail, save and download paths.
 * createDownloader later takes such an item and does one of three things: it returns a task that
 * has already started, completes the task when the file is already saved, or fetches the full
 * image as .jpg and falls back to .png. Both places rebuild the download URL from the file name,
 * using its first four characters as two directory levels.
 */
package com.ElroRio.animepic;

import android.content.Context;
import android.widget.Toast;

import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadListener;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.net.FileDownloader;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SankakuProvider implements ImagesDataProvider {
    /**
     * Tag query inserted into the list URL; it stays empty until setRating receives 1, 2 or 3.
     */
    private String tags = "";
    private String recommendUrlTemplate = "https://chan.sankakucomplex.com//post/recommend/[id]?page=[page]";
    private String title = "";
    private List<Object> items = new ArrayList<>();
    private int version = 1;
    private Context context = null;
    private String prefix = "";
    private String extra = "";

    public SankakuProvider(Context context) {
        this.context = context;
        prefix = "";
    }

    private String getTags(){
        return tags;
    }

    @Override
    public com.ElroRio.downloader.DownloadTask createDownloader(final ImageInfo item) {
        // The file name must contain a dot and be at least four characters long, otherwise the
        // substring calls throw. For a preview file "ab12cd.jpg" the name is "ab12cd", the
        // directories are "ab" and "12", and the .jpg URL ends in data/ab/12/ab12cd.jpg.
        String filename = UrlUtils.fileNameFromUrl(item.getPreviewUrl());
        final String name = filename.substring(0, filename.indexOf("."));
        String dir1 = filename.substring(0, 2);
        String dir2 = filename.substring(2, 4);
        final String jpgUrl = "https://cs.sankakucomplex.com/data/" + dir1 + "/" + dir2 + "/" + name + ".jpg";
        String pngUrl = "https://cs.sankakucomplex.com/data/" + dir1 + "/" + dir2 + "/" + name + ".png";
        String savePath = item.getSavePath();
        StatLogger.reportSankaku("下载", name);
        // The task is keyed by download URL, so an existing task may come back, and a started one
        // is returned untouched.
        final com.ElroRio.downloader.DownloadTask task = com.ElroRio.downloader.TaskManager.getInstance().addTask(item.getDownloadUrl());
        if (!task.isStarted()) {
            task.setLargeIconPath(savePath);
            task.setIconPath(item.getLocalThumbPath());
            task.setIconResId(R.drawable.unit_sankaku);
            // A file already at the save path counts as downloaded, so the task is completed at
            // once and nothing is fetched.
            if (new File(item.getSavePath()).exists()) {
                if(task != null) task.onComplete();
            } else {
                // 先尝试jpg，失败后再尝试png
                new FileDownloader(jpgUrl, savePath,new DownloadListener.ProgressListener() {
                    @Override
                    public void onComplete() {
                        task.onComplete();
                    }

                    @Override
                    public void onProgress(int len) {
                        task.onProgress(len);
                    }

                    @Override
                    public void onLength(int len) {
                        // A length of -1 signals that the .jpg request failed, and only then is a
                        // second downloader built for the .png URL, writing to the same save path.
                        if (len == -1) {
                            new FileDownloader(pngUrl, savePath,new DownloadListener.ProgressListener() {
                                @Override
                                public void onComplete() {
                                    task.onComplete();
                                }

                                @Override
                                public void onProgress(int len) {
                                    task.onProgress(len);
                                }

                                @Override
                                public void onLength(int len) {
                                    // When the .png also reports -1, the user sees a toast and the
                                    // task keeps a failure description instead of a length.
                                    if (len == -1) {
                                        Toast.makeText(context, "创建任务失败", Toast.LENGTH_SHORT).show();

                                        task.setTaskDesc("创建任务失败");
                                    } else {
                                        task.onLength(len);
                                    }
                                }
                            });
                        } else {
                            task.onLength(len);
                        }
                    }
                } );


            }
        }
        return task;
    }

    @Override
    public String getSourceName() {
        return "sankaku";
    }

    protected List<String> parseImageUrls(final String html) {
        final List<String> imageUrls = new ArrayList<>();
        final Pattern regex = Pattern.compile("//\"?(.*?)(\"|>|\\s+)");
        Matcher matcher = regex.matcher(html);
        while (matcher.find()) {
            String url = matcher.group().replace("\"", "");
            if (url.endsWith(".jpg")) {
                imageUrls.add("https:" + url);
            }
        }
        return imageUrls;
    }

    public void setRating(int rating) {
        // Any other value leaves the previous tags in place.
        switch (rating) {
            case 1:
                tags = "rating:safe";
                break;
            case 2:
                tags = "rating:questionable";
                break;
            case 3:
                tags = "rating:explicit";
                break;
        }
    }

    @Override
    public void loadPage(int page,final ListCallback callback) {
        // The page number is passed through unchanged; with no rating set, the tags parameter is
        // empty.
        String listurl = "https://chan.sankakucomplex.com/post/index.content?tags=" + getTags() + "&page=" + page;
        new HttpRequest(listurl, new HttpRequest.HttpCallback() {
            @Override
            public void OnError(String error) {
                // On error only a toast is shown, and the callback is not invoked.
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void OnResponse(HttpResponse r) {
                String html = r.getBody();
                List<String> urls = parseImageUrls(html);
                List<ImageInfo> list = new ArrayList<>();
                for (String url : urls) {
                    list.add(createImageItem(url));
                }
                callback.onImagesLoaded(list);
            }
        });
    }

    @Override
    public void attach(Context context) {

    }

    public ImageInfo createImageItem(String url) {
        ImageInfo item = new ImageInfo(url);
        item.setLocalThumb(new StoragePathResolver(context).getCachePath("sankaku") + "/" + UrlUtils.fileNameFromUrl(item.getPreviewUrl()));


        String filename = UrlUtils.fileNameFromUrl(url);
        // Same derivation as in createDownloader, so both produce the same .jpg URL for a given
        // preview. The save path keeps the original file name and extension.
        String name = filename.substring(0, filename.indexOf("."));
        String dir1 = filename.substring(0, 2);
        String dir2 = filename.substring(2, 4);
        String uri = "https://cs.sankakucomplex.com/data/" + dir1 + "/" + dir2 + "/" + name + ".jpg";
        item.setDownloadUrl(uri);
        item.setSavePath(new StoragePathResolver(context).getFilePath("sankaku") + "/" + filename);
        item.setShareUrl(item.getDownloadUrl());
        return item;
    }
}
