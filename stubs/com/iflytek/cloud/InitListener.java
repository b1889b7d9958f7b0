// Stand-in for iFlytek's speech SDK init callback (com.iflytek.cloud.InitListener).
package com.iflytek.cloud;

/**
 * Told when a {@link SpeechSynthesizer} is ready: {@link ErrorCode#SUCCESS} or an error code.
 */
public interface InitListener {
	void onInit(int code);
}
