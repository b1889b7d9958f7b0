// Stand-in for iFlytek's speech SDK set-up (com.iflytek.cloud.SpeechUtility); speech goes to Android's TextToSpeech.
package com.iflytek.cloud;

import android.content.Context;

/**
 * Set-up of the speech SDK with the app's parameters ("appid=..."). Nothing needs registering
 * here, since {@link SpeechSynthesizer} speaks through the platform.
 */
public class SpeechUtility {
	public static SpeechUtility createUtility(Context context, String params) {
		return new SpeechUtility();
	}
}
