package cn.com.bravono.taxi.common;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The driver's session: a persistent key-value store (the "session" preferences), plus the
 * app's city data (assets/citys.txt, lines "id,name,platePrefix").
 */
public class SessionAdapter {

	private static List<String[]> citys;

	private Context context;
	private SharedPreferences prefs;

	public SessionAdapter(Context context) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.prefs = this.context.getSharedPreferences("session", Context.MODE_PRIVATE);
	}

	public String get(String key) {
		return prefs.getString(key, null);
	}

	public String get(String key, String def) {
		return prefs.getString(key, def);
	}

	public void set(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void delete(String key) {
		prefs.edit().remove(key).commit();
	}

	public void clear() {
		prefs.edit().clear().commit();
	}

	public void close() {
	}

	/**
	 * @return the cities, each {id, name, platePrefix}
	 */
	public List<String[]> getCitys() {
		synchronized (SessionAdapter.class) {
			if (citys == null) {
				List<String[]> list = new ArrayList<String[]>();
				try {
					BufferedReader in = new BufferedReader(new InputStreamReader(context.getAssets().open("citys.txt"), "UTF-8"));
					try {
						String line;
						while ((line = in.readLine()) != null) {
							String[] city = line.trim().split(",");
							if (city.length == 3) {
								list.add(city);
							}
						}
					} finally {
						in.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				citys = Collections.unmodifiableList(list);
			}
			return citys;
		}
	}

	/**
	 * @return the plate prefix of the city whose name starts cityName, or ""
	 */
	public String getCarLicense(String cityName) {
		if (cityName != null) {
			for (String[] city : getCitys()) {
				if (cityName.startsWith(city[1])) {
					return city[2];
				}
			}
		}
		return "";
	}

	/**
	 * @return the id of the city whose name starts with simple (a city name's first two
	 *         characters), or null
	 */
	public String getCityIdBySimple(String simple) {
		for (String[] city : getCitys()) {
			if (city[1].startsWith(simple)) {
				return city[0];
			}
		}
		return null;
	}
}
