/*
 * Lets the user buy name cards and spend one to rename. onCreate fills the views, creates the
 * shared UserApi and loads the card count. onClick either confirms and runs buyNameCard, or
 * validates and runs updateName. Both requests refresh the displayed count through refreshCount
 * after a successful result, and each updates the locally held current user: a purchase lowers
 * stats.balance by nameCardPrice, and a rename sets the name, reloads and saves it.
 */
package com.ElroRio.user;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.ElroRio.net.HttpRequest.ResponseCallback;
import com.ElroRio.util.UiUtil;

public class UserChangeName extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used both in the purchase confirmation text and as the amount taken from the local balance
     * after a successful purchase, so the two always match.
     */
    private int nameCardPrice = 100;
    private Button updateButton;
    private Button buyButton;
    private TextView countView;
    private EditText newNameInput;
    private EditText currentNameInput;
    private UserApi userRepository;

    private void updateName(final String newName) {
        // A network failure only shows a message and keeps the screen open; any parsed result,
        // successful or not, shows its message in a dialog whose button closes the activity.
        userRepository.changeName(newName, "1", new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                UiUtil.showMessage(UserChangeName.this, "提示", "网络请求失败，修改昵称失败！");
            }

            @Override
            public void onSuccess(String response) {

                ApiResult result = new ApiResult(response);
                if (result.isSuccess()) {
                    refreshCount();
                    currentNameInput.setText(newName);
                    newNameInput.setText("");
                    // On success the in-memory user gets the new name before reload, and a
                    // separate UserApi also saves it through saveName.
                    userRepository.getCurrentUser().name = newName;
                    userRepository.reload();
                    UserApi userApi = new UserApi(UserChangeName.this);
                    userApi.saveName(newName);
                }
                UiUtil.showConfirmDialog(UserChangeName.this, "提示", result.getMessage(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 校验昵称
     *
     * @return 昵称无效时为 true
     */
    private boolean validateName(String newName) {
        // Returns true for an invalid name, which is why onClick updates only on false. Both names
        // are compared trimmed, so with "abc" as the current name, " abc " is rejected as
        // unchanged.
        String currentName = currentNameInput.getText().toString().trim();

        if (newName.equals("")) {
            UiUtil.showConfirmDialog(this, "提示", "新昵称不能为空！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return true;
        } else if (newName.equals(currentName)) {
            UiUtil.showConfirmDialog(this, "提示", "新昵称和旧昵称相同！", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            return true;
        }
        return false;
    }


    private void refreshCount() {
        // A network failure shows "0", a non-success result leaves the previous count, and a
        // success shows the result message as the count.
        userRepository.fetchNameCardCount("1", new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                countView.setText("0");
            }

            @Override
            public void onSuccess(String response) {
                ApiResult result = new ApiResult(response);
                if (result.isSuccess()) {
                    countView.setText(result.getMessage());
                }
            }
        });
    }

    /**
     * 初始化界面
     */
    private void initViews() {
        updateButton = (Button) findViewById(R.id.change_bt_update);
        updateButton.setOnClickListener(this);
        buyButton = (Button) findViewById(R.id.change_bt_buy);
        buyButton.setOnClickListener(this);
        countView = (TextView) findViewById(R.id.change_tv_num);
        currentNameInput = (EditText) findViewById(R.id.change_now_name);
        currentNameInput.setText(AppCore.getUserInfo(this).getCurrentUser().name);
        newNameInput = (EditText) findViewById(R.id.change_new_name);
    }

    private void buyNameCard() {
        userRepository.purchaseNameCard("1", "1", new ResponseCallback() {
            @Override
            public void onFailure(int statusCode, String errorMsg) {
                UiUtil.showMessage(UserChangeName.this, "提示", "网络请求失败，购买改名卡失败！");
            }

            @Override
            public void onSuccess(String response) {
                ApiResult result = new ApiResult(response);
                UiUtil.showMessage(UserChangeName.this, "提示", result.getMessage());
                if (result.isSuccess()) {
                    // Only the local copy of the balance is reduced here, and only when the
                    // purchase succeeded; the message was already shown either way.
                    userRepository.getCurrentUser().stats.balance -= nameCardPrice;
                    refreshCount();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.change_bt_buy:
                // The purchase runs only after the user confirms this dialog.
                UiUtil.showDismissableDialog(this, "提示", "确定消耗 " + nameCardPrice + " 宅兑换 1 张改名卡？", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buyNameCard();
                    }
                });
                break;
            case R.id.change_bt_update:
                String newName = newNameInput.getText().toString().trim();
                if (!validateName(newName)) {
                    updateName(newName);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_change_name);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initViews();
        // Created after initViews, which reads the name through AppCore instead, and before
        // refreshCount and any click, all of which use it.
        userRepository = new UserApi(this);
        refreshCount();
    }

}
