// Stand-in for the plugin SDK interface com.pluginsdk.interfaces.IEnv (the environment the app
// hands to a plugin; app side: PluginManager/PluginEnvImpl). Only the members the app implements.
package com.pluginsdk.interfaces;

import java.io.File;
import java.util.List;

public interface IEnv {
    File getCacheDir();

    File getFilesDir();

    List<IPlugin> getPluginList();

    File getRootDir();

    String getVersionCode();

    String getVersionName();
}
