/*
 * Models one illustration, with its id, file name and extension derived from a preview image URL
 * that setPreviewUrl normalizes and parses, and its detail-page URL built from the id. A thumbnail
 * is downloaded to the local thumb path when that file is missing, then decoded on a shared pool,
 * and the result is posted back through a Handler tied to the calling thread. expandPages turns a
 * multi-page entry into one instance per page by rewriting the "p0" page token in the preview and
 * origin URLs. Callers such as the profile parser fill in the public fields.
 */
package com.ElroRio.pixiv;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.pixiv.api.ImageDownloader;
import com.ElroRio.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PixivIllust extends ImageInfo {
    public String illustId = "";
    public String title = "";
    public String fileName = "";
    public String extension = "";

    public String originUrl = "";
    public String index = "";

    public int pageCount = 1;
    public String userName = "";
    public String authorId = "";

    public int width = 0;
    public int height = 0;

    private Bitmap bitmap = null;
    private boolean decoding = false;
    private Bitmap thumbnail = null;
    private Bitmap fullBitmap = null;

    /**
     * Every instance shares this pool, which is created with ten threads on the first decode; the
     * null check is not synchronized.
     */
    private static ExecutorService executor;

    public PixivIllust() {

    }

    public PixivIllust(String previewUrl) {
        setPreviewUrl(previewUrl);
    }

    public static String buildMediumUrl(String illustId) {
        return "https://www.pixiv.net/member_illust.php?mode=medium&illust_id=" + illustId;
    }

    /**
     * Returns whatever follows the medium-page prefix, so the prefix followed by "12345" yields
     * "12345". Any other string throws IllegalArgumentException, and the remainder is not checked
     * for being numeric or non-empty.
     */
    public static String extractIllustId(String mediumModeUrl) {
        if(!mediumModeUrl.startsWith(buildMediumUrl(""))){
            throw new IllegalArgumentException("mediumModeUrl:"+ mediumModeUrl);
        }
        return mediumModeUrl.substring(buildMediumUrl("").length());
    }

    private ExecutorService getExecutor(){
        if(executor==null){
            executor = Executors.newFixedThreadPool(10);
        }
        return executor;
    }

    /**
     * Does nothing when the callback declines the decode. The Handler is created here, on the
     * caller's thread, so that thread needs a Looper, and onBitmapReady later runs on it rather
     * than on the pool thread.
     */
    private void decodeAsync(final PreviewCallback callback, final String path){
        if(callback.shouldDecode(this)){
            final Handler handler = new Handler();
            getExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    Bitmap bitmap = null;
                    try{
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // The first pass only fills outWidth and outHeight without allocating
                        // pixels. With the bounds known, inSampleSize makes the second pass
                        // produce a reduced bitmap, and that pass opens a new stream because the
                        // first one was consumed.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeStream(new FileInputStream(path),null,options);
                        options.inJustDecodeBounds = false;
                        options.inSampleSize = com.ElroRio.imageviewer.BitmapCache.computeSampleSize(options,Math.min(options.outWidth,options.outHeight), 120000);
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(path),null,options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }

                    // Covers both a missing file and a sampled decode that returned null; whatever
                    // the fallback returns, possibly still null, is what the callback receives.
                    if(bitmap==null){
                        bitmap = com.ElroRio.imageviewer.BitmapCache.decodeBitmap(path);
                    }

                    final Bitmap result = bitmap;
                    handler.post(new Runnable() {
                        @Override
                        public  void run() {
                            callback.onBitmapReady(PixivIllust.this, result);
                        }
                    });
                }
            });
        }
    }

    /**
     * For a URL ending "/12345_p0_master1200.jpg?x=1", the last segment gives id "12345", which is
     * the text before its first underscore. The extension after the last dot is "jpg?x=1", trimmed
     * at the "?" to "jpg", and fileName becomes "12345_p0.jpg". A segment without an underscore
     * makes substring throw, and setPreviewUrl wraps that error.
     */
    private void parseUrl(String previewUrl) {
        int start = previewUrl.lastIndexOf("/") + 1;
        String fileName = previewUrl.substring(start);
        String illustId = fileName.substring(0, fileName.indexOf("_"));
        String extension = previewUrl.substring(previewUrl.lastIndexOf(".") + 1);
        if (extension.lastIndexOf("?") != -1) {
            extension = extension.substring(0, extension.lastIndexOf("?"));
        }
        this.illustId = illustId;
        this.fileName = illustId + "_p0." + extension;
        this.extension = extension;
    }

    /**
     * Puts the file beside the save path under the name id.extension, for example "12345.jpg"; the
     * downloader checks this path for an earlier copy. Returns null when the save path cannot be
     * resolved, such as when it has no parent directory.
     */
    public String getFilePath() {
        // 在此时缓存需要处理pixiv的保存路径逻辑
        try {
            return new File(getSavePath()).getParentFile().getAbsolutePath() + File.separator + this.illustId + "." + this.extension;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Deprecated
    public void loadPreview(final PreviewCallback callback, boolean useCache) {
        String previewUrl = "";
        if (useCache) {
            int begin = getPreviewUrl().indexOf("pixiv.net") + 9;
            String hostPrefix = getPreviewUrl().substring(0, begin);
            previewUrl = getPreviewUrl().replace(hostPrefix, "https://i.pximg.net").replace("240x480", "360x360_70");
        } else {
            previewUrl = getPreviewUrl();
        }
        final String localPath = getLocalThumbPath();
        Logger.verbose(this, previewUrl);
        Logger.verbose(this, localPath);
        if (new File(localPath).exists()) {
            decodeAsync(callback,localPath);
        } else {
            ImageDownloader downloader = new ImageDownloader();
            downloader.downloadThen(previewUrl, localPath, new Runnable() {
                @Override
                public void run() {
                    decodeAsync(callback, localPath);
                }
            });
        }
    }

    @Override
    public void setPreviewUrl(String previewUrl) {
        if (previewUrl == null) {
            throw new IllegalArgumentException("PixivIllust.setPreviewUrl priviewUrl is " + previewUrl);
        }
        if (previewUrl.endsWith("_square1200.jpg")) {
            previewUrl = previewUrl.replace("_square1200.jpg", "_master1200.jpg");
        }
        previewUrl = previewUrl.replace("http://", "https://");

        super.setPreviewUrl(previewUrl);

        try {
            parseUrl(previewUrl);
        } catch (Exception e) {
            throw new IllegalArgumentException("解析P站预览地址出错:priviewUrl="
                    + previewUrl, e);
        }
    }

    @Override
    public String getDetailUrl() {
        return getMediumUrl();
    }

    public String getMediumUrl() {
        return buildMediumUrl(illustId);
    }

    /**
     * For preview ".../12345_p0_master1200.jpg" and pageCount 3, the pages get p0, p1 and p2 in
     * the same position and file names "12345_p0.jpg" to "12345_p2.jpg". Thumbnails go in this
     * entry's thumbnail directory and saves go under basePath, which defaults to the app files dir
     * plus "/pixiv/" and the id. A pageCount of 0 gives an empty list.
     */
    public List<PixivIllust> expandPages(String basePath) {
        String cacheDir = new File(getLocalThumbPath()).getParentFile().getAbsolutePath();
        if (basePath == null) {
            StoragePathResolver pathResolver = new StoragePathResolver(AppCore.getInstance().getContext());
            basePath = pathResolver.getFilesDirPath() + "/pixiv/" + illustId;

        }
        int start = this.previewUrl.lastIndexOf("p0");
        String beforeStr = this.previewUrl.substring(0, start);
        String afterStr = this.previewUrl.substring(start + 2, this.previewUrl.length());
        List<PixivIllust> illusts = new ArrayList<>();
        for (int i = 0; i < this.pageCount; i++) {
            // The constructor parses the page URL and sets fileName to the p0 form, so the next
            // line overwrites it with the page's own index.
            PixivIllust illust = new PixivIllust(beforeStr + "p" + i + afterStr);
            illust.fileName = this.illustId + "_p" + i + "." + this.extension;
            illust.setLocalThumb(cacheDir + "/" + illust.fileName);
            illust.setSavePath(basePath + "/" + illust.fileName);
            try {
                // An empty originUrl has no "p0", so the substring fails and the error is logged.
                // That page is still returned, but without a download URL.
                int originStart = this.originUrl.lastIndexOf("p0");
                String originBefore = this.originUrl.substring(0, originStart);
                String originAfter = this.originUrl.substring(originStart + 2, this.originUrl.length());
                illust.originUrl = originBefore + "p" + i + originAfter;
                illust.setDownloadUrl(illust.originUrl);
            } catch (Exception e) {
                Logger.debug(this, e.getMessage());
            }
            illusts.add(illust);
        }
        return illusts;
    }

    @Override
    public String toString() {
        return "PixivIllust{" +
                "illust_id='" + illustId + '\'' +
                ", originUrl='" + originUrl + '\'' +
                ", illust_page_count=" + pageCount +
                "} => " + super.toString();
    }

    /**
     * shouldDecode is asked before any decode work starts. onBitmapReady may receive null when
     * both decode attempts fail.
     */
    public interface PreviewCallback {
        void onBitmapReady(ImageInfo pixivIllust, Bitmap bitmap);
        boolean shouldDecode(ImageInfo pixivIllust);
    }
}
