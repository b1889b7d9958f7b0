package cn.com.bravono.taxi.common;

/**
 * A one-shot callback: handle gets the result; error and complete are optional.
 */
public abstract class Callback<T> {

	public abstract void handle(T param);

	public void error(Throwable e) {
	}

	public void complete() {
	}
}
