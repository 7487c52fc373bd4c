/*
 * Asks the server to reset the password for an entered email. The submit button routes to onClick,
 * which rejects an empty field and otherwise calls UserApi.resetPassword. Its callback shows
 * either the network error or the message from the parsed ApiResult.
 */
package com.ElroRio.user;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ElroRio.animedb.R;
import com.ElroRio.net.HttpRequest.ResponseCallback;
import com.ElroRio.util.Logger;
import com.ElroRio.util.UiUtil;

/**
 * 重置密码视图
 */
public class ResetPasswordActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Holds the activity so the anonymous callback below can show dialogs; inside that callback,
     * this is the callback object, which is what the Logger calls receive.
     */
    private Context context = this;
    private EditText emailInput = null;

    private void sendResetEmail(String email) {
        UserApi userApi = new UserApi(this);
        userApi.resetPassword(context, email, new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                Logger.verbose(this, "false" + errorMsg);
                UiUtil.showMessage(context, "网络错误", errorMsg);
            }

            @Override
            public void onSuccess(String response) {
                Logger.verbose(this, "success" + response);
                ApiResult result = new ApiResult(response);
                UiUtil.showMessage(context, "提示", result.getMessage());
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Clears the previous error first, so a valid resubmission does not keep showing it.
        emailInput.setError(null);
        String email = emailInput.getText().toString();

        // TextUtils.isEmpty only checks for null or zero length, so an address made of spaces is
        // sent as is.
        if (TextUtils.isEmpty(email)) {
            emailInput.setError("邮件不能为空");
        } else {
            this.sendResetEmail(email);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        emailInput = (EditText) findViewById(R.id.password_reset_email);
        Button submitButton = (Button) findViewById(R.id.password_reset_submit);
        submitButton.setOnClickListener(this);
    }
}
