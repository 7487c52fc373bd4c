/*
 * Inflates the feedback form. On submit it shows a progress dialog and passes the raw title and
 * body text to AppCore.sendFeedback. When the TaskCallback reports done, it dismisses the dialog
 * and closes the page.
 */
package com.ElroRio.Option;

import android.app.ProgressDialog;
import android.content.Context;
import android.view.View;
import android.widget.EditText;

import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.UiUtil;

/**
 * Posts a new feedback topic (title and body) through AppCore.sendFeedback, then closes.
 */
public class NewFeedbackPage extends CommonView
{
    public NewFeedbackPage(Context context)
    {
        super(context);
    }

    @Override
    protected View initView()
    {
        setTitle("新反馈");
        View root = inflate(R.layout.new_feedback);
        final EditText titleInput = (EditText) root.findViewById(R.id.new_feedback_title);
        final EditText bodyInput = (EditText) root.findViewById(R.id.new_feedback_body);
        root.findViewById(R.id.new_feedback_submit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The progress dialog is shown before the request starts and is only dismissed in
                // onDone.
                final ProgressDialog progressDialog = UiUtil.showProgressDialog(context, "正在提交");
                // The text is sent exactly as typed; nothing here checks for empty fields.
                AppCore.getInstance().sendFeedback(titleInput.getText().toString(), bodyInput.getText().toString(),
                        new AppCore.TaskCallback()
                        {
                            @Override
                            public void onDone()
                            {
                                // The dialog is dismissed before finish, so it does not outlive
                                // the page.
                                progressDialog.dismiss();
                                finish();
                            }
                        });
            }
        });
        return root;
    }
}
