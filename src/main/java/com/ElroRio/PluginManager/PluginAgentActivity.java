/*
 * Hosts one plugin APK inside this activity. start stores a completion callback in a static slot
 * and launches the activity with the APK path as an extra. onCreate takes that callback, builds a
 * PluginLoader, creates the plugin class named by the archive's first activity and shows its view.
 * After loadPluginAssets runs, the getAssets, getResources and getTheme overrides return the
 * plugin's objects instead of the host's, so later resource lookups resolve against the plugin
 * APK. The callback runs when the activity is destroyed.
 */
package com.ElroRio.PluginManager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.ElroRio.util.Logger;
import com.pluginsdk.interfaces.IPlugin;

import java.lang.reflect.Method;

public class PluginAgentActivity extends Activity {
    public interface PluginLaunchCallback {
        void onFinished();
    }

    public PluginLaunchCallback callback = null;
    /**
     * Static hand-off between start and onCreate, because an Intent cannot carry a callback
     * object; a second start before the first onCreate runs overwrites it.
     */
    public static PluginLaunchCallback pendingCallback = null;
    private PluginLoader loader = null;
    private AssetManager pluginAssets = null;
    private Resources pluginResources = null;
    private Resources.Theme pluginTheme = null;

    /**
     * The path travels in the "path" extra, which onCreate reads back.
     */
    public static void start(Context context, String path, PluginLaunchCallback callback) {
        pendingCallback = callback;
        Intent intent = new Intent(context, PluginAgentActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    private void showMessage(String msg) {
        // A dialog on a finishing activity is skipped and only logged.
        if (this.isFinishing()) {
            Logger.verbose("MsgBox", "Activity isFinishing");
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage(msg);
        builder.setPositiveButton("确认", null);
        AlertDialog d = builder.create();
        d.show();
    }

    protected void loadPluginAssets(String pluginPath) {
        try {
            // addAssetPath is not public API, so it is called by reflection
            AssetManager assetManager = AssetManager.class.newInstance();
            Method addAssetPath = assetManager.getClass().getMethod("addAssetPath", String.class);
            addAssetPath.invoke(assetManager, pluginPath);
            pluginAssets = assetManager;
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Plugin resources reuse the host's display metrics and configuration, and the new theme
        // copies the host's current theme so plugin views keep the host styling.
        Resources superRes = getResources();
        pluginResources = new Resources(pluginAssets,
                superRes.getDisplayMetrics(), superRes.getConfiguration());
        pluginTheme = pluginResources.newTheme();
        pluginTheme.setTo(super.getTheme());
    }

    @Override
    public AssetManager getAssets() {
        return pluginAssets == null ? super.getAssets() : pluginAssets;
    }

    @Override
    public Resources getResources() {
        return pluginResources == null ? super.getResources() : pluginResources;
    }

    @Override
    public Resources.Theme getTheme() {
        return pluginTheme == null ? super.getTheme() : pluginTheme;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Takes the pending callback and clears the static slot so a later launch without a
        // callback does not reuse this one.
        callback = pendingCallback;
        pendingCallback = null;
        // An empty layout is set first so the activity still has content if loading throws below.
        setContentView(new LinearLayout(this));
        String path = this.getIntent().getStringExtra("path");
        try {
            loader = new PluginLoader(this, path);
            PluginInfo info = PluginLoader.parsePluginInfo(this, path);
            IPlugin plugin = loader.createPlugin(info);
            if (plugin != null) {
                try {
                    // AbstractMethodError is caught so a plugin class that does not implement
                    // setEnv still runs, only without an environment.
                    plugin.setEnv(new PluginEnvImpl(this));
                } catch (AbstractMethodError e) {
                    e.printStackTrace();
                }
            }

            // Plugin assets are loaded after the plugin object exists but before init and getView,
            // so the plugin's view is built with the plugin's resources.
            loadPluginAssets(info.path);

            View view;
            if (plugin != null) {
                plugin.init(this);
                view = plugin.getView();
            } else
                view = loader.loadPluginView();

            setContentView(view);
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure while loading, including a missing file or a too old Android version
            // thrown by PluginLoader, is shown as a dialog with the exception message.
            showMessage(e.getMessage());
        }
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (callback != null)
            callback.onFinished();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
