// Stand-in for iFlytek's speech SDK error (com.iflytek.cloud.SpeechError).
package com.iflytek.cloud;

/**
 * A failure of the speech SDK, with its {@link ErrorCode}.
 */
public class SpeechError extends Exception {
	private final int errorCode;

	public SpeechError(int errorCode, String description) {
		super(description);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
