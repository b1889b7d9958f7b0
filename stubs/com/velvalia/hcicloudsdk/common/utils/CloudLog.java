// Stand-in for the velvalia speech SDK logger (com.velvalia.hcicloudsdk.common.utils.CloudLog).
package com.velvalia.hcicloudsdk.common.utils;

import android.util.Log;

/**
 * The SDK's log, written to Android's log.
 */
public class CloudLog {
	public static void i(String tag, String message) {
		Log.i(tag, message);
	}

	public static void d(String tag, String message) {
		Log.d(tag, message);
	}
}
