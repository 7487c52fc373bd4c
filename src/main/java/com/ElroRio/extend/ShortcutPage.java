/*
 * Shows the extension items that ExtendManager reports as inactive, in a grid from the
 * extend_inactive_unit layout. A tap opens the item. A long press asks for confirmation and then
 * adds the item as a shortcut through ExtendManager. The page then reloads the inactive list from
 * ExtendManager and refreshes the grid, so the items field is always replaced whole rather than
 * edited.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ElroRio.animedb.R;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendManager;
import com.ElroRio.gui.CommonView;

import java.util.ArrayList;
import java.util.List;

public class ShortcutPage extends CommonView {
    /**
     * This field is reassigned, never mutated, each time ExtendManager is queried. The adapter
     * reads the field on every call, so it sees the new list.
     */
    private List<ExtendItem> items = new ArrayList<>();
    private BaseAdapter adapter = new ShortcutAdapter();

    public ShortcutPage(Context context) {
        super(context);
    }

    private void initGrid() {
        // The grid is looked up in the inflated layout, so setContentView must have run first.
        GridView grid = (GridView) findViewById(R.id.extend_inactive);

        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes directly into items, the same list the adapter shows.
                ExtendItem item = items.get(position);
                item.open();
            }
        });

        grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                // Confirmation dialog built with the support library builder.
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("设置");
                builder.setMessage("要添加快捷方式么？");
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The shortcut is added first, then the inactive items are fetched again,
                        // so notifyDataSetChanged redraws the grid without the added item.
                        ExtendManager.getInstance().addShortcut(items.get(position));
                        items = ExtendManager.getInstance().getInactiveItems();
                        adapter.notifyDataSetChanged();
                    }
                });
                // A null listener on the negative button just dismisses the dialog and changes
                // nothing.
                builder.setNegativeButton("容我三思", null);
                AlertDialog dialog = builder.create();
                dialog.show();
                // Returning true consumes the long press, so a normal item click does not also
                // fire.
                return true;
            }
        });

        // The items are loaded before setAdapter, so the grid has data on its first layout pass.
        this.items = ExtendManager.getInstance().getInactiveItems();

        grid.setAdapter(adapter);
    }

    @Override
    protected View initView() {
        // Order matters here: inflate the layout first, then wire up the grid inside it.
        setContentView(R.layout.extend_inactive_unit);
        initGrid();
        return view;
    }

    private class ShortcutAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            ShortcutHolder holder;
            // A new cell inflates extend_item and caches its name and icon views in the tag; a
            // recycled cell reuses that holder.
            if (convertView == null) {
                holder = new ShortcutHolder();
                convertView = ViewGroup.inflate(context, R.layout.extend_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.extend_item_name);
                holder.iconView = (ImageView) convertView.findViewById(R.id.extend_item_icon);
                convertView.setTag(holder);

            } else {
                holder = (ShortcutHolder) convertView.getTag();
            }

            ExtendItem item = items.get(i);
            holder.nameText.setText(item.getName());
            holder.iconView.setImageResource(item.getIconResId());

            return convertView;
        }

        private class ShortcutHolder {
            public TextView nameText = null;
            public ImageView iconView = null;
        }
    }


}
