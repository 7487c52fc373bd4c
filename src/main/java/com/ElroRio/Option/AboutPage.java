/*
 * Sets the page title, inflates the about layout and fills its about_version text with the
 * pages_version string, a space, and the version name that VersionChecker reads when initView
 * runs.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.Core.manager.VersionChecker;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;

/**
 * The app's name and its version name.
 */
public class AboutPage extends CommonView
{
    public AboutPage(Context context)
    {
        super(context);
    }

    @Override
    protected View initView()
    {
        setTitle("关于");
        View root = inflate(R.layout.about);
        ((TextView) root.findViewById(R.id.about_version)).setText(context.getString(R.string.pages_version) + " " + new VersionChecker(context).getVersionName());
        return root;
    }
}
