// Stand-in for iFlytek's speech SDK error (com.iflytek.cloud.SpeechError).
package com.iflytek.cloud;

/**
 * A failure of the speech SDK.
 */
public class SpeechError extends Exception {
	public SpeechError(String description) {
		super(description);
	}
}
