/*
 * Shows one donation item passed in the intent and starts a payment for it through PayClient, with
 * one button calling payAlipay and one calling payWechat. Both buttons show a progress dialog
 * first; the three PayCallback methods hide it and report success, error or cancellation.
 * initViews, called from onCreate, does all the setup, so the goods field it fills is what both
 * pay buttons later read.
 */
package com.ElroRio.user;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.ElroRio.Core.AppCore;
import com.ElroRio.animedb.R;
import com.obvatec.pay.PayClient;
import com.obvatec.pay.PayOrder;

public class DonatePayActivity extends Activity implements PayClient.PayCallback {

	private TextView nameView;
	private EditText orderInput;
	private TextView priceView;
	private TextView bodyView;
	private TextView statusView;
	private ProgressDialog progressDialog;
	private TextView usernameView;
	/**
	 * Defaults to 1 and is replaced by goods.price when the extras load; the orders themselves
	 * read goods.price directly.
	 */
	private int price = 1;

	private PayClient payClient = null;
	private DonateGoods goods = null;

	private void initViews() {
		setContentView(R.layout.bmob_activity_main);
		payClient = new PayClient(this);
		payClient.setWxAppId("YOUR_WECHAT_APP_ID");
		payClient.setAlipayAppId("YOUR_PAY_APP_ID");

		nameView = (TextView) findViewById(R.id.bmob_name);
		priceView = (TextView) findViewById(R.id.bmob_price);
		bodyView = (TextView) findViewById(R.id.bmob_body);
		orderInput = (EditText) findViewById(R.id.order);
		statusView = (TextView) findViewById(R.id.tv);
		usernameView = (TextView) findViewById(R.id.bmob_username);
		// Any failure here, such as a missing goods extra, is swallowed, leaving goods null, the
		// text views unset and price at 1.
		try {
			goods = (DonateGoods) getIntent().getSerializableExtra("goods");
			String userid = getIntent().getStringExtra("userid");
			String username = getIntent().getStringExtra("username");
			String name = goods.name;
			price = goods.price;
			nameView.setText(name);
			// A price of 6 displays as "￥6.00元"; the watcher below is attached afterwards, so this
			// text does not reach it.
			priceView.setText("￥" + price + ".00元");
			bodyView.setText(userid);
			usernameView.setText(username);
		} catch (Exception ex) {

		}
		priceView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Parses the price text as a whole number and shows it times 100 in nameView, so
				// "3" becomes "300". Values below 1 change nothing. Unparsable text resets
				// priceView to "1", which runs this watcher again before nameView is set to "100".
				long count = 1;
				try {
					count = Long.valueOf(s.toString());
					if (count < 1)
						return;
				} catch (Exception e) {
					priceView.setText(count + "");
				}
				count = count * 100;
				nameView.setText(count + "");
			}
		});
		findViewById(R.id.bmob_btn_alipay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress("正在初始化支付信息");
				// The order is built from goods.name, the AppCore user id passed twice, and
				// goods.price as a string, so 6 becomes "6".
				PayOrder orderInstance = new PayOrder(goods.name, AppCore.getInstance().getUserId(),
						String.valueOf(goods.price), AppCore.getInstance().getUserId());
				payClient.payAlipay(orderInstance, DonatePayActivity.this);
			}
		});
		findViewById(R.id.bmob_btn_wxpay).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showProgress("正在初始化支付信息");
				PayOrder orderInstance = new PayOrder(goods.name, AppCore.getInstance().getUserId(),
						String.valueOf(goods.price), AppCore.getInstance().getUserId());
				payClient.payWechat(orderInstance, DonatePayActivity.this);
			}
		});
		((ImageButton) findViewById(R.id.btn_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Does nothing if the dialog was never created or is not showing; errors from dismiss are
	 * ignored.
	 */
	void hideProgress() {
		if (progressDialog != null) {
			if (progressDialog.isShowing()) {
				try {
					progressDialog.dismiss();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * One dialog is created lazily and reused, with only its message replaced; it is cancelable,
	 * so the back key can close it before a callback arrives.
	 */
	void showProgress(String msg) {
		try {
			if (progressDialog == null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setCancelable(true);
			}
			progressDialog.setMessage(msg);
			progressDialog.show();
		} catch (Exception e) {
		}
	}

	@Override
	public void onPaySuccess() {
		hideProgress();
		Toast.makeText(getApplicationContext(), "支付成功", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onPayError(String error) {
		hideProgress();
		// Touching outside does not close the error dialog; only its button does.
		AlertDialog mDialog = new AlertDialog.Builder(this).setMessage(error).setPositiveButton("确认", null).create();
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.show();
	}

	@Override
	public void onPayCancel() {
		hideProgress();
		Toast.makeText(getApplicationContext(), "用户中途取消", Toast.LENGTH_SHORT).show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

}
