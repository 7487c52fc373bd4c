/*
 * Serves one pixiv ranking mode as an IllustSource. buildUrl makes the ranking JSON address for a
 * page and an optional date, and parse turns the reply into PixivIllust items. getAll and search
 * read the items from the most recent parse. Each parse replaces the whole list instead of adding
 * to it, so a caller that wants several pages must keep the earlier results itself.
 */
package com.ElroRio.pixiv;

import android.text.TextUtils;

import com.ElroRio.pixiv.source.IllustSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One ranking mode (male, female, daily, weekly, monthly, original, rookie) of the pixiv ranking
 * JSON; getAll holds the last page parsed.
 */
public class ModeRankingSource implements IllustSource {
    private String mode;
    private List<PixivIllust> illusts = new ArrayList<>();

    public ModeRankingSource(String mode) {
        this.mode = mode;
    }

    @Override
    public List<PixivIllust> search(String keyword) {
        List<PixivIllust> found = new ArrayList<>();
        for (PixivIllust illust : illusts) {
            // This is a case-sensitive substring match on the title, and an empty keyword matches
            // every item.
            if (illust.title.contains(keyword)) {
                found.add(illust);
            }
        }
        return found;
    }

    @Override
    public List<PixivIllust> getAll() {
        // Returns the held list itself. A later parse assigns a new list and leaves this one as it
        // was.
        return illusts;
    }

    /**
     * The date (yyyyMMdd) asks for a past ranking; without one the latest ranking is given.
     */
    @Override
    public String buildUrl(int page, String date) {
        String url = "https://www.pixiv.net/ranking.php?mode=" + mode + "&p=" + page + "&format=json";
        // Example: mode "daily", page 2 and date D give
        // ranking.php?mode=daily&p=2&format=json&date=D. A null or empty date leaves the URL
        // ending at format=json.
        return TextUtils.isEmpty(date) ? url : url + "&date=" + date;
    }

    @Override
    public void parse(String body) throws JSONException {
        JSONArray contents = new JSONObject(body).getJSONArray("contents");
        List<PixivIllust> list = new ArrayList<>();
        for (int i = 0; i < contents.length(); i++) {
            JSONObject item = contents.getJSONObject(i);
            // getString and getInt throw JSONException when a key is missing, which aborts the
            // whole parse and keeps the old list. Missing width and height become 0, and a missing
            // rank becomes an empty string.
            PixivIllust illust = new PixivIllust(item.getString("url"));
            illust.illustId = item.getString("illust_id");
            illust.title = item.getString("title");
            illust.userName = item.getString("user_name");
            illust.authorId = item.getString("user_id");
            illust.pageCount = item.getInt("illust_page_count");
            illust.width = item.optInt("width");
            illust.height = item.optInt("height");
            illust.index = item.optString("rank");
            list.add(illust);
        }
        // Assigned only after every item has parsed, so a failed parse never leaves a half-filled
        // list.
        illusts = list;
    }
}
