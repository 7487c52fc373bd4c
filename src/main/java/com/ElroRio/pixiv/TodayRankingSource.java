package com.ElroRio.pixiv;

import com.ElroRio.util.DateUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.util.Date;

/**
 * The daily ranking; it also remembers the date of the latest ranking it has seen.
 */
public class TodayRankingSource extends ModeRankingSource {
    /**
     * Until a ranking is loaded, the latest ranking is taken to be yesterday's.
     */
    private static Date rankingDate = new Date(System.currentTimeMillis() - 24L * 3600 * 1000);

    public TodayRankingSource() {
        super("daily");
    }

    public static Date getRankingDate() {
        return rankingDate;
    }

    @Override
    public void parse(String body) throws JSONException {
        super.parse(body);
        try {
            Date date = DateUtil.createDateFormat("yyyyMMdd").parse(new JSONObject(body).getString("date"));
            // Only moves forward, so loading a past ranking does not pull the date back. The field
            // is static and shared by all instances.
            if (date.after(rankingDate)) {
                rankingDate = date;
            }
        } catch (ParseException e) {
            // An unparsable date keeps the previous one, and the items are already parsed.
            e.printStackTrace();
        }
    }
}
