/*
 * Page that lets the user spend points to unlock one permission. initView inflates the layout,
 * hides the unlock button and queries the server for the permission's name, cost and description,
 * showing the button only when the query succeeds. The button checks account type, login state and
 * balance before submitUnlockRequest posts an add event. onResponse handles that reply by marking
 * the permission unlocked, storing the new balance and resyncing user info.
 */
package com.ElroRio.Core.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ElroRio.Core.ApiResponse;
import com.ElroRio.Core.AppCore;
import com.ElroRio.Core.EventReporter;
import com.ElroRio.animedb.R;
import com.ElroRio.animedb.ThemeActivity;
import com.ElroRio.gui.CommonView;
import com.ElroRio.user.UserApi;
import com.ElroRio.util.UiUtil;

/**
 * 用积分解锁新维度
 */

public class PermissionUnlockPage extends CommonView implements EventReporter.ResponseCallback {
    private Permission.UnitPermission permission = null;
    private TextView nameView = null;
    private TextView costView = null;
    private TextView descriptionView = null;
    private Button unlockButton = null;
    private ProgressDialog progressDialog = null;
    /**
     * Stays -1 until the query reply supplies the cost; while it is not positive, the balance
     * check is skipped.
     */
    private int requiredPoints = -1;

    public PermissionUnlockPage(Context context, Permission.UnitPermission permission) {
        super(context);
        this.permission = permission;
    }

    private void submitUnlockRequest() {
        // The dialog must exist before the reply arrives, since onResponse dismisses it without a
        // null check.
        progressDialog = UiUtil.showProgressDialog(context, "正在提交数据,请稍候");
        EventReporter request = new EventReporter(AppCore.ServerUrls.buildUrl("User/permission.php"), AppCore.getInstance().getUserId(), "add");
        request.addContent("permission", permission.toString());
        request.send(this);
    }

    @Override
    public void onResponse(ApiResponse response) {
        // Handles only the add request; the query in initView uses its own callback.
        progressDialog.dismiss();
        if (response.isSuccess()) {
            unlockButton.setText("已解锁");
            unlockButton.setVisibility(View.INVISIBLE);
            // Changes only the in-memory enum constant, and the dialog below tells the user a
            // restart is needed.
            permission.setUnlocked();
            // The balance arrives as text and is parsed; a non-numeric value throws
            // NumberFormatException.
            int balance = Integer.valueOf(response.getContentString("balance"));
            AppCore.getInstance().getUserDb().userInfo.balance = balance;
            new UserApi(AppCore.getInstance().getContext()).syncUserInfo();
            UiUtil.showConfirmDialog(context, "提示", "解锁成功，重启可用", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
        }
        else {
            UiUtil.showMessage(context, "提示", "解锁失败，原因" + response.getTips());
        }
    }


    @Override
    protected View initView() {
        ((ThemeActivity)getActivity()).setTitle("权限控制");
        setContentView(R.layout.permission_unlock);
        nameView = (TextView) findViewById(R.id.permission_name);
        costView = (TextView) findViewById(R.id.permission_cost);
        descriptionView = (TextView) findViewById(R.id.permission_desc);
        unlockButton = (Button) findViewById(R.id.permission_unlock);
        // Hidden until the query succeeds, so no unlock can be attempted before the cost is known.
        unlockButton.setVisibility(View.INVISIBLE);

        EventReporter request = new EventReporter(AppCore.ServerUrls.buildUrl("User/permission.php"), AppCore.getInstance().getUserId(), "query");
        request.addContent("permission", permission.toString());
        request.send(new EventReporter.ResponseCallback() {
            @Override
            public void onResponse(ApiResponse response) {
                if (response.isSuccess()) {
                    nameView.setText(response.getContentString("name"));
                    // The cost is read twice: as an int for the balance check and as text for
                    // display.
                    requiredPoints = response.getContentInt("cost");
                    costView.setText(response.getContentString("cost"));
                    descriptionView.setText(response.getContentString("desc"));
                    unlockButton.setVisibility(View.VISIBLE);
                }
            }
        });

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: user type 1 is refused, then a logged-out user, then a
                // known cost above the cached balance, for example cost 50 against balance 30
                // shows the not-enough-points message.
                if (AppCore.getInstance().getUserDb().userInfo.userType == 1) {
                    UiUtil.showMessage(context, "提示", "请注册为正式用户先！");
                }
                else if (!AppCore.getInstance().getUserDb().userInfo.loggedIn) {
                    UiUtil.showMessage(context, "提示", "请登录先！");
                }
                else if (requiredPoints > 0 && AppCore.getInstance().getUserDb().userInfo.balance < requiredPoints) {
                    UiUtil.showMessage(context, "提示", "积分不足哦！");
                }
                else {
                    submitUnlockRequest();
                }
            }});
        return getView();
    }
}
