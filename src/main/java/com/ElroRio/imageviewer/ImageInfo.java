/*
 * Describes one image with preview and download URLs, a thumbnail key, a save path, a share URL
 * and a display name. Setting the preview URL also sets the name from the URL's last segment. The
 * thumbnail file path is derived through CacheCleaner on each request rather than being stored.
 */
package com.ElroRio.imageviewer;

import com.ElroRio.Core.CacheCleaner;

public class ImageInfo {
    private String downloadUrl;
    protected String previewUrl;
    private String localThumb;
    private String savePath;
    private String shareUrl;
    protected String name;

    public ImageInfo() {
        previewUrl = "";
        downloadUrl = "";
        localThumb = "";
        savePath = "";
        shareUrl = "";
        name = "";
    }

    /**
     * Every field starts as an empty string rather than null; the argument must be non-null,
     * because setPreviewUrl calls substring on it.
     */
    public ImageInfo(String previewUrl) {
        super();
        this.previewUrl = "";
        downloadUrl = "";
        localThumb = "";
        savePath = "";
        shareUrl = "";
        name = "";
        setPreviewUrl(previewUrl);
    }

    public String getLocalThumbPath() {
        // The returned path, not localThumb itself, is the file that ImageLoader checks for and
        // downloads into, and that ImageViewHolder decodes.
        return new CacheCleaner().cacheName(localThumb);
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setLocalThumb(String localThumb) {
        this.localThumb = localThumb;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getPreviewUrl() {
        return previewUrl;
    }

    public void setPreviewUrl(String previewUrl) {
        this.previewUrl = previewUrl;
        // The name is the last path segment of the preview URL
        setName(previewUrl.substring(previewUrl.lastIndexOf("/") + 1));
    }

    public String getName() {
        return name;
    }

    public void setShareUrl(String shareUrl) {
        this.shareUrl = shareUrl;
    }

    public String getDetailUrl() {
        // Returns null here; ImageLoader passes this value straight to HttpRequest.download.
        return null;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Image{downloadUrl='").append(downloadUrl).append('\'').append(", previewUrl='").append(previewUrl).append('\'').append(", localThumb='").append(localThumb).append('\'').append(", savePath='").append(savePath).append('\'').append(", shareUrl='").append(shareUrl).append('\'').append(", name='").append(name).append('\'').append('}').toString();
    }
}
