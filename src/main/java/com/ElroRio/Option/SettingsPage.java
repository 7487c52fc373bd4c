/*
 * Builds the settings layout with two entries. The theme entry opens a ThemePickerView. The
 * start-view entry lists StartViewUtil's items in a dialog, saves the chosen item and rewrites the
 * button label. The label always shows the name StartViewUtil returns, both when the page opens
 * and after each change.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.Core.manager.ThemePickerView;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;

import java.util.List;

/**
 * Settings: the theme colour (ThemePickerView) and the start view (StartViewUtil).
 */
public class SettingsPage extends CommonView
{
    /**
     * Assigned in initView; showStartViewName relies on it, so that method may only run after
     * initView.
     */
    private TextView startViewButton;

    public SettingsPage(Context context)
    {
        super(context);
    }

    private void showStartViewName()
    {
        // Reads the saved name on every call, so the label follows whatever saveStartView last
        // stored.
        startViewButton.setText(context.getString(R.string.pages_start_view) + "：" + StartViewUtil.getStartViewName(context));
    }

    private void chooseStartView()
    {
        final List<StartViewUtil.StartViewItem> items = StartViewUtil.getStartViewItems(context);
        // The titles keep the list's order, so the index the dialog reports maps straight back to
        // items.get(i).
        String[] titles = new String[items.size()];
        for (int i = 0; i < items.size(); i++)
        {
            titles[i] = items.get(i).title;
        }
        new AlertDialog.Builder(context).setTitle(R.string.pages_start_view).setItems(titles, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // The item is saved first and the label refreshed after, so the label reflects the
                // stored choice.
                StartViewUtil.saveStartView(context, items.get(i));
                showStartViewName();
            }
        }).show();
    }

    @Override
    protected View initView()
    {
        setTitle("设置");
        View root = inflate(R.layout.settings);
        root.findViewById(R.id.settings_theme).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                new ThemePickerView(context).show();
            }
        });
        startViewButton = (TextView) root.findViewById(R.id.settings_startview);
        startViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                chooseStartView();
            }
        });
        // Sets the initial label once the button reference exists.
        showStartViewName();
        return root;
    }
}
