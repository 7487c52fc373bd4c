/*
 * Requests one page of illustration search results for a keyword, using the stored cookie and a
 * fixed browser user agent. It parses the JSON into PixivRootT<PixivSearchResultBody> and passes
 * it to the callback. Parse errors are only printed and HTTP failures are ignored, so in those
 * cases the callback is not called.
 */
package com.ElroRio.pixiv.api;

import com.ElroRio.net.HttpRequest;
import com.ElroRio.pixiv.PixivImageProvider;
import com.ElroRio.pixiv.entity.PixivRootT;
import com.ElroRio.pixiv.entity.PixivSearchResultBody;
import com.ElroRio.util.JsonParser;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;

public class SearchRequest {
    public interface SearchCallback{
        void onResult(PixivRootT<PixivSearchResultBody> root);
    }

    /**
     * page is passed unchanged as the p query parameter.
     */
    public void search(String keyword, int page, SearchCallback callback){
        String encodedKeyword = null;
        try {
            encodedKeyword = URLEncoder.encode(keyword, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The keyword is encoded in the path and the query; if encoding fails, both become the
        // string "null".
        String url = "https://www.pixiv.net/ajax/search/illustrations/" + encodedKeyword +
                "?word=" + encodedKeyword +
                "&order=date_d&mode=all&p="+page+"&s_mode=s_tag_full&type=illust_and_ugoira&lang=zh";
        new HttpRequest(url).setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/45.0.2454.101 Safari/537.36")
                .setHeader("Cookie", PixivImageProvider.getCookie())
                .setHeader("Referer", "https://www.pixiv.net/").getAsync(new HttpRequest.ResponseCallback() {
            @Override
            public void onSuccess(String resp) {
                try {
                    // An anonymous TypeToken subclass records the full generic type
                    // PixivRootT<PixivSearchResultBody>, which a plain class literal could not
                    // express.
                    PixivRootT<PixivSearchResultBody> root = JsonParser.fromJson(resp,
                            new JsonParser().new TypeToken<PixivRootT<PixivSearchResultBody>>(){});
                    callback.onResult(root);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int code, String msg) {

            }
        });
    }
}
