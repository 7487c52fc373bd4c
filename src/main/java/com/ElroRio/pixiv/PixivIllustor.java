/*
 * Holds an artist's profile and works, filled from two JSON sources. loadProfile fetches a profile
 * RPC, and parseResponse turns its first body entry into user fields plus one PixivIllust per
 * listed work. loadDetail fetches the app API user detail for comment, gender, birth, region, job,
 * illustration count and a medium avatar URL, and fetches it only until one load succeeds.
 * downloadProfileImage saves the avatar under the cache dir keyed by userId, so userId must be set
 * first. Callbacks run from async HTTP and download completions.
 */
package com.ElroRio.pixiv;

import android.content.Context;
import android.text.TextUtils;

import com.ElroRio.Core.CacheCleaner;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.net.HttpRequest;
import com.ElroRio.pixiv.api.ImageDownloader;
import com.ElroRio.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PixivIllustor {
    private String accountId = null;
    private String userId = "";
    private String userName = "";

    private String comment = "";
    private String profileImg = ""; // profile_img
    private String follow = "";
    private String restrict = "";
    private String illustCount = "";
    /**
     * parseResponse appends here and nothing shown clears the list, so loading a profile twice
     * lists each work twice.
     */
    private List<PixivIllust> illusts = new ArrayList<>();

    private String gender = "";
    private String job = "";
    private String region = "";
    private String birth = "";
    private boolean detailLoaded = false;

    /**
     * Reads only the first entry of the body array. A JSONException stops parsing where it occurs,
     * and the user fields already set and the works already added are kept.
     */
    private void parseResponse(String responseText) {
        try {
            JSONObject rootObj = new JSONObject(responseText);

            JSONArray bodyArray = rootObj.getJSONArray("body");
            JSONObject userObj = bodyArray.getJSONObject(0);
            setUserId(userObj.getString("user_id"));
            setUserName(userObj.getString("user_name"));
            setComment(userObj.getString("user_comment"));
            // profile_img
            setProfileImg(userObj.getString("profile_img"));
            setFollow(userObj.getString("is_follow"));
            setRestrict(userObj.getString("restrict"));

            JSONArray illustsArr = userObj.getJSONArray("illusts");

            for (int i = 0; i < illustsArr.length(); i++) {
                JSONObject illustObj = illustsArr.getJSONObject(i);
                // The 240mw thumbnail URL goes through setPreviewUrl, which derives the id, file
                // name and extension; the id is then replaced by the JSON value.
                PixivIllust pixivIllust = new PixivIllust(illustObj.getJSONObject("url").getString("240mw"));
                // One-based position stored as a string, so the third work gets "3".
                pixivIllust.index = "" + (i + 1);
                pixivIllust.illustId = illustObj.getString("illust_id");
                pixivIllust.title = illustObj.getString("illust_title");
                // The user name was set by setUserName above.
                pixivIllust.userName = userName;
                pixivIllust.authorId = illustObj.getString("illust_user_id");
                pixivIllust.pageCount = illustObj.getInt("illust_page_count");

                // Dimensions arrive as strings. A missing or non-numeric value leaves that
                // dimension, and any after it, at 0.
                try {
                    pixivIllust.width = Integer.valueOf(illustObj.getString("illust_width"));
                    pixivIllust.height = Integer.valueOf(illustObj.getString("illust_height"));
                } catch (Exception ignored) {

                }

                this.illusts.add(pixivIllust);
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The file name is userId plus ".jpg" in the cache's pixiv/illustor dir, passed through
     * CacheCleaner.cacheName. An existing file is reported at once. With no avatar URL the
     * callback is never called; otherwise it fires after the download completes.
     */
    public void downloadProfileImage(Context context, PathCallback callback) {
        StoragePathResolver pathResolver = new StoragePathResolver(context);
        String path = pathResolver.getCachePath("pixiv/illustor") + File.separator + this.userId + ".jpg";
        CacheCleaner cleaner = new CacheCleaner();
        final String savePath = cleaner.cacheName(path);

        if (new File(savePath).exists()) {
            Logger.verbose(this, "下载画师已存在");
            callback.onPathReady(savePath);
        } else {
            Logger.verbose(this, "下载画师头像" + profileImg);
            if (TextUtils.isEmpty(profileImg)) {
                Logger.verbose(this, "profile_img is null");
            } else {
                profileImg.replace(".jpg", "_s.jpg");
                if (profileImg.endsWith(".png")) {
                    profileImg.replace(".png", "_s.png");
                }
                new ImageDownloader().downloadThen(profileImg, savePath, new Runnable() {
                    @Override
                    public void run() {
                        Logger.verbose(this, "下载画师头像完成");
                        callback.onPathReady(savePath);
                    }
                });
            }
        }
    }

    /**
     * A loaded object calls back immediately. On HTTP failure only a log line is written and the
     * callback never runs.
     */
    public void loadDetail(final DetailCallback callback) {
        if (detailLoaded) {
            callback.onDetailLoaded(this);
        } else {
            String url = "https://app-api.pixiv.net/v1/user/detail?user_id=" + this.userId + "&type=illust&offset=0";
            Logger.verbose(this, url);
            new HttpRequest(url).setHeader("Cookie", PixivImageProvider.getCookie()).getAsync(new HttpRequest.ResponseCallback() {
                @Override
                public void onFailure(int code, String message) {
                    Logger.verbose(this, "请求信息失败。");
                }

                @Override
                public void onSuccess(String response) {
                    try {
                        Logger.verbose(this, "网络返回：" + response);
                        JSONObject jsonObject = new JSONObject(response);
                        // optJSONObject returns null for a missing "user" or "profile". The
                        // resulting NullPointerException is caught by the generic handler, so the
                        // callback is skipped and detailLoaded stays false, which lets a later
                        // call retry.
                        JSONObject userObj = jsonObject.optJSONObject("user");
                        JSONObject profileObj = jsonObject.optJSONObject("profile");

                        // optString with a default turns each missing key into an empty string
                        // instead of an exception.
                        comment = userObj.optString("comment", "");
                        gender = profileObj.optString("gender", ""); // 性别
                        birth = profileObj.optString("birth", "");
                        region = profileObj.optString("region", "");

                        job = profileObj.optString("job", "");

                        illustCount = profileObj.optString("total_illusts", "");

                        JSONObject imageUrls = userObj.optJSONObject("profile_image_urls");
                        profileImg = imageUrls.optString("medium", "");

                        callback.onDetailLoaded(PixivIllustor.this);
                        // Set after the callback, so an exception thrown inside the callback
                        // leaves the flag false and the next call fetches again.
                        detailLoaded = true;
                    } catch (JSONException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    public String getIllustCount() {
        return illustCount;
    }

    public void setIllustCount(String illustCount) {
        this.illustCount = illustCount;
    }


    /**
     * Substitutes illustorId into the template's placeholder; userId itself comes from the
     * response, not from this argument. A failed request is ignored, so the callback fires only on
     * success, after parseResponse has run even if parsing stopped early.
     */
    public void loadProfile(String illustorId, final ProfileCallback callback) {
        String profileUrlTemplate = "https://www.pixiv.net/rpc/get_profile.php?user_ids=[illustorId]&illust_num=1000&novel_num=3&tt=YOUR_TT_TOKEN";
        final String profileUrl = profileUrlTemplate.replace("[illustorId]", illustorId);
        new HttpRequest(profileUrl).setHeader("Cookie", PixivImageProvider.getCookie())
                .setHeader("Connection", "keep-alive")
                .setHeader("Accept", "text/html")
                .setHeader("User-Agent", "Mozilla/5.0 (Windows NT 10.0)").getAsync(new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {

            }

            @Override
            public void onSuccess(String responseText) {
                parseResponse(responseText);
                callback.onProfileLoaded(PixivIllustor.this);
            }
        });
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String id) {
        this.userId = id;
    }

    public String getJob() {
        return job;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getRegion() {
        return region;
    }

    public String getComment() {
        //user_comment
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getBirth() {
        return birth;
    }

    public String getGender() {
        return gender;
    }

    public String getProfileImg() {
        return profileImg;
    }

    public void setProfileImg(String profileImg) {
        this.profileImg = profileImg;
    }

    public void setFollow(String isFollow) {
        this.follow = isFollow;
    }

    public void setRestrict(String restrict) {
        this.restrict = restrict;
    }

    public List<PixivIllust> getIllusts() {
        return illusts;
    }

    /**
     * Receives this object from the async response once parsing has run.
     */
    public interface ProfileCallback {
        void onProfileLoaded(PixivIllustor illustor);
    }

    public interface DetailCallback {
        void onDetailLoaded(PixivIllustor illustor);
    }

    public interface PathCallback {
        void onPathReady(String savePath);
    }

}
