/*
 * Sends form POSTs over HttpURLConnection on a shared thread pool. For each request post() reports
 * start, then success with the body of a 2xx reply or failure, then finish.
 */
package cn.com.bravono.taxi.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Posts forms over HttpURLConnection on a background thread and reports to an
 * AsyncHttpResponseHandler on the main thread.
 */
public class AsyncHttpClient {

	/**
	 * One cached pool serves all clients; it makes threads as needed and reuses idle ones.
	 */
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	/**
	 * In milliseconds, used for both connecting and reading; execute reads it when it runs, so a
	 * change affects requests that have not started yet.
	 */
	private int timeout = 30000;

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void post(final String url, final RequestParams params, final AsyncHttpResponseHandler handler) {
		pool.execute(new Runnable() {
			@Override
			public void run() {
				handler.sendStartMessage();
				try {
					handler.sendSuccessMessage(execute(url, params));
				} catch (HttpStatusException e) {
					handler.sendFailureMessage(e, e.body);
				} catch (Throwable e) {
					handler.sendFailureMessage(e, null);
				} finally {
					// Finish is always posted last, after success or failure.
					handler.sendFinishMessage();
				}
			}
		});
	}

	/**
	 * Blocking form POST; returns the body of a 2xx reply, else throws (HttpStatusException for
	 * any other status).
	 */
	protected String execute(String url, RequestParams params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(timeout);
			conn.setReadTimeout(timeout);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			// Null params send an empty body with Content-Length 0.
			byte[] body = (params == null ? "" : params.toFormBody()).getBytes("UTF-8");
			conn.setFixedLengthStreamingMode(body.length);
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			int status = conn.getResponseCode();
			// For example, 204 returns the body, possibly empty, while 404 throws
			// HttpStatusException with the error body.
			if (status >= 200 && status < 300) {
				return read(conn.getInputStream());
			}
			// getErrorStream may be null when the reply has no body, and the exception then
			// carries null.
			InputStream err = conn.getErrorStream();
			throw new HttpStatusException(status, err == null ? null : read(err));
		} finally {
			conn.disconnect();
		}
	}

	private static String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bout.write(buf, 0, n);
			}
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return bout.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	/**
	 * A reply whose status is not 2xx, with its body.
	 */
	static class HttpStatusException extends IOException {

		private static final long serialVersionUID = 1L;

		final String body;

		HttpStatusException(int status, String body) {
			super("HTTP status " + status);
			this.body = body;
		}
	}
}
