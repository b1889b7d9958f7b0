package cn.com.bravono.taxi.http;

/**
 * Posts a form on the calling thread; a failure returns whatever onRequestFailed returns.
 */
public abstract class SyncHttpClient extends AsyncHttpClient {

	/**
	 * Called on a network error or a non-2xx reply (content is that reply's body, or null).
	 */
	public abstract String onRequestFailed(Throwable error, String content);

	public String post(String url, RequestParams params) {
		try {
			return execute(url, params);
		} catch (HttpStatusException e) {
			return onRequestFailed(e, e.body);
		} catch (Throwable e) {
			return onRequestFailed(e, null);
		}
	}
}
