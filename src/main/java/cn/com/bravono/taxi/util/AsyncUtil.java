package cn.com.bravono.taxi.util;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.os.Handler;
import android.os.Looper;
import cn.com.bravono.taxi.common.LoadCallback;

/**
 * Runs a task off the main thread and reports to its LoadCallback: onStart on the caller's
 * thread, then handle(result) or error(e), then complete(), on the main thread.
 */
public class AsyncUtil {

	private static final Handler handler = new Handler(Looper.getMainLooper());
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	public static <T> void goAsync(Callable<T> task, LoadCallback<T> callback) {
		if (callback != null) {
			callback.onStart();
		}
		new Thread(job(task, callback)).start();
	}

	public static <T> void goAsyncInPool(Callable<T> task, LoadCallback<T> callback) {
		if (callback != null) {
			callback.onStart();
		}
		pool.execute(job(task, callback));
	}

	private static <T> Runnable job(final Callable<T> task, final LoadCallback<T> callback) {
		return new Runnable() {
			@Override
			public void run() {
				try {
					T result = task.call();
					handle(callback, result);
				} catch (Throwable e) {
					e.printStackTrace();
					error(callback, e);
				}
				complete(callback);
			}
		};
	}

	/** Posts callback.handle(data) to the main thread. */
	public static <T> void handle(final LoadCallback<T> callback, final T data) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.handle(data);
			}
		});
	}

	/** Posts callback.error(e) to the main thread. */
	public static void error(final LoadCallback<?> callback, final Throwable e) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.error(e);
			}
		});
	}

	/** Posts callback.complete() to the main thread. */
	public static void complete(final LoadCallback<?> callback) {
		if (callback == null) {
			return;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.complete();
			}
		});
	}
}
