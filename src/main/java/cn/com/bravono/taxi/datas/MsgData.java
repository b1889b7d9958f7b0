package cn.com.bravono.taxi.datas;

import java.util.HashSet;
import java.util.Set;

import android.content.Context;
import android.content.SharedPreferences;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.LoadCallback;
import cn.com.bravono.taxi.util.AsyncUtil;

/**
 * The read state of pushed messages: the ids of the messages read, kept in the "msgs" preferences.
 */
public class MsgData {

	private static final String KEY_READ = "read";

	private SharedPreferences prefs() {
		return TaxiApp.self.getSharedPreferences("msgs", Context.MODE_PRIVATE);
	}

	/**
	 * Marks the message read; the callback (may be null) gets true.
	 */
	public synchronized void makeRead(Long id, LoadCallback<Boolean> callback) {
		Set<String> ids = new HashSet<String>(prefs().getStringSet(KEY_READ, new HashSet<String>()));
		ids.add(String.valueOf(id));
		prefs().edit().putStringSet(KEY_READ, ids).commit();
		AsyncUtil.handle(callback, true);
	}

	public synchronized void deleteAll() {
		prefs().edit().clear().commit();
	}
}
