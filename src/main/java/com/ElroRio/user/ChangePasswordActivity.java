/*
 * Lets the signed-in user change their password. attemptChange validates the three inputs and
 * compares the hash of the entered current password with the hash stored in the current user's
 * extra field. Only when every check passes does it send the request through UserApi, with this
 * activity as the callback. onSuccess and onFailure both hide the spinner that attemptChange
 * showed. On a successful result, the stored hash is replaced by the hash of newPassword, which
 * attemptChange kept in a field for this purpose.
 */
package com.ElroRio.user;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ElroRio.DB.UserProfile;
import com.ElroRio.animedb.R;
import com.ElroRio.crypto.PasswordHasher;
import com.ElroRio.net.HttpRequest.ResponseCallback;
import com.ElroRio.util.UiUtil;

/**
 * 更改密码
 */
public class ChangePasswordActivity extends AppCompatActivity implements ResponseCallback {

    // UI references.
    private EditText currentPasswordInput;
    private EditText newPasswordInput;
    private EditText confirmPasswordInput;
    private View progressView;
    private View formView;
    /**
     * Kept from attemptChange until the response arrives, because onSuccess hashes it into the
     * saved user record; it is overwritten on every attempt, even a rejected one.
     */
    private String newPassword;

    /**
     * Shows the progress UI and hides the form.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Both fades use the platform's short animation duration, so the form and spinner
            // cross-fade in step.
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so the incoming view is shown while its alpha
            // rises, and set again in onAnimationEnd so each view finishes in the state that
            // matches show.
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
            formView.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    formView.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            progressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // The ViewPropertyAnimator APIs are not available, so simply show
            // and hide the relevant UI components.
            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
            formView.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    private boolean isPasswordValid(String password) {
        // Only length counts: more than four characters, so "abcd" fails, "abcde" passes and an
        // empty string fails.
        return password.length() > 4;
    }

    /**
     * Runs all four checks without stopping at the first failure, so every bad field gets its
     * error. Each failure overwrites focusView, so focus lands on the last one in the order
     * current length, current hash, new, confirm; for example, a wrong current password plus a
     * mismatched confirmation focuses the confirmation field.
     */
    private void attemptChange() {


        // Reset errors.
        currentPasswordInput.setError(null);
        newPasswordInput.setError(null);
        confirmPasswordInput.setError(null);

        // Store values at the time of the change attempt.
        String oldPswd = currentPasswordInput.getText().toString();
        newPassword = newPasswordInput.getText().toString();
        String confirmPassword = confirmPasswordInput.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid old password, if the user entered one.
        if (!TextUtils.isEmpty(oldPswd) && !isPasswordValid(oldPswd)) {
            currentPasswordInput.setError(getString(R.string.error_invalid_password));
            focusView = currentPasswordInput;
            cancel = true;
        }

        UserApi userApi = new UserApi(this);
        UserProfile currentUser = userApi.getCurrentUser();
        // extra holds the hash of the current password, the same value onSuccess writes after a
        // change, so an entry whose hash differs is rejected before any request is sent.
        if (!PasswordHasher.hash(oldPswd).equals(currentUser.extra)) {
            currentPasswordInput.setError(getString(R.string.error_invalid_password_md5_unequal));
            focusView = currentPasswordInput;
            cancel = true;
        }

        // Check for a valid new password; an empty one is too short.
        if (!isPasswordValid(newPassword)) {
            newPasswordInput.setError(getString(R.string.error_invalid_new_password));
            focusView = newPasswordInput;
            cancel = true;
        }

        // Compared exactly, so a difference in case or trailing spaces counts as a mismatch.
        if (!newPassword.equals(confirmPassword)) {
            confirmPasswordInput.setError(getString(R.string.error_invalid_password_confirm));
            focusView = confirmPasswordInput;
            cancel = true;
        }

        if (cancel) {

            // There was an error; don't attempt the change and focus the
            // form field with an error.
            focusView.requestFocus();

        } else {
            // Show a progress spinner and send the password change request.
            showProgress(true);
            userApi = new UserApi(this);
            userApi.changePassword(this,newPassword, this);
        }
    }

    @Override
    public void onFailure(int statusCode, String errorMsg) {
        showProgress(false);
        UiUtil.showMessage(this, "提示", "想必是网络的错！");
    }

    @Override
    public void onSuccess(String response) {
        // The spinner is hidden before parsing, and the server's message is shown whether or not
        // the result reports success.
        showProgress(false);
        ApiResult result = new ApiResult(response);
        if (result.isSuccess()) {
            UserApi userApi = new UserApi(this);
            UserProfile currentUser = userApi.getCurrentUser();
            // Only a successful change updates the stored hash and persists the user, so the next
            // attempt must enter the new password as the current one.
            currentUser.extra = PasswordHasher.hash(newPassword);
            UserSession.saveUser(this, currentUser);
        }

        UiUtil.showMessage(this, "提示", result.getMessage());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        currentPasswordInput = (EditText) findViewById(R.id.password);
        currentPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Only the current-password field submits from the keyboard, on the action id
                // R.id.login or IME_NULL (the Enter key); returning true consumes the event.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    attemptChange();
                    return true;
                }
                return false;
            }
        });

        newPasswordInput = (EditText) findViewById(R.id.password_new);
        confirmPasswordInput = (EditText) findViewById(R.id.password_new_confirm);
        Button changeButton = (Button) findViewById(R.id.email_sign_in_button);
        changeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptChange();
            }
        });

        // Assigned here in onCreate, before any click or editor action can reach showProgress,
        // which dereferences both.
        formView = findViewById(R.id.login_form);
        progressView = findViewById(R.id.login_progress);
    }

}
