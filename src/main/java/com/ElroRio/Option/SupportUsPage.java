/*
 * Shows a support page with one donate entry; the page is its own click listener, and any click it
 * receives opens DonatePage.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.View;

import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.user.DonatePage;

public class SupportUsPage extends CommonView implements View.OnClickListener
{

    public SupportUsPage(Context context)
    {
        super(context);
    }

    @Override
    protected View initView()
    {
        setTitle("支持民萌");
        View rootView = inflate(R.layout.support_us);
        rootView.findViewById(R.id.support_us_donate).setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view)
    {
        new DonatePage(context).show();
    }
}
