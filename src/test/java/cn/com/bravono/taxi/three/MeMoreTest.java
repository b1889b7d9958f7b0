/*
 * Opens TabGroup with voice on and drives its Me and More pages. Each More row is found by the
 * start of its text and clicked, and the activity it starts is opened and checked against data set
 * up on the in-process server through admin calls. The tests cover order history with its detail
 * and pull-up refresh, evaluations, the honours web page, feedback in its empty, unreachable and
 * successful cases, the voice switch, the duty state sent in heartbeats, the update offer and
 * sign-out. openTabs runs before each test because page and clickMenu read the tabs it creates and
 * the parent it sets on each page.
 */
package cn.com.bravono.taxi.three;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import cn.com.bravono.taxi.BookingTestBase;
import cn.com.bravono.taxi.TabGroup;
import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.WebActivity;
import cn.com.bravono.taxi.Welcome;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshBase;
import cn.com.bravono.taxi.library.pullrefresh.PullToRefreshListView;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.three.activity.EvaluateActivity;
import cn.com.bravono.taxi.three.activity.Feedback;
import cn.com.bravono.taxi.three.activity.OrderHistory;
import cn.garviria.driver.R;

/** The Me and More tabs of TabGroup and the screens the menu opens, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeMoreTest extends BookingTestBase {

	/**
	 * Recreated for each test by openTabs; page looks up the embedded activities through it.
	 */
	private TabGroup tabs;

	@Override
	protected boolean onDutyFirst() {
		return false;
	}

	@Before
	public void openTabs() {
		// Voice starts on in both the session and TaxiApp with playback stopped, so the
		// voice-switch test toggles from a known on state.
		session.set("_voice_player", "1");
		TaxiApp.isVoiceTTSPlayer = true;
		TaxiApp.voice.stop();
		tabs = Robolectric.buildActivity(TabGroup.class).setup().get();
		// Robolectric's ShadowActivity answers getParent() from its own field, which only its
		// controllers set; the real attach of an ActivityGroup page passes the group.
		shadowOf(page("me")).setParent(tabs);
		shadowOf(page("more")).setParent(tabs);
	}

	/**
	 * Looks up an embedded page by its LocalActivityManager id, here "me" or "more"; returns null
	 * for an unknown id.
	 */
	private Activity page(String id) {
		return tabs.getLocalActivityManager().getActivity(id);
	}

	/** Clicks the More tab's row whose text starts with name; returns the activity it started, if any. */
	private Intent clickMenu(String name) {
		ListView list = (ListView) page("more").findViewById(R.id.more_list);
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// The adapter makes each row view fresh, which supplies both the text to match and the
			// view passed to performItemClick.
			View row = adapter.getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.three.three_listitem_text);
			// Rows without that text view are skipped, and the first row whose text starts with
			// name is clicked.
			if (text != null && text.getText().toString().startsWith(name)) {
				list.performItemClick(row, i, adapter.getItemId(i));
				// Returns null when the click started no activity.
				return shadowOf(app).getNextStartedActivity();
			}
		}
		// A missing row fails here rather than as a null pointer later.
		throw new AssertionError("no menu " + name);
	}

	/** A booking taken by this driver through the app's data layer and ended by the passenger's side. */
	private long finishedBooking(String start) throws Exception {
		// The start address varies per call so history rows can be told apart; the end address and
		// price are the same for every booking.
		long id = book(",\"startAddress\":\"" + start + "\",\"endAddress\":\"火车站\",\"price\":2500");
		// The booking is accepted as this driver through bds, the same data layer the app uses.
		TaxiApp.bds.handleBook(driver, id, "13900000000", 1, "", "李师傅", "粤A12345", 0, 0);
		// The server then ends the booking, which puts it among the finished bookings that history
		// and evaluation read.
		admin("endBooking", "{\"bookId\":" + id + "}");
		return id;
	}

	/** The message of the app's latest dialog (its own AlertDialog), or null. */
	private static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Dialogs without the app's message view also yield null, so callers can poll until the
		// wanted text appears.
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.custom_alert_message);
		return message == null ? null : message.getText().toString();
	}

	@Test
	public void historyListsFinishedBookingsAndOpensDetail() throws Exception {
		finishedBooking("会展中心");
		long last = finishedBooking("西湖");
		OrderHistory history = open(OrderHistory.class, clickMenu(app.getString(R.string.menu_history)));
		PullToRefreshListView pull = (PullToRefreshListView) history.findViewById(R.id.history_list);
		ListView list = pull.getRefreshableView();
		// The history loads in the background, so the test waits until the adapter holds more rows
		// than before the reply.
		waitFor(() -> list.getAdapter().getCount() > 2);
		// Newest use time first; the header row, then the two bookings, then the page and the pull-up footers.
		assertEquals(5, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("西湖", ((TextView) row.findViewById(R.id.history_list_item_start_address)).getText().toString());
		// Position 1 is the first booking after the header, and its detail intent carries the
		// BookBean as the "order" extra.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		Intent detail = shadowOf(app).getNextStartedActivity();
		assertEquals(OrderDetail.class.getName(), detail.getComponent().getClassName());
		assertEquals(last, ((BookBean) detail.getSerializableExtra("order")).getId().longValue());

		// A pull up at the end of the list refreshes it as well.
		pull.setMode(PullToRefreshBase.Mode.PULL_UP_TO_REFRESH);
		// Down at y 400, a move to 300, then to -300 and a lift there drag up by 700 px in total,
		// enough to start a pull-up refresh.
		int[][] touches = { { MotionEvent.ACTION_DOWN, 400 }, { MotionEvent.ACTION_MOVE, 300 },
				{ MotionEvent.ACTION_MOVE, -300 }, { MotionEvent.ACTION_UP, -300 } };
		for (int[] touch : touches) {
			// Each event is built with down and event time 0 at x 10 and fed straight to the pull
			// view's onTouchEvent.
			pull.onTouchEvent(MotionEvent.obtain(0, 0, touch[0], 10, touch[1], 0));
		}
		assertTrue(pull.isRefreshing());
		waitFor(() -> !pull.isRefreshing());
		// The refresh loads the same two bookings again, so the count stays 5.
		assertEquals(5, list.getAdapter().getCount());
	}

	@Test
	public void evaluationsListTheServersEvaluations() throws Exception {
		long id = finishedBooking("机场");
		// The evaluation's content must appear as the reason in the first row after the header.
		admin("evaluate", "{\"bookId\":" + id + ",\"value\":150,\"content\":\"服务很好\"}");
		EvaluateActivity evaluate = open(EvaluateActivity.class, clickMenu(app.getString(R.string.menu_evaluate)));
		ListView list = ((PullToRefreshListView) evaluate.findViewById(R.id.evaluate_list)).getRefreshableView();
		waitFor(() -> list.getAdapter().getCount() > 2);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("非常满意！", ((TextView) row.findViewById(R.id.evaluate_title)).getText().toString());
		assertEquals("服务很好", ((TextView) row.findViewById(R.id.evaluate_reason)).getText().toString());
	}

	@Test
	public void honoursPageOpensInWebActivity() throws Exception {
		Intent web = clickMenu(app.getString(R.string.menu_honor));
		// The menu passes Config.MORE_HONORS as the url extra, and WebActivity loads exactly that
		// URL.
		assertEquals(Config.MORE_HONORS, web.getStringExtra("url"));
		WebView view = (WebView) open(WebActivity.class, web).findViewById(R.id.web_view);
		assertEquals(Config.MORE_HONORS, shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void feedbackReachesServerAndEmptyOrFailedIsNotASuccess() throws Exception {
		Feedback feedback = open(Feedback.class, clickMenu(app.getString(R.string.menu_feedback)));
		EditText info = (EditText) feedback.findViewById(R.id.suggest_info);
		View submit = feedback.findViewById(R.id.suggest_info_subbmit);
		// Text of only spaces counts as empty: a toast asks for content, and the loop at the end
		// confirms nothing blank was stored.
		info.setText("  ");
		submit.performClick();
		assertEquals("请输入意见内容！", ShadowToast.getTextOfLatestToast());

		// The server can't be reached: the screen stays with the text and says so.
		int port = Config.SERVER_TCP_PORT;
		// Binding port 0 and then closing the socket gives a port that was just free, so
		// connecting to it fails.
		ServerSocket closed = new ServerSocket(0);
		Config.SERVER_TCP_PORT = closed.getLocalPort();
		closed.close();
		info.setText("打不通");
		try {
			submit.performClick();
			waitFor(() -> "提交失败，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
		} finally {
			// Restored in finally so that a timeout does not leave later requests pointed at the
			// dead port.
			Config.SERVER_TCP_PORT = port;
		}
		// A failed submit keeps the screen open with the text in place.
		assertFalse(feedback.isFinishing());

		info.setText("希望增加夜间模式");
		submit.performClick();
		// Success finishes the screen and shows a toast; the suggestion then comes last in the
		// server's list, with this driver as suggester.
		waitFor(() -> feedback.isFinishing());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("提交成功"));
		JsonArray got = admin("suggestions", "{}").getAsJsonArray("datas");
		JsonObject last = got.get(got.size() - 1).getAsJsonObject();
		assertEquals("希望增加夜间模式", last.get("content").getAsString());
		assertEquals(driver, last.get("_SUGGESTER_ID").getAsLong());
		// No stored suggestion is blank, so the whitespace-only attempt above never reached the
		// server.
		for (int i = 0; i < got.size(); i++) {
			assertFalse(got.get(i).getAsJsonObject().get("content").getAsString().trim().isEmpty());
		}
	}

	@Test
	public void voiceOffSilencesTheNextScreensAnnouncements() throws Exception {
		onDuty();
		// Clicking the voice row turns the setting off, and the session then holds "0".
		clickMenu("语音播报");
		assertEquals("0", session.get("_voice_player"));
		// The next screen reads the setting again as it opens.
		open(OrderHistory.class, clickMenu(app.getString(R.string.menu_history)));
		assertFalse(TaxiApp.isVoiceTTSPlayer);
		// isTTS is set, so the dialog still shows but the voice player must not be speaking.
		admin("sendMessage", "{\"driverId\":" + driver + ",\"body\":\"今晚有雨\",\"isTTS\":1}");
		waitFor(() -> "今晚有雨".equals(dialogMessage()));
		assertFalse(TaxiApp.voice.isTTSPlaying());
	}

	@Test
	public void dutySwitchSendsStateInHeartbeat() throws Exception {
		onDuty();
		// Each click on the Me page's duty view flips the state, and the server's record of the
		// latest heartbeat confirms each change in turn.
		View duty = page("me").findViewById(R.id.me_duty);
		duty.performClick();
		waitFor(() -> status(driver) == TaxiState.STATE_OFF);
		duty.performClick();
		waitFor(() -> status(driver) == TaxiState.STATE_ON);
	}

	@Test
	public void newerVersionOffersDownload() throws Exception {
		// A newVersion of 9999 makes the server offer an update with this message and APK link.
		// The link is only handed to an ACTION_VIEW intent here.
		admin("setVersion", "{\"newVersion\":9999,\"msg\":\"修复问题\",\"fullUrl\":\"http://127.0.0.1:1/driver.apk\"}");
		try {
			clickMenu("检查更新");
			waitFor(() -> "修复问题".equals(dialogMessage()));
		} finally {
			// Reset in finally so later tests see no newer version, even if the dialog never
			// appears.
			admin("setVersion", "{\"newVersion\":0}");
		}
		View ok = ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
		assertEquals("升级", ((TextView) ok.findViewById(R.id.button_layout_text)).getText().toString());
		ok.performClick();
		// Idling runs any work the click queued before the started activity is read.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://127.0.0.1:1/driver.apk", view.getDataString());
	}

	@Test
	public void signOutClearsSessionAndRestartsAtLauncher() throws Exception {
		clickMenu("退出登录");
		// Sign-out clears both the stored driver id and the in-memory one, and finishes the tabs.
		assertNull(session.get("_TAXI_ID"));
		assertNull(TaxiState.Driver.id);
		assertTrue(tabs.isFinishing());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The restart is scheduled as an alarm, and its PendingIntent's saved intent must target
		// Welcome.
		Intent restart = shadowOf(shadowOf(am).getNextScheduledAlarm().operation).getSavedIntent();
		assertEquals(Welcome.class.getName(), restart.getComponent().getClassName());
	}
}
