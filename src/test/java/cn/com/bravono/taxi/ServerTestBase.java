package cn.com.bravono.taxi;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.BeforeClass;

import java.util.concurrent.Callable;

import cn.com.bravono.taxi.common.Config;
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
