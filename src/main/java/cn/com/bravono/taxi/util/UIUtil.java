package cn.com.bravono.taxi.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AbsListView;

/**
 * View and navigation helpers.
 */
public class UIUtil {

	/**
	 * Starts the intent's activity; a context that is not an Activity gets NEW_TASK. A missing
	 * activity is logged, not thrown.
	 */
	public static void safeOpenLink(Context context, Intent intent) {
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * @return the row view of that adapter position, or null when it is not on screen
	 */
	public static View getIndexView(AbsListView listView, int position) {
		if (listView == null || position < 0) {
			return null;
		}
		int index = position - listView.getFirstVisiblePosition();
		if (index < 0 || index >= listView.getChildCount()) {
			return null;
		}
		return listView.getChildAt(index);
	}
}
