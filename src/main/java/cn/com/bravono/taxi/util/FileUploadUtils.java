package cn.com.bravono.taxi.util;

import android.os.Handler;
import android.os.Looper;

import com.xc.lib.xutils.exception.HttpException;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.datas.UtilData;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import java.io.File;

/**
 * Uploads a picture to the server's picture address (asked of the server for the driver's city)
 * as the multipart field "file"; the reply names the stored picture's URL.
 */
public class FileUploadUtils {

	/** Told, on the main thread, the uploaded file's URL or why the upload failed. */
	public static abstract class Callback<T> {
		public abstract void onSucess(T result);

		public abstract void onFailure(HttpException e);
	}

	private static final Handler handler = new Handler(Looper.getMainLooper());

	/** Uploads file off the calling thread and reports to callback on the main thread. */
	public static void uploadFile(final File file, final Callback<String> callback) {
		new Thread() {
			@Override
			public void run() {
				String url = null;
				HttpException failure = null;
				try {
					url = upload(file);
				} catch (HttpException e) {
					failure = e;
				} catch (Exception e) {
					failure = new HttpException(e);
				}
				final String result = url;
				final HttpException error = failure;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (error == null) {
							callback.onSucess(result);
						} else {
							callback.onFailure(error);
						}
					}
				});
			}
		}.start();
	}

	private static String upload(File file) throws Exception {
		if (file == null || !file.isFile()) {
			throw new HttpException("no such file: " + file);
		}
		Integer cityId = TaxiState.Driver.cityId;
		String address = UtilData.getPictureUploadUrl(cityId == null ? null : String.valueOf(cityId));
		if (address == null) {
			throw new HttpException("no picture upload address");
		}
		HttpPost post = new HttpPost(address);
		post.setEntity(MultipartEntityBuilder.create()
				.addBinaryBody("file", file, ContentType.DEFAULT_BINARY, file.getName()).build());
		HttpResponse response = HttpConnection.getHttpClient().execute(post);
		int status = response.getStatusLine().getStatusCode();
		String body = EntityUtils.toString(response.getEntity(), "UTF-8");
		if (status != HttpStatus.SC_OK) {
			throw new HttpException("HTTP " + status);
		}
		JSONObject reply = new JSONObject(body);
		if (reply.optInt("error", -1) != 0 || reply.optString("url", "").length() == 0) {
			throw new HttpException(reply.optString("errormsg", "upload refused"));
		}
		return reply.getString("url");
	}
}
