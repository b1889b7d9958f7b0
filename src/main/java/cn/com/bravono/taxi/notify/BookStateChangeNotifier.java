/*
 * Handles a UDP push reporting that a booking's state changed. The UTF-8 JSON body is decoded and
 * the notice id is echoed to the server. The new state, flags and price are then written to the
 * book in BookData, both the looked-up copy and the loaded, persisted copy. Finally the raw JSON
 * is published on a topic chosen by bookState, and the updated bean on "book_state_change_UI".
 * Because the local update comes before both publishes, observers that read BookData see the new
 * state. Any exception is printed and skips the remaining steps.
 */
package cn.com.bravono.taxi.notify;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.ReceiveMsgBean;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.UdpMessageHandleListener;
import cn.com.bravono.taxi.datas.BookData;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.util.ETLog;

import org.json.JSONObject;

public class BookStateChangeNotifier extends UdpMessageHandleListener {

	private final String TAG = "BookStateChangeNotifier";
	MainService ctx;

	public BookStateChangeNotifier(MainService service) {
		this.ctx = service;
	}

	@Override
	public void handle(ReceiveMsgBean msg) {
		try {
			String json = new String(msg.getBody(), "UTF-8");
			JSONObject jobj = new JSONObject(json);
			// 应答通知
			JSONObject replyData = new JSONObject();
			// The echo carries only the id, or -1 when it is absent. It goes out before the local
			// update, so a later failure does not stop it.
			replyData.put("id", jobj.optLong("id", -1));
			MainService.udpChannelService.sendMessage(new SendMsgBean(Const.UDP_NOTIFY_ECHO, replyData.toString().getBytes("utf-8")));
			ETLog.d(TAG, "handle:" + jobj);
			// 本地更新
			BookBean newStateBean = updateLocalState(jobj);
			// 按照不同的状态执行不同的逻辑
			dispatchNotify(jobj);
			// UI更新
			EventBus.getInstance().notifyObservers("book_state_change_UI", newStateBean);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	private void dispatchNotify(JSONObject jobj) throws Exception {
		// States 1 and 4 to 9 each have their own topic. Any other value, such as 2 or 3,
		// publishes nothing here.
		int state = jobj.getInt("bookState");
		switch (state) {
		case 1:
			EventBus.getInstance().notifyObservers("book_state_change_SCHEDULING_LOGIC", jobj);
			break;
		case 4:
			EventBus.getInstance().notifyObservers("book_state_change_CANCEL_LOGIC", jobj);
			break;
		case 5:
			EventBus.getInstance().notifyObservers("book_state_change_HANDLE_LOGIC", jobj);
			break;
		case 6:
			EventBus.getInstance().notifyObservers("book_state_change_ENDING_LOGIC", jobj);
			break;
		case 7:
			EventBus.getInstance().notifyObservers("book_state_change_COMPLETE_LOGIC", jobj);
			break;
		case 8:
			EventBus.getInstance().notifyObservers("book_state_change_HANDLE_FAIL_LOGIC", jobj);
			break;
		case 9:
			EventBus.getInstance().notifyObservers("book_state_change_DEBATE_LOGIC", jobj);
			break;
		}
	}

	private BookBean updateLocalState(JSONObject jobj) throws Exception {
		BookData bds = TaxiApp.bds;
		long bookId = jobj.getLong("bookId");
		int state = jobj.getInt("bookState");
		// optLong yields 0 when bookFlags is absent, so the stored flags become 0. A missing
		// bookId or bookState throws instead.
		long flag = jobj.optLong("bookFlags");
		int price = 0;
		if (jobj.has("price")) {
			price = jobj.getInt("price");
		}
		// The getById bean is changed in place and not saved, while the bean from load is written
		// back through update.
		BookBean cacheBean = bds.getById(bookId);
		if (cacheBean != null) {
			cacheBean.setBookState(state);
			cacheBean.setBookFlags(flag);
			if (jobj.has("price")) {
				cacheBean.setPrice(price);
			}
		}
		BookBean persistenceBean = bds.load(bookId);
		if (persistenceBean != null) {
			persistenceBean.setBookState(state);
			persistenceBean.setBookFlags(flag);
			if (jobj.has("price")) {
				persistenceBean.setPrice(price);
			}
			bds.update(persistenceBean);
		}
		// The getById bean is preferred. If neither lookup finds the book, null is published to
		// the UI topic.
		return cacheBean != null ? cacheBean : persistenceBean;
	}
}
