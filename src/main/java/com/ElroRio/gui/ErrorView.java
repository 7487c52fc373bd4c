/*
 * Shows an error title and message beside a view coloured with the theme's primary colour.
 */
package com.ElroRio.gui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.Core.manager.ThemeManager;
import com.ElroRio.animedb.R;

public class ErrorView extends CommonView {

    public ErrorView(Context context, String title, String summary) {
        super(context);
        // The view is built eagerly here, so getView finds it set and initView only returns it.
        view = inflate(R.layout.error_info);
        try {
            TextView tv_title = view.findViewById(R.id.error_title);
            TextView tv_summary = view.findViewById(R.id.error_content);
            tv_title.setText(title);
            tv_summary.setText(summary);
            View color = findViewById(R.id.error_color);
            color.setBackgroundColor(new ThemeManager().loadTheme(context).getPrimaryColorInt());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View initView() {
        return view;
    }

}
