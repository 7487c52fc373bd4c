/*
 * Fetches up to ten recommended users for a sample user, with this object as the callback.
 * onSuccess then starts a new result list and issues one profile request per returned id, all
 * sharing one pending counter. Each profile answer may add a ColoredIllustor, and the last answer
 * to arrive hands the list, plus the count given to requestRecommend, to the callback.
 */
package com.ElroRio.pixiv;

import android.content.Context;

import com.ElroRio.net.HttpRequest;
import com.ElroRio.util.Logger;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects recommended users for a sample user, then fetches each profile and reports the list
 * when every profile request of the batch has answered.
 */
public class PixivIllustorCollect implements HttpRequest.ResponseCallback {

    private CollectCallback callback;

    /**
     * Replaced for each recommendation response. Profile requests keep the list that was current
     * when they were issued, so a later batch does not add to an earlier one.
     */
    private LinkedList<ColoredIllustor> results;
    private Context context;
    /**
     * Only passed back unchanged as the second argument of onCollected.
     */
    private int count = 0;

    public PixivIllustorCollect(Context context) {
        this.context = context;
        results = new LinkedList<>();
    }

    public void requestRecommend(String sampleUser, CollectCallback callback, int count) {
        this.callback = callback;
        this.count = count;
        String recommendUrl = "https://www.pixiv.net/rpc/recommender.php?type=user&sample_users=" + sampleUser + "&num_recommendations=10&following_booster_model=1&tt=YOUR_TT_TOKEN";
        new HttpRequest(recommendUrl).setHeader("Referer", "http://www.pixiv.net/search_user.php")
                .setHeader("Cookie", PixivImageProvider.getCookie()).postAsync(this);
    }

    /**
     * pending counts the batch's unanswered requests; the answer, success or failure, that brings
     * it to 0 delivers the batch's list, whatever order the responses arrive in.
     */
    public void requestProfile(String illustorId, final int[] pending, final CollectCallback callback) {
        // Captured at call time so that answers arriving after results is replaced still land in
        // their own batch.
        final LinkedList<ColoredIllustor> batch = results;
        final int position = count;
        String profileUrlTemplate = "https://www.pixiv.net/rpc/get_profile.php?user_ids=[illustorId]&illust_num=4&get_illust_count=1&tt=YOUR_TT_TOKEN";
        final String profileUrl = profileUrlTemplate.replace("[illustorId]", illustorId);
        new HttpRequest(profileUrl).setHeader("Referer", "http://www.pixiv.net/search_user.php")
                .setHeader("Cookie", PixivImageProvider.getCookie()).postAsync(new HttpRequest.ResponseCallback() {
            @Override
            public void onFailure(int code, String message) {
                // Failures count down too, so one failed profile does not hold back the batch.
                if (--pending[0] == 0) callback.onCollected(batch, position);
            }

            @Override
            public void onSuccess(String responseText) {
                Logger.verbose("PixivIllustorCollect-child", responseText);
                try {
                    JSONObject rootObj = new JSONObject(responseText);
                    JSONArray bodyArray = rootObj.getJSONArray("body");
                    JSONObject userObj = bodyArray.getJSONObject(0);

                    ColoredIllustor illustor = new ColoredIllustor();
                    illustor.setUserName(userObj.getString("user_name"));
                    illustor.setUserId(userObj.getString("user_id"));
                    illustor.setComment(userObj.getString("user_comment"));
                    illustor.setProfileImg(userObj.getString("profile_img"));
                    illustor.setIllustCount(userObj.getString("illust_count"));
                    // A response that fails to parse adds nothing but still counts down, so the
                    // list can be shorter than the id array.
                    batch.add(illustor);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (--pending[0] == 0) callback.onCollected(batch, position);
            }
        });
    }

    /**
     * A failed recommendation request is dropped, and the callback is never called.
     */
    @Override
    public void onFailure(int code, String message) {

    }

    @Override
    public void onSuccess(String responseText) {
        Logger.verbose(this, responseText);
        try {
            JSONObject rootObj = new JSONObject(responseText);
            JSONArray illustorsArr = rootObj.getJSONArray("user_ids");
            results = new LinkedList<>();
            // A one-element array gives the anonymous callbacks a counter they can all change.
            // With three ids it starts at 3, and whichever answer takes it to 0 delivers the list
            // with up to three entries.
            int[] pending = {illustorsArr.length()};
            for (int i = 0; i < illustorsArr.length(); i++) {
                // The batch is delivered once all its requests have answered; an empty array
                // triggers none.
                requestProfile(illustorsArr.getString(i), pending, callback);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public interface CollectCallback {
        void onCollected(LinkedList<ColoredIllustor> illustors, int count);
    }

    /**
     * An inner class, so each instance needs an enclosing collector. color holds a display color
     * string with a default, which only setColor changes.
     */
    public class ColoredIllustor extends PixivIllustor {

        private String color = "#FF222222";

        public void setColor(String color) {
            this.color = color;
        }

        public String getColor() {
            return color;
        }
    }

}
