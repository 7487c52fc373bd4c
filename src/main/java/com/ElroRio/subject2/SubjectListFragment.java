/*
 * Shows the subject list as a pull-to-refresh RecyclerView page. initView builds a SubjectListView
 * with this fragment as both its view-holder factory and load-more listener, then requests page 1.
 * Every page comes back through onResult, which appends rows and stops the refresh spinner;
 * onLoadMore asks for the next page number, and onRefresh clears the rows and restarts at page 1.
 * The page counter is shared by onRefresh and onLoadMore. The host activity's toolbar gets buttons
 * to open a SubjectEditor and to scroll back to the top.
 */
package com.ElroRio.subject2;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.proxy.SubjectApi;
import com.ElroRio.subject.SubjectDetailDialog;
import com.ElroRio.subject.SubjectEditor;

import java.util.List;

public class SubjectListFragment extends CommonView
        implements SwipeRefreshLayout.OnRefreshListener,
        SubjectApi.ResultCallback<List<Subject>>,
        SubjectViewHolder.ViewHolderFactory,
        SubjectListView.LoadMoreListener {
    SubjectListView<Subject> listView = null;
    SwipeRefreshLayout refreshLayout = null;
    /**
     * Number of the last page requested; it starts at 1 because initView fetches page 1 directly,
     * so the first load-more asks for page 2.
     */
    int page = 1;

    public SubjectListFragment(Context context) {
        super(context);
    }

    private class SubjectItemViewHolder extends SubjectViewHolder {
        private TextView titleView = null;
        private TextView userNameView = null;
        private TextView contentView = null;
        private TextView timeView = null;
        private TextView replyView = null;
        private LinearLayout tagsLayout = null;

        public SubjectItemViewHolder(View itemView) {
            super(itemView);

            this.titleView = (TextView) itemView.findViewById(R.id.feedback_title);
            this.userNameView = (TextView) itemView.findViewById(R.id.feedback_user_name);
            this.contentView = (TextView) itemView.findViewById(R.id.feedback_content);
            this.timeView = (TextView) itemView.findViewById(R.id.feedback_time);
            this.replyView = (TextView) itemView.findViewById(R.id.feedback_reply);

            this.tagsLayout = (LinearLayout) itemView.findViewById(R.id.subject_tags);
        }

        /**
         * Builds one badge as a TextView with the tag colour behind white 12sp text and 8 px side
         * padding, appended to the row's tag strip.
         */
        private void addTag(Subject.Tag tag) {
            TextView tagView = new TextView(context);

            tagView.setBackgroundColor(tag.color);
            tagView.setTextColor(Color.WHITE);
            tagView.setPadding(8, 0, 8, 0);
            tagView.setTextSize(12);
            tagView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            tagView.setText(tag.label);

            tagsLayout.addView(tagView);
        }

        public void bind(final Subject subject) {
            titleView.setText(subject.title);
            userNameView.setText(subject.name);
            contentView.setText(subject.content);
            timeView.setText(subject.intime);
            replyView.setText(subject.reply);

            // Rows are recycled, so the previous subject's badges must be removed first or they
            // would pile up.
            tagsLayout.removeAllViews();

            for (Subject.Tag tag : subject.getTags())
                addTag(tag);

            // The listener is set again on each bind so a click opens the detail dialog for the
            // subject now shown; any exception from creating or showing it is only printed.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        new SubjectDetailDialog(context, subject).show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void bindItem(Object item) {
            // The list hands items over untyped; the cast relies on this list being filled only
            // with Subject items.
            bind((Subject) item);
        }
    }

    @Override
    public SubjectViewHolder createViewHolder(View layout) {
        return new SubjectItemViewHolder(layout);
    }

    @Override
    public void onRefresh() {
        // Clearing also resets the list's load-more flag, so an end-of-list state left by an empty
        // page does not block paging after a refresh.
        listView.clear();
        page = 1;
        loadFirstPage();
    }

    @Override
    public void onResult(List<Subject> result) {
        // Results are appended in arrival order; an empty page makes SubjectListView stop asking
        // for more until the next clear.
        listView.addItems(result);
        refreshLayout.setRefreshing(false);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request, so the counter already names the page being fetched.
        ++page;
        SubjectApi.loadSubjectPage(page, this);
    }

    public void loadFirstPage() {
        SubjectApi.loadSubjectPage(1, this);
    }

    @Override
    protected View initView() {
        setContentView(R.layout.common_recyclerview);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerView);

        listView = new SubjectListView<>(recyclerView);

        listView.setItemLayout(R.layout.feedback_list_item);
        listView.setViewHolderFactory(this);
        listView.setLoadMoreListener(this);

        ThemeManager themeManager = new ThemeManager();
        // Used below as the spinner's background so the refresh indicator matches the saved theme.
        int themeColor = Color.parseColor(themeManager.loadTheme(context).primaryColor);

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swiperefreshlayout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeColors(
                Color.parseColor("#00ddff"),
                Color.parseColor("#99cc00"),
                Color.parseColor("#ffbb33"),
                Color.parseColor("#ff4444"));
        // The pull distance, in pixels, needed before a refresh fires.
        refreshLayout.setDistanceToTriggerSync(400);
        refreshLayout.setProgressBackgroundColorSchemeColor(themeColor);
        refreshLayout.setSize(SwipeRefreshLayout.LARGE);
        // Posted so the spinner is switched on after the view is laid out; onResult switches it
        // off when page 1 arrives.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });

        loadFirstPage();

        // The host must be a ThemeActivity, or this cast throws ClassCastException.
        ThemeActivity act = (ThemeActivity) getActivity();
        act.setTitle("主题列表");
        // add button
        act.addImageButton(R.drawable.ic_add_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectEditor editor = new SubjectEditor(context);
                editor.show();
            }
        });
        act.addImageButton(R.drawable.ic_vertical_align_top_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listView.scrollToTop();
            }
        });

        return view;
    }
}
