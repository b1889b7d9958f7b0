/*
 * Runs the driver's SMS-code login screen. Sending a code checks the number, builds the expected
 * code locally, sends it by SMS, looks the driver up and starts a 60-second countdown on the send
 * button. The fields code and user link these steps: saveUser only proceeds when a driver was
 * found and the entered code equals code. On success it copies the driver's details into the
 * session, TaxiApp and TaxiState.Driver, then opens Welcome.
 */
package cn.com.bravono.taxi;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.TaxiBean;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

public class LoginActivity extends BaseActivity {

	/**
	 * Set as the activity result when the lookup finds no driver, with an intent carrying the
	 * number under "mobile".
	 */
	static final int RESULT_CODE_NO_USER = 1; // 手机号不存在
	static final int RQUEST_CODE_LOGIN = 2; // 登录
	public static final int REQUEST_CODE_REGISTER = 201; // 注册

	private LoginActivity self = this;

	TaxiData taxiData;
	private TaxiBean user;
	private Button sendSmsButton;
	private EditText mobileEditText;
	private EditText codeEditText;
	private Button submitButton;
	private HeadView headView;
	/**
	 * Countdown for the send button. It is cancelled when the mobile text changes to a valid
	 * number.
	 */
	AsyncTask smsTimer;
	/**
	 * Expected verification code. It is empty while the mobile text is not a valid number, so no
	 * entry can match it.
	 */
	private String code = "";
	private SessionAdapter session;
	UtilData utilData;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		session = new SessionAdapter(self);
		utilData = new UtilData();
		taxiData = new TaxiData();
		if (TaxiApp.oritationPort) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		setContentView(R.layout.login);
		initHead();
		sendSmsButton = (Button) findViewById(R.id.login_sendmsg);
		sendSmsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View button) {
				BehaviorUtil.putAction(16001);
				String mobile = mobileEditText.getText().toString();
				if (!mobile.matches(Util.REGEX_MOBILE)) {
					Toast.makeText(LoginActivity.this, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
				} else {
					// The code is made locally, so the message text and the later comparison in
					// saveUser use the same value.
					code = Util.generateCheckCode(mobile);
					String content = getString(R.string.app_name) + "登录验证码：" + code + " （此验证码单次有效）";
					utilData.sendMms(mobile, content, new LoadCallback<Boolean>() {

						@Override
						public void onStart() {

						}

						@Override
						public void handle(Boolean param) {
							if (!Boolean.TRUE.equals(param)) {
								Toast.makeText(self, "获取验证码失败，请稍后重试", Toast.LENGTH_SHORT).show();
							}
						}
					});
					// Shown at once, before the send finishes; a failure only appears later
					// through the callback's toast.
					Toast.makeText(self, "正在获取验证码，请注意查收短信", Toast.LENGTH_SHORT).show();
					Log.v("MY", "...........");
					// 检查用户,是否是系統當中用戶的id
					checkUser();
					// The disabled state also keeps the countdown loop running; re-enabling the
					// button stops it at its next check.
					sendSmsButton.setEnabled(false);
					smsTimer = new AsyncTask<Object, Integer, Object>() {
						@Override
						protected void onPostExecute(Object result) {
							sendSmsButton.setEnabled(true);
							sendSmsButton.setText("重新获取");
						}

						@Override
						protected void onProgressUpdate(Integer... values) {
							// The button may have been re-enabled since this value was published,
							// so the default label is restored instead of a count.
							if (sendSmsButton.isEnabled()) {
								sendSmsButton.setText("获取验证码");
							} else {
								sendSmsButton.setText("重发 (" + values[0] + "s)");
							}
						}

						@Override
						protected Object doInBackground(Object... params) {
							try {
								// Publishes 60 down to 0 about one second apart, so the label runs
								// from "重发 (60s)" to "重发 (0s)" before onPostExecute re-enables the
								// button.
								for (int i = 60; i >= 0; i--) {
									if (sendSmsButton.isEnabled()) {
										break;
									}
									publishProgress(i);
									Thread.sleep(1000);
								}
							} catch (Throwable e) {
								e.printStackTrace();
							}
							return null;
						}
					};
					smsTimer.execute();
				}
			}
		});
		mobileEditText = (EditText) findViewById(R.id.login_mobile);
		mobileEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Any edit re-enables sending, which also ends a running countdown at its next
				// check.
				sendSmsButton.setEnabled(true);
				if (s != null && s.toString().matches(Util.REGEX_MOBILE)) {
					code = Util.generateCheckCode(s.toString());
					if (smsTimer != null) {
						smsTimer.cancel(true);
					}
				} else {
					code = "";
				}
			}
		});
		// Prefills the field from the SIM's line number when one is available. setText fires
		// afterTextChanged, which then builds a code for that number.
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		String mobile = tm.getLine1Number();
		if (null != mobile) {
			// For example, "+8613812345678" has its first "1" at index 3, which leaves
			// "13812345678".
			int index = mobile.indexOf("1");// 去掉号码中第一个"1"之前的前缀
			if (index >= 0) {
				mobile = mobile.substring(index);
				if (mobile.matches(Util.REGEX_MOBILE)) {
					mobileEditText.setText(mobile);
				}
			}

		}

		codeEditText = (EditText) findViewById(R.id.login_code);
		// Any editor action, such as the keyboard's done key, submits the form. Returning true
		// consumes the event.
		codeEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				submitButton.performClick();
				return true;
			}
		});

		submitButton = (Button) findViewById(R.id.login_submit);
		submitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BehaviorUtil.putAction(16002);
				saveUser();
			}
		});

	}

	private void initHead() {
		headView = (HeadView) findViewById(R.id.headView);
		headView.setTitle(getString(R.string.login));
	}

	protected void checkUser() {
		final String phone = mobileEditText.getText().toString();

		// Submit stays disabled while the lookup runs. It is re-enabled at once for an invalid
		// number, or in complete() after the request.
		submitButton.setEnabled(false);
		View errorView = null;
		String errorMsg = null;

		if (!phone.matches(Util.REGEX_MOBILE)) {
			errorView = mobileEditText;
			errorMsg = "请输入正确的手机号码";
		}

		if (errorView != null) {
			submitButton.setEnabled(true);
			Toast.makeText(self, errorMsg, Toast.LENGTH_SHORT).show();
			errorView.requestFocus();
			errorView.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
			if (errorView instanceof EditText) {
				((EditText) errorView).selectAll();
			}
		} else {
			final ProgressDialog progressDialog = new ProgressDialog(self);
			progressDialog.setTitle("请稍后");
			progressDialog.setMessage("检查用户中...");
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			// Clears any earlier result, so a driver found for a previous number cannot be used to
			// log in.
			user = null; // 只认本次查到的用户
			taxiData.getTaxiInfo(Long.valueOf(phone), new LoadCallback<TaxiBean>() {
				@Override
				public void handle(TaxiBean param) {
					// No driver: the result and intent are only set here. The activity stays open
					// and user stays null, so submitting keeps failing.
					if (param == null) {
						// 不存在,去註冊
						user = null;
						Toast.makeText(self, R.string.error_regist, Toast.LENGTH_LONG).show();
						Intent intent = new Intent(self, RegisterActivity.class);
						intent.putExtra("mobile", phone);
						LoginActivity.this.setResult(RESULT_CODE_NO_USER, intent);
					} else {
						user = param;
					}
				}

				@Override
				public void error(Throwable e, int errorcode) {
					super.error(e, errorcode);
					if (e instanceof ETException) {
						Toast.makeText(self, e.getMessage(), Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(self, "检查用户失败，可能是网络问题,请稍后重新获取验证码", Toast.LENGTH_LONG).show();
					}
				}

				@Override
				public void onStart() {
					progressDialog.show();
				}

				@Override
				public void complete() {
					submitButton.setEnabled(true);
					progressDialog.cancel();
				}
			});

		}
	}

	/**
	 * Fails when no driver was found, when the entry is empty, or when it differs from code; the
	 * field is then cleared, focused and shaken. On success the driver's fields go into session
	 * keys and static state before Welcome opens and this screen finishes.
	 */
	public void saveUser() {
		String enteredCode = codeEditText.getText().toString();
		if (user == null || TextUtils.isEmpty(enteredCode) || !(code.equals(enteredCode))) {
			codeEditText.setText("");
			codeEditText.selectAll();
			codeEditText.requestFocus();
			codeEditText.startAnimation(AnimationUtils.loadAnimation(self, R.anim.shake));
			Toast.makeText(self, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
		} else {
			session.set("_TAXI_ID", String.valueOf(user.getId()));
			session.set("_TAXI_PHONE", user.getPhone());
			session.set("_TAXI_COMPANY", user.getTaxiCompany());
			session.set("_TAXI_NAME", user.getDriverName());
			session.set("_TAXI_NUMBER", user.getTaxiNumber());
			session.set("_TAXI_DRIVINGPERMIT", user.getDrivingPermit());
			session.set("_CITY_ID", user.getCityId());
			session.set("_CITY_NAME", user.getCityName());
			session.set("_AVATAR", user.getAvatarUrl());
			TaxiApp.getInstance().setId(user.getId());
			TaxiState.Driver.id = user.getId();
			// Parses the city id with Integer.valueOf, which throws NumberFormatException if the
			// value is not numeric.
			TaxiState.Driver.cityId = Integer.valueOf(user.getCityId());
			Intent intent = new Intent(this, Welcome.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The session is closed once and nulled, so a repeated destroy does not close it twice.
		if (session != null) {
			session.close();
			session = null;
		}
		super.onDestroy();
	}

	protected void showIpConfirm() {
		self.startActivity(new Intent(self, ConfigActivity.class));
	}

	/**
	 * 注册
	 */
	public void onClickRegister(View v) {
		// The outcome is handled in onActivityResult under REQUEST_CODE_REGISTER.
		startActivityForResult(new Intent(this, RegisterActivity.class), REQUEST_CODE_REGISTER);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_CODE_REGISTER: {
			// Only RESULT_OK leads on to Welcome; any other result leaves the login screen
			// showing.
			if (resultCode == RESULT_OK) {
				// 注册成功
				Intent intent = new Intent(this, Welcome.class);
				startActivity(intent);
				finish();
			}
			break;
		}
		default:
			break;
		}
	}
}
