/*
 * Counts a booking's reply timeout down once per second on a button and writes the remaining
 * milliseconds back to the book; at zero it switches the button to its meet look.
 */
package cn.com.bravono.taxi.dialog.Adapter;

import android.os.Handler;
import android.widget.Button;

import cn.com.bravono.taxi.bean.BookBean;
import cn.garviria.driver.R;

public class CountdownOrders implements Runnable {
	private Button button;
	private int count;
	private BookBean book;
	private Handler handler;
	
	public CountdownOrders(Button button, BookBean book, Handler handler) {
		this.button = button;
		this.book = book;
		this.handler = handler;
		// Whole seconds, truncated: 2500 ms gives 2.
		this.count = (int) (book.getReplyTimeout() / 1000);
	}
	
	@Override
	public void run() {
		if (count > 0) {
			button.setBackgroundResource(R.drawable.list_item_number_icon_sel);
			button.setText(String.valueOf(count));
			count--;
			// The remaining time is saved back on the book; 3000 ms shows 3, 2 and 1, then the
			// next run takes the else branch.
			book.setReplyTimeout(count * 1000);
			handler.postDelayed(this, 1000);
		} else {
			handler.removeCallbacks(this);
			book.setCount(2);
			button.setText(""); 
			book.setReplyTimeout(0);
			button.setBackgroundResource(R.drawable.list_item_btn_meet);
		}
	}
}
