// Stand-in for the velvalia speech SDK recorder interface (com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface).
package com.velvalia.hcicloudsdk.recorder;

/**
 * A source of recorded audio for the SDK.
 */
public interface AudioRecorderInterface {
	/** Prepares recording in the given format (such as "pcm16k16bit"); returns the buffer size, or -1. */
	int initRecorder(String audioFormat);

	int read(byte[] audioData, int offsetInBytes, int sizeInBytes);

	void releaseRecorder();

	void startRecorder();

	void stopRecorder();
}
