/*
 * Handles a booking JSON event by dropping the book from BookData's pending list when another
 * client handled it. The removed bean is published on "book_state_change_HANDLE_UI" so the UI can
 * update. A missing bookId or clientId throws, and the exception is printed.
 */
package cn.com.bravono.taxi.notify;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.ETLog;

import org.json.JSONObject;

public class HandleLogicObserver implements EventObserver {

	final String TAG = "HandleLogicObserver";

	@Override
	public void update(Object data) {
		try {
			BookData bds = TaxiApp.bds;
			JSONObject jobj = (JSONObject) data;
			ETLog.d(TAG, "handle:" + jobj);
			// 本地删除已被其他司机处理的待处理订单
			long bookId = jobj.getLong("bookId");
			long clientId = jobj.getLong("clientId");
			// A matching clientId means this driver handled the book, so it stays pending locally.
			if (bds.containPending(bookId) && clientId != TaxiState.Driver.id) {
				ETLog.d(TAG, "is pending book");
				BookBean removed = bds.removePendingBookById(bookId);
				EventBus.getInstance().notifyObservers("book_state_change_HANDLE_UI", removed);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
}
