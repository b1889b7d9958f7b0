package cn.com.bravono.taxi.util;

import com.xc.lib.xutils.exception.HttpException;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.datas.UtilData;

import org.json.JSONObject;

import java.io.File;
import java.util.concurrent.Callable;

/**
 * Uploads a picture to the server's picture address (asked of the server for the driver's city)
 * with Util.post; the reply's "datas" names the stored picture's URL.
 */
public class FileUploadUtils {

	/** Told, on the main thread, the uploaded file's URL or why the upload failed. */
	public static abstract class Callback<T> {
		public abstract void onSucess(T result);

		public abstract void onFailure(HttpException e);
	}

	/** Uploads file off the calling thread and reports to callback on the main thread. */
	public static void uploadFile(final File file, final Callback<String> callback) {
		AsyncUtil.goAsync(new Callable<String>() {
			@Override
			public String call() throws Exception {
				return upload(file);
			}
		}, new LoadCallback<String>() {
			@Override
			public void handle(String url) {
				callback.onSucess(url);
			}

			@Override
			public void error(Throwable e) {
				callback.onFailure(e instanceof HttpException ? (HttpException) e : new HttpException(e));
			}
		});
	}

	private static String upload(File file) throws HttpException {
		Integer cityId = TaxiState.Driver.cityId;
		String address = UtilData.getPictureUploadUrl(cityId == null ? null : String.valueOf(cityId));
		if (address == null) {
			throw new HttpException("no picture upload address");
		}
		Result<JSONObject> reply = Util.post(address, file);
		String url = reply.ok() && reply.getData() != null ? reply.getData().optString("url", "") : "";
		if (url.length() == 0) {
			throw new HttpException(reply.getErrorMsg() != null ? reply.getErrorMsg() : "upload refused");
		}
		return url;
	}
}
