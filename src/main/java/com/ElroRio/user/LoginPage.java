/*
 * Login screen: it validates the entered email and password, hashes the password and sends it
 * through UserApi.login. On a logged-in result it confirms with a dialog, passes the user to the
 * optional listener and closes the page. initView adds the toolbar buttons through initButtons
 * before inflating the user_login layout, and the submit button drives submit. Register opens a
 * RegisterPage and closes this one, and forgot-password starts ResetPasswordActivity.
 */
package com.ElroRio.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ElroRio.Core.AppCore;
import com.ElroRio.DB.ProfileDao;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.UiUtil;

public class LoginPage extends CommonView {
    private EditText emailField = null;
    private EditText passwordField = null;
    private CheckBox rememberPasswordBox = null;
    private CheckBox autoLoginBox = null;

    /**
     * The caller's callback, which may be null; it receives onSuccess only after a successful
     * login is confirmed.
     */
    private UserApi.LoginCallback listener = null;

    public LoginPage(Context context, UserApi.LoginCallback listener) {
        super(context);
        this.listener = listener;
    }

    /**
     * Adds register and forgot-password buttons to the hosting ThemeActivity and returns only the
     * second, so initView can color it white.
     */
    private Button initButtons() {
        ThemeActivity activity = (ThemeActivity) getActivity();
        activity.setTitle("登录民萌");

        Button regButton = activity.addTextButton("注册", new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new page is shown in the app's current activity before this page finishes,
                // so the user moves straight to registration.
                new RegisterPage(AppCore.getInstance().getActivity()).show();
                finish();
            }
        });
        regButton.setTextColor(Color.WHITE);

        return activity.addTextButton("忘记密码", new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ResetPasswordActivity.class);
                context.startActivity(intent);
            }
        });
    }

    protected void submit() {
        UserProfile userProfile = new ProfileDao(context).getCurrentProfile();
        // A profile copy is filled from the form, and uid is reset to "0" before the login
        // request.
        userProfile.uid = "0";
        userProfile.email = emailField.getText().toString();
        String pwd = passwordField.getText().toString();

        // Checks run in order and only the first failure is shown: email format, then a length of
        // at least 4 and at most 16. For example, a 3-character password stops at the second
        // check, and 16 characters pass.
        if (!com.ElroRio.user.EmailValidator.isValid(userProfile.email))
            UiUtil.showMessage(context, "提示", "无效的邮箱格式");
        else if (pwd.length() < 4)
            UiUtil.showMessage(context, "提示", "密码长度小于4位");
        else if (pwd.length() > 16)
            UiUtil.showMessage(context, "提示", "密码长度大于16位");
        else {
            // Only the hash goes into extra and is sent, and the raw password stays in this
            // method.
            userProfile.extra = PasswordHasher.hash(pwd);

            final ProgressDialog waitingDialog = UiUtil.showProgressDialog(context, "正在登录");
            new UserApi(context).login(userProfile, new UserApi.LoginCallback() {
                @Override
                public void onSuccess(final UserProfile user) {
                    waitingDialog.dismiss();
                    // A successful callback whose user has loggedIn false is still reported as a
                    // failed login.
                    if (user.stats.loggedIn) {
                        UiUtil.showConfirmDialog(context, "提示", "登录成功", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The listener call and finish run only when the dialog's button
                                // is clicked.
                                if (listener != null)
                                    listener.onSuccess(user);
                                finish();
                            }
                        });
                    } else {
                        UiUtil.showMessage(context, "提示", "登录失败");
                    }
                }

                @Override
                public void onError(String error) {
                    waitingDialog.dismiss();
                    UiUtil.showMessage(context, "提示", "登录失败" + ":" + error);
                }
            });
        }
    }

    @Override
    protected View initView() {
        initButtons().setTextColor(Color.WHITE);

        setContentView(R.layout.user_login);

        emailField = (EditText) findViewById(R.id.user_login_email);
        passwordField = (EditText) findViewById(R.id.user_login_pwd);
        rememberPasswordBox = (CheckBox) findButtonById(R.id.user_login_pwd_remember);
        autoLoginBox = (CheckBox) findButtonById(R.id.user_login_autologin);

        ((Button) findViewById(R.id.user_login_submit)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return view;
    }

}
