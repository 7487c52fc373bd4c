/*
 * Wraps a RecyclerView with an item list, an inner adapter and a one-column grid layout. Rows are
 * inflated from the layout given to setItemLayout and turned into holders by a delegated
 * ViewHolderFactory, and binding the last row calls the LoadMoreListener. The loadingMore flag
 * ties the adapter to addItems and clear, so one load-more is outstanding at a time and an empty
 * page halts paging until clear. setItemLayout and setViewHolderFactory must be called before the
 * first row is created, because inflation reads itemLayoutRes and a missing factory yields a null
 * holder.
 */
package com.ElroRio.subject2;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ElroRio.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class SubjectListView<Data> implements SubjectViewHolder.ViewHolderFactory {// 数据管理 和数据展示
    public interface LoadMoreListener {
        void onLoadMore();
    }

    private Context context = null;
    private RecyclerView recyclerView = null;
    private ItemAdapter adapter = new ItemAdapter();
    private SubjectViewHolder.ViewHolderFactory viewHolderFactory = null;
    /**
     * Stays -1 until setItemLayout is called; inflating with -1 fails to find a resource.
     */
    private int itemLayoutRes = -1;
    private List<Data> items = new ArrayList<>();
    private LoadMoreListener loadMoreListener = null;
    /**
     * Set while a load-more is in flight, and kept after an empty page, the end of the list.
     */
    private boolean loadingMore = false;

    public SubjectListView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        this.context = recyclerView.getContext();

        setup();
    }

    class ItemAdapter extends RecyclerView.Adapter {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createItemViewHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindItemViewHolder((SubjectViewHolder) holder, position);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public SubjectViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching (attachToRoot false), so the parent's
            // layout params apply while RecyclerView adds the view itself.
            View view = LayoutInflater.from(context).inflate(itemLayoutRes, parent, false);

            return SubjectListView.this.createViewHolder(view);
        }

        /**
         * Binding the last item asks for more, so scrolling to the end drives paging. Rebinding
         * that item asks again only once the last page has come back with items.
         */
        public void bindItemViewHolder(SubjectViewHolder viewHolder, int position) {
            viewHolder.bind(items.get(position));

            if (loadMoreListener != null && !loadingMore && position == items.size() - 1) {
                loadingMore = true;
                loadMoreListener.onLoadMore();
            }
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public SubjectListView setItemLayout(int itemLayoutRes) {
        this.itemLayoutRes = itemLayoutRes;

        return this;
    }

    public void clear() {
        items.clear();
        loadingMore = false;
        // A full change notice, since every row has been removed.
        adapter.notifyDataSetChanged();
    }

    public void setViewHolderFactory(SubjectViewHolder.ViewHolderFactory factory) {
        this.viewHolderFactory = factory;
    }

    @Override
    public SubjectViewHolder createViewHolder(View layout) {
        return viewHolderFactory != null ? viewHolderFactory.createViewHolder(layout) : null;
    }

    public void setLoadMoreListener(LoadMoreListener loadMoreListener) {
        this.loadMoreListener = loadMoreListener;
    }

    /**
     * The new rows are reported as inserted after the old ones.
     */
    public void addItems(List<Data> data) {
        this.items.addAll(data);
        // An empty page leaves loadingMore true, which is how the end of the list is remembered;
        // any non-empty page allows the next load-more.
        loadingMore = data.isEmpty();
        // The range starts at the old size: with 20 rows and a page of 10, items grows to 30 and
        // rows 20 to 29 are reported.
        adapter.notifyItemRangeInserted(items.size() - data.size(), data.size());
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    protected void setup() {
        RecyclerView.LayoutManager layoutManager;
        layoutManager = new LinearLayoutManager(context);
        layoutManager = new GridLayoutManager(context, 1);

        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                // Converted from 4 dp on every call, so each row gets 4 dp on both sides and half
                // that pixel value, rounded down by integer division, below it.
                int space = DisplayUtil.dpToPx(context, 4.0f);

                outRect.left = space;
                outRect.right = space;
                outRect.bottom = space / 2;

                // Add top margin only for the first item
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = space;
                }
            }
        });
    }
}
