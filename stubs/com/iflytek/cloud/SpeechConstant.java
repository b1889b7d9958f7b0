// Stand-in for iFlytek's speech SDK parameter keys (com.iflytek.cloud.SpeechConstant).
package com.iflytek.cloud;

/**
 * Parameter keys of {@link SpeechSynthesizer#setParameter}. SPEED, PITCH and VOLUME take "0" to
 * "100" (50 is normal speed and pitch, 100 full volume); STREAM_TYPE an AudioManager stream.
 */
public class SpeechConstant {
	public static final String SPEED = "speed";
	public static final String PITCH = "pitch";
	public static final String VOLUME = "volume";
	public static final String STREAM_TYPE = "stream_type";
}
