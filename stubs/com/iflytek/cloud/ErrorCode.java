// Stand-in for iFlytek's speech SDK error codes (com.iflytek.cloud.ErrorCode).
package com.iflytek.cloud;

/**
 * Result codes of the speech SDK.
 */
public class ErrorCode {
	public static final int SUCCESS = 0;
	/** The speech engine could not start. */
	public static final int ERROR_ENGINE_INIT_FAIL = 21003;
	/** Speaking failed. */
	public static final int ERROR_ENGINE_CALL_FAIL = 21004;
}
