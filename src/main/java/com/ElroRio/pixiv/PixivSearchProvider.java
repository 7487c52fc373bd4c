/*
 * Feeds the image grid with pixiv search results for one keyword. Each loadPage runs SearchRequest
 * for that page and maps every returned item through PixivInfoLoader.toIllust, with thumbnails in
 * the pixiv cache directory. The Context comes only from attach, so attach must run before results
 * arrive or createDownloader is called. Downloads are handed to a new PixivImageProvider.
 */
package com.ElroRio.pixiv;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.downloader.DownloadTask;
import com.ElroRio.imageviewer.ImageInfo;
import com.ElroRio.imageviewer.ImagesDataProvider;
import com.ElroRio.pixiv.api.SearchRequest;
import com.ElroRio.pixiv.entity.PixivRootT;
import com.ElroRio.pixiv.entity.PixivSearchIllustItem;
import com.ElroRio.pixiv.entity.PixivSearchResultBody;

import java.util.ArrayList;
import java.util.List;

/**
 * Pixiv illusts found by a tag word, one search page per grid page.
 */
public class PixivSearchProvider implements ImagesDataProvider {
    private String keyword;
    /**
     * Null until attach. It is used for the cache path and for building downloaders.
     */
    private Context context = null;

    public PixivSearchProvider(String keyword) {
        this.keyword = keyword;
    }

    @Override
    public void loadPage(int page, final ListCallback callback) {
        new SearchRequest().search(keyword, page, new SearchRequest.SearchCallback() {
            @Override
            public void onResult(PixivRootT<PixivSearchResultBody> root) {
                // Resolved inside each result callback, so whichever context is attached at that
                // moment is used.
                String cacheDir = new StoragePathResolver(context).getCachePath("pixiv");
                List<ImageInfo> list = new ArrayList<>();
                // Items get only the fields toIllust sets; their origin URL is left empty.
                for (PixivSearchIllustItem item : root.body.illust.data) {
                    list.add(PixivInfoLoader.toIllust(item, item.getUrl(), cacheDir));
                }
                callback.onImagesLoaded(list);
            }
        });
    }

    @Override
    public void attach(Context context) {
        this.context = context;
    }

    @Override
    public DownloadTask createDownloader(ImageInfo image) {
        // A new provider is built for each download, using the attached context.
        return new PixivImageProvider(context).createDownloader(image);
    }

    @Override
    public String getSourceName() {
        return "pixiv";
    }
}
