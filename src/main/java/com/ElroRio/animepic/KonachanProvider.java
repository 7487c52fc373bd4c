/*
 * Scrapes the post list pages of a konachan site, turning each page's preview and full-image links
 * into KonachanPost objects, and drives thumbnail downloads and resumable full-image download
 * tasks. There are two loading paths. fetchPosts blocks on the HTTP call, accumulates posts in a
 * list shared with the KonachanView given to setView, and feeds that view thumbnails as they
 * arrive. loadPage makes an HttpRequest and hands ImageInfo results to an ImagesDataProvider
 * callback. setView must precede fetchPosts, which uses the view, and once useHttps runs, baseUrl
 * stays on https for every later request.
 */
package com.ElroRio.animepic;

import android.content.Context;
import android.widget.Toast;

import com.ElroRio.Core.StatLogger;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.DownloadListener.ProgressListener;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.downloader.TaskManager;
import com.ElroRio.downloader.UrlUtils;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.imageviewer.ImagesDataProvider.ListCallback;
import com.ElroRio.net.FileDownloader;
import com.ElroRio.util.FileUtil;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpRequest.HttpCallback;
import com.obvatec.http.HttpResponse;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class KonachanProvider extends PageFetcher implements ImagesDataProvider
{
    private Context context = null;
    private KonachanView pageView = null;
    /**
     * Accumulates posts across pages for fetchPosts; page 1 clears it. setView hands this same
     * list object to the view, so view indices refer to it.
     */
    private List<KonachanPost> posts = new ArrayList<KonachanPost>();
    /**
     * Appended unchanged to every page URL. It stays empty until setRatingFilter picks a level, so
     * by default no rating tag is sent.
     */
    private String ratingFilter = "";

    // 从字符串中提取帖子ID
    private String extractFileId(String url)
    {
        return url.split(" ")[2];
    }

    // 从字符串中提取帖子标签
    private List<String> getTagList(String item)
    {
        List<String> tags = Arrays.asList(item.split(" "));
        return tags.subList(3, tags.size());
    }

    private String getRatingFilter()
    {
        return ratingFilter;
    }

    private String buildFileName(String url)
    {
        // Example: a name containing a%2Fb becomes a%252Fb before decoding and a%2Fb after, so the
        // slash search below finds only real path slashes. KonachanPost decodes after splitting
        // instead, so its file name holds a real slash where this one keeps %2F.
        String tmp = url;
        try
        {
            // An encoded slash (%2F in a tag) stays encoded, so it is no folder separator
            tmp = URLDecoder.decode(tmp.replaceAll("(?i)%2F", "%252F"), "utf-8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        String fileName = "";
        String folder = "";
        String tags = "";
        String extension = "";

        // The last two slashes bracket the folder and the last dot starts the extension. With no
        // dot after the last slash, t falls before n+1 and substring throws.
        int n = tmp.lastIndexOf("/");
        int m = tmp.lastIndexOf("/", n - 1);
        int t = tmp.lastIndexOf(".");
        tags = tmp.substring(n + 1, t);
        folder = tmp.substring(m + 1, n);
        extension = tmp.substring(t);

        // Both helpers need at least three space-separated tokens in the decoded name and throw
        // otherwise.
        String fileId = extractFileId(tags);
        List<String> tagList = getTagList(tags);
        fileName = folder + "_" + tags + extension;
        return fileName;
    }

    private void downloadImages(List<KonachanPost> posts)
    {
        for (int i = 0; i < posts.size(); i++)
        {
            final KonachanPost post = posts.get(i);
            final String url = post.getPreviewUrl();
            // The thumbnail file name comes from the preview URL, so a preview already in the
            // cache directory is shown without being downloaded again.
            post.setLocalThumb(thumbDir + UrlUtils.fileNameFromUrl(url));
            FileDownloader fileDownloader = new FileDownloader();

            if (FileUtil.fileExists(post.getLocalThumbPath()))
            {
                pageView.addPostOnUiThread(post);
            } else
            {
                // The post reaches the view only through onComplete; progress and length reports
                // are ignored.
                fileDownloader.downloadToWithListener(url, post.getLocalThumbPath(), new ProgressListener()
                {
                    @Override
                    public void onProgress(int progress)
                    {
                    }

                    @Override
                    public void onLength(int length)
                    {
                    }

                    @Override
                    public void onComplete()
                    {
                        pageView.addPostOnUiThread(post);
                    }
                });
            }
        }
    }

    private List<KonachanPost> parsePosts(String input)
    {
        List<KonachanPost> posts = new ArrayList<KonachanPost>();
        final String beginFlag = "<ul id=\"post-list-posts\">";
        final String endFlag = "</ul>";

        // Only the markup between the post list's opening ul tag and the next closing ul is
        // searched for links.
        String posturl = extractBetween(input, beginFlag, endFlag);

        List<String> urls = findHttpLinks(posturl);
        List<String> downloadUrls = new ArrayList<String>();
        List<String> previewUrls = new ArrayList<String>();

        for (int i = 0; i < urls.size(); i++)
        {
            String url = urls.get(i);

            // A link can land in both lists if it matches the preview path and also contains image
            // or jpeg.
            if (url.indexOf("konachan.com/data/preview/") != -1)
            {
                previewUrls.add(url);
            }

            // 下载资源分类
            if (url.indexOf("image") != -1 || url.indexOf("jpeg") != -1)
            {
                downloadUrls.add(url);
            }
        }

        // Previews and downloads are paired by index, so both lists must follow page order. If
        // their counts differ, for example 21 previews but 20 download links, no post is returned
        // for the page.
        if (previewUrls.size() == downloadUrls.size())
        {
            for (int i = 0; i < previewUrls.size(); i++)
            {
                KonachanPost p = new KonachanPost();
                p.setPreviewUrl(previewUrls.get(i));
                p.setDownloadUrl(downloadUrls.get(i));

                posts.add(p);
            }
        }

        return posts;
    }

    public KonachanProvider(Context context)
    {
        super();
        this.context = context;
        this.baseUrl = "http://konachan.com/";

        // Full images go under the app files directory and thumbnails under the cache directory,
        // each in a konachan subfolder; mkdir creates only that last folder.
        saveDir = new StoragePathResolver(context).getFilesDirPath() + "/konachan/";
        thumbDir = new StoragePathResolver(context).getCacheDirPath() + "/konachan/";
        File dir = new File(saveDir);
        if (!dir.exists())
        {
            dir.mkdir();
        }

        File preview = new File(thumbDir);
        if (!preview.exists())
        {
            preview.mkdir();
        }
    }

    public DownloadTask downloadPost(KonachanPost post)
    {
        return enqueueDownload(post, false);
    }

    public DownloadTask startDownload(final KonachanPost post, final DownloadTask task)
    {
        // A task that has already started is returned unchanged, so a second call does not begin
        // another download.
        if (!task.isStarted())
        {
            String downloadUrl = post.getDownloadUrl();
            String filePath = saveDir + buildFileName(downloadUrl);
            task.setLargeIconPath(filePath);

            // resume from an existing partial file
            long fixedOffset = 0;
            // An existing file is resumed only if it is non-empty and shorter than the size
            // recorded for the task. For example, 300 bytes of 1000 resumes at 300, while 0 bytes
            // or 1000 of 1000 starts at offset 0.
            long offset = FileUtil.getFileLength(filePath);
            if (offset > 0 && offset < task.getRecord().fileSize)
            {
                fixedOffset = offset;
            }

            final long finalOffset = fixedOffset;
            FileDownloader fileDownloader = new FileDownloader(downloadUrl, filePath, finalOffset, new ProgressListener()
            {
                @Override
                public void onProgress(int progress)
                {
                    // The downloader reports bytes of this transfer only, so the offset is added
                    // back; resuming at 300 with 200 new bytes reports 500.
                    int fileSize = (int) (progress + finalOffset);
                    if (task != null)
                    {
                        task.onProgress(fileSize);
                    }
                }

                @Override
                public void onLength(int length)
                {
                    int totalSize = (int) (length + finalOffset);
                    if (task != null)
                    {
                        task.onLength(totalSize);
                    }
                    // offset is the file length before this download. If it equals the full size,
                    // for example a complete 1000-byte file with the server reporting 1000, the
                    // task is marked finished here.
                    if (offset == totalSize)
                    {
                        if (task != null)
                        {
                            task.finish();
                        }
                    }
                }

                @Override
                public void onComplete()
                {
                }
            });
        }
        return task;
    }

    public DownloadTask enqueueDownload(KonachanPost post, boolean isBackground)
    {
        // The task is described by the post's folder, parsed from its download URL, and shows the
        // cached thumbnail as its icon.
        DownloadTask task = TaskManager.getInstance().addTaskWithDesc("konachan", post.folder, "");
        String localThumbPath = thumbDir + UrlUtils.fileNameFromUrl(post.getPreviewUrl());
        task.setIconResId(R.drawable.unit_konachan);
        task.setIconPath(localThumbPath);
        return startDownload(post, task);
    }

    @Override
    public DownloadTask createDownloader(ImageInfo item)
    {
        // Rebuilt as a KonachanPost so that setDownloadUrl parses the folder used for the stats
        // report.
        KonachanPost post = new KonachanPost();
        post.setPreviewUrl(item.getPreviewUrl());
        post.setDownloadUrl(item.getDownloadUrl());

        StatLogger.reportKonachan("下载(新接口)", post.folder);

        // Unlike enqueueDownload, this task is keyed by the download URL and uses the thumbnail
        // path already set on the ImageInfo.
        DownloadTask task = TaskManager.getInstance().addTask(item.getDownloadUrl());
        task.setIconPath(item.getLocalThumbPath());
        task.setIconResId(R.drawable.unit_konachan);
        return startDownload(post, task);
    }

    @Override
    public String getSourceName()
    {
        return "konachan";
    }

    // 根据关键字获取页面
    public List<KonachanPost> fetchPosts(String keyword, int page)
    {
        List<KonachanPost> posts = new ArrayList<KonachanPost>();

        try
        {
            // A first page starts a new result set, so posts from earlier pages are dropped.
            if (page == 1)
            {
                this.posts.clear();
            }
            if (keyword == null)
            {
                keyword = "";
            }

            String url = this.baseUrl + "post?page=" + page + "&tags=" + keyword + getRatingFilter();
            HttpResponse rsp;
            try
            {
                rsp = this.fetchPage(url, null, null);
            } catch (Exception e)
            {
                useHttps();
                rsp = this.fetchPage(this.baseUrl + "post?page=" + page + "&tags=" + keyword + getRatingFilter(), null, null);
            }
            if (rsp.getStatusCode() == 200)
            {
                // Only this page's posts are returned and thumbnailed, while the view gets the
                // whole accumulated list. On a non-200 status or any exception the returned list
                // is empty.
                posts = parsePosts(rsp.getBody());
                this.posts.addAll(posts);
                pageView.setPosts(this.posts);
                downloadImages(posts);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return posts;
    }

    // level 表示 rating 的 level
    // 1 safe
    // 2 questionable
    // 3 explicit
    public void setRatingFilter(int level)
    {
        // Levels outside 1 to 3 leave the current filter unchanged.
        switch (level)
        {
            case 1:
                ratingFilter = "%20rating:safe";
                break;
            case 2:
                ratingFilter = "%20rating:questionable";
                break;
            case 3:
                ratingFilter = "%20rating:explicit";
                break;
            default:
                break;
        }
    }

    @Override
    public void attach(Context context)
    {
        // do nothing
    }

    public void setView(KonachanView pageView)
    {
        this.pageView = pageView;
        // The view keeps a reference to this same list, so later additions by fetchPosts show up
        // through its getPosts without another call.
        this.pageView.setPosts(this.posts);
    }

    protected ImageInfo toImageItem(KonachanPost post)
    {
        ImageInfo result = new ImageInfo(post.getPreviewUrl());
        result.setDownloadUrl(post.getDownloadUrl());
        // Thumbnail and save paths follow the same naming as downloadImages and startDownload, so
        // files fetched there are found at these paths.
        result.setLocalThumb(thumbDir + UrlUtils.fileNameFromUrl(post.getPreviewUrl()));
        result.setSavePath(saveDir + buildFileName(post.getDownloadUrl()));
        result.setShareUrl(result.getPreviewUrl());
        return result;
    }

    @Override
    public void loadPage(final int page, final ListCallback callback)
    {
        // This path always uses https and never sends a tag keyword, so only the rating filter
        // narrows the results.
        useHttps();

        String keyword = null;
        if (page == 1)
        {
            // Clears the list shared with the view, although posts loaded through this path are
            // not added to it.
            posts.clear();
        }
        try
        {
            if (keyword == null)
            {
                keyword = "";
            }

            String url = this.baseUrl + "post?page=" + page + "&tags=" + keyword + getRatingFilter();
            HttpRequest request = new HttpRequest(url, new HttpCallback()
            {
                @Override
                public void OnError(String msg)
                {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                    callback.onImagesLoaded(new ArrayList<ImageInfo>());
                }

                @Override
                public void OnResponse(HttpResponse rsp)
                {
                    // Only a 200 response reaches the callback from this branch. Transport errors
                    // go through OnError, which shows a toast and reports an empty list.
                    if (rsp.getStatusCode() == 200)
                    {
                        List<KonachanPost> posts = parsePosts(rsp.getBody());
                        List<ImageInfo> images = new ArrayList<ImageInfo>();
                        for (KonachanPost post : posts)
                        {
                            images.add(toImageItem(post));
                        }
                        callback.onImagesLoaded(images);
                    }
                }
            });
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void useHttps()
    {
        this.baseUrl = "https://konachan.com/";
    }

    public void addPageTask()
    {
        // The task is given a length, icon and folder, started, and the task list opened only when
        // addTaskObject returns true; otherwise nothing further happens.
        DownloadTask task = new DownloadTask("konachan", "1", "页码id：1");
        if (TaskManager.getInstance().addTaskObject(task))
        {
            task.onLength(21); // 截止
            task.setIconResId(R.drawable.ic_folder_white_48dp);
            task.setLargeIconPath(saveDir);
            task.start();
            TaskManager.openTaskList(context);
        }
    }
}
