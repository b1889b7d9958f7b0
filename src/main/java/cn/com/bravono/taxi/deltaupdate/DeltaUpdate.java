/*
 * Checks the server for a newer app build and, once the user confirms in a dialog, hands the full
 * package URL to the system to open. update() asks UtilData for update info, compares it with the
 * installed versionCode and shows either a forced or an optional prompt; both prompts lead to
 * downloadUpdate(). Private helpers build an .apk file name and a target path, on external storage
 * or in app-private files. Another helper streams a URL to a file on a background thread and posts
 * each DownloadInfo state change to a listener on the main thread through one shared Runnable.
 */
package cn.com.bravono.taxi.deltaupdate;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.bean.Update;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.ETException;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.SDInfo;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.BehaviorUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 下载管理器，统一管理下载任务，每个下载任务分为获取大小() 和下载内容
 */
public class DeltaUpdate {
	/**
	 * 通过差分包更新
	 */
	static final int UPDATE_MODE_DELTA = 0;
	/**
	 * 通过完整包更新
	 */
	static final int UPDATE_MODE_FULL = 1;

	/**
	 * Bound to the main looper so listener callbacks started from the download thread run on the
	 * UI thread.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A single reused Runnable; each post overwrites its fields, so only the latest info and
	 * listener reach the main thread.
	 */
	private static ListenerUpdate listenerUpdate = new ListenerUpdate();

	private static class ListenerUpdate implements Runnable {
		public DownloadInfo dInfo;
		public DownloadListener listener;

		public void run() {
			listener.update(dInfo);
		}
	}

