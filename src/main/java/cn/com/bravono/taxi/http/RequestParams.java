/*
 * Keeps POST form fields that AsyncHttpClient encodes into the request body.
 */
package cn.com.bravono.taxi.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The form fields of a POST, sent url-encoded in UTF-8.
 */
public class RequestParams {

	/**
	 * Insertion order sets the field order in the body; putting a key again replaces its value but
	 * keeps its first position.
	 */
	private final Map<String, String> params = new LinkedHashMap<String, String>();

	public RequestParams() {
	}

	public RequestParams(String key, String value) {
		put(key, value);
	}

	public void put(String key, String value) {
		// A null key or value is dropped without notice.
		if (key != null && value != null) {
			params.put(key, value);
		}
	}

	/**
	 * The fields as an application/x-www-form-urlencoded body.
	 */
	String toFormBody() throws UnsupportedEncodingException {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			// For example, key "a b" with value "x&y" becomes "a+b=x%26y", and with no fields the
			// body is "".
			sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		}
		return sb.toString();
	}

	@Override
	public String toString() {
		return params.toString();
	}
}
