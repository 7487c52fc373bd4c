/*
 * Receives the payment SDK's result intent, then asks a checkout server whether the order was
 * paid. onCreate and onNewIntent pass the intent to the SDK, which calls onResp; a successful
 * payment starts queryOrder, and its reply arrives in onResponse. The static appId, orderNo and
 * payCallback are shared by every instance and must be set before this activity starts. With no
 * payCallback, the outcome is shown as a toast.
 */
package com.obvatec.pay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.obvatec.pay.network.HttpRequest;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public abstract class PayEntryActivity extends Activity implements
		HttpRequest.ResponseCallback, IWXAPIEventHandler {
	public static WxPay.PayCallback payCallback = null;
	public static String appId = "";
	public static String orderNo = "";

	private IWXAPI api;

	private void queryOrder(final String checkUrl) {
		// Posts the order number and app id as form fields; the reply comes back on the thread
		// that called queryOrder, through onResponse or onError.
		new HttpRequest(checkUrl).addParam("userid", "")
				.addParam("out_trade_no", orderNo).addParam("app_id", appId)
				.executeAsync(PayEntryActivity.this);
	}

	// 查询后的服务器返回
	@Override
	public void onResponse(final String response) {
		// Without a callback, the reply's trade_state alone decides the toast.
		if (payCallback == null) {
			String tradeState = "";
			try {
				// A reply that is not JSON leaves tradeState empty, so both
				// {"trade_state":"NOTPAY"} and unparsable text toast failure.
				tradeState = new JSONObject(response).optString("trade_state");
			} catch (Exception e) {
			}
			Toast.makeText(PayEntryActivity.this, tradeState.equals("SUCCESS") ? "支付成功！" : "支付失败！", Toast.LENGTH_LONG)
					.show();
		} else {
			try {
				// 后台查到了
				if (response != null && response.length() > 0) {
					Log.e("get server pay params:", response);
					JSONObject payJson = new JSONObject(
							response);
					// A retcode key marks a server-side error; it is only logged and no callback
					// runs.
					if (payJson == null || payJson.has("retcode")) {
						Log.d("CHECK_POST",
								"返回错误" + payJson.getString("retmsg"));
					} else {
						if (payJson.getString("trade_state").equals("SUCCESS")) {
							// 支付成功
							payCallback.onSuccess();
						} else {
							// retmsg must be present; if it is missing, getString throws and the
							// catch below ends the activity without a callback.
							payCallback.onFailure(payJson.getString("retmsg"));
						}
					}
					PayEntryActivity.this.finish();
				} else {
					Log.d("CHECK_POST", "服务器请求错误");
					PayEntryActivity.this.finish();
				}
			} catch (Exception e) {
				Log.e("CHECK_POST", "异常：" + e.getMessage());
				PayEntryActivity.this.finish();
			}
		}
		PayEntryActivity.this.finish();
	}

	/**
	 * Non-200 query replies land here and no action is taken.
	 */
	@Override
	public void onError(final int errorCode, final String errorMessage) {
	}

	// 回调相关部分
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		api = WXAPIFactory.createWXAPI(this, appId);

		// The SDK inspects the intent and calls onReq or onResp on this handler.
		api.handleIntent(getIntent(), this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent keeps getIntent in step with the newest result intent.
		setIntent(intent);
		api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {

		Log.v("WXPayEntryActivity", "调用成功前！");
		// Only pay results are handled; other response types return without finishing.
		if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
			return;
		}

		Log.v("WXPayEntryActivity", "调用成功！");
		if (payCallback == null) {
			if (resp.errCode == 0) {
				queryOrder("https://checkout.example/service/weixinpay/wxchecktranc.php");
			} else {
				Toast.makeText(PayEntryActivity.this, "支付失败！",
						Toast.LENGTH_LONG).show();
			}
			// finish does not wait for the order query, and its reply is still delivered to
			// onResponse.
			finish();
			return;
		}

		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			queryOrder("https://checkout.example/service/weixinpay/wxchecktranc.php");
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			payCallback.onFailure(resp.errStr);

			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL:
			payCallback.onCancel();
			break;
		default:
			payCallback.onFailure("default");
			break;
		}
		finish();
	}

}
