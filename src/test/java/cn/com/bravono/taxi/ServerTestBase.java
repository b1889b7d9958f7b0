package cn.com.bravono.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.BeforeClass;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Callable;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Config;
import cn.com.bravono.taxi.common.LoopService;
import cn.com.bravono.taxi.eventbus.EventBus;
import server.StandInServer;
import server.TaxiService;

/**
 * Runs the stand-in server in-process on free loopback ports and points the app's server settings at it,
 * as ConfigActivity does.
 */
public abstract class ServerTestBase {

	protected static StandInServer server;
	protected static TaxiService service;

	@BeforeClass
	public static void startServer() throws Exception {
		if (server == null) {
			server = new StandInServer(0, 0, 0);
			server.start();
			service = server.getService();
		}
		Config.SERVER_IP = "127.0.0.1";
		Config.SERVER_TCP_PORT = server.getTcpPort();
		Config.SERVER_UDP_PORT = server.getUdpPort();
		Config.WEB_SERVER_IP = "http://127.0.0.1:" + server.getHttpPort();
		Config.recreate();
	}

	/** A process starts with no driver known, an empty EventBus and no loops: the next test's TaxiApp adds its own observers. */
	@After
	public void resetProcess() throws Exception {
		TaxiState.Driver.id = null;
		TaxiState.Driver.cityId = null;
		// The bus is a singleton: without this, every earlier test's observers would still be notified.
		Field observers = EventBus.class.getDeclaredField("observers");
		observers.setAccessible(true);
		((Map<?, ?>) observers.get(EventBus.getInstance())).clear();
		// The loops are a singleton too: none of this test's keeps running into the next one.
		LoopService.getInstance(TaxiApp.getInstance()).stop();
	}

	/** Calls the server's admin endpoint (the passenger app's and the dispatcher's part) with a JSON body. */
	protected static JsonObject admin(String op, String json) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort() + "/admin/" + op)
				.openConnection();
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/json");
		OutputStream out = c.getOutputStream();
		out.write(json.getBytes("UTF-8"));
		out.close();
		InputStream in = c.getInputStream();
		JsonObject reply = JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
		in.close();
		return reply;
	}

	/** The state in the driver's latest heartbeat as the server has it, -1 before any. */
	protected static int status(long driver) throws Exception {
		JsonObject c = admin("driver", "{\"driverId\":" + driver + "}").getAsJsonObject("channel");
		return c == null ? -1 : c.get("status").getAsInt();
	}

	/** Runs the main looper until the condition holds, as the app's background replies arrive. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}
}
