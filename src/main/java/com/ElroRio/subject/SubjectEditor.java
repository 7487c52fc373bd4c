/*
 * Screen for writing a new subject: a title field, a body field and a check button placed in the
 * title bar of the hosting ThemeActivity. Pressing the button refuses input only when both fields
 * are empty. It drops clicks that come within three seconds of the last accepted one and posts the
 * text through EventReporter with the user's token. A failed post shows the raw response and its
 * message; a successful one shows a confirmation whose button closes the editor.
 */
package com.ElroRio.subject;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.UiUtil;

import java.util.Date;

public class SubjectEditor extends CommonView {
    /**
     * Static, so the three-second window is shared by every editor in the process and is not reset
     * for each screen.
     */
    private static long lastClickTime = 0;
    private View rootView = inflate(R.layout.subject_edit);
    private EditText titleEdit = (EditText) rootView.findViewById(R.id.subject_edit_title);
    private EditText contentEdit = (EditText) rootView.findViewById(R.id.subject_edit_content);
    private Date createTime = null;
    private ImageButton submitButton = null;
    private String url = AppCore.ServerUrls.buildUrl("/subject/new.php");

    public SubjectEditor(Context context) {
        super(context);
    }

    private boolean isDuplicateClick() {
        long time = System.currentTimeMillis();
        // Example: a click at t=0 is accepted and recorded; a click at 2000ms is rejected and not
        // recorded; a click at 3001ms is accepted. A gap of exactly 3000ms still counts as a
        // duplicate.
        if (time - lastClickTime > 3000) {
            lastClickTime = time;
            return false;
        } else {
            return true;
        }
    }

    private void submit(String title, String content) {
        EventReporter eventreporter = new EventReporter(url, AppCore.getInstance().getUserId(), "newsubject");

        eventreporter.addParam("token", AppCore.getInstance().getUserDb().token);
        eventreporter.addContent("title", title);
        eventreporter.addContent("content", content);
        // client_mark is the user's uid followed by the editor's creation time in milliseconds, so
        // it is the same for every submit from one editor. createTime is set in initView, which
        // must run first.
        eventreporter.addContent("client_mark", AppCore.getInstance().getUserDb().uid + String.valueOf(createTime.getTime()));
        eventreporter.post(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse r) {
                if (!r.isSuccess()) {
                    String msg = "提交失败！\r\n" + r.getRaw();
                    msg += r.getContentString("message");
                    UiUtil.showMessageWithAction(context, "提示", msg, null);
                } else {
                    UiUtil.showConfirmDialog(context, "提示", "提交成功！", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    protected void trySubmit(final String title, String content) {
        Log.v("click", "点击了" + (new Date()).getTime());
        if (!isDuplicateClick()) {
            Log.v("click", "点击成功了" + (new Date()).getTime());
            submit(title, content);
        }
    }

    @Override
    protected View initView() {
        // The hosting activity must be a ThemeActivity, or this cast throws ClassCastException.
        ThemeActivity activity = (ThemeActivity) getActivity();
        activity.setTitle("新主题");
        submitButton = activity.addImageButton(R.drawable.ic_check_white_24dp, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String title = titleEdit.getText().toString();
                final String content = contentEdit.getText().toString();

                // Only the case where both fields are empty is refused; a title with no body, or a
                // body with no title, is still submitted.
                if (!(title.isEmpty() && content.isEmpty())) {
                    trySubmit(title, content);
                } else {
                    UiUtil.showMessage(context, "提示", "标题和正文不能都为空");
                }
            }
        });
        createTime = new Date();
        return rootView;
    }
}
