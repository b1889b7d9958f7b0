// Stand-in for Baidu's location client (com.baidu.location.LocationClient), fed by Android's LocationManager.
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Listens to the platform's GPS provider and reports its latest fix to the registered listeners
 * on the main thread: at once when started (if a fix is known, else with the first one that
 * comes), then every scan span; with a span below 1000 ms only once.
 */
public class LocationClient {
	private static final String TAG = "LocationClient";

	private final LocationManager manager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private boolean started;
	private boolean reported;
	private Location last;

	private final LocationListener platformListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			last = location;
			if (started && !reported) {
				handler.removeCallbacks(tick);
				tick.run();
			}
		}
	};

	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			if (!started) {
				return;
			}
			Location location = last;
			if (location == null) {
				location = lastKnown();
			}
			if (location != null && !(reported && oneShot())) {
				reported = true;
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(new BDLocation(location));
				}
			}
			if (!oneShot()) {
				handler.postDelayed(this, option.scanSpan);
			}
		}
	};

	public LocationClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void registerLocationListener(BDLocationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void unRegisterLocationListener(BDLocationListener listener) {
		listeners.remove(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		reported = false;
		try {
			manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Math.max(option.scanSpan, 0), 0f,
					platformListener, Looper.getMainLooper());
		} catch (RuntimeException e) {
			Log.w(TAG, "no GPS updates: " + e);
		}
		handler.post(tick);
	}

	/** Reports the latest fix now (again, for a one-shot client). */
	public void requestLocation() {
		if (started) {
			if (oneShot()) {
				reported = false;
			}
			handler.removeCallbacks(tick);
			handler.post(tick);
		}
	}

	public void stop() {
		started = false;
		handler.removeCallbacks(tick);
		manager.removeUpdates(platformListener);
	}

	private boolean oneShot() {
		return option.scanSpan < 1000;
	}

	private Location lastKnown() {
		try {
			return manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (RuntimeException e) {
			return null;
		}
	}
}
