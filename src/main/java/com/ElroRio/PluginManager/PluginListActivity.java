/*
 * Lists the plugin APKs in local storage and lets the user launch or delete them. onCreate wires
 * the add button to the store dialog, loads PluginInfo entries from PluginRepository and fills
 * three parallel lists that share one index per row. A tap launches the plugin at that position
 * through PluginAgentActivity. A confirmed long press deletes the file and removes that index from
 * all three lists before the adapter refreshes. The asset, resource and theme overrides fall back
 * to the host's while their fields are null.
 */
package com.ElroRio.PluginManager;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.ElroRio.Core.StatLogger;
import com.ElroRio.util.UiUtil;
import com.ElroRio.animedb.R;

import java.util.ArrayList;
import java.util.List;

public class PluginListActivity extends Activity {
    /**
     * Always this activity; the inner listeners use it as their Context.
     */
    private Context context = this;
    /**
     * plugins, pluginTitles and pluginPaths stay aligned by index, and the adapter shows
     * pluginTitles directly, so every removal must hit all three at the same position.
     */
    private List<PluginInfo> plugins = new ArrayList<>();
    private List<String> pluginTitles = new ArrayList<>();
    private List<String> pluginPaths = new ArrayList<>();
    private PluginLoader loader = null;
    private ListView listView = null;
    private ArrayAdapter<String> adapter = null;
    private AssetManager assets;
    private Resources resources;
    private Resources.Theme theme;

    @Override
    public AssetManager getAssets() {
        return assets == null ? super.getAssets() : assets;
    }

    @Override
    public Resources getResources() {
        return resources == null ? super.getResources() : resources;
    }

    @Override
    public Resources.Theme getTheme() {
        return theme == null ? super.getTheme() : theme;
    }

    private void loadPlugins() {
        plugins = new PluginRepository(context).listPlugins();
        // Titles and paths are copied in the repository's directory listing order, which is also
        // the row order on screen.
        for (int i = 0; i < plugins.size(); i++) {
            pluginTitles.add(plugins.get(i).title);
            pluginPaths.add(plugins.get(i).path);
        }
    }

    private void setupListView() {
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, pluginTitles);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The row position indexes pluginPaths directly because the adapter was built over
                // pluginTitles in the same order.
                String path = pluginPaths.get(position);

                try {
                    new PluginRepository(context).launchPlugin(path);
                    // The startup event is reported only when launchPlugin returns without
                    // throwing. Launching only starts the agent activity, so errors while loading
                    // the plugin appear there.
                    StatLogger.reportPlugin("startup", plugins.get(position).title);
                } catch (Exception e) {
                    UiUtil.showMessage(context, "提示", e.getMessage());
                    e.printStackTrace();
                }
            }
        });

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                           final int position, long arg3) {
                UiUtil.showDismissableDialog(context, "提示", "是否删除插件？",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // position is captured from the long press. The file is deleted
                                // first, and then the same index is dropped from each list.
                                PluginInfo info = plugins.get(position);
                                new PluginRepository(context).deletePlugin(info);
                                plugins.remove(position);
                                pluginTitles.remove(position);
                                pluginPaths.remove(position);
                                adapter.notifyDataSetChanged();
                            }
                        });
                // Returning true consumes the long press so the normal click does not also fire.
                return true;
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window feature requests after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.list_content);


        ImageButton btn = (ImageButton) this.findViewById(R.id.plugin_add);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The store dialog downloads into the same plugins folder. This list is not
                // rebuilt here, so new downloads show up when the activity is created again.
                new PluginStoreDialog(context).show();
            }
        });
        listView = (ListView) this.findViewById(R.id.list);
        // The lists are filled before setupListView creates the adapter, so the first layout
        // already shows them.
        loadPlugins();

        setupListView();
    }


}
