/*
 * Drives the driver's account screens under Robolectric against a server that the tests seed
 * through admin calls, then checks both what the screens show and what the server recorded. Before
 * each test, driver() adds a fresh driver and puts its id in TaxiState.Driver, so each screen
 * built afterwards works on that driver's data. The account-centre tests read the first pager
 * page's list, total and footer. The recharge and cash-pay tests fill fields, click, and answer
 * dialogs. The helpers scroll, pickDate, find and text walk view trees, so each test acts and
 * asserts on the screen as a user sees it.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.util.Calendar;

import com.google.gson.JsonObject;

import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.library.datelibrary.DatePickerDialog;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.three.activity.MyAccountActivity;
import cn.com.bravono.taxi.three.activity.RechargeActivity;
import cn.garviria.driver.R;

/** Account centre, prepaid-card recharge and cash pay against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends ServerTestBase {

	/**
	 * Id of the driver added before each test; the admin calls of every test in this class are
	 * made for it.
	 */
	private long driverId;

	@Before
	public void driver() throws Exception {
		// The admin reply carries the new driver's id under taxiId.
		driverId = admin("addDriver", "{\"driverName\":\"t8\"}").get("taxiId").getAsLong();
		// Set before any activity is built, so the screens opened afterwards work on this driver;
		// the city is fixed at 1.
		TaxiState.Driver.id = driverId;
		TaxiState.Driver.cityId = 1;
	}

	@Test
	public void accountCentreShowsLogForRangeAndRefusesStartAfterEnd() throws Exception {
		// Amounts are in fen: 1000 shows as +10.00 and -300 as -3.00, so the total checked below
		// is 10.00 - 3.00 = 7.00.
		admin("addMoney", "{\"driverId\":" + driverId + ",\"amount\":1000,\"desc\":\"奖励\"}");
		admin("addMoney", "{\"driverId\":" + driverId + ",\"amount\":-300,\"desc\":\"扣费\"}");
		// setup() takes the activity through create, start and resume, so the first page begins
		// fetching the log.
		MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.account_pager);
		final View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		// The ListView inside the pull-to-refresh wrapper carries header and footer views, so its
		// adapter is a HeaderViewListAdapter; the wrapped adapter counts log rows only.
		final ListAdapter list = ((HeaderViewListAdapter) ((PullToRefreshListView) page.findViewById(R.id.account_list))
				.getRefreshableView().getAdapter()).getWrappedAdapter();
		final TextView footer = (TextView) page.findViewById(R.id.listview_footer);
		// The log arrives asynchronously, so the test polls until both entries are listed.
		waitFor(() -> list.getCount() == 2);
		assertEquals("7.00", ((TextView) page.findViewById(R.id.acc_totle)).getText().toString());
		// Rows are compared by their visible text; the deduction added second comes first, so the
		// newer entry is listed first.
		String rows = text(list.getView(0, null, null)) + "|" + text(list.getView(1, null, null));
		assertTrue(rows, rows.startsWith("扣费 -3.00") && rows.contains("|奖励 +10.00"));

		// A range that ends yesterday leaves today's entries out.
		Calendar c = Calendar.getInstance();
		// Moving the start a year back still covers today's entries, so the count stays at 2.
		c.add(Calendar.YEAR, -1);
		pickDate(page.findViewById(R.id.acc_date_start), c);
		waitFor(() -> list.getCount() == 2);
		c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);
		// Picking yesterday as the end starts a new fetch; the footer shows while it runs and
		// hides when it is done.
		pickDate(page.findViewById(R.id.acc_date_end), c);
		assertEquals(View.VISIBLE, footer.getVisibility());
		waitFor(() -> footer.getVisibility() == View.GONE);
		// Both entries were added today, so a range that ends yesterday returns none.
		assertEquals(0, list.getCount());

		// A start after the end is refused and nothing is fetched.
		pickDate(page.findViewById(R.id.acc_date_start), Calendar.getInstance());
		// Today as the start is after yesterday as the end, so the screen shows this toast instead
		// of fetching.
		assertEquals("开始日期不能大于结束日期", ShadowToast.getTextOfLatestToast());
		// The footer staying hidden shows that no fetch began.
		assertEquals(View.GONE, footer.getVisibility());
	}

	@Test
	public void accountCentreComesBackAfterRecreation() throws Exception {
		admin("addMoney", "{\"driverId\":" + driverId + ",\"amount\":1000,\"desc\":\"奖励\"}");
		ActivityController<MyAccountActivity> controller = Robolectric.buildActivity(MyAccountActivity.class).setup();
		// A rotation or a process restore makes the fragment manager re-create the pages.
		controller.recreate();
		// FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
		// this finds the re-created first page.
		final View page = controller.get().getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.account_pager + ":0").getView();
		// The single entry of 1000 fen shows as 10.00.
		waitFor(() -> "10.00".equals(((TextView) page.findViewById(R.id.acc_totle)).getText().toString()));
		assertEquals("元", ((TextView) page.findViewById(R.id.acc_totle_unit)).getText().toString());
	}

	@Test
	public void accountCentrePagesOnAfterAFailedRefresh() throws Exception {
		// Fifteen entries fill one page of 10, as the first wait shows, plus a second page of 5.
		for (int i = 1; i <= 15; i++) {
			admin("addMoney", "{\"driverId\":" + driverId + ",\"amount\":100,\"desc\":\"e" + i + "\"}");
		}
		MyAccountActivity activity = Robolectric.buildActivity(MyAccountActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.account_pager);
		View page = ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0).getView();
		final PullToRefreshListView ptr = (PullToRefreshListView) page.findViewById(R.id.account_list);
		final ListView lv = ptr.getRefreshableView();
		final ListAdapter list = ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
		final View footer = page.findViewById(R.id.listview_footer);
		waitFor(() -> list.getCount() == 10);
		// Scrolling to the end of the list asks for the next page, which brings the count to 15.
		scroll(lv, 1);
		waitFor(() -> list.getCount() == 15);

		// A pull-to-refresh that can't reach the server leaves both pages, and the next page asked is the third.
		scroll(lv, -1);
		// The real HTTP address is saved here and restored in finally, so later tests reach the
		// server again.
		String http = Config.HTTP_SERVER_IP;
		// Binding to port 0 gets a free port; closing the socket leaves that port with no
		// listener, so the refresh fails to connect.
		ServerSocket closed = new ServerSocket(0);
		Config.HTTP_SERVER_IP = "http://127.0.0.1:" + closed.getLocalPort();
		closed.close();
		try {
			// A press, two moves down to y=600 and a release drag the list far enough down to
			// start a refresh.
			for (int[] e : new int[][] { { MotionEvent.ACTION_DOWN, 10 }, { MotionEvent.ACTION_MOVE, 100 },
					{ MotionEvent.ACTION_MOVE, 600 }, { MotionEvent.ACTION_UP, 600 } }) {
				// The arguments are downTime, eventTime, action, x, y and metaState.
				ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 10, e[1], 0));
			}
			assertTrue(ptr.isRefreshing());
			waitFor(() -> !ptr.isRefreshing());
		} finally {
			Config.HTTP_SERVER_IP = http;
		}
		// The failed refresh leaves both loaded pages in the list.
		assertEquals(15, list.getCount());
		// Scrolling to the end asks for the third page; the footer shows while it is fetched, and
		// since there are no more entries the count stays at 15.
		scroll(lv, 1);
		assertEquals(View.VISIBLE, footer.getVisibility());
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(15, list.getCount());
	}

	@Test
	public void rechargeWithKnownCardRaisesBalanceAndCloses() throws Exception {
		// A card worth 50 yuan; after recharging, the driver's balance reads 5000 fen.
		admin("addCard", "{\"sn\":\"9001002003004\",\"password\":\"5566778899\",\"amount\":50}");
		Activity activity = recharge("9001002003004", "5566778899", 50, "购买成功");
		assertTrue(activity.isFinishing());
		assertEquals(5000, admin("driver", "{\"driverId\":" + driverId + "}").get("balance").getAsLong());
	}

	@Test
	public void rechargeWithUnknownCardStaysUnpaid() throws Exception {
		// The server has no such card, so the result dialog reports failure and the recharge
		// screen stays open.
		Activity activity = recharge("9999888877776", "1234", 30, "购买失败");
		assertFalse(activity.isFinishing());
		assertEquals(0, admin("driver", "{\"driverId\":" + driverId + "}").get("balance").getAsLong());
	}

	@Test
	public void cashPayRecordsPaymentForOrder() throws Exception {
		// The price is 4500 fen, which matches the 45 yuan entered below.
		long bookId = admin("createBooking", "{\"startAddress\":\"A\",\"price\":4500}").get("bookId").getAsLong();
		BookBean book = new BookBean();
		book.setId(bookId);
		book.setPassengerId(900000 + bookId);
		Intent intent = new Intent().putExtra("book", book);
		// CashPayActivity gets the booking through the "book" extra.
		final Activity activity = Robolectric.buildActivity(CashPayActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.etPayMoney)).setText("45");
		activity.findViewById(R.id.pay_xianjin).performClick();
		// The payment goes to the server asynchronously; the activity finishes once it is done.
		waitFor(() -> activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(45, shadowOf(activity).getResultIntent().getIntExtra("money", 0));
		JsonObject booking = admin("booking", "{\"bookId\":" + bookId + "}");
		// Bit 30 of bookFlags marks the cash payment; 1L << 30 keeps the mask a long.
		assertTrue((booking.getAsJsonObject("datas").get("bookFlags").getAsLong() & 1L << 30) != 0);
		// paid is in fen: the 45 yuan entered is recorded as 4500.
		assertEquals(4500, booking.get("paid").getAsInt());
	}

	/** Enters a card on the recharge screen, confirms, and answers the result dialog, which must say expected. */
	private Activity recharge(String sn, String pwd, int fee, String expected) throws Exception {
		// The fee extra is the amount that the confirmation dialog shows as fee + "元".
		Intent intent = new Intent().putExtra("fee", fee);
		Activity activity = Robolectric.buildActivity(RechargeActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.recharge_number)).setText(sn);
		((EditText) activity.findViewById(R.id.recharge_pwd)).setText(pwd);
		activity.findViewById(R.id.recharge_ok).performClick();
		// The latest dialog right after the click is the confirmation.
		final Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue(text(confirm.getWindow().getDecorView()), text(confirm.getWindow().getDecorView()).contains(fee + "元"));
		((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The result dialog appears only after the server replies, so the test waits until a
		// different AlertDialog is the latest one.
		waitFor(() -> ShadowDialog.getLatestDialog() != confirm && ShadowDialog.getLatestDialog() instanceof AlertDialog);
		AlertDialog result = (AlertDialog) ShadowDialog.getLatestDialog();
		assertNotSame(confirm, result);
		assertTrue(text(result.getWindow().getDecorView()).contains(expected));
		result.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-looper work posted by the button, such as finishing the activity, before
		// returning.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return activity;
	}

	/** Scrolls the list as a finger would, to its end (direction 1) or its top (-1). */
	private static void scroll(ListView lv, int direction) {
		// Takes at most 10 steps of one list height each and stops as soon as the list can't move
		// further that way.
		for (int i = 0; i < 10 && lv.canScrollList(direction); i++) {
			lv.scrollListBy(direction * lv.getHeight());
		}
	}

	/** Taps a date field and picks the calendar's day in the DatePickerDialog. */
	private static void pickDate(View field, Calendar c) {
		// Clicking the date field opens a DatePickerDialog.
		field.performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof DatePickerDialog);
		View root = d.getWindow().getDecorView();
		((DatePicker) find(root, DatePicker.class)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		// The first Button found depth-first in the dialog is clicked to confirm the date.
		find(root, Button.class).performClick();
	}

	/**
	 * Depth-first search that returns the first view of the given type, or null if there is none.
	 */
	private static View find(View v, Class<?> type) {
		if (type.isInstance(v)) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), type);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The visible texts under v, space-separated, in layout order. */
	private static String text(View v) {
		// Hidden and gone views add nothing, so only what the user sees is compared.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		// Buttons and EditTexts extend TextView, so their text is taken as well.
		if (v instanceof TextView) {
			return ((TextView) v).getText().toString();
		}
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				String t = text(((ViewGroup) v).getChildAt(i));
				if (t.length() > 0) {
					// Only non-empty texts are added, so no doubled spaces appear.
					sb.append(sb.length() > 0 ? " " : "").append(t);
				}
			}
		}
		return sb.toString();
	}
}
