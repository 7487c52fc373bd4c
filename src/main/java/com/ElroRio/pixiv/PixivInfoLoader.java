/*
 * Turns an illust that carries only its id into a full PixivIllust. It fetches the pixiv illust
 * ajax JSON with the session cookie, parses it with LegacyJsonParser, and passes the result to the
 * callback. toIllust is shared with PixivSearchProvider: it builds an illust from a preview URL
 * and the parsed fields, and points its local thumbnail into the cache directory. loadImage then
 * sets the original-image URL as both the origin URL and the download URL.
 */
package com.ElroRio.pixiv;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.imageviewer.ImageInfoLoader;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.pixiv.entity.AjaxIllustBody;
import com.ElroRio.pixiv.entity.AjaxIllustRoot;
import com.ElroRio.util.LegacyJsonParser;

/**
 * Fills an illust that has only its id from the illust ajax JSON, then hands it to the callback.
 */
public class PixivInfoLoader implements ImageInfoLoader {
    private Context context;

    public PixivInfoLoader(Context context) {
        this.context = context;
    }

    /**
     * The illust id comes from the preview file name (&lt;id&gt;_p0_...); the thumbnail is cached in
     * cacheDir.
     */
    static PixivIllust toIllust(AjaxIllustBody body, String previewUrl, String cacheDir) {
        // Only the fields copied below are set here. The origin and download URLs are left to the
        // caller.
        PixivIllust illust = new PixivIllust(previewUrl);
        illust.title = body.getTitle();
        illust.pageCount = body.getPageCount();
        illust.width = body.getWidth();
        illust.height = body.getHeight();
        illust.authorId = body.getUserId();
        illust.userName = body.getUserName();
        illust.setLocalThumb(cacheDir + "/" + illust.fileName);
        return illust;
    }

    @Override
    public void loadImage(ImageInfo info, final Callback callback) {
        // The cast requires info to be a PixivIllust; any other ImageInfo throws
        // ClassCastException.
        new HttpRequest("https://www.pixiv.net/ajax/illust/" + ((PixivIllust) info).illustId)
                .setHeader("Cookie", PixivImageProvider.getCookie())
                .setHeader("Referer", "https://www.pixiv.net/")
                .getAsync(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(String response) {
                        AjaxIllustBody body = LegacyJsonParser.fromJson(response, AjaxIllustRoot.class).getBody();
                        // The regular-size image serves as the preview and thumbnail source, and
                        // the original is kept for downloading.
                        PixivIllust illust = toIllust(body, body.getUrls().getRegular(),
                                new StoragePathResolver(context).getCachePath("pixiv"));
                        illust.originUrl = body.getUrls().getOriginal();
                        illust.setDownloadUrl(illust.originUrl);
                        callback.onItemReady(illust);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                    }
                });
    }
}
