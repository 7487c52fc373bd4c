/*
 * Builds the extensions page. The constructor sets the layout, wires the fixed buttons, fills the
 * shortcut grid and shows an ad banner; initView just returns that prepared view. The fixed
 * buttons open the ad page, the permission and donate pages (only when logged in), the task list,
 * the file browser, the subject list and the plugin manager. The grid shows ExtendManager's items
 * plus an "unit_add" entry, added in setupGrid, that opens ShortcutPage. Long-pressing an item
 * offers to remove it. Whenever the set changes, refreshItems reloads the items from ExtendManager
 * and redraws the grid.
 */
package com.ElroRio.extend;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.SystemUtil;
import com.ElroRio.Core.manager.AdManager;
import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.PluginManager.PluginListActivity;
import com.ElroRio.animedb.R;
import com.ElroRio.downloader.TaskListActivity;
import com.ElroRio.fileindex.FileBrowserActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.unit.ExtendButtonItem;
import com.ElroRio.unit.ExtendItem;
import com.ElroRio.unit.ExtendManager;
import com.ElroRio.subject2.SubjectListFragment;
import com.ElroRio.user.DonatePage;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.UiUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ExtendView extends CommonView {
    /**
     * Snapshot of ExtendManager's items, indexed by grid position in the adapter and the click
     * handlers; refreshItems replaces it.
     */
    private List<ExtendItem> extendItems = new ArrayList<ExtendItem>();
    /**
     * Created with the field so it exists before setupGrid attaches it; it reads extendItems each
     * time the grid asks.
     */
    private ExtendAdapter adapter = new ExtendAdapter();

    public ExtendView(Context context) {
        super(context);
        setContentView(R.layout.extend_active_uint);
        bindButtons();
        setupGrid();
        AdManager.showBanner(context, (ViewGroup) findViewById(R.id.adLayout));
    }


    private void bindButtons() {
        findViewById(R.id.other_vbtn_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the user id has changed, the ad page stays closed and a restart notice is
                // shown instead.
                if (AdManager.isUserIdChanged(context)) {
                    UiUtil.showMessage(context, "提示", "新注册或切换登录需要重新启动！");
                } else {
                    AdManager.openAdPage(context);
                }
            }
        });
        final View market = findViewById(R.id.other_vbtn_market);
        DisplayMetrics dm = SystemUtil.getDisplayMetrics(context);
        // First width for the market button: a quarter of the screen width in dp, minus 1 dp,
        // converted back to pixels. A 360 dp wide screen gives 89 dp. The post below may later
        // replace it.
        int dpWidth = (DisplayUtil.toDp(context, dm.widthPixels) / 4) - 1;
        int pxWidth = DisplayUtil.toPx(context, dpWidth);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(pxWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
        market.setLayoutParams(params);
        market.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market page and the charge page both need a logged-in user; otherwise only a
                // toast is shown.
                if (!AppCore.getInstance().getUserDb().userInfo.loggedIn)
                    UiUtil.showToast(context, "还没有登录哟！");
                else
                    new PermissionPage(context).show();
            }
        });
        final View charge = findViewById(R.id.other_vbtn_charge);
        charge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppCore.getInstance().getUserDb().userInfo.loggedIn)
                    UiUtil.showToast(context, "还没有登录哟！");
                else
                    new DonatePage(context).show();
            }
        });

        findViewById(R.id.other_vbtn_taskactivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, TaskListActivity.class);
                context.startActivity(intent);
            }
        });
        findViewById(R.id.other_vbtn_filemanager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context,
                        FileBrowserActivity.class);
                // The browser opens at the app's files directory, passed as a file Uri with any
                // MIME type.
                Uri uri = Uri.fromFile(new File(new StoragePathResolver(context).getFilesDirPath()));
                intent.setDataAndType(uri, "*/*");
                context.startActivity(intent);
            }
        });
        final View subject = findViewById(R.id.other_vbtn_subject);
        subject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubjectListFragment listFragment = new SubjectListFragment(context);
                listFragment.show();
            }
        });
        findViewById(R.id.other_vbtn_pluginmanager).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, PluginListActivity.class);
                context.startActivity(intent);
            }
        });
        // Runs after layout, when subject has a measured width. Market and charge then take that
        // width so the buttons match; a width of 0 keeps the quarter-screen estimate.
        subject.post(new Runnable() {
            @Override
            public void run() {
                if (subject.getWidth() > 0) {
                    market.setLayoutParams(new LinearLayout.LayoutParams(subject.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
                    charge.setLayoutParams(new LinearLayout.LayoutParams(subject.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT));
                }
            }
        });
    }

    private void setupGrid() {
        GridView gridView = (GridView) findViewById(R.id.extend_standard);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position indexes extendItems, which must be the same list the adapter is
                // showing.
                extendItems.get(position).open();
            }
        });
        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("设置");
                builder.setMessage("要删除快捷方式么？");
                builder.setPositiveButton("移除", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The item is looked up by position when removal is confirmed, then the
                        // grid reloads its list from ExtendManager.
                        ExtendManager.getInstance().removeItem(extendItems.get(position));
                        refreshItems();
                    }
                });
                builder.setNegativeButton("容我三思", null);
                builder.create().show();
                // Returning true consumes the long press, so no item click follows it.
                return true;
            }
        });
        // Key "unit_add" is what getView checks to draw this tile without a name.
        ExtendButtonItem buttonItem = new ExtendButtonItem("unit_add", "", R.drawable.unit_add);
        buttonItem.setListener(new ExtendItem.ExtendItemListener() {
            @Override
            public void onItemClick(ExtendItem item) {
                new ShortcutPage(context).show();
                // Each tap of the add button registers another listener, and each listener
                // refreshes the grid when ExtendManager reports a change.
                ExtendManager.getInstance().addListener(new ExtendManager.ExtendManagerListener() {
                    @Override
                    public void onChanged(ExtendItem item) {
                        refreshItems();
                    }
                });
            }
        });
        // The add button goes into ExtendManager's own list before the snapshot is taken, so it
        // appears in the grid like the other items.
        ExtendManager.getInstance().addItem(buttonItem);
        extendItems = ExtendManager.getInstance().getItems();
        gridView.setAdapter(adapter);
    }

    private class ExtendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return extendItems.size();
        }

        @Override
        public Object getItem(int position) {
            return extendItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ExtendViewHolder viewHolder = null;
            ExtendItem item = extendItems.get(position);
            // Rows are reused: a row is inflated and its holder stored as the tag only when
            // convertView is null.
            if (convertView == null) {
                viewHolder = new ExtendViewHolder();
                convertView = ViewGroup.inflate(context, R.layout.extend_item, null);
                viewHolder.nameView = (TextView) convertView.findViewById(R.id.extend_item_name);
                viewHolder.iconView = (ImageView) convertView.findViewById(R.id.extend_item_icon);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ExtendViewHolder) convertView.getTag();
            }
            viewHolder.nameView.setText(item.getName());
            viewHolder.iconView.setImageResource(item.getIconResId());
            viewHolder.nameView.setVisibility(View.VISIBLE);
            if (item.getKey().equals("unit_add")) {
                // The add tile is measured with no size limit and its height fixed to that natural
                // height; its name is then hidden.
                convertView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int itemHeight = convertView.getMeasuredHeight();
                convertView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, itemHeight));
                viewHolder.nameView.setVisibility(View.GONE);
            } else
                viewHolder.nameView.setVisibility(View.VISIBLE);
            return convertView;
        }

        private class ExtendViewHolder {
            public TextView nameView = null;
            public ImageView iconView = null;
        }
    }

    private void refreshItems() {
        // Takes a fresh list from ExtendManager, then has the grid redraw from it.
        extendItems = ExtendManager.getInstance().getItems();
        adapter.notifyDataSetChanged();
    }

    @Override
    protected View initView() {
        return getView();
    }
}
