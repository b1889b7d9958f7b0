// Stand-in for Baidu's route search (com.baidu.mapapi.search.route.RoutePlanSearch); Baidu's servers can't be had.
package com.baidu.mapapi.search.route;

import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.search.core.SearchResult;

/**
 * Route planning needs Baidu's servers, which can't be reached here: every search answers, on the
 * main thread, that no route was found.
 */
public class RoutePlanSearch {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnGetRoutePlanResultListener listener;

	public static RoutePlanSearch newInstance() {
		return new RoutePlanSearch();
	}

	public void setOnGetRoutePlanResultListener(OnGetRoutePlanResultListener listener) {
		this.listener = listener;
	}

	public boolean drivingSearch(DrivingRoutePlanOption option) {
		final OnGetRoutePlanResultListener l = listener;
		if (l == null) {
			return false;
		}
		handler.post(new Runnable() {
			@Override
			public void run() {
				l.onGetDrivingRouteResult(new DrivingRouteResult(SearchResult.ERRORNO.RESULT_NOT_FOUND, null));
			}
		});
		return true;
	}

	/** Forgets the listener and drops answers not yet delivered. */
	public void destroy() {
		listener = null;
		handler.removeCallbacksAndMessages(null);
	}
}
