package cn.com.bravono.taxi.common;

/**
 * The callback of an asynchronous load (see AsyncUtil): onStart on the caller's thread, then
 * handle or error, then complete, on the main thread. error(Throwable) hands on to
 * error(Throwable, int) with the server's error code (-1 when it is not an ETException).
 */
public abstract class LoadCallback<T> {

	public void onStart() {
	}

	public abstract void handle(T param);

	public void complete() {
	}

	public void error(Throwable e) {
		error(e, e instanceof ETException ? ((ETException) e).errorCode : -1);
	}

	public void error(Throwable e, int errorCode) {
	}
}
