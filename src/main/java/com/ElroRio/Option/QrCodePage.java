/*
 * Shows the qrcode layout as a full page; it holds no state and no handlers.
 */
package com.ElroRio.Option;

import android.content.Context;
import android.view.View;

import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;

public class QrCodePage extends CommonView
{
    public QrCodePage(Context context)
    {
        super(context);
    }

    @Override
    protected View initView()
    {
        return inflate(R.layout.qrcode);
    }
}
