/*
 * Tests the order detail screen for a driver on duty, as set up by BookingTestBase, against a
 * server where bookings are created and changed through admin. Each test opens OrderDetail for a
 * booking fetched as pending or accepted, clicks its buttons, confirms, then checks both the
 * screen and the booking's state and flags on the server. Changes made on the server, such as a
 * cancel or an end, reach the app as pushes, so the tests wait for the screen to redraw. The last
 * test sends such a push frame itself over UDP.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.google.gson.JsonObject;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.SocketUtil;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.garviria.driver.R;

/** The order detail screen: its actions change the booking on the server, and pushed changes redraw it. */
@RunWith(RobolectricTestRunner.class)
public class OrderDetailTest extends BookingTestBase {

	private OrderDetail detail(BookBean b) {
		// The booking goes in the "order" extra and crosses a parcel inside open.
		return open(OrderDetail.class, new Intent(app, OrderDetail.class).putExtra("order", b));
	}

	/** Clicks OK on the confirmation the last click raised. */
	private static void confirm() {
		// Idles first so that the dialog raised by the click is showing before the latest one is
		// taken.
		shadowOf(Looper.getMainLooper()).idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static boolean flag(JsonObject b, int bit) {
		// Tests one bit of bookFlags; for example, flags 7 have bits 0, 1 and 2 set.
		return (b.get("bookFlags").getAsLong() & (1L << bit)) != 0;
	}

	@Test
	public void paymentRequestAndAgreeingToEndFollowPushedChanges() throws Exception {
		long id = book(",\"endAddress\":\"火车站\"");
		OrderDetail d = detail(fetch(id, true));
		assertEquals(d.getString(R.string.book_state_HANDLE), text(d, R.id.list_item_state));
		assertTrue(shown(d, R.id.order_detail_getmoney));

		d.findViewById(R.id.order_detail_getmoney).performClick();
		waitFor(() -> "确认成功".equals(ShadowToast.getTextOfLatestToast()));
		// The payment request sets bit 29 on the server.
		assertTrue(flag(booking(id), 29));

		// the passenger ends it because the taxi didn't come: the push redraws the screen in state 6
		admin("cancelBooking", "{\"bookId\":" + id + ",\"reason\":\"notcome\"}");
		waitFor(() -> shown(d, R.id.order_detail_confirm_sure));
		assertEquals(d.getString(R.string.book_state_ENDING), text(d, R.id.list_item_state));
		assertEquals("同意终止订单", text(d, R.id.order_detail_confirm_sure));
		d.findViewById(R.id.order_detail_confirm_sure).performClick();
		confirm();
		// The screen shows the cancelled state once the server has taken the agreement.
		waitFor(() -> d.getString(R.string.book_state_CANCEl).equals(text(d, R.id.list_item_state)));
		// After agreeing, the booking is in state 4 with bit 5 set.
		assertEquals(4, booking(id).get("bookState").getAsInt());
		assertTrue(flag(booking(id), 5));
	}

	@Test
	public void complainingAboutThePassengerEndsTheBooking() throws Exception {
		long id = book(",\"endAddress\":\"火车站\"");
		OrderDetail d = detail(fetch(id, true));
		d.findViewById(R.id.image_toushu).performClick();
		confirm();
		waitFor(() -> "投诉成功".equals(ShadowToast.getTextOfLatestToast()));
		// A complaint moves the booking to state 6 with bit 17 set, and the screen hides its
		// options.
		assertEquals(6, booking(id).get("bookState").getAsInt());
		assertTrue(flag(booking(id), 17));
		assertEquals(d.getString(R.string.book_state_ENDING), text(d, R.id.list_item_state));
		assertFalse(shown(d, R.id.order_detail_opt));
	}

	@Test
	public void completedBookingIsEvaluatedOnce() throws Exception {
		long id = book(",\"endAddress\":\"火车站\"");
		OrderDetail d = detail(fetch(id, true));
		admin("endBooking", "{\"bookId\":" + id + "}");
		waitFor(() -> shown(d, R.id.order_detail_evaluateBtn));
		assertEquals(d.getString(R.string.book_state_COMPLETE), text(d, R.id.list_item_state));
		// The price of 2000 fen shows as 20 yuan.
		waitFor(() -> "收款:20".equals(text(d, R.id.list_item_price)));

		d.findViewById(R.id.order_detail_evaluateBtn).performClick();
		Dialog eva = ShadowDialog.getLatestDialog();
		eva.findViewById(R.id.dialog_satisfaction2).performClick();
		confirm();
		waitFor(() -> "评价成功".equals(ShadowToast.getTextOfLatestToast()));
		// The second satisfaction choice is recorded as 100 with the text "满意".
		assertEquals(100, booking(id).get("taxiEvaluate").getAsInt());
		assertEquals("满意", booking(id).get("taxiEvaluateContent").getAsString());
		// The evaluation appears in the list and its button hides, so a booking can't be evaluated
		// twice.
		waitFor(() -> ((ViewGroup) d.findViewById(R.id.evaluate_list)).getChildCount() == 1);
		assertFalse(shown(d, R.id.order_detail_evaluateBtn));
		assertFalse(eva.isShowing());
	}

	@Test
	public void acceptingFromTheDetailTakesTheBookingWithReminders() throws Exception {
		long id = book(",\"endAddress\":\"火车站\"");
		Robolectric.buildActivity(TabGroup.class).setup();
		OrderDetail d = detail(fetch(id, false));
		assertTrue(shown(d, R.id.list_item_btn_view));
		d.findViewById(R.id.list_item_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(confirm.isShowing());
		confirm.findViewById(R.id.dialog_confirm).performClick();
		waitFor(d::isFinishing);
		assertFalse(confirm.isShowing());
		// Accepting puts the booking in state 5 with this driver as the replyer.
		assertEquals(5, booking(id).get("bookState").getAsInt());
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		assertEquals(Activity.RESULT_OK, shadowOf(d).getResultCode());
		// The result asks the caller to show tab 1.
		assertEquals(1, shadowOf(d).getResultIntent().getIntExtra("setCurrentItem", -1));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Accepting schedules two alarms as reminders.
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		assertNotNull(TaxiApp.bds.getHandledBookById(id));
	}

	@Test
	public void pushedStateChangeWithoutAPriceKeepsTheKnownPrice() throws Exception {
		long id = book("");
		fetch(id, true);
		// the frame as the server pushes it to the app's UDP channel, here without a price
		String address = admin("driver", "{\"driverId\":" + driver + "}").get("address").getAsString();
		// toFrame packs the message type, the driver id and the JSON body.
		byte[] frame = SocketUtil.toFrame(Const.UDP_BOOK_STATE_CHANGED, driver,
				("{\"id\":99,\"bookId\":" + id + ",\"bookState\":5,\"bookFlags\":7}").getBytes("UTF-8"));
		DatagramSocket s = new DatagramSocket();
		s.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(),
				Integer.parseInt(address.substring(address.lastIndexOf(':') + 1))));
		s.close();
		// Flags of 7 show that the push was applied; the price set when the booking was created
		// stays at 2000.
		waitFor(() -> TaxiApp.bds.getHandledBookById(id).getBookFlags() == 7);
		assertEquals(2000, TaxiApp.bds.getHandledBookById(id).getPrice().intValue());
	}
}
