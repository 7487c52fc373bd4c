/*
 * Shows, as a vertical list, the extension items from ExtendManager that carry a non-zero image
 * resource. Each row shows that image and opens its item when tapped. initView copies the
 * qualifying items into the items list once, then builds the RecyclerView, its adapter and a
 * spacing decoration around that list. The adapter and the row click listeners both index into
 * that list by position.
 */
package com.ElroRio.animepic;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ElroRio.animedb.R;
import com.ElroRio.unit.ExtendButtonItem;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendManager;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

public class FavoriteListView extends CommonView
{
    /**
     * Filled once in initView and read by position from the adapter and the row click listeners.
     * It holds only items whose image resource is non-zero.
     */
    private List<ExtendItem> items = new ArrayList<ExtendItem>();
    private RecyclerView.Adapter<ItemViewHolder> adapter = null;

    @Override
    protected View initView()
    {
        List<ExtendItem> tmpItems = ExtendManager.getInstance().getItems();

        for (int i = 0; i < tmpItems.size(); i++)
        {
            // The cast requires each item from the manager to be an ExtendButtonItem.
            ExtendButtonItem item = (ExtendButtonItem) tmpItems.get(i);
            // Zero is not a valid Android resource id, so items without an image are left out of
            // the list.
            if(item.getImageRes() != 0)
            {
                items.add(item);
            }
        }

        RecyclerView recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        adapter = new ItemAdapter();
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration()
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
            {
                // Each row gets 2dp on the left, right and bottom, and only the first row also
                // gets 2dp on top. Adjacent rows are therefore 2dp apart rather than 4dp; for
                // example, with 2dp equal to 6px, the gap between rows is 6px and the list starts
                // 6px from the top.
                int px = DisplayUtil.dpToPx(context, 2.0f);
                outRect.left = px;
                outRect.right = px;
                outRect.bottom = px;
                if(parent.getChildAdapterPosition(view) == 0)
                {
                    outRect.top = px;
                }
            }
        });
        return recyclerView;
    }

    private class ItemAdapter extends RecyclerView.Adapter
    {
        // view type equals the position, so the click listener can use it as the item index
        @Override
        public int getItemViewType(int position)
        {
            return position;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            return createItemViewHolder(parent, viewType);
        }

        /**
         * Because every position has its own view type, RecyclerView reuses a holder built here
         * only for that same position. The index captured by the listener therefore stays correct
         * when rows are recycled.
         */
        public ItemViewHolder createItemViewHolder(ViewGroup parent, final int position)
        {
            View rootView = LayoutInflater.from(context).inflate(R.layout.unit_listview_item, parent, false);
            rootView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    ExtendItem item = items.get(position);
                    item.open();
                }
            });
            return new ItemViewHolder(rootView);
        }

        public void bindItemViewHolder(ItemViewHolder holder, int position)
        {
            // Button items show their image resource; any other ExtendItem falls back to its icon
            // resource.
            ExtendItem baseItem = items.get(position);
            if (baseItem instanceof ExtendButtonItem)
            {
                ExtendButtonItem buttonItem = (ExtendButtonItem) baseItem;
                holder.image.setImageResource(buttonItem.getImageRes());
            } else
            {
                holder.image.setImageResource(baseItem.getIconRes());
            }
        }

        @Override
        public int getItemCount()
        {
            return items.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            bindItemViewHolder((ItemViewHolder) holder, position);
        }
    }

    private class ItemViewHolder extends RecyclerView.ViewHolder
    {
        /**
         * Kept alongside image; only image is read by the adapter.
         */
        private View rootView = null;
        private ImageView image = null;

        public ItemViewHolder(View itemView)
        {
            super(itemView);
            rootView = itemView;
            // The row layout must contain a view with id unit_image, or image is null and binding
            // a row fails.
            image = (ImageView) itemView.findViewById(R.id.unit_image);
        }
    }

    public FavoriteListView(Context context)
    {
        super(context);
    }
}
