/*
 * Shows the weekly airing schedule. initView inflates the container and calls loadBangumi, which
 * sends an EventReporter request and passes the response to renderWeeks. renderWeeks parses the
 * reply into maps, builds one coloured WeekSection per weekday, and adds the sections starting at
 * today's weekday and wrapping round to the earlier days. Each WeekSection copies the entries from
 * bangumiList whose "group" equals its weekday title, so bangumiList must be filled before the
 * sections are built. Tapping a title opens an AnimeListView search for that name.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.Core.StatLogger;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.JsonMapUtil;
import com.ElroRio.util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class BangumiView extends CommonView {
    private LinearLayout contentLayout = null;
    /**
     * Parsed schedule entries. Each map needs a "group" value naming its weekday and a "name"
     * value shown in the grid.
     */
    private List<Map<String, Object>> bangumiList = new ArrayList<>();

    private class WeekSection {
        private String weekName = "";
        private View rootView = null;
        private TextView titleView = null;
        private NoScrollGridView animeGrid = null;
        private List<Map<String, Object>> animes = new ArrayList<>();

        public WeekSection(String weekName, int color) {
            this.weekName = weekName;
            this.rootView = inflate(R.layout.bangumi_week_item);
            rootView.setBackgroundColor(color);
            this.titleView = (TextView) rootView.findViewById(R.id.bangumi_tv_week);
            this.animeGrid = (NoScrollGridView) rootView.findViewById(R.id.bangumi_gv_animelist);
            titleView.setText(weekName);
            int[] ids = new int[]{R.id.bangumi_anime_name};
            String[] keys = new String[]{"name"};
            // The adapter reads the animes list itself, so entries added below appear once
            // notifyDataSetChanged runs.
            final SimpleAdapter animeAdapter = new SimpleAdapter(context, animes, R.layout.bangumi_anime_item, keys, ids);
            animeGrid.setAdapter(animeAdapter);
            animeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    String name = animes.get(position).get("name").toString();
                    CommonView searchDialog = new AnimeListView(context, name);
                    searchDialog.show();
                }
            });
            for (int i = 0; i < bangumiList.size(); i++) {
                Map<String, Object> item = bangumiList.get(i);
                // equals is called on the entry's group, so every entry must carry one, and it
                // must match the weekday title exactly.
                if (item.get("group").equals(this.weekName))
                    animes.add(item);
            }
            animeAdapter.notifyDataSetChanged();
        }

        public View getRootView() {
            return this.rootView;
        }
    }

    public BangumiView(Context context) {
        super(context);
    }

    private void loadBangumi() {
        String url = AppCore.ServerUrls.buildUrl("/Anime/bangumi.php");
        EventReporter request = new EventReporter(url, AppCore.getInstance().getUserId(), "bangumi");
        request.sendAsync(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse result) {
                renderWeeks(result);
            }
        });
    }

    private void renderWeeks(ApiResponse response) {
        // Replaces any earlier list; the seven WeekSections built below filter this field.
        bangumiList = JsonMapUtil.toMapList(response.getRaw());
        Date today = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        // Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives an index into
        // weekSections, whose first entry is Sunday.
        int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;//0代表周日
        Logger.verbose("bangumi", "星期" + dow);
        List<WeekSection> weekSections = new ArrayList<>();
        weekSections.add(new WeekSection("星期日", Color.rgb(255, 15, 0)));
        weekSections.add(new WeekSection("星期一", Color.rgb(255, 102, 0)));
        weekSections.add(new WeekSection("星期二", Color.rgb(255, 158, 1)));
        weekSections.add(new WeekSection("星期三", Color.rgb(176, 222, 9)));
        weekSections.add(new WeekSection("星期四", Color.rgb(85, 187, 34)));
        weekSections.add(new WeekSection("星期五", Color.rgb(0, 133, 200)));
        weekSections.add(new WeekSection("星期六", Color.rgb(4, 85, 166)));
        // Example: on a Wednesday dow is 3, so sections 3 to 6 (Wednesday to Saturday) are added
        // first, then 0 to 2 (Sunday to Tuesday).
        for (int i = dow; i < weekSections.size(); i++) {//从当天的星期开始依次排列
            contentLayout.addView(weekSections.get(i).getRootView());
        }
        for (int i = 0; i < dow; i++) {
            contentLayout.addView(weekSections.get(i).getRootView());
        }
        StatLogger.reportEvent("bangumi");
    }

    @Override
    public View initView() {
        LinearLayout weekLayout = (LinearLayout) inflate(R.layout.bangumi_main);
        contentLayout = (LinearLayout) weekLayout.findViewById(R.id.bangumi_content);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        // contentLayout is assigned before loading starts because renderWeeks adds the sections to
        // it.
        loadBangumi();
        return weekLayout;
    }
}
