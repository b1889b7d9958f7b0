/*
 * Alarm screen for a booking passed in the "book" extra: it wakes and unlocks the device, shows a
 * confirm dialog and plays a notice sound. The dialog's positive button opens OrderDetail with the
 * same booking, and dismissing the dialog closes this screen. Any exception during setup is
 * printed and the screen finishes.
 */
package cn.com.bravono.taxi;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.util.BookUtil;
import cn.garviria.driver.R;

import java.util.Date;

public class BookAlarmActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			holdScreen();
			holdKeyguard();
			showNotify();
			TaxiApp.voice.mp3Player(R.raw.book_notice);
		} catch (Exception e) {
			e.printStackTrace();
			finish();
		}
	}

	private void showNotify() {
		final BookBean book = (BookBean) getIntent().getSerializableExtra("book");
		String msg = "";
		// Before the use time the timeout warning is shown; after it, the reminder appears only
		// when flags 17 and 18 are both unset, otherwise the dialog opens with no message.
		if (new Date().getTime() < book.getUseTime().getTime()) {
			msg = "请注意，您有一个订单半小时后超时！";
		} else if (!BookUtil.getActionFlag(book.getBookFlags(), 17)
				&& !BookUtil.getActionFlag(book.getBookFlags(), 18)) {
			msg = "请留意，您有订单需要处理！";
		}
		Dialog d = Window.confirm(self, msg, "去看看", "知道了", new Callback<Object>() {
			@Override
			public void handle(Object param) {
				Intent intent = new Intent(self, OrderDetail.class);
				intent.putExtra("order", book);
				startActivity(intent);
			}
		}, null);
		// Finishing on dismiss keeps the alarm screen from staying behind once the user has chosen
		// either button.
		d.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				finish();
			}
		});
		d.show();
	}
}
