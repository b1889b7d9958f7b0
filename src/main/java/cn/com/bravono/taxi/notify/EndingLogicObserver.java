/*
 * Handles a booking JSON event by looking up the book in BookData. Unless its action flags 17, 18,
 * 10 or 9 are already set, it asks BookData to confirm the finish on the taxi side. On success it
 * shows a toast, copies the returned state and flags into the bean and publishes the bean on
 * "book_state_change_UI". Errors are printed and nothing further happens.
 */
package cn.com.bravono.taxi.notify;

import android.widget.Toast;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.eventbus.EventObserver;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.ETLog;

import org.json.JSONObject;

public class EndingLogicObserver implements EventObserver {

	final String TAG = "EndingLogicObserver";

	@Override
	public void update(Object data) {
		try {
			BookData bds = TaxiApp.bds;
			JSONObject jobj = (JSONObject) data;
			ETLog.d(TAG, "handle:" + jobj);

			long bookId = jobj.getLong("bookId");
			final BookBean book = bds.getById(bookId);
			if (book == null) {
				ETLog.d(TAG, "handle:book=null");
				return;
			}
			// Unboxed by the |= below, so a null flags value throws and is caught at the end.
			Long bookFlags = book.getBookFlags();
			if (passengerEndReasonTaxi(book)) {
				bookFlags |= 0x20L;
			} else {
				bookFlags |= 0x80L;
			}
			// Reaching the call requires none of these flags, so the flags sent are the stored
			// flags plus 0x80.
			if (taxiHasEnd(book) || passengerEndReasonPersenal(book) || passengerEndReasonTaxi(book)) {
				return;
			}
			bds.finishBookComfirmByTaxi(book.getId(), bookFlags, new LoadCallback<Result<Object[]>>() {

				@Override
				public void handle(Result<Object[]> param) {
					if (param.ok()) {
						Toast.makeText(TaxiApp.self, "确认成功", Toast.LENGTH_LONG).show();
						Object[] data = param.getData();
						// The result array must hold the state as an Integer at index 0 and the
						// flags as a Long at index 1, or these casts throw.
						book.setBookState((Integer) data[0]);
						book.setBookFlags((Long) data[1]);
						EventBus.getInstance().notifyObservers("book_state_change_UI", book);
					}
				}
			});
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/** 判断司机是否已经走到ending 状态 */
	private boolean taxiHasEnd(BookBean book) {
		return (BookUtil.getActionFlag(book.getBookFlags(), 17) || BookUtil.getActionFlag(book.getBookFlags(),
				18));
	}

	/** 判断乘客是否因为私事取消订单 */
	private boolean passengerEndReasonPersenal(BookBean book) {
		return BookUtil.getActionFlag(book.getBookFlags(), 10);
	}

	/** 判断乘客是否因为车未赶到而取消订单 */
	private boolean passengerEndReasonTaxi(BookBean book) {
		return BookUtil.getActionFlag(book.getBookFlags(), 9);
	}
}
