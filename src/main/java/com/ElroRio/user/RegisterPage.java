/*
 * Sign-up screen: it validates the form, sends the user with a hashed password through
 * UserApi.register, stores the returned profile locally and then sends the user to LoginPage.
 * initView inflates user_signup and wires the submit button to submit. submit either shows the
 * first validation error or starts the request behind a progress dialog.
 */
package com.ElroRio.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;

import com.ElroRio.Core.AppCore;
import com.ElroRio.DB.ProfileDao;
import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.gui.CommonView;
import com.ElroRio.util.DialogUtil;
import com.ElroRio.util.UiUtil;

public class RegisterPage extends CommonView {

    private EditText usernameField;
    private EditText emailField;
    private EditText passwordField;
    private EditText confirmField;

    public RegisterPage(Context context) {
        super(context);
    }

    private void submit() {
        UserProfile user = new ProfileDao(context).getCurrentProfile();
        user.name = usernameField.getText().toString();
        user.email = emailField.getText().toString();

        String password = passwordField.getText().toString();
        String confirm = confirmField.getText().toString();

        // The first failing check wins: empty username, bad email, password under 4 or over 16
        // characters, then a mismatched confirmation. For example, "abcd" with confirm "abce"
        // passes the length checks and fails the last one.
        if (user.name.isEmpty())
            UiUtil.showMessage(context, "提示", "用户名不能为空");
        else if (!com.ElroRio.user.EmailValidator.isValid(user.email))
            UiUtil.showMessage(context, "提示", "无效的邮箱格式");
        else if (password.length() < 4)
            UiUtil.showMessage(context, "提示", "密码长度小于4位");
        else if (password.length() > 16)
            UiUtil.showMessage(context, "提示", "密码长度大于16位");
        else if (!password.equals(confirm))
            UiUtil.showMessage(context, "提示", "两次密码不一致");
        else {
            // The confirmation is compared as plain text before hashing, and only the hash goes
            // into extra.
            user.extra = PasswordHasher.hash(password);

            final ProgressDialog progressDialog = UiUtil.showProgressDialog(context, "正在提交数据");
            new UserApi(context).register(user, new UserApi.RegisterCallback() {
                @Override
                public void onResponse(UserApi.ApiResponse response) {
                    // The progress dialog is dismissed first on both the success and failure
                    // paths.
                    DialogUtil.dismissSafely(progressDialog);
                    if (response.isSuccess()) {
                        UserProfile u = response.getProfile();
                        // An update that changes 0 rows means the profile is not stored yet, so it
                        // is inserted instead.
                        if (new ProfileDao(context).updateProfile(u) == 0)
                            new ProfileDao(context).insertProfile(u);
                        UiUtil.showMessageWithAction(context, "提示", "注册成功,重新登录即可", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // LoginPage gets a null listener, so after a login it only closes
                                // itself.
                                new LoginPage(AppCore.getInstance().getActivity(), null).show();
                                finish();
                            }
                        });
                    } else {
                        UiUtil.showMessage(context, "提示", "注册失败：" + response.getMessage());
                    }
                }
            });
        }
    }

    @Override
    protected View initView() {
        ThemeActivity activity = (ThemeActivity) getActivity();
        activity.setTitle("注册民萌账号");

        setContentView(R.layout.user_signup);

        // The fields are looked up on the view set by setContentView, so that call must come
        // first.
        usernameField = (EditText) view.findViewById(R.id.user_signup_username);
        emailField = (EditText) view.findViewById(R.id.user_signup_email);
        passwordField = (EditText) view.findViewById(R.id.user_signup_password);
        confirmField = (EditText) view.findViewById(R.id.user_signup_password_confirm);

        ((Button) view.findViewById(R.id.user_signup_submit)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                submit();
            }
        });

        return view;
    }
}
