/*
 * Builds a white vertical panel of kaomoji buttons laid out in rows, packing each row by an
 * estimate of the text's width. Each button carries its kaomoji string as its tag and sends its
 * clicks to this panel. The panel logs the tag and passes the clicked view on to the listener set
 * with setClickListener, if one is set.
 */
package com.ElroRio.subject;

import android.content.Context;
import android.graphics.Color;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DisplayUtil;
import com.ElroRio.util.Logger;

public class EmojiPanel extends CommonView implements View.OnClickListener {
    private View.OnClickListener clickListener = null;

    public EmojiPanel(Context context) {
        super(context);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    protected View initView() {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);

        String[] emojis = {"(#^.^#)", "(´・ω・`)", "(*^^*)", "(。・ω・。)ゞ", "。・゜゜(ノД`)", "(^o^)/", "┐(-。ー;)┌", "o(^o^)o", "＼(^-^)／",};

        LinearLayout row = new LinearLayout(context);
        float weight = 0;

        // The paint uses the same 20sp size as the buttons, so measureText estimates each button's
        // drawn width.
        TextPaint paint = new TextPaint();
        paint.setTextSize(DisplayUtil.spToPx(context, 20));

        for (String emoji : emojis) {
            TextView btn = new TextView(context);
            btn.setBackgroundResource(R.drawable.emoji_btn_selector);
            btn.setText(emoji);
            btn.setTextSize(20);
            btn.setSingleLine();
            btn.setTag(emoji);
            btn.setOnClickListener(this);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            btn.setGravity(Gravity.CENTER);
            btn.setPadding(0, DisplayUtil.dpToPx(context, 4.0F), 0, DisplayUtil.dpToPx(context, 4.0F));
            // The width weight is the measured width in dp divided by 9. For example, text 90dp
            // wide gets weight 10.
            layoutParams.weight = (DisplayUtil.pxToDp(context, paint.measureText(emoji))) / 9;
            weight += layoutParams.weight;

            Logger.verbose(this, emoji + "-width:" + layoutParams.weight);

            // wrap into a new row once the accumulated width weight gets too large
            if (weight < 24) {
                row.addView(btn, layoutParams);
            } else if (weight > 30) {
                // Above 30 the current row closes without this button, which starts the next row
                // and brings its own weight along. For example, 20 + 15 = 35 moves the weight-15
                // button down.
                layout.addView(row);
                row = new LinearLayout(context);
                row.addView(btn, layoutParams);
                weight = layoutParams.weight;
            } else {
                // From 24 to 30 inclusive the button still fits, then the row closes and the
                // running weight resets. For example, 10 + 10 + 10 = 30 ends a three-button row.
                row.addView(btn, layoutParams);
                weight = 0;
                layout.addView(row);
                row = new LinearLayout(context);
            }
        }

        // The loop adds a row only when it closes one, so the last row is added here, and only if
        // it holds buttons.
        if (row.getChildCount() > 0) {
            layout.addView(row);
        }

        return layout;
    }

    @Override
    public void onClick(View view) {
        Logger.verbose(this, (String) view.getTag());
        if (clickListener != null) {
            clickListener.onClick(view);
        }
    }
}
