package cn.com.bravono.taxi.receiver;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.dialog.activity.Dialog;
import cn.com.bravono.taxi.util.BookVoiceEngin;

/**
 * Runs when a new order's answer time is up: the order leaves the new-order window and its
 * read-out queue, and the window closes once it has no orders left.
 */
public class RemoveView implements Runnable {

	private final BookBean book;

	public RemoveView(BookBean book) {
		this.book = book;
	}

	@Override
	public void run() {
		// Already gone when it was answered or the window was closed.
		if (!TaxiApp.newOrderList.remove(book)) {
			return;
		}
		BookVoiceEngin.getInstance().removeVoice(book);
		if (Dialog.adapter != null) {
			Dialog.adapter.notifyDataSetChanged();
		}
		if (TaxiApp.newOrderList.isEmpty() && Dialog.context != null) {
			Dialog.context.finish();
		}
	}
}
