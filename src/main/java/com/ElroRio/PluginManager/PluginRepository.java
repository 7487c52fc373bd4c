/*
 * Manages plugin files in the app's "plugins" folder. Each listing call rereads the folder and
 * parses every file into a PluginInfo, and type filtering works on that fresh list. Nothing is
 * cached. Launching passes the path to PluginAgentActivity.start.
 */
package com.ElroRio.PluginManager;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginRepository {
    private Context context = null;
    private String pluginsDir;

    public PluginRepository(Context ctxt) {
        context = ctxt;
        initPluginsDir();
    }

    private void initPluginsDir() {
        pluginsDir = new StoragePathResolver(context).getFilePath("plugins");
    }

    public List<PluginInfo> listPlugins() {
        List<PluginInfo> plugins = new ArrayList<PluginInfo>();
        File fd = new File(pluginsDir);
        // A missing folder yields an empty list rather than an error.
        if (fd == null || !fd.exists())
            return plugins;
        File[] files = fd.listFiles();
        // listFiles returns null when the path is not a readable directory.
        if (files == null)
            return plugins;

        // Every file is parsed, not only APKs; one that cannot be parsed still yields a PluginInfo
        // with a null title.
        for (File file : files) {
            PluginInfo info = PluginLoader.parsePluginInfo(context, file.getAbsolutePath());
            plugins.add(info);
        }
        return plugins;
    }

    public List<PluginInfo> listPluginsByType(String type) {
        List<PluginInfo> plugins = listPlugins();
        // The loop walks backwards so removing index i does not shift the entries not yet visited.
        // Example: types [a,b,a] filtered by a: i=2 stays, i=1 is removed, i=0 stays.
        for (int i = plugins.size() - 1; i >= 0; i--) {
            if (!plugins.get(i).pluginType.equals(type))
                plugins.remove(i);
        }
        return plugins;
    }

    public void deletePlugin(PluginInfo info) {
        File file = new File(info.path);
        // The result of delete is not checked.
        if (file != null && file.exists())
            file.delete();
    }

    public void startPlugin(String pluginPath, PluginAgentActivity.PluginLaunchCallback callback) {
        PluginAgentActivity.start(context, pluginPath, callback);
    }

    public void launchPlugin(String pluginPath) {
        // Same as startPlugin, but with no completion callback.
        PluginAgentActivity.start(context, pluginPath, null);
    }

    public PluginInfo getPluginInfo(String pluginPath) {
        return PluginLoader.parsePluginInfo(context, pluginPath);
    }
}
