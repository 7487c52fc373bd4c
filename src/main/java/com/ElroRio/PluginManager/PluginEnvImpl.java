/*
 * Supplies the environment a plugin receives through setEnv. Each directory or version query
 * builds a fresh StoragePathResolver or VersionChecker from the stored context and returns its
 * answer, and getPluginList returns a new empty list on every call.
 */
package com.ElroRio.PluginManager;

import android.content.Context;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.ElroRio.Core.manager.VersionChecker;
import com.pluginsdk.interfaces.IEnv;
import com.pluginsdk.interfaces.IPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PluginEnvImpl implements IEnv {
    private Context context = null;

    public PluginEnvImpl(Context mContext){
        context = mContext;
    }

    @Override
    public File getCacheDir() {
        String path = new StoragePathResolver(context).getCacheDirPath();
        return new File(path);
    }

    @Override
    public File getFilesDir() {
        String path = new StoragePathResolver(context).getFilesDirPath();
        return new File(path);
    }

    @Override
    public List<IPlugin> getPluginList() {
        return new ArrayList<IPlugin>();
    }

    @Override
    public File getRootDir() {
        // The base path is the same root under which PluginLoader creates its plugins folder.
        String path = new StoragePathResolver(context).getBasePath();
        return new File(path);
    }

    @Override
    public String getVersionCode() {
        VersionChecker vc = new VersionChecker(context);
        return vc.getVersionCode();
    }

    @Override
    public String getVersionName() {
        VersionChecker vc = new VersionChecker(context);
        return vc.getVersionName();
    }

}
