/*
 * Models one notification as a title, a data string, an optional tag and a click handler, and
 * builds the single-line scrolling TextView that BannerPager shows. Items come from JSON (a server
 * list entry or a channel message) or from a title and handler given in code. Building the view
 * needs NotificationCenter.init to have run, since the context comes from the NotificationCenter
 * instance.
 */
package com.ElroRio.Core;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ElroRio.mediaplayer.MusicMainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotifyItem {
    private String title = new String();
    private String data = new String();
    private String tag = new String();
    private TextView textView = null;
    private View.OnClickListener onClickListener = null;
    public NotifyItem(String data){
        try {
            // If the string isn't JSON, setupView is skipped and getView returns null.
            parseJson(new JSONObject(data));
            setupView(title, onClickListener);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    private void setupView(String title, View.OnClickListener onClickListener) {
        textView = new TextView(NotificationCenter.getInstance().getContext());
        // Uses the title field, not the parameter; every constructor here sets both to the same
        // value.
        textView.setText(this.title);
        textView.setTextSize(16);
        textView.requestFocus();
        textView.setOnClickListener(onClickListener);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        textView.setMarqueeRepeatLimit(0);
        textView.setHorizontallyScrolling(true);
        textView.setSingleLine();
    }

    private void parseJson(JSONObject jsonObject) {
        try {
            // type, title and data are all required; if any is missing, parsing stops there and
            // the title stays empty.
            int type = jsonObject.getInt("type");
            String msg = jsonObject.getString("title");
            String data = jsonObject.getString("data");
            this.data = data;
            if (type == 1) {
                this.title = msg;
            }
            // Type 1 is display only; type 2 also opens MusicMainActivity with data as the path
            // extra, then removes itself from NotificationCenter by title. Any other type leaves
            // the title empty.
            if (type == 2) {
                this.title = msg;
                onClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(NotificationCenter.getInstance().getContext(), MusicMainActivity.class);
                        intent.putExtra("path", data);
                        NotificationCenter.getInstance().getContext().startActivity(intent);
                        NotificationCenter.getInstance().removeItem(msg);
                    }
                };
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public NotifyItem(String title, View.OnClickListener onClickListener) {
        this.title = title;
        this.onClickListener = onClickListener;
        setupView(title, onClickListener);
    }

    public NotifyItem(JSONObject jsonObject) {
        parseJson(jsonObject);
        setupView(title, onClickListener);
    }

    public View getView() {
        return textView;
    }

    public void setText(String text) {
        textView.setText(text);
    }

    public NotifyItem setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public String getTitle() {
        return this.title;
    }

    public String getTag() {
        return this.tag;
    }
}
