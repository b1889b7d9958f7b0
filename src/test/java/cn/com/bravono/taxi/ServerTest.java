/*
 * Exercises the app's transport and data classes against the in-process server that ServerTestBase
 * starts and configures. The tests cover a driver lookup through TaxiData, concurrent date parsing
 * through one shared Gson with DateAdapter, and a booking that reaches an on-duty driver both as a
 * UDP push and through the active booking list. Server state is set up through admin HTTP calls,
 * and asynchronous replies are awaited with waitFor, which keeps idling the main looper. After
 * each test the UDP channel is stopped and MainService's static reference to it is cleared, so no
 * channel carries over into the next test.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.ReceiveMsgBean;
import cn.com.bravono.taxi.common.Result;
import cn.com.bravono.taxi.common.UdpMessageHandleListener;
import cn.com.bravono.taxi.datas.DateAdapter;
import cn.com.bravono.taxi.datas.TaxiData;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.service.MainService;
import cn.com.bravono.taxi.service.UdpChannelService;
import cn.com.bravono.taxi.util.TimeTool;

/** The app's own transport and data layer against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServerTest extends ServerTestBase {

	/**
	 * Set only by the push test and null otherwise, which stopChannel checks for.
	 */
	private UdpChannelService channel;

	@After
	public void stopChannel() {
		if (channel != null) {
			channel.stop();
		}
		// Cleared unconditionally because the push test publishes its channel in this static
		// field.
		MainService.udpChannelService = null;
	}

	@Test
	public void driverFoundAndUnknownNumberIsNot() throws Exception {
		admin("addDriver", "{\"id\":13900000001,\"phone\":\"13900000001\",\"driverName\":\"张三\",\"cityId\":1,\"cityName\":\"太原\"}");
		assertEquals("张三", new TaxiData().getTaxiInfo(13900000001L).getDriverName());
		// An id the server has no driver for yields null rather than a bean.
		assertNull(new TaxiData().getTaxiInfo(13900000009L));
	}

	/** Two background replies read text dates through one shared Gson, as UtilData's and MsgNotifier's static ones are. */
	@Test
	public void textDatesReadOnTwoThreadsThroughOneGson() throws Exception {
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(Date.class, new DateAdapter()).create();
		ExecutorService threads = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> runs = new ArrayList<Future<Boolean>>();
		// Two distinct texts make it possible to notice when a parse returns the date that belongs
		// to the other thread's text.
		for (String text : new String[] { "2024-01-11 11:31:00", "2025-12-22 22:52:00" }) {
			runs.add(threads.submit(() -> {
				// The expected value comes from a fresh SimpleDateFormat on each thread with the
				// same pattern, so only the shared Gson and its adapter are under test.
				Date date = new SimpleDateFormat(TimeTool.f_accurate_second).parse(text);
				// With 2000 parses per thread, overlapping calls into the one adapter are likely;
				// the first mismatch ends that thread with false.
				for (int i = 0; i < 2000; i++) {
					if (!date.equals(gson.fromJson("\"" + text + "\"", Date.class))) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> run : runs) {
			// get() rethrows an exception from a thread wrapped in ExecutionException, so an
			// adapter that throws also fails the test.
			assertTrue(run.get());
		}
		threads.shutdown();
	}

	@Test
	public void bookingReachesOnDutyDriverByPushAndByActiveList() throws Exception {
		final long id = 13900000002L;
		admin("addDriver", "{\"id\":" + id + ",\"phone\":\"" + id + "\",\"driverName\":\"李四\",\"cityId\":2,\"cityName\":\"大同\"}");
		// The list is copy-on-write, so pushes the channel adds can be read safely while waitFor
		// polls it from the test thread.
		final List<ReceiveMsgBean> pushes = new CopyOnWriteArrayList<ReceiveMsgBean>();
		channel = new UdpChannelService();
		channel.regMsgHandleListener(Const.UDP_BOOK_STATE_CHANGED, new UdpMessageHandleListener() {
			@Override
			public void handle(ReceiveMsgBean msg) {
				pushes.add(msg);
			}
		});
		channel.start(id);
		MainService.udpChannelService = channel;
		TaxiState.Driver.id = id;
		TaxiState.Driver.cityId = 2;
		UtilData.sendHeartBeat(TaxiState.STATE_ON);
		// status returns -1 until the server has any heartbeat from this driver, so the wait ends
		// once the on-duty heartbeat is recorded with status 0.
		waitFor(() -> status(id) == 0);

		// The booking is created in city 2, the driver's city. Its bookId is compared with both
		// the push and the pending list below.
		long bookId = admin("createBooking", "{\"cityId\":2,\"startAddress\":\"火车站\",\"endAddress\":\"机场\"}").get("bookId").getAsLong();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !pushes.isEmpty();
			}
		});
		// The push body is JSON in UTF-8 bytes, and a newly created booking must arrive with
		// bookState 1.
		JSONObject push = new JSONObject(new String(pushes.get(0).getBody(), "UTF-8"));
		assertEquals(bookId, push.getLong("bookId"));
		assertEquals(1, push.getInt("bookState"));

		// A one-element array lets the anonymous callback hand its result back; the test only
		// waits for it to be non-null.
		final Result<?>[] reply = new Result<?>[1];
		TaxiApp.bds.getActiveBookList(id, new LoadCallback<Result<List<BookBean>>>() {
			@Override
			public void handle(Result<List<BookBean>> result) {
				reply[0] = result;
			}
		});
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return reply[0] != null;
			}
		});
		// The callback only signals that the reply arrived. The bookings themselves are read from
		// bds's pending list, which must hold exactly the one created above.
		List<BookBean> pending = TaxiApp.bds.getPendingListAll();
		assertEquals(1, pending.size());
		assertEquals(bookId, pending.get(0).getId().longValue());
		assertEquals("机场", pending.get(0).getEndAddress());
	}
}
