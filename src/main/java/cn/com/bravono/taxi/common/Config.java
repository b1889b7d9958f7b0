package cn.com.bravono.taxi.common;

/**
 * The server addresses. Dev and test builds read them from the "config" preferences
 * (TaxiApp.initConfig, ConfigActivity); recreate() rebuilds the addresses made from WEB_SERVER_IP.
 */
public class Config {

	public static String SERVER_IP = "127.0.0.1";
	public static int SERVER_TCP_PORT = 8600;
	public static int SERVER_UDP_PORT = 8601;
	public static String WEB_SERVER_IP = "http://127.0.0.1:8680";
	public static String HTTP_SERVER_IP;
	public static String MORE_HONORS;

	static {
		recreate();
	}

	public static boolean isDev() {
		return cn.garviria.driver.BuildConfig.DEBUG;
	}

	public static boolean isTest() {
		return false;
	}

	public static void recreate() {
		HTTP_SERVER_IP = WEB_SERVER_IP;
		MORE_HONORS = WEB_SERVER_IP + "/honors.html";
	}
}
