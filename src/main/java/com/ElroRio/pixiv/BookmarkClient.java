/*
 * Sends illustrator bookmark requests to the app server for the current user. addBookmark calls
 * bookmark_add.php with the user id and the illustrator id. On a 200 reply whose illustor field is
 * missing or "null", uploadIllustor follows with the illustrator's name, comment and profile
 * image. A message box then reports the outcome; a non-200 status or a network error shows
 * nothing.
 */
package com.ElroRio.pixiv;

import android.content.Context;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.util.UiUtil;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class BookmarkClient {
    private Context context;

    public BookmarkClient(Context context) {
        this.context = context;
    }

    /**
     * Encodes the name, comment and profile image as UTF-8 query values, while the id is appended
     * unencoded. No callback is passed, so the reply is never read.
     */
    private void uploadIllustor(PixivIllustor illustor) {
        String url = null;
        try {
            if (illustor != null)
                url = "?user_id=" + illustor.getUserId() +
                        "&user_name=" + URLEncoder.encode(illustor.getUserName(), "UTF-8") +
                        "&user_comment=" + URLEncoder.encode(illustor.getComment(), "UTF-8") +
                        "&profile_img=" + URLEncoder.encode(illustor.getProfileImg(), "UTF-8");
            new HttpRequest(AppCore.ServerUrls.buildUrl("/Pixiv/illustor_add.php" + url), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public void addBookmark(final PixivIllustor illustor) {
        String url = "?userid=" + AppCore.getInstance().getUserId() +
                "&illustorid=" + illustor.getUserId();
        new HttpRequest(AppCore.ServerUrls.buildUrl("/Pixiv/bookmark_add.php" + url),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void OnResponse(HttpResponse response) {
                        if (response.getStatusCode() == 200) {
                            ApiResponse apiResponse = new ApiResponse(response.getBody());
                            String result = apiResponse.getContentString("illustor");
                            // A missing or literal "null" illustor field triggers the upload of
                            // the details. It does not stop the success message below from showing
                            // too.
                            if (result == null || result.equals("null"))
                                uploadIllustor(illustor);
                            if ("exist".equals(result))
                                UiUtil.showMessage(context, "提示", "已收藏");
                            else
                                UiUtil.showMessage(context, "提示", "收藏成功");
                        }
                    }

                    @Override
                    public void OnError(String description) {

                    }
                });
    }
}
