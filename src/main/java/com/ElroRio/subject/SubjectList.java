/*
 * Pull-to-refresh list of subjects, where each row is a map of string fields bound onto TextViews.
 * keys and viewIds are parallel arrays: the value for keys[j] goes into the view with id
 * viewIds[j]. Loading is left to the LoadListener, which initView, each pull and refresh() call;
 * data comes back through setItems, which also ends the refresh indicator. A row shows a "new"
 * mark when its intime is today and a green "today" label when its ordertime is today, and tapping
 * a row opens a SubjectDetailDialog for it.
 */
package com.ElroRio.subject;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.BackgroundColorSpan;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DateUtil;
import com.ElroRio.util.Logger;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@Deprecated
public class SubjectList extends CommonView {

    public interface LoadListener {
        void onLoad();
    }

    protected PullToRefreshListView refreshList;
    /**
     * Only this list is bound to the adapter; setItems copies into it instead of keeping the
     * caller's list.
     */
    protected List<Map<String, String>> items = new ArrayList<>();
    protected String url = AppCore.ServerUrls.buildUrl("/subject/list.php");
    protected int layoutRes = R.layout.feedback_list_item;
    /**
     * Must be at least as long as viewIds, because getView indexes keys with every viewIds
     * position.
     */
    protected String[] keys = {"title", "name", "content", "intime"};
    protected int[] viewIds = {R.id.feedback_title, R.id.feedback_user_name, R.id.feedback_content, R.id.feedback_time};
    private BaseAdapter adapter = null;
    private LinearLayout rootLayout = null;
    private AdapterView.OnItemClickListener itemClickListener = null;
    private LoadListener loadListener = null;

    public SubjectList(Context C) {
        super(C);
        setItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position passed to the click listener counts the pull-to-refresh header row,
                // so position - 1 is the index into items.
                new SubjectDetailDialog(context, items.get(position - 1)).show();
            }
        });
    }

    private LinearLayout createLayout() {
        refreshList = new PullToRefreshListView(context);
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
            @Override
            public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                triggerLoad();
            }
        });

        createAdapter();

        refreshList.setBackgroundColor(Color.rgb(239, 239, 239));
        refreshList.getRefreshableView().setDivider(null);
        refreshList.setAdapter(adapter);
        // The listener is attached only here, so setItemClickListener has effect only when called
        // before initView.
        refreshList.setOnItemClickListener(itemClickListener);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(refreshList, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // Show the refreshing indicator right away. initView then triggers the first load, and
        // setItems clears the indicator.
        refreshList.setRefreshing(true);

        return layout;
    }

    private void createAdapter() {
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int i) {
                return null;
            }

            @Override
            public long getItemId(int i) {
                return i;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                SparseArray<View> holder;
                // Views for each id in viewIds are looked up once per inflated row and cached in a
                // SparseArray tag keyed by id. Rows inflated before setViewIds or setLayoutRes
                // keep the old ids and layout.
                if (convertView == null) {
                    holder = new SparseArray<>();
                    convertView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
                    for (int j = 0; j < viewIds.length; j++) {
                        View view = convertView.findViewById(viewIds[j]);
                        holder.append(viewIds[j], view);
                    }
                    convertView.setTag(holder);
                } else {
                    holder = (SparseArray<View>) convertView.getTag();
                }

                for (int j = 0; j < viewIds.length; j++) {
                    View view = holder.get(viewIds[j]);

                    // An id missing from the layout gives null, which fails the instanceof test
                    // along with non-TextView views, so those entries stay unbound.
                    if (view instanceof TextView) {
                        TextView text = (TextView) view;
                        text.setText(items.get(position).get(keys[j]));
                    }
                }

                String createTime = items.get(position).get("intime");
                if (createTime != null) {
                    try {
                        TextView newMark = (TextView) convertView.findViewById(R.id.subject_new);
                        // A getDaysSince result of 0 means the subject was created today; any
                        // other value hides the mark. A ParseException from either date skips the
                        // rest of these updates and leaves the mark as it was.
                        if (DateUtil.getDaysSince(createTime) == 0) {
                            newMark.setVisibility(View.VISIBLE);
                        } else {
                            newMark.setVisibility(View.GONE);
                        }
                        String orderTime = items.get(position).get("ordertime");
                        if (DateUtil.getDaysSince(orderTime) == 0) {
                            Logger.verbose(this, "ordertime is today");
                            SpannableString ss = new SpannableString("today");
                            BackgroundColorSpan backgroundColorSpan = new BackgroundColorSpan(Color.GREEN);
                            // The span covers all five characters of "today".
                            ss.setSpan(backgroundColorSpan, 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            newMark.setVisibility(View.VISIBLE);
                            newMark.setText(ss);
                        }
                    } catch (ParseException e) {
                    }
                }

                return convertView;
            }
        };
    }

    private void triggerLoad() {
        // With no listener set nothing loads, and the refresh indicator stays on.
        if (loadListener != null)
            loadListener.onLoad();
    }

    public void refresh() {
        refreshList.setRefreshing(true);
        refreshList.setRefreshing();
        triggerLoad();
    }

    public void setLayoutRes(int layoutRes) {
        this.layoutRes = layoutRes;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setLoadListener(LoadListener loadListener) {
        this.loadListener = loadListener;
    }

    public void setItems(List<Map<String, String>> items) {
        // A null list is ignored, leaving the current rows and the refresh indicator as they are.
        // adapter and refreshList exist only after initView, so this must not run before it.
        if (items != null) {
            this.items.clear();
            this.items.addAll(items);
            adapter.notifyDataSetChanged();
            refreshList.onRefreshComplete();
        }
    }

    public void setViewIds(int[] viewIds) {
        this.viewIds = viewIds;
    }

    public void setKeys(String[] keys) {
        this.keys = keys;
    }

    @Override
    public View initView() {
        // The layout is built before the first load, so setItems already has an adapter and a list
        // to update.
        rootLayout = createLayout();
        triggerLoad();
        return rootLayout;
    }
}
