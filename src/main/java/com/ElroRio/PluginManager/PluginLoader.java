/*
 * Builds a class loader for one plugin APK and creates its entry classes. The constructor checks
 * the Android version, makes sure a plugins folder exists under the base storage path, verifies
 * the file exists and builds a DexClassLoader over it. createPlugin loads the class named in
 * PluginInfo.mainActivity as an IPlugin. loadPluginView loads the fixed Dynamic class as an
 * IDynamic. Both return null when loading fails.
 */
package com.ElroRio.PluginManager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.View;

import com.ElroRio.Core.manager.StoragePathResolver;
import com.pluginsdk.interfaces.IDynamic;
import com.pluginsdk.interfaces.IPlugin;

import dalvik.system.DexClassLoader;

import java.io.File;

public class PluginLoader {

    private String pluginPath = null;// 插件绝对路径名
    private File dexDir = null;// Dex解压缩后存放目录
    private DexClassLoader classLoader = null;
    private String pluginsDir = null;
    private Activity activity = null;
    private Context context = null;

    public static PluginInfo parsePluginInfo(Context context, String path) {
        return new PluginInfo(context, path);
    }

    /**
     * Throws below Android 4.0 (API 14) with a message that PluginAgentActivity shows to the user.
     */
    private static void checkSdkVersion() throws Exception {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
            throw new Exception("使用插件功能需要android 4.0或更高版本");
    }

    private void ensurePluginsDir() {
        pluginsDir = new StoragePathResolver(context).getBasePath() + File.separator + "plugins";
        File fd = new File(pluginsDir);
        if (!fd.exists())
            fd.mkdirs();
    }

    /**
     * Throws when the SDK is too old or the file is missing; the caller catches the exception and
     * shows its message.
     */
    protected PluginLoader(Activity activity, String path) throws Exception {
        checkSdkVersion();
        this.context = activity;
        this.activity = activity;
        ensurePluginsDir();
        File file = new File(path);
        if (!file.exists())
            throw new Exception("文件不存在:" + path);

        this.setPluginPath(path);
        this.dexDir = context.getExternalFilesDir(null);

        this.dexDir = context.getDir("dex", Context.MODE_PRIVATE);
        // The host's class loader is the parent, so plugin classes resolve the SDK interfaces
        // IPlugin and IDynamic from the host, which the casts below rely on. The null library path
        // means no native library folder is searched.
        this.classLoader = new DexClassLoader(
                getPluginPath(),//包含dex的apk或者jar的路径
                this.dexDir.getAbsolutePath(),//解压的目录
                null,
                context.getClassLoader());

    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public View loadPluginView() {
        View view = null;
        try {
            IDynamic plugin = (IDynamic) classLoader
                    .loadClass("com.pluginsdk.imp.Dynamic").newInstance();
            // The view is built with the host activity as its context.
            view = plugin.getResource(context);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    @SuppressLint("NewApi")
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public IPlugin createPlugin(PluginInfo info) {
        IPlugin plugin = null;
        try {
            // newInstance needs a public no-argument constructor. A missing class, a failed
            // construction or a failed cast is logged and yields null, which the agent treats as a
            // cue to use loadPluginView.
            plugin = (IPlugin) classLoader.loadClass(info.mainActivity)
                    .newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return plugin;
    }

    public void setPluginPath(String pluginPath) {
        this.pluginPath = pluginPath;
    }

    public String getPluginPath() {
        return pluginPath;
    }

}
