package cn.com.bravono.taxi.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import android.util.Log;

/**
 * Records the driver's actions (an action code and an optional detail): the last ones are kept
 * in memory with their time, and each goes to the log.
 */
public class BehaviorUtil {

	private static final String TAG = "BehaviorUtil";
	private static final int MAX = 200;
	private static final LinkedList<String> actions = new LinkedList<String>();

	public static void putAction(Object action) {
		putAction(action, null);
	}

	public static void putAction(Object action, Object detail) {
		String line = new SimpleDateFormat(TimeTool.f).format(new Date()) + " " + action
				+ (detail == null ? "" : " " + detail);
		Log.i(TAG, line);
		synchronized (actions) {
			actions.add(line);
			if (actions.size() > MAX) {
				actions.removeFirst();
			}
		}
	}

	/** @return the recorded actions, oldest first */
	public static List<String> getActions() {
		synchronized (actions) {
			return new ArrayList<String>(actions);
		}
	}
}
