/*
 * Drives the driver's tab screen, where tab 1 holds pending bookings and tab 2 accepted ones,
 * against the test server, whose admin calls create drivers, move money and change bookings. Most
 * tests create bookings with trip(), open TabGroup and go on duty, then wait for an adapter count,
 * because server pushes and reloads arrive asynchronously. Rows are checked by having the adapter
 * draw a fresh view, which tests its binding and not the ListView's layout. Accepts are checked
 * both in the lists and in the server's booking record, and reminders are counted as scheduled
 * alarms.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.common.Window;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.com.bravono.taxi.util.BookUtil;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

/** The pending and accepted tabs against the stand-in server: list, sort, accept, recharge, pushed changes. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends BookingTestBase {

	/**
	 * Set only by openOnDuty(); tests that skip it must not call pending(), accepted() or
	 * starts().
	 */
	private TabGroup tabs;

	/**
	 * Starting off duty lets each test create bookings before or after going on duty.
	 */
	@Override
	protected boolean onDutyFirst() {
		return false;
	}

	/** TabGroup as the driver opens it, then on duty: bookings made before come from the server's active list. */
	private void openOnDuty() throws Exception {
		// setup() runs the full create-start-resume cycle, so the lists exist before onDuty()
		// brings in the active bookings.
		tabs = Robolectric.buildActivity(TabGroup.class).setup().get();
		onDuty();
	}

	/** A booking from start to the railway station; more fields replace the defaults. */
	private long trip(String start, String more) throws Exception {
		// more must begin with a comma, as it is spliced into the JSON body after endAddress; an
		// empty string keeps the defaults.
		return book(",\"startAddress\":\"" + start + "\",\"endAddress\":\"火车站\"" + more);
	}

	/** Opens the tabs on duty and creates a booking; returns once the server's push has shown its popup. */
	private long pushed(String more) throws Exception {
		openOnDuty();
		long id = trip("中央大街", more);
		// An alert dialog left from earlier could still be the latest, so only a showing one
		// counts as the push's popup.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return id;
	}

	private ListView pending() {
		return (ListView) tabs.findViewById(R.id.one_single_listview);
	}

	private ListView accepted() {
		return (ListView) tabs.findViewById(R.two.two_listview);
	}

	private int alarms() {
		// The count of reminders is the length of AlarmManager's scheduled list; each accept in
		// these tests adds two.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
	}

	/** The row of position as the list's adapter draws it. */
	private static View row(ListView list, int position) {
		// A null convertView makes the adapter inflate a new row, so calls never share a view.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The pickup addresses of tab 1's rows, top down. */
	private List<String> starts() {
		List<String> s = new ArrayList<String>();
		for (int i = 0; i < pending().getAdapter().getCount(); i++) {
			s.add(text(row(pending(), i), R.id.list_item_start_address));
		}
		return s;
	}

	/** The started activity of that class, skipping others. */
	private Intent started(Class<?> c) {
		// Intents are consumed in order until one matches; skipped ones are gone for later calls,
		// and null comes back once the queue is empty.
		for (Intent next; (next = nextStarted()) != null;) {
			if (c.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void serverBookingIsListedInTabOne() throws Exception {
		// The booking exists before going on duty, so the row comes from the active list loaded on
		// duty, not from a push.
		trip("中央大街", "");
		openOnDuty();
		waitFor(() -> pending().getAdapter().getCount() == 1);
		assertEquals("中央大街", text(row(pending(), 0), R.id.list_item_start_address));
		assertEquals("1", TabGroup.tab1Number.getText().toString());
	}

	@Test
	public void tabOneSortsByTimeOrDistanceReadsARowAloudAndWarnsOffline() throws Exception {
		ShadowTextToSpeech tts = tts();
		// Neither sort is the order the bookings were made in: the earliest is the last, the nearest the second.
		trip("太阳岛", ",\"useTime\":" + (System.currentTimeMillis() + 7200000L) + ",\"startLatitude\":45900000,\"startLongitude\":126900000");
		// Three hours ahead, the latest; it keeps the default pickup, the nearest to the fix.
		trip("中央大街", ",\"useTime\":" + (System.currentTimeMillis() + 10800000L));
		// No useTime is given, so this one keeps the default time and sorts first by time; its
		// pickup at 45.8,126.7 lies between the other two.
		trip("松花江", ",\"startLatitude\":45800000,\"startLongitude\":126700000");
		openOnDuty();
		// The fix comes after going on duty and before the distance sort, which measures from it.
		fix(45.7, 126.6);
		waitFor(() -> pending().getAdapter().getCount() == 3);
		tabs.findViewById(R.id.sort_switch_distance).performClick();
		assertEquals(Arrays.asList("中央大街", "松花江", "太阳岛"), starts());
		row(pending(), 0).findViewById(R.id.list_item_vioce).performClick();
		String spoken = tts.getLastSpokenText();
		// Only the fixed opening and the closing fee and route of the spoken text are checked.
		assertTrue(spoken, spoken.startsWith("预约打车") && spoken.endsWith(",掉度费20元。从中央大街到火车站，"));
		tabs.findViewById(R.id.sort_switch_time).performClick();
		assertEquals(Arrays.asList("松花江", "太阳岛", "中央大街"), starts());
		// The network drops: MainService's receiver tells TabGroup, whose banner leads to the settings.
		View banner = ((View) pending().getParent()).findViewById(R.id.net_error);
		assertFalse(banner.isShown());
		// A null active network is how the shadow reports no connection; the broadcast then makes
		// the app's receiver look at it.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// The receiver and the banner update run on the main looper, which must idle before the
		// banner is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(banner.isShown());
		banner.performClick();
		assertEquals(Settings.ACTION_SETTINGS, nextStarted().getAction());
	}

	/** The booking listed in tab 1, its accept button clicked: returns the confirmation. */
	private AlertDialog acceptListed() throws Exception {
		openOnDuty();
		waitFor(() -> pending().getAdapter().getCount() == 1);
		row(pending(), 0).findViewById(R.id.list_item_btn).performClick();
		// Idling lets the confirmation show, so it is the latest dialog when fetched.
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void acceptingFromTheListMovesItToTabTwoWithRemindersWhereItCallsAndOpens() throws Exception {
		long id = trip("中央大街", "");
		AlertDialog confirm = acceptListed();
		assertEquals("中央大街", text(confirm.getWindow().getDecorView(), R.id.dialog_start_address));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> accepted().getAdapter().getCount() == 1);
		// The accept is checked on the server record as well as in the lists, so a change seen
		// only locally would fail here.
		assertEquals(5, booking(id).get("bookState").getAsInt());
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		assertEquals(0, pending().getAdapter().getCount());
		// The pager moves to tab 2, index 1, after the accept.
		assertEquals(1, ((android.support.v4.view.ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
		assertEquals(2, alarms());
		// Tab 2: the row opens the detail, its button calls the passenger.
		View accepted = row(accepted(), 0);
		accepted.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent detail = started(OrderDetail.class);
		assertEquals(id, ((BookBean) detail.getSerializableExtra("order")).getId().longValue());
		accepted.findViewById(R.id.list_item_btn).performClick();
		// A one-slot array lets the lambda store the intent it waited for, since lambdas capture
		// only effectively final locals.
		Intent[] call = new Intent[1];
		waitFor(() -> (call[0] = nextStarted()) != null);
		assertEquals("tel:13800000000", call[0].getDataString());
	}

	@Test
	public void tabTwoRowReusedForATotalPriceBookingDropsTheOnlinePaidMark() throws Exception {
		openOnDuty();
		fetch(trip("中央大街", ",\"onlinePayment\":\"true\""), true);
		fetch(trip("松花江", ",\"priceMode\":1,\"price\":3000"), true);
		waitFor(() -> accepted().getAdapter().getCount() == 2);
		// The server's order of the two rows is not fixed, so the online-paid row is found by its
		// pickup.
		int paid = text(row(accepted(), 0), R.id.list_item_start_address).equals("中央大街") ? 0 : 1;
		View reused = row(accepted(), paid);
		assertEquals(View.VISIBLE, reused.findViewById(R.id.payment).getVisibility());
		// Binding the other booking into the paid row's view checks that the adapter resets the
		// payment mark it set before, not only the price.
		accepted().getAdapter().getView(1 - paid, reused, accepted());
		assertEquals("3000", text(reused, R.id.list_item_price));
		assertEquals(View.GONE, reused.findViewById(R.id.payment).getVisibility());
	}

	@Test
	public void lowBalanceOpensRecharge() throws Exception {
		// Taking 10000 off the balance makes the server refuse the accept.
		admin("addMoney", "{\"driverId\":" + driver + ",\"amount\":-10000}");
		long id = trip("中央大街", "");
		Dialog confirm = acceptListed();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits for an alert dialog other than the confirmation, which is the low-balance prompt
		// leading to recharge.
		waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertNotNull(started(RechargeActivity.class));
		// After the refusal the server still shows bookState 1 and the booking stays in tab 1.
		assertEquals(1, booking(id).get("bookState").getAsInt());
		assertEquals(1, pending().getAdapter().getCount());
	}

	@Test
	public void pushedBookingOpensPopupAndDialogWithCountdown() throws Exception {
		// A timeout of 5000 ms, so the popup and the Dialog activity both close within the five
		// seconds idled below.
		long id = pushed(",\"timeout\":5000");
		android.app.AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		View view = popup.getWindow().getDecorView();
		assertEquals("中央大街", text(view, R.id.dialog_start_address));
		assertEquals("(4s)", text(view, R.id.dialog_countdown));
		waitFor(() -> pending().getAdapter().getCount() == 1);
		// The push also starts the Dialog activity, built here from that intent so its list can be
		// read.
		Intent intent = started(cn.com.bravono.taxi.dialog.activity.Dialog.class);
		assertNotNull(intent);
		cn.com.bravono.taxi.dialog.activity.Dialog list = Robolectric
				.buildActivity(cn.com.bravono.taxi.dialog.activity.Dialog.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(R.id.dialog_list);
		assertEquals(1, rows.getAdapter().getCount());
		assertEquals("中央大街", text(row(rows, 0), R.id.list_item_start_address));
		// Time is up: the popup closes and the order leaves the Dialog, which closes with it.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(!popup.isShowing());
		assertTrue(list.isFinishing());
		// The timeout closes the local views only; the server still shows bookState 1.
		assertEquals(1, booking(id).get("bookState").getAsInt());
	}

	@Test
	public void acceptingFromThePopupOpensTabTwoWithReminders() throws Exception {
		long id = pushed("");
		// The app's own task, as ActivityManager lists it on a device.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// The app's task lists TabGroup on top and at the base, which is the state in which the
		// accept below starts TabGroup.
		task.topActivity = task.baseActivity = new ComponentName(app, TabGroup.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		// Accepting from the popup takes two clicks, receive_orders and then dialog_confirm.
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.receive_orders).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.dialog_confirm).performClick();
		waitFor(() -> booking(id).get("bookState").getAsInt() == 5 && accepted().getAdapter().getCount() == 1);
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		Intent tab = started(TabGroup.class);
		assertNotNull(tab);
		// The started TabGroup is told to show tab 2; 0 would be read if the extra were absent.
		assertEquals(1, tab.getIntExtra("setCurrentItem", 0));
		assertEquals(2, alarms());
	}

	@Test
	public void acceptingFromTheDialogActivityAndAFailedAcceptAfterIt() throws Exception {
		long id = pushed("");
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = started(cn.com.bravono.taxi.dialog.activity.Dialog.class)) != null);
		ActivityController<cn.com.bravono.taxi.dialog.activity.Dialog> dialog = Robolectric
				.buildActivity(cn.com.bravono.taxi.dialog.activity.Dialog.class, intent[0]).setup();
		cn.com.bravono.taxi.dialog.activity.Dialog list = dialog.get();
		// A second booking while the Dialog is open arrives as a new intent, which newIntent
		// delivers to the same instance.
		trip("松花江", "");
		waitFor(() -> (intent[0] = started(cn.com.bravono.taxi.dialog.activity.Dialog.class)) != null);
		dialog.newIntent(intent[0]);
		// Row 0 is still the first booking, as the confirmation's pickup shows.
		row((ListView) list.findViewById(R.id.dialog_list), 0).findViewById(R.id.list_item_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("中央大街", text(confirm.getWindow().getDecorView(), R.id.dialog_start_address));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> accepted().getAdapter().getCount() == 1);
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		assertEquals(2, alarms());
		// The next accept fails (balance too low): no success, no reminders for it.
		admin("addMoney", "{\"driverId\":" + driver + ",\"amount\":-10000}");
		// After the money is taken, the accept of the remaining row fails; the Dialog finishing
		// marks the end of that path, and alarms and tab 2 keep their counts from the first
		// accept.
		row((ListView) list.findViewById(R.id.dialog_list), 0).findViewById(R.id.list_item_btn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.isFinishing());
		assertEquals(2, alarms());
		assertEquals(1, accepted().getAdapter().getCount());
	}

	/** The prompt to call the passenger after an accept (Util.callPassenger outside dev builds) counts down to its cancel button. */
	@Test
	public void callPromptCountdownEndsWhenItsDialogCloses() {
		// runs[0] counts the confirm callback and runs[1] the cancel one; an array lets the
		// anonymous classes change them.
		final int[] runs = new int[2];
		AlertDialog prompt = (AlertDialog) Window.confirm(app, 3, "温馨提示：", "是否给乘客拨打电话？", new Callback<Object>() {
			public void handle(Object param) {
				runs[0]++;
			}
		}, new Callback<Object>() {
			public void handle(Object param) {
				runs[1]++;
			}
		}, "拨打", "取消");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling past the countdown of 3 after the confirm click checks that the countdown does
		// not go on to run the cancel callback once the dialog has closed.
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertArrayEquals(new int[] { 1, 0 }, runs);
	}

	@Test
	public void pushedCancelTakeAndEndFollowInTheLists() throws Exception {
		long cancelled = trip("中央大街", ""), taken = trip("松花江", ""), mine = trip("太阳岛", "");
		openOnDuty();
		waitFor(() -> pending().getAdapter().getCount() == 3);
		// Accepts mine straight through the app's booking store, leaving the other two in tab 1.
		TaxiApp.bds.handleBook(driver, mine, "13900000000", 1, "", "王师傅", "", 0, 0);
		// Another driver of the city takes one, the passenger cancels another.
		long other = admin("addDriver", "{\"phone\":\"138" + (10000000 + city) + "\",\"balance\":10000}").get("taxiId").getAsLong();
		org.json.JSONObject take = new org.json.JSONObject().put("action", "scheduleAction").put("method", "handleBook")
				.put("taxiId", other).put("bookId", taken).put("replyerId", other);
		// error 0 shows the server took the other driver's accept.
		assertEquals(0, TcpClient.sendAction(other, take).getInt("error"));
		admin("cancelBooking", "{\"bookId\":" + cancelled + "}");
		// The take and the cancel must both empty tab 1, while mine stays in tab 2.
		waitFor(() -> pending().getAdapter().getCount() == 0 && accepted().getAdapter().getCount() == 1);
		// The passenger boards and ends the ride: the app confirms the end, the booking completes and leaves tab 2.
		admin("confirmBoarding", "{\"bookId\":" + mine + "}");
		// The ride's end is confirmed by the app, shown by the toast, and the server then records
		// bookState 7.
		waitFor(() -> booking(mine).get("bookState").getAsInt() == 7 && accepted().getAdapter().getCount() == 0);
		assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
		// A cancel of an accepted booking takes it off tab 2.
		long late = trip("防洪纪念塔", "");
		TaxiApp.bds.handleBook(driver, late, "13900000000", 1, "", "王师傅", "", 0, 0);
		admin("cancelBooking", "{\"bookId\":" + late + "}");
		// The late booking is checked in the store, where getHandledBookById gives null once the
		// cancel push has removed it.
		waitFor(() -> TaxiApp.bds.getHandledBookById(late) == null);
	}

	@Test
	public void timedOutBookingsLeaveTheList() throws Exception {
		// useTime four seconds ahead, so it passes during the sleep below.
		long useTime = System.currentTimeMillis() + 4000, soon = trip("中央大街", ",\"useTime\":" + useTime);
		trip("松花江", "");
		openOnDuty();
		waitFor(() -> pending().getAdapter().getCount() == 2);
		// Only the timeout loop may drop it here, not the active list's reload.
		LoopService.getInstance(app).unRegistListener("loop_book_reloadActiveBook");
		// Wall-clock time must pass, not looper time, since useTime was taken from
		// System.currentTimeMillis; half a second extra puts it clearly past.
		Thread.sleep(useTime + 500 - System.currentTimeMillis());
		// MainService's loop_book_timeout, run now instead of in 30 s.
		java.lang.reflect.Method check = MainService.class.getDeclaredMethod("checkBookTimeout");
		check.setAccessible(true);
		check.invoke(main.get());
		waitFor(() -> pending().getAdapter().getCount() == 1);
		assertEquals("1", TabGroup.tab1Number.getText().toString());
		// The timed-out booking leaves the store too, not only the list.
		assertEquals(null, TaxiApp.bds.getPendingBookById(soon));
	}

	@Test
	public void countdownEndLetsItsListenersGo() throws Exception {
		BookBean book = fetch(book(""), false);
		List<Long> first = new ArrayList<Long>(), second = new ArrayList<Long>();
		// With 2000 ms the listener sees each tick's remaining time: 1000 after one second and 0
		// at the end, both within the three seconds idled.
		book.setReplyTimeout(2000);
		BookUtil.countDown(book, b -> first.add(b.getReplyTimeout()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(Arrays.asList(1000L, 0L), first);
		// A later countdown of the same booking (a list drawing it again) reaches only its own listener.
		book.setReplyTimeout(1000);
		// Restarted from 1000 ms: first gets nothing more, so the finished countdown released it,
		// and second sees only the end at 0.
		BookUtil.countDown(book, b -> second.add(b.getReplyTimeout()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(Arrays.asList(1000L, 0L), first);
		assertEquals(Arrays.asList(0L), second);
	}

	@Test
	public void distancesReadInKilometresToOneDecimalAndFilesDecodeWhole() throws Exception {
		// 1960 m rounds to 2.0 km and shows as "2", so a zero decimal is dropped; 12345 m gives
		// 12.3.
		assertEquals("2", Util.getDistance(1960));
		assertEquals("1.5", Util.getDistance(1500));
		assertEquals("12.3", Util.getDistance(12345));
		// Two-byte characters across the 1024-byte chunks of a GB2312 file.
		String text = "a" + "中央大街火车站".repeat(100);
		File file = File.createTempFile("text", ".txt");
		Files.write(file.toPath(), text.getBytes("gb2312"));
		assertEquals(text, Util.readFile(file.getPath()));
	}
}
