/*
 * Shows a pull-to-refresh table of event counts fetched from the server. initView builds a column
 * header, a divider and the list, then loadSituations sends the request with this page as the
 * callback. OnResponse parses a 200 reply into situations, the list behind situationAdapter, and
 * ends the refreshing state. A pull from the top repeats the request.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.obvatec.http.HttpRequest;
import com.obvatec.http.HttpResponse;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SituationPage extends CommonView implements HttpRequest.HttpCallback
{
    private PullToRefreshListView refreshList;
    /**
     * Backs situationAdapter directly, so it is cleared and refilled in place rather than
     * replaced.
     */
    List<Map<String, String>> situations = new ArrayList<>();
    SimpleAdapter situationAdapter = null;
    public SituationPage(Context context)
    {
        super(context);
    }

    private void loadSituations()
    {
        // The page is the callback, so the result arrives in OnResponse or OnError.
        new HttpRequest(AppCore.ServerUrls.buildUrl("system/situation.php"), this);
    }

    private void createAdapter()
    {
        // From and to pair by position: "event" to situation_event, "user" to situation_usercount,
        // "total" to situation_totalcount.
        String[] from = {"event", "user", "total"};
        int[] to = {R.id.situation_event, R.id.situation_usercount, R.id.situation_totalcount};
        situationAdapter = new SimpleAdapter(context, situations, R.layout.situation_listview_item, from, to);
    }

    @Override
    public void OnError(String s)
    {
    }

    @Override
    public void OnResponse(HttpResponse httpResponse)
    {
        // Only a 200 status is parsed; any other status changes nothing.
        if (httpResponse.getStatusCode() == 200)
        {
            try
            {
                // Cleared before parsing; a JSON error midway leaves a partial list, which is
                // still shown, and the spinner stops.
                situations.clear();
                JSONArray situationList = new JSONArray(httpResponse.getBody());
                for (int i = 0; i < situationList.length(); i++)
                {
                    JSONObject situationItem = situationList.getJSONObject(i);
                    Map<String, String> map = new HashMap<>();
                    // getString throws when a key is absent, which ends the loop at that item.
                    String event = situationItem.getString("event");
                    String user = situationItem.getString("user");
                    String total = situationItem.getString("total");
                    map.put("event", event);
                    map.put("user", user);
                    map.put("total", total);

                    if (map.get("event").equals("register"))//把注册数量放进当日登陆数量里去
                    {
                        // Example: an item with event "register", user "5" and total "12" shows 12
                        // in the user column.
                        map.put("user", map.get("total"));
                    }

                    // Rows whose event is empty or "log" are parsed but not listed.
                    if (!map.get("event").equals("") && !map.get("event").equals("log"))
                    {
                        situations.add(map);
                    }
                }
                situationAdapter.notifyDataSetChanged();
                refreshList.onRefreshComplete();

            } catch (JSONException e)
            {
                e.printStackTrace();
                situationAdapter.notifyDataSetChanged();
                refreshList.onRefreshComplete();
            }
        }

    }

    @Override
    protected View initView()
    {
        ((ThemeActivity) getActivity()).setTitle("民萌当日用户数据");
        refreshList = new PullToRefreshListView(context);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> pullToRefreshBase)
            {
                loadSituations();
            }
        });
        createAdapter();
        refreshList.setAdapter(situationAdapter);

        LinearLayout wrapper=new LinearLayout(context);
        wrapper.setOrientation(LinearLayout.VERTICAL);
        // The row layout inflated once more becomes a header row above the list; no data is bound
        // to it, so it shows the layout's own content.
        wrapper.addView(inflate(R.layout.situation_listview_item));

        LinearLayout line=new LinearLayout(context);
        // A full-width strip 2 pixels high, in opaque gray, separates the header from the list.
        line.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,2));
        line.setBackgroundColor(0xFF444444);

        wrapper.addView(line);

        wrapper.addView(refreshList,new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Puts the list into the refreshing state before the first request; OnResponse calls
        // onRefreshComplete to end it.
        refreshList.setRefreshing();
        loadSituations();
        return wrapper;

    }
}
