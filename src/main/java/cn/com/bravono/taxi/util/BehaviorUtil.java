package cn.com.bravono.taxi.util;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.util.Log;

/**
 * Records the driver's actions (an action code and an optional detail) in the log, with their
 * time.
 */
public class BehaviorUtil {

	private static final String TAG = "BehaviorUtil";

	public static void putAction(Object action) {
		putAction(action, null);
	}

	public static void putAction(Object action, Object detail) {
		Log.i(TAG, new SimpleDateFormat(TimeTool.f_accurate_second).format(new Date()) + " " + action
				+ (detail == null ? "" : " " + detail));
	}
}
