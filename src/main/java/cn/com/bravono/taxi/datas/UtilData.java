/*
 * Gathers the driver app's assorted server requests and local audio-file helpers. Most network
 * calls build a JSON request keyed by "action" and "method", send it through TcpClient.sendAction,
 * log both request and response, and read a nonzero "error" field as failure. Several blocking
 * methods have an overload that runs them through AsyncUtil.goAsync and hands the outcome to a
 * LoadCallback. Audio files are kept under Util.storePath: saveFile writes them, and getFile and
 * deleteFile find them by name. The spread-audio flow links these together. loadSpreadAudioInfo
 * asks the server for the current file and its CRC, downloadSpreadAudio fetches it over HTTP and
 * stores its path in the default SharedPreferences, and getSpreadAudioDecode turns it into a
 * cached WAV on demand.
 */
package cn.com.bravono.taxi.datas;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.Update;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.SocketUtil;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.AsyncUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.com.bravono.taxi.util.HttpConnection;
import cn.com.bravono.taxi.util.PlatformDiff;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.Date;
import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UtilData {
	/**
	 * Shared Gson whose DateAdapter is registered for Date and its subclasses; checkUpdate uses it
	 * to map the whole response object onto Update.
	 */
	private static Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(
			Date.class, new DateAdapter()).create();

	

	/**
	 * Blocking registration, synchronized on the instance, so it runs one at a time with sendMms
	 * and sendMmsFromPhone on the same object. The request goes out under sender id 1L and the
	 * server's taxiId is returned; a nonzero error becomes an ETException carrying the server's
	 * errormsg.
	 */
	public synchronized Long regist(final Long id, final String cityId,
			final String cityName, final String name,
			final String drivingPermit, final String mobile,
			final String company, final String taxiNumber,
			final String avatarUrl, final String permitUrl, final int type,
			final int carType,final String recomderPhone)throws Exception {
		JSONObject param = new JSONObject();
		param.put("action", "userAction");
		param.put("method", "regTaxi");
		param.put("id", id);
		param.put("cityId", cityId);
		param.put("cityName", cityName);
		param.put("phone", mobile);
		param.put("driverName", name);
		param.put("taxiNumber", taxiNumber);
		param.put("taxiCompany", company);
		param.put("drivingPermit", drivingPermit);
		param.put("type", type);
		param.put("avatarImage", avatarUrl);
		param.put("oplPicutre", permitUrl);
		param.put("recommender", recomderPhone);
		param.put("carType", carType);
		ETLog.d(TAG, "regist:req:" + param.toString());
		JSONObject jObj = TcpClient.sendAction(1L, param);
		ETLog.d(TAG, "regist:res:" + jObj.toString());
		if (jObj.getInt("error") != 0) {
			throw new ETException(jObj.getString("errormsg"));
		}
		return jObj.getLong("taxiId");
	}

	/**
	 * Non-blocking overload with the same parameters; it calls the blocking regist inside a
	 * Callable and passes loadCallback to AsyncUtil.goAsync.
	 */
	public void regist(final Long id, final String cityId,
			final String cityName, final String name,
			final String drivingPermit, final String mobile,
			final String company, final String taxiNumber,
			final String avatarUrl, final String permitUrl, final int type,
			final int carType,final String recomderPhone, LoadCallback<Long> loadCallback) {
		AsyncUtil.goAsync(new Callable<Long>() {
			public Long call() throws Exception {
				return regist(id, cityId, cityName, name, drivingPermit,
						mobile, company, taxiNumber, avatarUrl, permitUrl,
						type, carType,recomderPhone);
			}
		}, loadCallback);
	}

	/**
	 * Asks the server to send the text. This method never throws: a nonzero error is rethrown as
	 * ETException only so that the single catch turns it into false.
	 */
	public synchronized boolean sendMms(final String phone, final String content) {
		try {
			JSONObject param = new JSONObject();
			param.put("action", "utilAction");
			param.put("method", "sendMms");
			param.put("phone", phone);
			param.put("content", content);
			ETLog.d(TAG, "sendMms:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(1L, param);
			ETLog.d(TAG, "sendMms:res:" + jObj.toString());
			if (jObj.getInt("error") != 0) {
				throw new ETException(jObj.getString("errormsg"));
			}
			return true;
		} catch (Throwable e) {
			e.printStackTrace();
			return false;
		}
	}
	/**
	 * Sends directly from the device's SMS service with no sent or delivery intents, so the caller
	 * learns nothing about the outcome.
	 */
	public synchronized void sendMmsFromPhone(final String phone, final String content) {
	       SmsManager smsManager = SmsManager.getDefault();
	       smsManager.sendTextMessage(phone, null, content, null, null);
	}

	/**
	 * Async wrapper; the Boolean from sendMms reaches cb, and because sendMms swallows errors,
	 * failure shows up as false.
	 */
	public void sendMms(final String phone, final String content, LoadCallback<Boolean> cb) {
		AsyncUtil.goAsync(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return sendMms(phone, content);
			}
		}, cb);

	}

	public static void checkUpdate(LoadCallback<Result<Update>> cb) {
		AsyncUtil.goAsync(new Callable<Result<Update>>() {
			@Override
			public Result<Update> call() {
				return checkUpdate();
			}

		}, cb);
	}

	/**
	 * Never throws: any Throwable sets error -1, the localized unknown_request_error text and the
	 * throwable on the returned Result. The Update is parsed only when result.ok().
	 */
	public static Result<Update> checkUpdate() {
		Result<Update> result = new Result<Update>();
		try {
			JSONObject param = new JSONObject();
			param.put("action", "versionAction");
			param.put("method", "updateClient");
			PackageManager pm = TaxiApp.getInstance().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(TaxiApp.getInstance()
					.getPackageName(), 0);
			// The package versionCode is sent under both "version" and "clientVersion"; clientType
			// here is the package name, whereas the proxy queries below use
			// PlatformDiff.getTypeString().
			param.put("version",pi.versionCode);

			param.put("id", TaxiState.Driver.id);
			param.put("cityId", TaxiState.Driver.cityId);
			param.put("clientType", TaxiApp.self.getPackageName());
			param.put("clientVersion", pi.versionCode);
			param.put("id", TaxiState.Driver.id);

			ETLog.d(TAG, "checkUpdate:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(1L, param);
			ETLog.d(TAG, "checkUpdate:res:" + jObj.toString());
			result.setError(jObj.getInt("error"));
			// optString gives an empty string when the server omits errormsg, so success responses
			// do not fail here.
			result.setErrorMsg(jObj.optString("errormsg"));
			if (result.ok()) {
				Type dataType = new TypeToken<Update>() {
				}.getType();
				// The full response JSON is deserialized, not a nested field, so Update's fields
				// must sit at the top level of the reply.
				result.setData(gson
						.<Update> fromJson(jObj.toString(), dataType));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			result.setError(-1);
			result.setErrorMsg(TaxiApp.getInstance().getString(
					R.string.unknown_request_error));
			result.setThrowable(e);
		}
		return result;
	}

	/**
	 * Static synchronized, so it locks the class, not an instance, and downloads run one at a
	 * time. Returns the raw file bytes, or null on any failure.
	 */
	public static synchronized byte[] downloadAudio(final String host,final int port,
			final String audioName) {
		byte[] result = null;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "utilAction");
			param.put("method", "getSpeexFile");
			param.put("audioName", audioName);
			ETLog.d(TAG, "downloadAudio("+host+","+port+"):req:" + param.toString());
			// With no host or a zero port it uses TcpClient's default connection under the app id.
			// Otherwise it targets host:port directly with the driver id, Const.TCP_ACTION and the
			// UTF-8 request bytes.
			if(host==null||port==0)
				result = TcpClient.send(TaxiApp.getInstance().getId(),param);
			else
				result = TcpClient.send(host,port,TaxiState.Driver.id,Const.TCP_ACTION,param.toString().getBytes("utf-8"));
			// If send returned null, reading length throws; the catch then leaves result null for
			// the caller.
			ETLog.d(TAG, "downloadAudio:res:byte[].length:" + result.length);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	public static void cacheAudio(final String audioName, final byte[] buf) {
		saveFile(audioName, buf);
	}

	/**
	 * The name is appended to Util.storePath with no separator added. FileOutputStream replaces
	 * any existing content, and every exception is only printed.
	 */
	private static void saveFile(String name, byte[] buf) {
		FileOutputStream fos = null;
		File file = null;
		try {
			file = new File(Util.storePath + name);
			if (!file.exists())
				file.createNewFile();
			fos = new FileOutputStream(file);
			fos.write(buf);
			fos.flush();
		} catch (Exception e) {
			e.printStackTrace();
			// A failed write deletes the file so getFile does not later report a truncated audio
			// file as present.
			if (file != null)
				file.delete();
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Returns the absolute path only when the file exists, otherwise null; callers must check for
	 * null before use.
	 */
	public static String getFile(String name) {
		File file = new File(Util.storePath + name);
		if (file.exists()) {
			return file.getAbsolutePath();
		} else {
			return null;
		}
	}

	public static void deleteFile(String name) {
		File file = new File(Util.storePath + name);
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Sends nothing unless MainService.udpChannelService exists. Each field goes through
	 * SocketUtil.toHH in this order: two location values, the marker 255, status, cityId.
	 */
	public static void sendHeartBeat(int status) {
		try {
			if (MainService.udpChannelService != null) {
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Status 0 sends lng then lat and status 1 sends two zeros; any other status
				// writes no location fields, so the payload starts straight at 255.
				if (status == 0) { // 空车
					bout.write(SocketUtil.toHH(TaxiApp.getInstance().lng));
					bout.write(SocketUtil.toHH(TaxiApp.getInstance().lat));
				} else if (status == 1) { // 重车
					bout.write(SocketUtil.toHH(0));
					bout.write(SocketUtil.toHH(0));
				}
				bout.write(SocketUtil.toHH(255));
				bout.write(SocketUtil.toHH(status));
				// A null cityId throws here; the catch below drops the heartbeat silently.
				bout.write(SocketUtil.toHH(TaxiState.Driver.cityId.intValue()));
				MainService.udpChannelService.sendMessage(new SendMsgBean(
						Const.UDP_LOCATION_UP, bout.toByteArray()));
			}

		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the stored speex path only while that file still exists; a missing preference or a
	 * deleted file both give "".
	 */
	public static String getSpreadAudio() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				TaxiApp.self);
		String speexName = sp.getString("spread_audio_path", "");
		if (TextUtils.isEmpty(speexName) || !new File(speexName).exists())
			speexName = "";
		return speexName;
	}

	/**
	 * Decoding happens only when spread.wav is absent. downloadSpreadAudio deletes that file, so a
	 * fresh download forces a new conversion on the next call.
	 */
	public static String getSpreadAudioDecode() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				TaxiApp.self);
		String speexName = sp.getString("spread_audio_path", "");
		String wavName = "";
		if (TextUtils.isEmpty(speexName) || !new File(speexName).exists())
			wavName = "";
		else {
			wavName = Util.storePath + "spread.wav";
			File oldWav = new File(wavName);
			if (!oldWav.exists()) {
				boolean success = Util.spx2Wav(speexName, new File(wavName));
				// A failed spx2Wav yields "", the same value as having no source audio, so callers
				// cannot tell the two apart.
				if (!success)
					wavName = "";
			}
		}
		return wavName;
	}

	public static void getSpreadAudioDecode(LoadCallback<String> cb) {
		AsyncUtil.goAsync(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return getSpreadAudioDecode();
			}
		}, cb);
	}

	/**
	 * Auto-play defaults to false until a successful download turns it on.
	 */
	public static boolean canAutoPlaySpreadAudio() {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				TaxiApp.self);
		return sp.getBoolean("spread_audio_auto", false);
	}

	public static void makeSpreadAudioAuto(boolean auto) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(
				TaxiApp.self);
		sp.edit().putBoolean("spread_audio_auto", auto).commit();
	}

	/**
	 * Fire-and-forget: the worker drops to minimum priority and passes a null callback, so no
	 * caller is told the outcome.
	 */
	public static void loadSpreadAudioInfo() {
		AsyncUtil.goAsync(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
				loadSpreadAudioInfoRemote();
				return null;
			}
		}, null);
	}

	/**
	 * Unlike the other queries, this one is sent under the driver's id, not 1L. Only the first
	 * entry of "datas" is read.
	 */
	private static void loadSpreadAudioInfoRemote() {
		try {

			JSONObject jobj = new JSONObject();
			jobj.put("action", "proxyAction");
			jobj.put("method", "query");
			jobj.put("cityId", TaxiState.Driver.cityId);
			jobj.put("op", "getWelcome");
			jobj.put("clientType", PlatformDiff.getTypeString());
			jobj.put("clientVersion",
					TaxiApp.getInstance()
							.getPackageManager()
							.getPackageInfo(
									TaxiApp.getInstance().getPackageName(), 0).versionCode);
			ETLog.d(TAG, "getSpreadAudioInfoRemote:req:" + jobj.toString());
			JSONObject result = TcpClient.sendAction(TaxiState.Driver.id, jobj);
			ETLog.d(TAG, "getSpreadAudioInfoRemote:res:" + result);
			if (result.getInt("error") != 0) {
				throw new ETException(result.getString("errormsg"));
			}
			JSONObject welcome = result.getJSONArray("datas").getJSONObject(0);
			String localSpeex = getSpreadAudio();
			if (TextUtils.isEmpty(localSpeex) || !new File(localSpeex).exists()) {
				// 如果本地没有或者不存在
				downloadSpreadAudio(welcome.getString("_MP3"));
			} else {
				// Long.toHexString gives lowercase hex with no leading zeros, for example checksum
				// 0x0a1b becomes "a1b". The server's _MP3_CRC must match that exact string, or the
				// file is downloaded again.
				String crcComputer = Long.toHexString(Util
						.checksumBufferedInputStream(localSpeex));
				String crcServer = welcome.getString("_MP3_CRC");
				Log.d(TAG, ">>>>>>>>>crc:" + crcComputer.equals(crcServer));
				if (!crcComputer.equals(crcServer)) {
					downloadSpreadAudio(welcome.getString("_MP3"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the "url" of the first datas entry, or null on any failure, including a nonzero
	 * server error.
	 */
	public static String getLogUrl() {
		String result = null;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("op", "getLogUrl");
			param.put("cityId", TaxiState.Driver.cityId);
			param.put("clientType", PlatformDiff.getTypeString());
			PackageManager pm = TaxiApp.getInstance().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(TaxiApp.getInstance()
					.getPackageName(), 0);
			param.put("clientVersion", pi.versionCode);

			ETLog.d(TAG, "getLogUrl:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(1L, param);
			ETLog.d(TAG, "getLogUrl:res:" + jObj.toString());
			if (jObj.getInt("error") != 0) {
				throw new ETException(jObj.getString("errormsg"));
			}
			JSONArray datas = jObj.getJSONArray("datas");
			JSONObject data = datas.getJSONObject(0);
			result = data.getString("url");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same request as getLogUrl, but with op getPictureUploadUrl and the caller's cityId in place
	 * of the driver's.
	 */
	public static String getPictureUploadUrl(String cityId) {
		String result = null;
		try {
			JSONObject param = new JSONObject();
			param.put("action", "proxyAction");
			param.put("method", "query");
			param.put("op", "getPictureUploadUrl");
			param.put("cityId", cityId);
			param.put("clientType", PlatformDiff.getTypeString());
			PackageManager pm = TaxiApp.getInstance().getPackageManager();
			PackageInfo pi = pm.getPackageInfo(TaxiApp.getInstance()
					.getPackageName(), 0);
			param.put("clientVersion", pi.versionCode);

			ETLog.d(TAG, "getLogUrl:req:" + param.toString());
			JSONObject jObj = TcpClient.sendAction(1L, param);
			ETLog.d(TAG, "getLogUrl:res:" + jObj.toString());
			if (jObj.getInt("error") != 0) {
				throw new ETException(jObj.getString("errormsg"));
			}
			JSONArray datas = jObj.getJSONArray("datas");
			JSONObject data = datas.getJSONObject(0);
			result = data.getString("url");
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Only an HTTP 200 changes state: it caches the body as spread.spex, records its path, enables
	 * auto-play and removes the old WAV. Any other status leaves everything unchanged.
	 */
	private static void downloadSpreadAudio(String url) {
		ETLog.d(TAG, "downloadSpreadAudio:req:" + url);
		HttpClient httpClient = HttpConnection.getHttpClient();
		try {

			HttpResponse response = httpClient.execute(new HttpGet(url));
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				byte[] result = EntityUtils.toByteArray(response.getEntity());
				cacheAudio("spread.spex", result);
				SharedPreferences sp = PreferenceManager
						.getDefaultSharedPreferences(TaxiApp.self);
				sp.edit()
						.putString("spread_audio_path",
								Util.storePath + "spread.spex").commit();
				makeSpreadAudioAuto(true);
				// delete old wav
				File oldWav = new File(Util.storePath + "spread.wav");
				oldWav.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ETLog.d(TAG, "downloadSpreadAudio:res:ok:" + url);
	}

	private static final String TAG = "xyw";
}
