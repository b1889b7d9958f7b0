package cn.com.bravono.taxi.common;

/**
 * The outcome of a request: error 0 means ok, with its data; otherwise the message and cause.
 */
public class Result<T> {

	private int error = -1;
	private String errorMsg;
	private Throwable throwable;
	private T data;

	public boolean ok() {
		return error == 0;
	}

	public void setError(int error) {
		this.error = error;
	}

	public String getErrorMsg() {
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
