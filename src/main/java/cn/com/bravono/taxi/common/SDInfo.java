package cn.com.bravono.taxi.common;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

/**
 * Storage checks for downloads: the SD card, free space, and files in internal storage.
 */
public class SDInfo {

	/** The free space a download needs, in bytes. */
	private static final long MIN_AVAILABLE_SIZE = 10 * 1024 * 1024;

	public static boolean checkSdcard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasSDCard() {
		return checkSdcard();
	}

	public static boolean hasEnoughAvailableSize() {
		return availableSize(Environment.getExternalStorageDirectory().getPath()) >= MIN_AVAILABLE_SIZE;
	}

	public static boolean hasEnoughAvailableSizeInternal() {
		return availableSize(Environment.getDataDirectory().getPath()) >= MIN_AVAILABLE_SIZE;
	}

	private static long availableSize(String path) {
		try {
			StatFs stat = new StatFs(path);
			return stat.getAvailableBytes();
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * Opens a file of that name in the app's internal files dir for writing.
	 */
	public static FileOutputStream saveInMemory(Context context, String name) throws FileNotFoundException {
		return context.openFileOutput(name, Context.MODE_PRIVATE);
	}
}
