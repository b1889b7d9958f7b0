package cn.com.bravono.taxi.common;

/**
 * An error answered by the server (errorCode and errorMsg from its reply) or found by the client.
 */
public class ETException extends Exception {

	private static final long serialVersionUID = 1L;

	public int errorCode = -1;
	public String errorMsg;

	public ETException(String msg) {
		super(msg);
		this.errorMsg = msg;
	}
}
