/*
 * Lists every Permission.UnitPermission constant in a ListView, one row per constant in enum
 * order, showing its name, a locked or unlocked label and its icon. The adapter and the click
 * handler both index into UnitPermission.values() by position, so row i and click i refer to the
 * same constant. Tapping a locked row opens a PermissionUnlockDialog for that permission; tapping
 * an unlocked row does nothing.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ElroRio.Core.manager.Permission;
import com.ElroRio.Core.manager.PermissionUnlockDialog;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;

public class PermissionPage extends CommonView implements AdapterView.OnItemClickListener {

    private ListView list = null;

    /**
     * Rows come straight from the enum rather than a stored list, so the row count and contents
     * follow UnitPermission.values(), which returns a fresh array on each call.
     */
    private BaseAdapter adapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return Permission.UnitPermission.values().length;
        }

        @Override
        public Object getItem(int i) {
            return Permission.UnitPermission.values()[i];
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup parent) {
            PermissionHolder holder;

            Permission.UnitPermission u = Permission.UnitPermission.values()[i];

            // Only a new row inflates the layout and looks up its three child views; a recycled
            // row reuses the holder kept in its tag.
            if (convertView == null) {
                holder = new PermissionHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.market_item, parent, false);
                holder.iconView = (ImageView) convertView.findViewById(R.id.market_item_icon);
                holder.nameText = (TextView) convertView.findViewById(R.id.market_item_name);
                holder.descText = (TextView) convertView.findViewById(R.id.market_item_desc);
                convertView.setTag(holder);
            } else {
                holder = (PermissionHolder) convertView.getTag();
            }

            holder.nameText.setText(u.toString());
            // A locked permission is labelled "not unlocked", any other "unlocked".
            if (u.isLocked()) {
                holder.descText.setText("未解锁");
            } else {
                holder.descText.setText("已解锁");
            }


            holder.iconView.setImageResource(u.getImageResId());

            return convertView;
        }

        class PermissionHolder {
            public ImageView iconView = null;
            public TextView nameText = null;
            public TextView descText = null;
        }
    };

    public PermissionPage(Context C) {
        super(C);
    }

    @Override
    protected View initView() {
        list = new ListView(context);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position maps straight to the enum index because the list has no header rows. Only a
        // locked permission gets the prompt, and the prompt's message ends with the permission's
        // toString().
        Permission.UnitPermission u = Permission.UnitPermission.values()[position];
        if (u.isLocked()) {
            PermissionUnlockDialog dialog = new PermissionUnlockDialog(context);
            dialog.showUnlockPrompt(u, "是否要解锁功能:" + u);
        }
    }
}
