package cn.com.bravono.taxi.util;

/**
 * The client type this build reports to the server.
 */
public class PlatformDiff {

	public static String getTypeString() {
		return "android_driver";
	}
}
