package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;

import com.google.gson.JsonObject;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.service.MainService;

/**
 * A driver of a fresh city with 100 yuan, signed in as the session has it and on duty (MainService running)
 * against the stand-in server, and bookings created there.
 */
public abstract class BookingTestBase extends ServerTestBase {

	private static int nextCity = 700;
	protected Application app;
	protected SessionAdapter session;
	protected int city;
	protected long driver;
	protected ServiceController<MainService> main;

	@Before
	public void signIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		TaxiApp.cacheService.clearAll();
		TaxiApp.pendingList.clear();
		TaxiApp.handledList.clear();
		TaxiApp.newOrderList.clear();
		TaxiState.state = TaxiState.STATE_ON;
		city = nextCity++;
		String phone = "137" + (10000000 + city);
		driver = admin("addDriver", "{\"phone\":\"" + phone + "\",\"driverName\":\"李师傅\",\"cityId\":\"" + city
				+ "\",\"balance\":10000}").get("taxiId").getAsLong();
		session = new SessionAdapter(app);
		session.set("_TAXI_ID", String.valueOf(driver));
		session.set("_CITY_ID", String.valueOf(city));
		session.set("_TAXI_PHONE", phone);
		session.set("_TAXI_NAME", "李师傅");
		TaxiState.Driver.id = driver;
		TaxiState.Driver.cityId = city;
		if (onDutyFirst()) {
			onDuty();
		}
	}

	/** False where a test sets up its screens or bookings first and then calls onDuty itself. */
	protected boolean onDutyFirst() {
		return true;
	}

	/** MainService as TaxiApp starts it; returns once the server sees the driver on duty. */
	protected void onDuty() throws Exception {
		Intent in = new Intent(app, MainService.class).putExtra("id", driver).putExtra("cityId", city);
		main = Robolectric.buildService(MainService.class, in).create().startCommand(0, 0);
		waitFor(() -> status(driver) == 0);
	}

	@After
	public void offDuty() {
		if (main != null) {
			main.destroy();
		}
		MainService.udpChannelService = null;
		TabGroup.isAppRunning = false;
	}

	/** A booking in the driver's city an hour ahead, picked up at 45.7,126.6; fields in more replace these. */
	protected long book(String more) throws Exception {
		return admin("createBooking", "{\"cityId\":" + city + ",\"startAddress\":\"中央大街\",\"useTime\":"
				+ (System.currentTimeMillis() + 3600000L) + ",\"bookType\":3,\"price\":2000,\"forecastDistance\":5000,"
				+ "\"startLatitude\":45700000,\"startLongitude\":126600000" + more + "}").get("bookId").getAsLong();
	}

	/** The booking as the app fetches it (pending), or accepted through BookData.handleBook. */
	protected BookBean fetch(long id, boolean accept) throws Exception {
		TaxiApp.bds.getScheduleBook(driver, id);
		if (!accept) {
			return TaxiApp.bds.getPendingBookById(id);
		}
		assertEquals(0, TaxiApp.bds.handleBook(driver, id, "137", 1, null, "李师傅", null, 0, 0));
		return TaxiApp.bds.getHandledBookById(id);
	}

	protected static JsonObject booking(long id) throws Exception {
		return admin("booking", "{\"bookId\":" + id + "}").getAsJsonObject("datas");
	}

	/** A GPS fix as the device reports it; waits until the app's LocationService has taken it. */
	protected void fix(double lat, double lng) throws Exception {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setTime(System.currentTimeMillis());
		// fixes come at least the scan span (5 s) apart, as LocationService asks of the platform
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return TaxiApp.self.lat == (int) (lat * 1e6);
		});
	}

	/** The speech engine of TaxiApp's player, ready: Robolectric leaves its init to the test. */
	protected static ShadowTextToSpeech tts() {
		ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		shadowOf(Looper.getMainLooper()).idle();
		return tts;
	}

	/** Starts the activity an intent names, its extras having crossed a parcel as between a device's activities. */
	protected static <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		Parcel p = Parcel.obtain();
		intent.writeToParcel(p, 0);
		p.setDataPosition(0);
		Intent copy = Intent.CREATOR.createFromParcel(p);
		p.recycle();
		return Robolectric.buildActivity(type, copy).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}
}
