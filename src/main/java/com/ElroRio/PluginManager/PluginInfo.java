/*
 * Reads metadata from a plugin APK without installing it. The constructor has PackageManager parse
 * the archive, points its ApplicationInfo at the file so icon and label load from it, and fills
 * the public fields. The label may be a JSON object that carries title and type, which sets
 * pluginType; otherwise the raw label is the title. When the archive cannot be parsed, the fields
 * keep their defaults, so title and mainActivity stay null.
 */
package com.ElroRio.PluginManager;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;

import com.ElroRio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginInfo {
    public Drawable icon = null;
    public String title = null;
    public String packageName = null;
    public String version = null;
    public String mainActivity = null;
    public String description = "";
    public String path = "";
    public String pluginType = "";

    public PluginInfo() {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    public PluginInfo(Context context, String pluginPath) {
        this.path = pluginPath;
        PackageManager pm = context.getPackageManager();
        PackageInfo phi = pm.getPackageArchiveInfo(pluginPath, PackageManager.GET_ACTIVITIES);
        if (phi != null) {
            ApplicationInfo appInfo = phi.applicationInfo;

            // Setting both source paths to the archive lets loadIcon and loadLabel read resources
            // from the uninstalled APK.
            appInfo.sourceDir = pluginPath;
            appInfo.publicSourceDir = pluginPath;

            try {
                icon = appInfo.loadIcon(pm);
                title = appInfo.loadLabel(pm).toString();
                try {
                    // Example: the label {"title":"Foo","type":"video"} gives title Foo and
                    // pluginType video; a plain label Foo throws JSONException, stays the title,
                    // and pluginType stays empty.
                    JSONObject titleJson = new JSONObject(title);
                    title = titleJson.getString("title");
                    pluginType = titleJson.getString("type");
                } catch (JSONException e) {
                    Logger.verbose(PluginInfo.class, this.title);
                }
                packageName = appInfo.packageName;//app包名
                version = phi.versionName == null ? "0" : phi.versionName;//app版本
                // The first declared activity's class name becomes mainActivity, which
                // PluginLoader.createPlugin loads as the IPlugin class.
                ActivityInfo mainActi = phi.activities == null ? null : phi.activities[0];//app的activity
                if (mainActi != null) {
                    this.mainActivity = mainActi.name;
                }

                // A second parse with GET_META_DATA reads the "type" meta-data value, defaulting
                // to "default"; it is only logged and not stored.
                PackageInfo info = pm
                        .getPackageArchiveInfo(pluginPath, PackageManager.GET_META_DATA);
                if (info.applicationInfo.metaData != null) {
                    String s = info.applicationInfo.metaData
                            .getString("type", "default");
                    Logger.verbose(this, s);
                }

            } catch (OutOfMemoryError e) {
                // Running out of memory is logged, and the fields not yet assigned keep their
                // defaults.
                Log.e("LOG_TAG", e.toString());
            }
        }
    }
}
