/*
 * Its methods are hooks that do nothing and are meant to be overridden.
 */
package cn.com.bravono.taxi.http;

import android.os.Handler;
import android.os.Looper;

/**
 * Receives an AsyncHttpClient request's events on the main thread: onStart, then onSuccess or
 * onFailure, then onFinish.
 */
public class AsyncHttpResponseHandler {

	/**
	 * Tied to the main looper, so the handler may be created on any thread; the posts run on the
	 * main thread in the order they were sent.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	public void onStart() {
	}

	public void onFinish() {
	}

	public void onSuccess(String content) {
	}

	public void onFailure(Throwable error, String content) {
	}

	/**
	 * The send methods are package-private, so only AsyncHttpClient drives them.
	 */
	void sendStartMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onStart();
			}
		});
	}

	void sendFinishMessage() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFinish();
			}
		});
	}

	void sendSuccessMessage(final String content) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onSuccess(content);
			}
		});
	}

	void sendFailureMessage(final Throwable error, final String content) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				onFailure(error, content);
			}
		});
	}
}
