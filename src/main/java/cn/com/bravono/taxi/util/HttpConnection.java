/*
 * Builds a new DefaultHttpClient on each call, so connecting and each socket read give up after
 * the same timeout.
 */
package cn.com.bravono.taxi.util;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Makes the HTTP client for plain downloads, with connect and read timeouts.
 */
public class HttpConnection {

	/**
	 * In milliseconds: 30000 is 30 seconds, for both the connect and the read timeout.
	 */
	private static final int TIMEOUT = 30000;

	@SuppressWarnings("deprecation")
	public static HttpClient getHttpClient() {
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		return new DefaultHttpClient(params);
	}
}
