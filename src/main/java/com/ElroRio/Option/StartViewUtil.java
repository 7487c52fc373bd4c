/*
 * Lists, stores and launches the selectable start view. The preference "KEY_StartView" holds a
 * key: empty or the default key means InitializePage, the "关闭" key means no start view, and any
 * other value is a plugin path from PluginRepository. getStartViewItems offers the choices,
 * saveStartView stores one, and launchStartView and getStartViewName read the stored key back.
 */
package com.ElroRio.Option;

import android.content.Context;

import com.ElroRio.Core.manager.PreferencesHelper;
import com.ElroRio.PluginManager.PluginAgentActivity;
import com.ElroRio.PluginManager.PluginInfo;
import com.ElroRio.PluginManager.PluginRepository;

import java.util.ArrayList;
import java.util.List;

public class StartViewUtil
{
    public static class StartViewItem
    {
        /**
         * The title is shown to the user and the key is what saveStartView stores; for the two
         * built-in entries both are the same string.
         */
        public String title=new String();
        public String key=new String();

        public StartViewItem(String title,String key)
        {
            this.title=title;
            this.key=key;
        }
    }

    public interface StartViewListener
    {
        void onComplete();
    }

    public static List<StartViewItem> getStartViewItems(Context context)
    {
        List<StartViewItem> items=new ArrayList<>();

        // The first two entries are always present, so the list holds two items plus one per
        // startview plugin.
        items.add(new StartViewItem("关闭","关闭"));

        StartViewItem defaultStartView=new StartViewItem("支配者(默认)","支配者(默认)");
        items.add(defaultStartView);


        PluginRepository repository=new PluginRepository(context);
        List<PluginInfo> startviewPlugins=repository.listPluginsByType("startview");
        for(int i=0;i<startviewPlugins.size();i++)
        {
            PluginInfo pluginInfo=startviewPlugins.get(i);
            // A plugin's path serves as its key, which launchStartView later passes to
            // startPlugin.
            items.add(new StartViewItem(pluginInfo.title,pluginInfo.path));
        }

        return items;
    }

    /**
     * The listener runs once the start view finishes. An empty preference means the default. If a
     * plugin fails to start, the exception is caught and onComplete is called at once.
     */
    public static void launchStartView(Context context, final StartViewListener listener)
    {
        String startView= PreferencesHelper.getString(context,"KEY_StartView");
        if(startView.isEmpty()||startView.equals("支配者(默认)"))
        {
            // Subclassed on the spot so onComplete runs when the page is destroyed, before its own
            // onDestroy cleanup.
            InitializePage initializePage=new InitializePage(context)
            {
                @Override
                protected void onDestroy()
                {
                    listener.onComplete();
                    super.onDestroy();
                }
            };
            initializePage.show();
        }
        else if(startView.equals("关闭"))
        {
            // Nothing is shown; the listener continues at once.
            listener.onComplete();
        }
        else
        {
            try
            {
                final PluginRepository repository=new PluginRepository(context);

                repository.startPlugin(startView,new PluginAgentActivity.PluginLaunchCallback()
                {
                    @Override
                    public void onFinished()
                    {
                        listener.onComplete();
                    }
                });
            }
            catch (Exception e)
            {
                e.printStackTrace();
                listener.onComplete();
            }
        }
    }

    public static void saveStartView(Context context,StartViewItem startViewItem)
    {
        PreferencesHelper.putString(context,"KEY_StartView",startViewItem.key);
    }

    public static String getStartViewName(Context context)
    {
        String startViewKey=PreferencesHelper.getString(context,"KEY_StartView");
        if(startViewKey.isEmpty()||startViewKey.equals("支配者(默认)"))
        {
            return "支配者(默认)";
        }
        else if(startViewKey.equals("关闭"))
        {
            return "关闭";
        }
        else
        {
            PluginRepository repository=new PluginRepository(context);
            PluginInfo startViewInfo=repository.getPluginInfo(startViewKey);
            // The stored key is the plugin path, looked up again to return its title.
            return startViewInfo.title;
        }

    }
}