	/**
	 * 更新程序
	 */
	public static void update(final Activity ctx) {
		UtilData.checkUpdate(new LoadCallback<Result<Update>>() {
			@Override
			public void handle(Result<Update> result) {
				try {
					// Data is read before the ok check; a failed result is turned into an
					// exception just below and ends in the catch, so no dialog appears.
					final Update update = result.getData();
					if (!result.ok()) {
						throw new ETException("网络不给力");
					}
					int version = ctx.getPackageManager().getPackageInfo(
							ctx.getPackageName(), 0).versionCode;

					// An equal or higher installed versionCode means there is nothing to do: with
					// installed 12 and server 12 this throws, and the message is only printed by
					// the catch.
					if (version >= update.newVersion) {
						throw new ETException("已经是最新版本");
					}
					// The second button exits the app, so the user can only upgrade or leave.
					if (update.force) { // 强制升级
						Window.confirm(ctx, 0, "升级提示",
								"此版本有重要更新，不升级将影响使用\r\n" + update.msg,
								new Callback<Object>() {
									@Override
									public void handle(Object param) {
										downloadUpdate(ctx, update);
									}
								}, new Callback<Object>() {
									@Override
									public void handle(Object param) {
										Util.exit();
									}
								}, "升级", "退出");
					} else {
						// Cancel has no callback here, so dismissing it only closes the dialog and
						// the app keeps running.
						Window.confirm(ctx,// 非强制升级
								0, "升级提示", update.msg,
								new Callback<Object>() {
									@Override
									public void handle(Object param) {
										downloadUpdate(ctx, update);
									}
								}, null, "升级", ctx.getString(R.string.dialog_cancel));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * 下载程序
	 * 
	 * @param update
	 */
	static void downloadUpdate(Activity ctx, Update update) {
		// Only the full-package URL is used; the download itself is left to whichever app handles
		// the VIEW intent.
		String url = update.fullUrl;
		BehaviorUtil.putAction(15001);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setData(Uri.parse(url));
		ctx.startActivity(intent);

	}

	/**
	 * Takes the text after the last slash and makes sure it ends in .apk: "files/v2" gives
	 * "v2.apk", while "files/a.apk" stays "a.apk". A URL with no slash gets five characters of a
	 * random UUID plus .apk, so such names differ between calls.
	 */
	private static String getFileName(String url) {
		String fileName = null;
		int index = url.lastIndexOf("/");
		if (index >= 0) {
			fileName = url.substring(index + 1);
			if (!fileName.endsWith(".apk")) {
				fileName += ".apk";
			}
		}
		if (fileName == null) {
			fileName = UUID.randomUUID().toString().substring(0, 5) + ".apk";
		}
		return fileName;
	}

	/**
	 * Creates an empty file for fileName and returns its absolute path, or null when space is
	 * short or any step fails. With an SD card the file sits under Util.storePath and any old copy
	 * is deleted first; otherwise it goes into the app files directory via SDInfo.saveInMemory.
	 * Each failure after the space check also resets TaxiState.updating to false.
	 */
	private static String preparePath(Context ctx, String fileName) {
		String result = null;
		if (Util.checkSpace(ctx, true)) {
			File file;
			if (SDInfo.checkSdcard()) {
				file = new File(Util.storePath + fileName);
				File parent = file.getParentFile();
				if (parent != null && !parent.exists()) {
					if (!parent.mkdirs()) {
						TaxiState.updating = false;
						return result;
					}
				}
				if (file.exists()) { // 如果文件已经存在，那么就删除原文件
					if (!file.delete()) { // 如果未能删除，则放弃
						TaxiState.updating = false;
						return result;
					} else { // 删除成功，重新创建文件
						try {
							file.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
							TaxiState.updating = false;
							return result;
						}
					}
				} else { // 如果文件不存在，那么创建文件
					try {
						file.createNewFile();
					} catch (IOException e) {
						e.printStackTrace();
						TaxiState.updating = false;
						return result;
					}
				}
			} else {
				try {
					file = new File(ctx.getFilesDir().getAbsolutePath() + "/"
							+ fileName);
					file.delete();
					SDInfo.saveInMemory(ctx, fileName).close();
				} catch (Exception e) {
					e.printStackTrace();
					TaxiState.updating = false;
					return result;
				}
			}
			result = file.getAbsolutePath();
		}
		return result;
	}

	/**
	 * Uses the same location rules as preparePath but only builds the path string, without
	 * touching the file; returns null when space is short.
	 */
	private static String getPath(Context ctx, String fileName) {
		String result = null;
		if (Util.checkSpace(ctx, true)) {
			if (SDInfo.checkSdcard()) {
				result = Util.storePath + fileName;
			} else {
				try {
					result = ctx.getFilesDir().getAbsolutePath() + "/"
							+ fileName;
				} catch (Exception e) {
					e.printStackTrace();
					TaxiState.updating = false;
					return result;
				}
			}
		}
		return result;
	}

	/**
	 * Streams dInfo's URL into path on a new thread. The state is 0 while connecting, 1 while
	 * copying in 4096-byte chunks, 3 when the stream ends and 4 on any error, and each change is
	 * posted to the listener. If another thread moves the state away from the expected value, the
	 * copy stops and the following throw ends in state 4.
	 */
	private static void download(final DownloadInfo dInfo, final String path,
			final DownloadListener listener) {
		new Thread() {
			@Override
			public void run() {
				try {
				// The output file is opened before the request, so a bad path goes straight to
				// state 4.
				OutputStream out = new FileOutputStream(path);
				dInfo.setState(0);
				updateOnMainThread(dInfo, listener);
				HttpGet req = new HttpGet(dInfo.getUrl());
				HttpClient client = new DefaultHttpClient();
				HttpResponse res = client.execute(req);
				if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
					throw new ETException("连接资源失败："
							+ res.getStatusLine().getStatusCode());
				}
				InputStream in = res.getEntity().getContent();
				// HttpEntity reports a negative length when the server sends none; it is stored as
				// the full length unchanged.
				long length = res.getEntity().getContentLength();
				if (dInfo.getState() != 0) {
					throw new ETException("下载终止0");
				}
				dInfo.setCurrentLength(0L);
				dInfo.setFullLength(length);
				dInfo.setState(1);
				updateOnMainThread(dInfo, listener);
				byte[] buf = new byte[4096];
				int onceReadLength = 0;
				int allReadLength = 0;
				// Progress is posted after every chunk, but the shared Runnable is replaced each
				// time, so the listener may see fewer updates than there are chunks.
				while ((onceReadLength = in.read(buf)) != -1) {
					if (dInfo.getState() != 1) {
						break;
					}
					out.write(buf, 0, onceReadLength);
					allReadLength += onceReadLength;
					dInfo.setCurrentLength(allReadLength);
					dInfo.setState(1);
					updateOnMainThread(dInfo, listener);
				}
				if (dInfo.getState() != 1) {
					throw new ETException("下载终止1");
				}
				dInfo.setState(3);
				updateOnMainThread(dInfo, listener);
				} catch (Throwable e) {
					e.printStackTrace();
					dInfo.setState(4);
					updateOnMainThread(dInfo, listener);
				}
			}
		}.start();
	}

	/**
	 * Removing the pending post before posting again keeps at most one callback queued, and it
	 * carries the latest dInfo and listener.
	 */
	private static void updateOnMainThread(DownloadInfo dInfo,
			DownloadListener listener) {
		listenerUpdate.dInfo = dInfo;
		listenerUpdate.listener = listener;
		handler.removeCallbacks(listenerUpdate);
		handler.post(listenerUpdate);
	}
}
