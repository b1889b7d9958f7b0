// Stand-in for iFlytek's speech SDK synthesis callback (com.iflytek.cloud.SynthesizerListener).
package com.iflytek.cloud;

/**
 * Told, on the main thread, when speaking of a text begins and when it ends (error null when
 * the whole text was spoken). A stopped text gets neither call afterwards.
 */
public interface SynthesizerListener {
	void onSpeakBegin();

	void onCompleted(SpeechError error);
}
