/*
 * Tests login by phone number and SMS code, and the server-settings screen, under Robolectric
 * against a server whose drivers and SMS outbox the tests seed and read through admin. requestCode
 * types a phone number, taps send, and reads back the code that the server put in its outbox for
 * that phone. submit then types a code and taps login. The tests check the session,
 * TaxiState.Driver and the next started activity. Some tests point Config at a freed port to make
 * calls fail, and the @After method calls startServer after every test.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.common.SessionAdapter;
import cn.com.bravono.taxi.datas.UtilData;
import cn.garviria.driver.R;

/** Login with the SMS code from the server's outbox, and the server settings screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends ServerTestBase {

	/**
	 * The Robolectric application, used both for the session store and to read the activities
	 * started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void noDriver() {
		// Cleared so that a driver left by another test can't make a refused login look accepted.
		TaxiState.Driver.id = null;
		TaxiState.Driver.cityId = null;
	}

	@After
	public void serverSettings() throws Exception {
		// Runs after every test, because several tests here change Config's ports and addresses.
		startServer();
	}

	/** Sends the code to phone (as the user does) and returns the code that this send put in the server's outbox. */
	static String requestCode(Activity screen, int mobile, int send, int submit, final String phone) throws Exception {
		// Counts the messages already in the outbox; only later ones are searched, so an older
		// code for the same phone is never picked.
		final int sent = admin("sms", "{}").getAsJsonArray("datas").size();
		((TextView) screen.findViewById(mobile)).setText(phone);
		screen.findViewById(send).performClick();
		final TextView submitButton = (TextView) screen.findViewById(submit);
		// An array so that the lambda can store the code.
		final String[] code = new String[1];
		waitFor(() -> {
			JsonArray outbox = admin("sms", "{}").getAsJsonArray("datas");
			// Walks from the newest message down to the first new one and stops at the first
			// match.
			for (int i = outbox.size() - 1; i >= sent && code[0] == null; i--) {
				JsonObject sms = outbox.get(i).getAsJsonObject();
				// The code is the four digits that follow "验证码：" in the message.
				Matcher m = Pattern.compile("验证码：(\\d{4})").matcher(sms.get("content").getAsString());
				if (phone.equals(sms.get("phone").getAsString()) && m.find()) {
					code[0] = m.group(1);
				}
			}
			// Also waits until the submit button is enabled, so the caller can tap it.
			return code[0] != null && submitButton.isEnabled();
		});
		return code[0];
	}

	private void submit(LoginActivity login, String code) {
		((TextView) login.findViewById(R.id.login_code)).setText(code);
		login.findViewById(R.id.login_submit).performClick();
	}

	@Test
	public void loginWithSmsCode() throws Exception {
		long id = admin("addDriver", "{'phone':'13911110001','driverName':'王师傅','taxiCompany':'太原货运',"
				+ "'taxiNumber':'晋A12345','drivingPermit':'P001','cityId':'1','cityName':'太原'}").get("taxiId").getAsLong();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		String code = requestCode(login, R.id.login_mobile, R.id.login_sendmsg, R.id.login_submit, "13911110001");
		SessionAdapter session = new SessionAdapter(app);

		// A different four-digit code: adding 1 mod 10000 and padding turns 1234 into 1235 and
		// 9999 into 0000.
		submit(login, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		assertNull(session.get("_TAXI_ID"));
		// A refused code neither stores a driver nor opens a screen.
		assertNull(shadowOf(app).getNextStartedActivity());

		submit(login, code);
		assertEquals(String.valueOf(id), session.get("_TAXI_ID"));
		assertEquals("王师傅", session.get("_TAXI_NAME"));
		assertEquals("晋A12345", session.get("_TAXI_NUMBER"));
		assertEquals("1", session.get("_CITY_ID"));
		assertEquals(Long.valueOf(id), TaxiState.Driver.id);
		assertEquals(Integer.valueOf(1), TaxiState.Driver.cityId);
		// A successful login starts Welcome and finishes the login screen.
		assertEquals(Welcome.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	/** What the asynchronous sendMms hands its callback. */
	private static Boolean sendMms() throws Exception {
		// An array so that the callback can store its answer; null means no answer yet.
		final Boolean[] sent = new Boolean[1];
		// The callback comes back asynchronously; waitFor polls until it has answered.
		new UtilData().sendMms("13911110005", "登录验证码：1234", new LoadCallback<Boolean>() {
			public void handle(Boolean ok) {
				sent[0] = ok;
			}
		});
		waitFor(() -> sent[0] != null);
		return sent[0];
	}

	@Test
	public void smsSendReportsWhetherTheServerTookIt() throws Exception {
		assertTrue(sendMms());
		ServerSocket closed = new ServerSocket(0);
		// Points the TCP port at a port freed just now, so the same send reports false.
		Config.SERVER_TCP_PORT = closed.getLocalPort();
		closed.close();
		assertFalse(sendMms());
	}

	@Test
	public void unknownNumberIsRefused() throws Exception {
		admin("addDriver", "{'phone':'13911110002','driverName':'赵师傅','cityId':'1','cityName':'太原'}");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// a known number looked up first, then the number is changed to one the server doesn't know
		requestCode(login, R.id.login_mobile, R.id.login_sendmsg, R.id.login_submit, "13911110002");
		String code = requestCode(login, R.id.login_mobile, R.id.login_sendmsg, R.id.login_submit, "13911110003");
		// The unknown number gets the error_regist toast, yet a code is still sent to it.
		assertEquals(app.getString(R.string.error_regist), ShadowToast.getTextOfLatestToast());

		submit(login, code);
		// That code still fails to log in, so no driver is stored.
		assertEquals("请输入正确的验证码", ShadowToast.getTextOfLatestToast());
		assertNull(new SessionAdapter(app).get("_TAXI_ID"));
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void savedServerAddressesAreUsed() throws Exception {
		admin("addDriver", "{'phone':'13911110004','driverName':'钱师傅','cityId':'1','cityName':'太原'}");
		ServerSocket closed = new ServerSocket(0);
		int dead = closed.getLocalPort();
		closed.close();
		// Every server address points at the freed port before Config.recreate, so sending the
		// code can't succeed.
		Config.SERVER_TCP_PORT = dead;
		Config.SERVER_UDP_PORT = dead;
		Config.WEB_SERVER_IP = "http://127.0.0.1:" + dead;
		Config.recreate();
		// a code can't be sent there, and the screen says so
		LoginActivity before = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((TextView) before.findViewById(R.id.login_mobile)).setText("13911110004");
		before.findViewById(R.id.login_sendmsg).performClick();
		waitFor(() -> ShadowToast.showedToast("获取验证码失败，请稍后重试"));

		ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
		((TextView) config.findViewById(R.id.config_ip_location)).setText("127.0.0.1");
		((TextView) config.findViewById(R.id.config_port_tcp_location)).setText("" + server.getTcpPort());
		((TextView) config.findViewById(R.id.config_port_udp_location)).setText("" + server.getUdpPort());
		((TextView) config.findViewById(R.id.config_web_location)).setText("127.0.0.1:" + server.getHttpPort());
		// Saving with all four fields filled finishes the settings screen.
		config.findViewById(R.id.config_submit).performClick();
		assertTrue(config.isFinishing());
		String web = "http://127.0.0.1:" + server.getHttpPort();
		assertEquals(web + "/honors.html", Config.MORE_HONORS);

		// a login's code and lookup go to the saved server
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		submit(login, requestCode(login, R.id.login_mobile, R.id.login_sendmsg, R.id.login_submit, "13911110004"));
		// The session's _TAXI_ID matches the phone number here, so login went through the saved
		// server.
		assertEquals("13911110004", new SessionAdapter(app).get("_TAXI_ID"));

		// the next start reads the saved addresses
		Config.SERVER_TCP_PORT = dead;
		Config.SERVER_UDP_PORT = dead;
		Config.WEB_SERVER_IP = "http://127.0.0.1:" + dead;
		// initConfig is private on TaxiApp, so it is reached by reflection and run on the live
		// application.
		Method initConfig = TaxiApp.class.getDeclaredMethod("initConfig");
		initConfig.setAccessible(true);
		initConfig.invoke(app);
		assertEquals(server.getTcpPort(), Config.SERVER_TCP_PORT);
		assertEquals(server.getUdpPort(), Config.SERVER_UDP_PORT);
		assertEquals(web, Config.WEB_SERVER_IP);
		assertEquals(web + "/honors.html", Config.MORE_HONORS);
	}
}
