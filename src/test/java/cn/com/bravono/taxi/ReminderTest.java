/*
 * Schedules two reminder alarms for an accepted booking through BookAlarmUtil and fires the
 * earlier one by sending its PendingIntent and idling the main looper. It then checks that
 * BookAlarmActivity shows the half-hour warning dialog, that the dialog's positive button opens
 * OrderDetail for the same booking, and that the alarm screen finishes. Last, it removes the
 * booking from the handled ones in TaxiApp.bds, fires the remaining alarm and expects no activity
 * to start.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.util.BookAlarmUtil;
import cn.garviria.driver.R;

/** An accepted booking's reminder opens BookAlarmActivity, whose "去看看" opens the booking's detail. */
@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends BookingTestBase {

	/**
	 * Idling the main looper after the send runs whatever the alarm's PendingIntent queued there,
	 * so the caller can check started activities right away.
	 */
	private void fire(ScheduledAlarm alarm) throws Exception {
		alarm.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reminderOpensTheDetail() throws Exception {
		long id = book(",\"endAddress\":\"火车站\"");
		BookBean b = fetch(id, true);
		// as the accept paths set them: 30 minutes before and 25 minutes after the use time
		BookAlarmUtil.set(app, true, b.getUseTime().getTime() - 1800000, id);
		// The later reminder, at use time plus 1,500,000 ms; it stays scheduled after the earlier
		// one fires and is used in the last step.
		BookAlarmUtil.set(app, true, b.getUseTime().getTime() + 1500000, id);
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		// Robolectric's getNextScheduledAlarm removes and returns the earliest alarm, which must
		// be the one at use time minus 1,800,000 ms.
		ScheduledAlarm before = shadowOf(am).getNextScheduledAlarm();
		assertEquals(b.getUseTime().getTime() - 1800000, before.getTriggerAtMs());

		fire(before);
		BookAlarmActivity alarm = open(BookAlarmActivity.class, nextStarted());
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("请注意，您有一个订单半小时后超时！",
				((TextView) d.findViewById(R.id.custom_alert_message)).getText().toString());
		assertEquals("去看看", ((TextView) d.getButton(DialogInterface.BUTTON_POSITIVE)
				.findViewById(R.id.button_layout_text)).getText().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		OrderDetail detail = open(OrderDetail.class, nextStarted());
		assertEquals("中央大街", text(detail, R.id.list_item_start_address));
		assertEquals(detail.getString(R.string.book_state_HANDLE), text(detail, R.id.list_item_state));
		// Any main-thread work queued by the click runs before the alarm screen is checked for
		// finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(true, alarm.isFinishing());

		// a booking no longer among the accepted ones is not reminded of
		TaxiApp.bds.removeHandledBookById(id);
		// This is the remaining alarm, 25 minutes after the use time; with the booking gone from
		// the handled list, nothing may start.
		fire(shadowOf(am).getNextScheduledAlarm());
		assertNull(nextStarted());
	}
}
