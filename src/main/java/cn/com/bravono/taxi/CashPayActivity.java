/*
 * Records a cash payment for the booking passed in the "book" extra. The user types a whole amount
 * and taps the cash option; doPay posts a JSON request as one form field to Config.HTTP_SERVER_IP
 * plus url, showing a progress dialog from start to finish. When the reply's "error" field is 0
 * the result goes back to the caller with the amount and pay mode 7 and the screen closes; any
 * other code, a bad reply or a network failure only shows a toast and leaves the screen open.
 */
package cn.com.bravono.taxi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.com.easypay.alipay.util.BaseHelper;
import cn.com.easypay.alipay.util.MobileSecurePayHelper;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.custom.ProgressDialog;
import cn.com.bravono.taxi.http.AsyncHttpClient;
import cn.com.bravono.taxi.http.AsyncHttpResponseHandler;
import cn.com.bravono.taxi.http.RequestParams;
import cn.garviria.driver.R;

import org.json.JSONException;
import org.json.JSONObject;

public class CashPayActivity extends BaseActivity implements View.OnClickListener {

	private HeadView headView;
	private EditText mEtPayMoney;
	private BookBean book;

	private View pay_xianjin;
	public static final String url = "/YdRecharge/do";

	private ProgressDialog mProgress;
	private MobileSecurePayHelper mspHelper;
	/**
	 * Set by doPay and read by backPayResult; holds the amount as typed, not the cent value sent
	 * to the server.
	 */
	private int mMoney = 0;

	// 支付方式
	public static final int PAY_CHANNEL_XIANJIN = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.cashpay_activity);
		book = (BookBean) getIntent().getSerializableExtra("book");
		mspHelper = new MobileSecurePayHelper(this);
		initHead();
		initview();
	}

	private void initHead() {
		headView = (HeadView) findViewById(R.id.headView);
		headView.setTitle("现金支付");
	}

	private void initview() {
		mEtPayMoney = (EditText) findViewById(R.id.etPayMoney);

		pay_xianjin = findViewById(R.id.pay_xianjin);

		pay_xianjin.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		if (v == pay_xianjin) {
			doPay(getRechargeFee(), PAY_CHANNEL_XIANJIN);
		}
	}

	/**
	 * 获取充值金额，无法解析时返回0
	 */
	private int getRechargeFee() {
		// Text that is not a whole number, such as "12.5" or an empty field, yields 0, and doPay
		// is still called with it.
		int i = 0;
		try {
			i = Integer.parseInt(mEtPayMoney.getText().toString().trim());
		} catch (Exception e) {

		}
		return i;
	}

	/**
	 * 生成交易单
	 * 
	 * @param fee
	 *            金额
	 * @param type
	 *            支付方式
	 */
	private void doPay(int fee, final int type) {
		mMoney = fee;
		AsyncHttpClient client = new AsyncHttpClient();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("action", "rechargeAction");
			jsonObject.put("method", "rechargeSubmit");
			jsonObject.put("platform", "shanxionecity");
			jsonObject.put("userId", String.valueOf(book.getPassengerId()));// 充值人id
			// The server takes cents, so a typed 25 is sent as 2500.
			jsonObject.put("money", fee * 100);// 充值金额，单位:分
			jsonObject.put("payModeId", type);// 支付方式
			jsonObject.put("sn", "");
			jsonObject.put("password", "");
			jsonObject.put("bookId", book.getId());// 订单id
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String value = jsonObject.toString();
		// The whole JSON text travels as the single form parameter "params".
		RequestParams params = new RequestParams("params", value);
		client.setTimeout(30000);
		client.post(Config.HTTP_SERVER_IP + url, params, new AsyncHttpResponseHandler() {
			@Override
			public void onStart() {
				mProgress = BaseHelper.showProgress(CashPayActivity.this, null, "正在生成订单", false, true);
			}

			@Override
			public void onFinish() {
				mProgress.dismiss();
			}

			@Override
			public void onSuccess(String content) {
				super.onSuccess(content);
				try {
					JSONObject json = new JSONObject(content);
					// A reply without an "error" field throws here and lands in the catch, which
					// toasts the exception text.
					int code = json.getInt("error");
					if (code == 0) {
						// 现金支付直接返回结果
						if (type == PAY_CHANNEL_XIANJIN) {
							backPayResult(true);
						}
					} else {
						Toast.makeText(CashPayActivity.this, "生成订单失败", Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(CashPayActivity.this, "生成订单失败" + e.toString(), Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onFailure(Throwable error, String content) {
				super.onFailure(error, content);
				Toast.makeText(CashPayActivity.this, "生成订单失败", Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * 传回支付结果
	 */
	private void backPayResult(boolean isSuccessed) {
		Intent i = new Intent();
		i.putExtra("chargeId", "");
		i.putExtra("money", mMoney);
		i.putExtra("payModeId", PAY_CHANNEL_XIANJIN);
		// The caller receives these extras through its activity result; RESULT_OK means the server
		// accepted the cash record.
		if (isSuccessed) {
			setResult(Activity.RESULT_OK, i);
		} else {
			setResult(Activity.RESULT_CANCELED, i);
		}
		finish();
	}
}
