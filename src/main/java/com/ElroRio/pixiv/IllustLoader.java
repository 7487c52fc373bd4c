package com.ElroRio.pixiv;

import com.ElroRio.net.HttpRequest;
import com.ElroRio.pixiv.source.IllustSource;

/**
 * Fetches one page of an IllustSource and lets the source parse it; the callback runs on the
 * calling thread.
 */
public class IllustLoader {
    private IllustSource source;

    public IllustLoader(IllustSource source) {
        this.source = source;
    }

    /**
     * date is yyyyMMdd for a past ranking, or null for the latest.
     */
    public void load(final int page, String date, final Callback callback) {
        // The cookie and the pixiv Referer are sent with every page request.
        new HttpRequest(source.buildUrl(page, date))
                .setHeader("Cookie", PixivImageProvider.getCookie())
                .setHeader("Referer", "https://www.pixiv.net/")
                .getAsync(new HttpRequest.ResponseCallback() {
                    @Override
                    public void onSuccess(String body) {
                        try {
                            // A parse error reports failure with the exception message and skips
                            // onItemsLoaded, so only one of the two callbacks runs.
                            source.parse(body);
                        } catch (Exception e) {
                            callback.onLoadFailed(source, page, e.getMessage());
                            return;
                        }
                        callback.onItemsLoaded(source, page);
                    }

                    @Override
                    public void onFailure(int code, String message) {
                        // Only the HTTP code is passed on; the message is dropped.
                        callback.onLoadFailed(source, page, "HTTP " + code);
                    }
                });
    }

    public interface Callback {
        void onItemsLoaded(IllustSource source, int page);

        void onLoadFailed(IllustSource source, int page, String reason);
    }
}
