package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import com.google.gson.JsonObject;

import cn.com.bravono.taxi.adapter.TabAdapter;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.common.TcpClient;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.eventbus.EventBus;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.garviria.driver.R;

/** The pending and accepted tabs against the stand-in server: list, accept, recharge, pushed changes. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest extends ServerTestBase {

	private static int nextCity = 600;
	protected Application app;
	protected int city;
	protected long driver;
	private ServiceController<MainService> main;

	@Before
	public void resetApp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Observers of earlier tests' application objects stay on the one EventBus: keep the newest of each kind.
		Field f = EventBus.class.getDeclaredField("observers");
		f.setAccessible(true);
		for (List<?> list : ((Map<String, List<?>>) f.get(EventBus.getInstance())).values()) {
			for (int i = list.size() - 1; i >= 0; i--) {
				for (int j = i - 1; j >= 0; j--) {
					if (list.get(j).getClass() == list.get(i).getClass()) {
						list.remove(j);
						i--;
					}
				}
			}
		}
		TaxiApp.pendingList.clear();
		TaxiApp.handledList.clear();
		TaxiApp.newOrderList.clear();
		TaxiApp.cacheService.clearAll();
		TaxiState.state = TaxiState.STATE_ON;
		city = nextCity++;
	}

	@After
	public void stopService() {
		if (main != null) {
			main.destroy();
		}
		TabGroup.isAppRunning = false;
		TaxiState.Driver.id = null;
		TaxiState.Driver.cityId = null;
	}

	/** A driver of a fresh city with balance (cents), logged in as the session has it. */
	protected long login(long balance) throws Exception {
		driver = admin("addDriver", "{\"phone\":\"139" + (10000000 + city) + "\",\"driverName\":\"王师傅\",\"cityId\":\"" + city
				+ "\",\"balance\":" + balance + "}").get("taxiId").getAsLong();
		SessionAdapter session = new SessionAdapter(app);
		session.set("_TAXI_ID", String.valueOf(driver));
		session.set("_CITY_ID", String.valueOf(city));
		session.set("_TAXI_PHONE", "139" + (10000000 + city));
		session.set("_TAXI_NAME", "王师傅");
		TaxiState.Driver.id = driver;
		TaxiState.Driver.cityId = city;
		return driver;
	}

	/** MainService as TaxiApp starts it; returns once the server sees the driver on duty. */
	protected void onDuty() throws Exception {
		Intent in = new Intent(app, MainService.class).putExtra("id", driver).putExtra("cityId", city);
		main = Robolectric.buildService(MainService.class, in).create().startCommand(0, 0);
		waitFor(() -> {
			JsonObject c = admin("driver", "{\"driverId\":" + driver + "}").getAsJsonObject("channel");
			return c != null && c.get("status").getAsInt() == 0;
		});
	}

	protected long book(String start) throws Exception {
		return book(start, System.currentTimeMillis() + 3600000L);
	}

	protected long book(String start, long useTime) throws Exception {
		return admin("createBooking", "{\"cityId\":" + city + ",\"startAddress\":\"" + start
				+ "\",\"endAddress\":\"火车站\",\"useTime\":" + useTime + ",\"bookType\":3,\"price\":2000,"
				+ "\"forecastDistance\":5000,\"startLongitude\":126600000,\"startLatitude\":45700000}").get("bookId").getAsLong();
	}

	protected static JsonObject booking(long id) throws Exception {
		return admin("booking", "{\"bookId\":" + id + "}").getAsJsonObject("datas");
	}

	protected static ListView pending(TabGroup tabs) {
		return (ListView) tabs.findViewById(R.id.one_single_listview);
	}

	protected static ListView accepted(TabGroup tabs) {
		return (ListView) tabs.findViewById(R.two.two_listview);
	}

	/** The row of position as the list's adapter draws it. */
	protected static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static TabGroup tabs() {
		return Robolectric.buildActivity(TabGroup.class).setup().get();
	}

	@Test
	public void serverBookingIsListedInTabOne() throws Exception {
		login(10000);
		book("中央大街");
		TabGroup tabs = tabs();
		onDuty();
		waitFor(() -> pending(tabs).getAdapter().getCount() == 1);
		View row = row(pending(tabs), 0);
		assertEquals("中央大街", text(row, R.id.list_item_start_address));
		assertEquals("1", TabGroup.tab1Number.getText().toString());
	}

	@Test
	public void acceptingFromTheListMovesItToTabTwoWithRemindersWhereItCallsAndOpens() throws Exception {
		login(10000);
		long id = book("中央大街");
		TabGroup tabs = tabs();
		onDuty();
		waitFor(() -> pending(tabs).getAdapter().getCount() == 1);
		row(pending(tabs), 0).findViewById(R.id.list_item_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("中央大街", text(confirm.getWindow().getDecorView(), R.id.dialog_start_address));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> accepted(tabs).getAdapter().getCount() == 1);
		assertEquals(5, booking(id).get("bookState").getAsInt());
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		assertEquals(0, pending(tabs).getAdapter().getCount());
		assertEquals(1, ((android.support.v4.view.ViewPager) tabs.findViewById(R.id.viewpager)).getCurrentItem());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
		// Tab 2: the row opens the detail, its button calls the passenger.
		View accepted = row(accepted(tabs), 0);
		accepted.performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent detail = started(OrderDetail.class);
		assertEquals(id, ((BookBean) detail.getSerializableExtra("order")).getId().longValue());
		accepted.findViewById(R.id.list_item_btn).performClick();
		Intent[] call = new Intent[1];
		waitFor(() -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertEquals("tel:13800000000", call[0].getDataString());
	}

	@Test
	public void lowBalanceOpensRecharge() throws Exception {
		login(0);
		long id = book("中央大街");
		TabGroup tabs = tabs();
		onDuty();
		waitFor(() -> pending(tabs).getAdapter().getCount() == 1);
		row(pending(tabs), 0).findViewById(R.id.list_item_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Dialog confirm = ShadowDialog.getLatestDialog();
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent next = shadowOf(app).getNextStartedActivity();
		while (next != null && !RechargeActivity.class.getName().equals(next.getComponent().getClassName())) {
			next = shadowOf(app).getNextStartedActivity();
		}
		assertNotNull(next);
		assertEquals(1, booking(id).get("bookState").getAsInt());
		assertEquals(1, pending(tabs).getAdapter().getCount());
	}

	/** The started activity of that class, skipping others. */
	protected Intent started(Class<?> c) {
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null;) {
			if (c.getName().equals(next.getComponent().getClassName())) {
				return next;
			}
		}
		return null;
	}

	@Test
	public void pushedBookingOpensPopupAndDialogWithCountdown() throws Exception {
		login(10000);
		TabGroup tabs = tabs();
		onDuty();
		long id = admin("createBooking", "{\"cityId\":" + city + ",\"startAddress\":\"中央大街\",\"timeout\":5000,\"bookType\":3,"
				+ "\"startLongitude\":126600000,\"startLatitude\":45700000,\"useTime\":" + (System.currentTimeMillis() + 3600000L) + "}")
				.get("bookId").getAsLong();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		android.app.AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
		View view = popup.getWindow().getDecorView();
		assertEquals("中央大街", text(view, R.id.dialog_start_address));
		assertEquals("(4s)", text(view, R.id.dialog_countdown));
		waitFor(() -> pending(tabs).getAdapter().getCount() == 1);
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
		assertEquals(1, booking(id).get("bookState").getAsInt());
	}

	@Test
	public void acceptingFromThePopupOpensTabTwoWithReminders() throws Exception {
		login(10000);
		TabGroup tabs = tabs();
		onDuty();
		long id = book("中央大街");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The app's own task, as ActivityManager lists it on a device.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = task.baseActivity = new ComponentName(app, TabGroup.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.receive_orders).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView().findViewById(R.id.dialog_confirm).performClick();
		waitFor(() -> booking(id).get("bookState").getAsInt() == 5 && accepted(tabs).getAdapter().getCount() == 1);
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		Intent tab = started(TabGroup.class);
		assertNotNull(tab);
		assertEquals(1, tab.getIntExtra("setCurrentItem", 0));
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void acceptingFromTheDialogActivity() throws Exception {
		login(10000);
		TabGroup tabs = tabs();
		onDuty();
		long id = book("中央大街");
		Intent[] intent = new Intent[1];
		waitFor(() -> (intent[0] = started(cn.com.bravono.taxi.dialog.activity.Dialog.class)) != null);
		cn.com.bravono.taxi.dialog.activity.Dialog list = Robolectric
				.buildActivity(cn.com.bravono.taxi.dialog.activity.Dialog.class, intent[0]).setup().get();
		row((ListView) list.findViewById(R.id.dialog_list), 0).findViewById(R.id.list_item_btn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("中央大街", text(confirm.getWindow().getDecorView(), R.id.dialog_start_address));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> list.isFinishing() && accepted(tabs).getAdapter().getCount() == 1);
		assertEquals(driver, booking(id).get("replyerId").getAsLong());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(2, shadowOf(am).getScheduledAlarms().size());
	}

	@Test
	public void pushedCancelTakeAndEndFollowInTheLists() throws Exception {
		login(10000);
		long cancelled = book("中央大街"), taken = book("松花江"), mine = book("太阳岛");
		TabGroup tabs = tabs();
		onDuty();
		waitFor(() -> pending(tabs).getAdapter().getCount() == 3);
		TaxiApp.bds.handleBook(driver, mine, "13900000000", 1, "", "王师傅", "", 0, 0);
		// Another driver of the city takes one, the passenger cancels another.
		long other = admin("addDriver", "{\"phone\":\"138" + (10000000 + city) + "\",\"balance\":10000}").get("taxiId").getAsLong();
		org.json.JSONObject take = new org.json.JSONObject().put("action", "scheduleAction").put("method", "handleBook")
				.put("taxiId", other).put("bookId", taken).put("replyerId", other);
		assertEquals(0, TcpClient.sendAction(other, take).getInt("error"));
		admin("cancelBooking", "{\"bookId\":" + cancelled + "}");
		waitFor(() -> pending(tabs).getAdapter().getCount() == 0 && accepted(tabs).getAdapter().getCount() == 1);
		// The passenger boards and ends the ride: the app confirms the end, the booking completes and leaves tab 2.
		admin("confirmBoarding", "{\"bookId\":" + mine + "}");
		waitFor(() -> booking(mine).get("bookState").getAsInt() == 7 && accepted(tabs).getAdapter().getCount() == 0);
		assertEquals("确认成功", ShadowToast.getTextOfLatestToast());
		// A cancel of an accepted booking takes it off tab 2.
		long late = book("防洪纪念塔");
		TaxiApp.bds.handleBook(driver, late, "13900000000", 1, "", "王师傅", "", 0, 0);
		admin("cancelBooking", "{\"bookId\":" + late + "}");
		waitFor(() -> TaxiApp.bds.getHandledBookById(late) == null);
	}

	@Test
	public void timedOutBookingsLeaveTheList() throws Exception {
		login(10000);
		TabGroup tabs = tabs();
		long useTime = System.currentTimeMillis() + 4000, soon = book("中央大街", useTime);
		book("松花江");
		onDuty();
		waitFor(() -> pending(tabs).getAdapter().getCount() == 2);
		// Only the timeout loop may drop it here, not the active list's reload.
		LoopService.getInstance(app).unRegistListener("loop_book_reloadActiveBook");
		Thread.sleep(useTime + 500 - System.currentTimeMillis());
		// MainService's loop_book_timeout, run now instead of in 30 s.
		java.lang.reflect.Method check = MainService.class.getDeclaredMethod("checkBookTimeout");
		check.setAccessible(true);
		check.invoke(main.get());
		waitFor(() -> pending(tabs).getAdapter().getCount() == 1);
		assertEquals("1", TabGroup.tab1Number.getText().toString());
		assertEquals(null, TaxiApp.bds.getPendingBookById(soon));
	}
}
