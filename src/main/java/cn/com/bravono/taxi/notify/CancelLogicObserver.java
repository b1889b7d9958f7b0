package cn.com.bravono.taxi.notify;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.com.bravono.taxi.util.ETLog;
import cn.garviria.driver.Manifest;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Handles a booking cancelled by its passenger (JSON with bookId, bookState 4): the booking
 * leaves the pending and accepted caches and lists, its reminders are dropped, and
 * "cn.com.bravono.taxi.book.cancel" tells the screens.
 */
public class CancelLogicObserver implements EventObserver {

	final String TAG = "CancelLogicObserver";
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void update(Object data) {
		try {
			JSONObject jobj = (JSONObject) data;
			ETLog.d(TAG, "handle:" + jobj);
			final long bookId = jobj.getLong("bookId");
			TaxiApp.bds.removePendingBookById(bookId);
			TaxiApp.bds.removeHandledBookById(bookId);
			BookAlarmUtil.cancel(TaxiApp.getInstance(), bookId);
			// The lists back the tab adapters, so they change on the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeById(TaxiApp.pendingList, bookId);
					removeById(TaxiApp.handledList, bookId);
					TaxiApp.getInstance().sendBroadcast(
							new Intent("cn.com.bravono.taxi.book.cancel"),
							Manifest.permission.book);
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private static void removeById(List<BookBean> list, long bookId) {
		for (Iterator<BookBean> it = list.iterator(); it.hasNext();) {
			Long id = it.next().getId();
			if (id != null && id.longValue() == bookId) {
				it.remove();
			}
		}
	}
}
