/*
 * Shows a per-second reply countdown on a button. The constructor turns the book's reply timeout
 * into whole seconds, and each run shows the count and reposts itself one second later. At zero it
 * resets the button and marks the book.
 */
package cn.com.bravono.taxi.order.Adapter;

import android.os.Handler;
import android.widget.Button;

import cn.com.bravono.taxi.bean.BookBean;
import cn.garviria.driver.R;

public class CountdownOrders implements Runnable {
	private Handler handler;
	private Button button;
	private BookBean book;
	private int count;
	public CountdownOrders(Button button, BookBean book, Handler handler) {
		super();
		this.button = button;
		this.book = book;
		this.handler = handler;
		// Integer division truncates: 5500 ms gives 5, while anything under 1000 gives 0, so the
		// first run goes straight to the expired branch.
		count=(int) (this.book.getReplyTimeout()/1000);
	}

	@Override
	public void run() {
		if(count>0){
			button.setBackgroundResource(R.drawable.list_item_number_icon_sel);
			button.setText(count+"");
			count--;
			handler.postDelayed(this, 1000);
		}else{
			handler.removeCallbacks(this);
			// Expiry sets the book's count to 2 and its replyTimeout to 0, so a new countdown
			// built from this book starts at 0.
			book.setCount(2);
			button.setText("");
			book.setReplyTimeout(0);
			button.setBackgroundResource(R.drawable.list_item_btn_meet);
		}
	}

}
