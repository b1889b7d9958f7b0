/*
 * Keeps one private SharedPreferences file behind a single lazily created instance. Every save
 * commits synchronously before returning, and every read falls back to a fixed default when the
 * key is absent.
 */
package cn.com.bravono.taxi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's cached values, kept in the "cache" preferences.
 */
public class LocalPreferences {

	private static LocalPreferences instance;

	private SharedPreferences prefs;

	private LocalPreferences(Context context) {
		prefs = context.getSharedPreferences("cache", Context.MODE_PRIVATE);
	}

	public static synchronized LocalPreferences getInstance(Context context) {
		if (instance == null) {
			// Storing the application context keeps the long-lived singleton from holding an
			// activity; the caller's own context is used only if it has none.
			instance = new LocalPreferences(context.getApplicationContext() != null ? context.getApplicationContext() : context);
		}
		return instance;
	}

	public void saveCacheString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public String getCacheString(String key) {
		return prefs.getString(key, null);
	}

	public int getCacheInt(String key) {
		return prefs.getInt(key, 0);
	}

	public void saveCahceInt(String key, int value) {
		prefs.edit().putInt(key, value).commit();
	}

	public long getCacheLong(String key) {
		return prefs.getLong(key, 0);
	}

	public void saveCahceLong(String key, long value) {
		prefs.edit().putLong(key, value).commit();
	}
}
