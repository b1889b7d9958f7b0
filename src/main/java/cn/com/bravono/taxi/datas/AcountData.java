/*
 * Loads driver account data from the /YdAccount/do endpoint: paged account logs, city activity
 * strings, and prepaid-card recharges. Each request is a JSON object with action and method, sent
 * as the form field params; responses carry error, errormsg and datas. The log and activity
 * queries hand a Callable and a LoadCallback to AsyncUtil.goAsync. A recharge instead starts two
 * mutually linked threads: one submits the card and polls its status, and a watchdog interrupts it
 * when the timeout expires.
 */
package cn.com.bravono.taxi.datas;

import android.text.TextUtils;
import android.util.Log;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.MyAccount;
import cn.com.bravono.taxi.bean.MyAccountMoney;
import cn.com.bravono.taxi.bean.MyAccountPoint;
import cn.com.bravono.taxi.bean.MyAccountScore;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.http.RequestParams;
import cn.com.bravono.taxi.http.SyncHttpClient;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.garviria.driver.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class AcountData {
	private static final String TAG = "AcountData";

	/**
	 * These values are sent as acctType, and they also select the element class when the log list
	 * is parsed.
	 */
	public static final int TYPE_MONEY = 1;
	public static final int TYPE_POINT = 2;
	public static final int TYPE_SCORE = 3;

	/**
	 * One Gson instance is shared by all instances, with DateAdapter registered for Date and its
	 * subclasses.
	 */
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();

	/**
	 * Posts findAcctLog for the current driver and returns the money string and the parsed log
	 * list as an AccountTotle. Throws ETException on an empty response or a nonzero error code.
	 */
	private AccountTotle getMyAccountListRemote(final int type, final String startDate, final String endDate, final int page) throws Exception{
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("action", "accountAction");
		jsonObj.put("method", "findAcctLog");
		jsonObj.put("uId", TaxiState.Driver.id);
		jsonObj.put("uType", 1);
		jsonObj.put("acctType", type);
		jsonObj.put("page", page);
		// Page size is fixed at 10 entries.
		jsonObj.put("count", 10);
		jsonObj.put("startDate", startDate);
		jsonObj.put("endDate", endDate);

		ETLog.d(TAG, "getMyAccountListRemote:req:" + jsonObj.toString());

		SyncHttpClient client = new SyncHttpClient() {

			@Override
			public String onRequestFailed(Throwable error, String content) {
				// Returning null turns any transport failure into an empty result, which the check
				// below reports as an ETException.
				return null;
			}
		};

		String res = client.post(Config.HTTP_SERVER_IP + "/YdAccount/do", new RequestParams("params", jsonObj.toString()));
		if (TextUtils.isEmpty(res)) {
			throw new ETException("请求服务器失败");
		}

		JSONObject jsonRes = new JSONObject(res);
		ETLog.d(TAG, "getMyAccountListRemote:res:" + jsonRes);
		if (jsonRes.getInt("error") != 0) {
			throw new ETException(jsonRes.getString("errormsg"));
		}

		Type lstType;
		// 1 parses MyAccountMoney, 2 MyAccountPoint, and any other value, including 3,
		// MyAccountScore.
		if (type == TYPE_MONEY) {
			lstType = new TypeToken<List<MyAccountMoney>>() {
			}.getType();
		} else if (type == TYPE_POINT) {
			lstType = new TypeToken<List<MyAccountPoint>>() {
			}.getType();
		} else {
			lstType = new TypeToken<List<MyAccountScore>>() {
			}.getType();
		}

		List<MyAccount> result;
		AccountTotle data;
		// Parsing and wrapping run under this instance's lock.
		synchronized (this) {
			result = gson.fromJson(jsonRes.getJSONObject("datas").getString("logs"), lstType);
			data = new AccountTotle(jsonRes.getJSONObject("datas").getString("money"), result);
		}

		// Sorts the parsed list newest first; a null or empty list is left alone.
		if (result != null && !result.isEmpty()) {
			Collections.sort(result, new ComparatorTime());
		}
		return data;

	}

	/**
	 * Runs getMyAccountListRemote through AsyncUtil.goAsync; any exception it throws is left to
	 * that helper and callback.
	 */
	public void getMyAccountList(final int type, final String startDate, final String endDate, final int page, LoadCallback<AccountTotle> callback) {
		AsyncUtil.goAsync(new Callable<AccountTotle>() {
			@Override
			public AccountTotle call() throws Exception {
				return getMyAccountListRemote(type, startDate, endDate, page);
			}
		}, callback);
	}

	/**
	 * Orders entries by date, newest first: an entry with a later date sorts ahead of one with an
	 * earlier date. A null date throws.
	 */
	public static class ComparatorTime implements Comparator<MyAccount> {
		@Override
		public int compare(MyAccount object1, MyAccount object2) {
			// 按时间倒序
			return object2.getDate().compareTo(object1.getDate());
		}
	}

	/**
	 * Never throws. Server errors keep the server's code and message, and any exception becomes
	 * error -1 with a generic resource message and the Throwable attached.
	 */
	private Result<String[]> findActivityRemote() {
		Result<String[]> res = new Result<String[]>();
		try {
			JSONObject jsonReq = new JSONObject();
			jsonReq.put("action", "accountAction");
			jsonReq.put("method", "findActivity");
			jsonReq.put("cityId", TaxiState.Driver.cityId);

			ETLog.d(TAG, "findActivityRemote:req:" + jsonReq.toString());

			SyncHttpClient client = new SyncHttpClient() {

				@Override
				public String onRequestFailed(Throwable error, String content) {
					return null;
				}
			};
			String reqRes = client.post(Config.HTTP_SERVER_IP + "/YdAccount/do", new RequestParams("params", jsonReq.toString()));
			if (TextUtils.isEmpty(reqRes)) {
				throw new ETException("请求服务器失败");
			}

			JSONObject jsonRes = new JSONObject(reqRes);
			ETLog.d(TAG, "findActivityRemote:res:" + jsonRes);

			// The server's error code and message are copied even when nonzero; data is filled
			// only when error is 0.
			int error = jsonRes.getInt("error");
			res.setError(error);
			res.setErrorMsg(jsonRes.optString("errormsg"));
			if (error == 0) {
				// Each element of datas is read as a string, in order.
				JSONArray activityJson = jsonRes.getJSONArray("datas");
				String[] activities = new String[activityJson.length()];

				for (int i = 0; i < activityJson.length(); i++) {
					activities[i] = activityJson.getString(i);
				}
				res.setData(activities);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			res.setError(-1);
			res.setErrorMsg(TaxiApp.getInstance().getString(R.string.unknown_request_error));
			res.setThrowable(e);
		}

		return res;
	}

	public void findActivity(LoadCallback<Result<String[]>> callback) {
		AsyncUtil.goAsync(new Callable<Result<String[]>>() {

			@Override
			public Result<String[]> call() throws Exception {
				return findActivityRemote();
			}
		}, callback);
	}

	/**
	 * The names must match the server's datas strings exactly, since the poll step maps them with
	 * valueOf.
	 */
	public static enum PaymentStatus {
		ready,/* 尚未支付 */
		timeout,/* 充值超时 */
		invalid,/* 充值号无效 */
		success,/* 支付成功 */
		failure;/* 支付失败 */
	}

	// 充值卡充值
	public synchronized JSONObject prepaidCardRechargeStep1(String sn, String pwd, int fee, int type, int paymentMethod) throws Exception {
		// Submits the card for recharge and returns rechargeId and requestStr. A non-200 HTTP
		// status returns an empty object, which makes the caller's getString("rechargeId") throw.
		JSONObject result = new JSONObject();
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("action", "accountAction");
		jsonObj.put("method", "rechargeSubmit");
		jsonObj.put("uId", TaxiState.Driver.id);
		jsonObj.put("fee", fee);
		jsonObj.put("uType", type);
		jsonObj.put("pMode", paymentMethod);
		jsonObj.put("sn", sn);
		jsonObj.put("password", pwd);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("params", jsonObj.toString()));

		HttpPost request = new HttpPost(Config.HTTP_SERVER_IP + "/YdAccount/do");
		ETLog.d(TAG, "prepaidCardRechargeStep1:req:" + request.getURI().toString());
		request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		HttpResponse response = createHttpClient().execute(request);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String rSet = EntityUtils.toString(response.getEntity());

			ETLog.d(TAG, "prepaidCardRechargeStep1:res:" + rSet);
			JSONObject jsonData = new JSONObject(rSet);

			// A nonzero server error becomes an ETException carrying errormsg.
			if (jsonData.getInt("error") != 0) {
				throw new ETException(jsonData.getString("errormsg"));
			}
			result.put("rechargeId", jsonData.getJSONObject("datas").getString("rechargeId"));
			result.put("requestStr", jsonData.getJSONObject("datas").getString("requestStr"));
		}
		return result;
	}

	// 检查充值状态
	public synchronized PaymentStatus prepaidCardRechargeStep2(String rechargeId) throws Exception {
		// Asks once for the status of rechargeId. Returns null on a non-200 status or a nonzero
		// error code.
		PaymentStatus result = null;

		JSONObject jsonObj = new JSONObject();
		jsonObj.put("action", "accountAction");
		jsonObj.put("method", "rechargeRefresh");
		jsonObj.put("rechargeId", rechargeId);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("params", jsonObj.toString()));

		HttpPost request = new HttpPost(Config.HTTP_SERVER_IP + "/YdAccount/do");
		ETLog.d(TAG, "prepaidCardRechargeStep2:req:" + request.getURI().toString() + ",params:" + jsonObj.toString());
		request.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
		HttpResponse response = createHttpClient().execute(request);

		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
			String rSet = EntityUtils.toString(response.getEntity());

			ETLog.d(TAG, "prepaidCardRechargeStep2:res:" + rSet);
			JSONObject jsonData = new JSONObject(rSet);

			if (jsonData.getInt("error") == 0) {
				// A datas value that names no enum constant makes valueOf throw
				// IllegalArgumentException.
				result = PaymentStatus.valueOf(jsonData.getString("datas"));
			}
		}

		return result;
	}

	/**
	 * Each call creates a new client with 30-second connect and socket timeouts.
	 */
	private AbstractHttpClient createHttpClient() {
		BasicHttpParams httpParameters = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
		HttpConnectionParams.setSoTimeout(httpParameters, 30000);
		return new DefaultHttpClient(httpParameters);
	}

	/**
	 * Sleeps for timeout milliseconds, then interrupts brother. If it is interrupted first,
	 * because the recharge finished, it only logs and exits.
	 */
	private class TimeoutThread extends Thread {
		Thread brother;
		long timeout;

		public TimeoutThread(long timeout) {
			this.timeout = timeout;
		}

		public void setBrother(Thread brother) {
			this.brother = brother;
		}

		@Override
		public void run() {
			try {
				Thread.sleep(timeout);
				if (brother != null) {
					brother.interrupt();
				}
			} catch (InterruptedException e) {
				Log.d(TAG, "TimeoutThread is Interrupted");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Submits the card, then polls its status until it leaves ready, and reports the outcome
	 * through callback.
	 */
	private class PrepaidCardRechargeThread extends Thread {
		Thread brother;
		String number;
		String pwd;
		int fee;
		LoadCallback<PaymentStatus> callback;

		public void setBrother(Thread brother) {
			this.brother = brother;
		}

		public PrepaidCardRechargeThread(String number, String pwd, int fee, LoadCallback<PaymentStatus> callback) {
			this.number = number;
			this.pwd = pwd;
			this.fee = fee;
			this.callback = callback;
		}

		@Override
		public void run() {
			try {
				PaymentStatus data = null;

				// The recharge is submitted with TYPE_MONEY as the user type.
				JSONObject json = prepaidCardRechargeStep1(number, pwd, fee, TYPE_MONEY, 3);
				String rechargeId = json.getString("rechargeId");

				// At most 10 polls with a 3-second sleep after each ready answer, so about 30
				// seconds of waiting plus request time. A status other than ready, including null,
				// ends the loop early. After 10 ready answers, ready itself is delivered.
				for (int tryRefreshCount = 0; tryRefreshCount < 10; tryRefreshCount++) {
					ETLog.d(TAG, "prepaidCardRechargeStep2:tryRefreshCount:" + tryRefreshCount);
					// 循环查询操作
					data = prepaidCardRechargeStep2(rechargeId);

					if (data != PaymentStatus.ready) {
						break;
					}
					// 检测线程是否被中断
					if (isInterrupted()) {
						throw new InterruptedException();
					}
					Thread.sleep(3000);
				}

				// Stops the watchdog so it does not interrupt a thread that has already finished.
				if (brother != null) {
					brother.interrupt();
				}

				AsyncUtil.handle(callback, data);
			} catch (Throwable e) {
				e.printStackTrace();
				// A watchdog interrupt is reported as a network-timeout error, and any other
				// failure is passed on unchanged.
				if (e instanceof InterruptedException) {
					Log.d(TAG, "PrepaidCardRechargeThread is Interrupted");

					AsyncUtil.error(callback, new ETException(TaxiApp.getInstance().getString(R.string.error_net_timeout)));
				} else {
					AsyncUtil.error(callback, e);
				}
			} finally {
				// complete is reached after both success and error.
				AsyncUtil.complete(callback);
			}
		}
	}

	/**
	 * Returns at once after starting both threads. Each thread gets its brother before either
	 * starts, so neither sees a null partner. For example, with a timeout of 20000, any polling
	 * still running after 20 seconds is interrupted and the callback receives the timeout error.
	 */
	public synchronized void prepaidCardRecharge(String number, String pwd, int fee, long timeout, LoadCallback<PaymentStatus> callback) {
		TimeoutThread watchDog = new TimeoutThread(timeout);
		PrepaidCardRechargeThread main = new PrepaidCardRechargeThread(number, pwd, fee, callback);

		watchDog.setBrother(main);
		main.setBrother(watchDog);

		watchDog.start();
		main.start();
	}
}
