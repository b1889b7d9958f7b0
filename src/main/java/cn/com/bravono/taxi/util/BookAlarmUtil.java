package cn.com.bravono.taxi.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;

/**
 * Reminders of accepted bookings. A booking has two: one before its use time and one after it.
 * When one goes off, {@link AlarmReceiver} looks the booking up among the accepted ones and, if
 * it is still there, opens BookAlarmActivity with it as extra "book".
 */
public class BookAlarmUtil {

	private static final String ACTION = "cn.com.bravono.taxi.book.alarm";
	private static final int BEFORE_USE = 0;
	private static final int AFTER_USE = 1;

	/**
	 * Sets the reminder of bookId at triggerAtMillis; wakeup makes it wake the device. Setting the
	 * same booking's reminder on the same side of its use time again replaces the earlier one.
	 */
	public static void set(Context context, boolean wakeup, long triggerAtMillis, Long bookId) {
		BookBean book = TaxiApp.bds.getById(bookId);
		int slot = book != null && book.getUseTime() != null
				&& triggerAtMillis > book.getUseTime().getTime() ? AFTER_USE : BEFORE_USE;
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(wakeup ? AlarmManager.RTC_WAKEUP : AlarmManager.RTC, triggerAtMillis,
				pendingIntent(context, bookId, slot));
	}

	/** Drops both reminders of bookId. */
	public static void cancel(Context context, Long bookId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		for (int slot = BEFORE_USE; slot <= AFTER_USE; slot++) {
			PendingIntent pi = pendingIntent(context, bookId, slot);
			am.cancel(pi);
			pi.cancel();
		}
	}

	private static PendingIntent pendingIntent(Context context, Long bookId, int slot) {
		Intent intent = new Intent(context, AlarmReceiver.class);
		intent.setAction(ACTION);
		// The booking's own data address keeps each booking's alarms apart.
		intent.setData(Uri.parse("book://" + bookId));
		intent.putExtra("bookId", bookId.longValue());
		return PendingIntent.getBroadcast(context, slot, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}

	/** Receives a reminder and opens BookAlarmActivity for the booking. */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			BookBean book = TaxiApp.bds.getHandledBookById(intent.getLongExtra("bookId", -1));
			if (book == null) {
				return;
			}
			Intent alarm = new Intent();
			alarm.setClassName(context, "cn.com.bravono.taxi.BookAlarmActivity");
			alarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			alarm.putExtra("book", book);
			context.startActivity(alarm);
		}
	}
}
