package cn.com.bravono.taxi.util;

import android.content.Context;
import android.content.pm.PackageInfo;

/**
 * Reads a downloaded APK file.
 */
public class PackageUtil {

	/**
	 * @return whether the file is an APK of this app
	 */
	public static boolean checkApkCorrect(Context context, String path) {
		PackageInfo info = getInfo(context, path);
		return info != null && context.getPackageName().equals(info.packageName);
	}

	/**
	 * @return the APK's versionCode, or -1 if it can't be read
	 */
	public static int getApkVersion(Context context, String path) {
		PackageInfo info = getInfo(context, path);
		return info == null ? -1 : info.versionCode;
	}

	private static PackageInfo getInfo(Context context, String path) {
		try {
			return context.getPackageManager().getPackageArchiveInfo(path, 0);
		} catch (Exception e) {
			return null;
		}
	}
}
