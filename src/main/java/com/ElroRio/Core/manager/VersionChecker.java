/*
 * Reads the installed package's version code and name from PackageManager and compares the name
 * with the one saved in preferences to classify a launch. checkVersion calls one StartCallback
 * method: onFirstInstall when nothing is saved, onNormalStart when the names match, and
 * onUpdateStart otherwise. It saves the current name before the first-install and update
 * callbacks, so the next launch of the same version counts as normal.
 */
package com.ElroRio.Core.manager;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.ElroRio.util.Logger;

public class VersionChecker
{

    private Context context = null;

    public VersionChecker(Context ctx)
    {
        this.context = ctx;
    }

    public String getAppPackage()
    {
        return context.getPackageName();
    }

    public void checkVersion(StartCallback cb)
    {
        String old_ver = loadSavedVersionName();
        String new_ver = getVersionName();
        try
        {
            // An empty saved name means no launch has saved a version yet.
            if (old_ver.isEmpty())
            {
                Logger.verbose(this, "onFirsrInstallStart");
                saveVersionName();
                cb.onFirstInstall();
            }
            else
            {
                // Only the version name is compared; a change of version code alone counts as a
                // normal start.
                if (old_ver.equals(new_ver))
                {
                    Logger.verbose(this, "onNormalStart");
                    cb.onNormalStart();
                }
                else
                {
                    Logger.verbose(this, "onUpdateStart,old_ver=" + old_ver + ";new_ver=" + new_ver);
                    saveVersionName();
                    cb.onUpdateStart();
                }
            }
        }
        catch (Exception e)
        {
            // An exception thrown by a callback is printed and swallowed here.
            e.printStackTrace();
        }
    }

    /**
     * Returns the integer versionCode as a decimal string, for example 42 becomes "42", or an
     * empty string if the package is not found.
     */
    public String getVersionCode()
    {
        String version = new String();
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = String.valueOf(info.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        return version;
    }

    public String getVersionName()
    {
        String version = new String();
        PackageManager manager = context.getPackageManager();
        try
        {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
        // Empty when the package is not found.
        return version;
    }

    public void saveVersionName()
    {
        // Stored under "version_name", the key loadSavedVersionName reads.
        PreferencesHelper.putString(context, "version_name", getVersionName());
    }

    public String loadSavedVersionName()
    {
        return PreferencesHelper.getString(context, "version_name");
    }

    public interface StartCallback
    {

        void onFirstInstall();

        void onNormalStart();

        void onUpdateStart();
    }
}
