package cn.com.bravono.taxi.util;

import android.location.Address;
import android.location.Geocoder;

import com.baidu.mapapi.model.inner.GeoPoint;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Callback;
import cn.com.bravono.taxi.common.LoadCallback;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Map helpers: the city at a coordinate, and the offline-map city ids already looked up.
 */
public class MapUtil {

	/** Offline-map city id by city name, filled as cities are searched. */
	public static Map<String, Integer> cityIdName = new ConcurrentHashMap<String, Integer>();

	/**
	 * Looks up the city at point through the platform geocoder with AsyncUtil.goAsync. The
	 * callback gets, on the main thread, handle(Object[]{province, city}) or error(e) when no city
	 * is known there, then complete(). type and clientId name the asker; the geocoder needs
	 * neither.
	 */
	public static void getCityByLocation(int type, long clientId, final GeoPoint point,
			final Callback<Object> callback) {
		AsyncUtil.goAsync(new Callable<Object>() {
			@Override
			public Object call() throws Exception {
				if (!Geocoder.isPresent()) {
					throw new IllegalStateException("no geocoder on this device");
				}
				List<Address> addresses = new Geocoder(TaxiApp.getInstance(), Locale.CHINA)
						.getFromLocation(point.getLatitudeE6() / 1E6, point.getLongitudeE6() / 1E6, 1);
				if (addresses == null || addresses.isEmpty()) {
					throw new IllegalStateException("no address at this point");
				}
				Address address = addresses.get(0);
				String city = address.getLocality() != null ? address.getLocality()
						: address.getSubAdminArea();
				if (city == null) {
					throw new IllegalStateException("no city at this point");
				}
				return new Object[] { address.getAdminArea(), city };
			}
		}, new LoadCallback<Object>() {
			@Override
			public void handle(Object param) {
				callback.handle(param);
			}

			@Override
			public void error(Throwable e) {
				callback.error(e);
			}

			@Override
			public void complete() {
				callback.complete();
			}
		});
	}
}
