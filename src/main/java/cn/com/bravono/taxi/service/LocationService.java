/*
 * Receives location fixes from the location client every five seconds and turns each into integer
 * microdegrees. It sends a position message over the UDP channel at most once every ten seconds.
 * When both coordinates are positive, it also broadcasts the fix to permission holders and stores
 * it on the app. Call start first so the city id is set before any upload; stop halts the client.
 */
package cn.com.bravono.taxi.service;

import android.content.Intent;

import cn.com.bravono.taxi.TaxiState;
import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.common.Const;
import cn.com.bravono.taxi.common.SendMsgBean;
import cn.com.bravono.taxi.common.SocketUtil;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class LocationService implements BDLocationListener {
	LocationClient locationClient;
	private int cityId;
	/**
	 * Time of the last upload in milliseconds; starting at 0 means the first fix always uploads.
	 */
	private long preSysTime = 0;
	private MainService mainService;
	SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	public LocationService(MainService mainService) {
		this.mainService = mainService;
		locationClient = new LocationClient(mainService);

		locationClient.registerLocationListener(this);

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);
		option.setCoorType("bd09ll");

		// One fix every 5000 ms against the 10 s upload throttle means roughly every second or
		// third fix is uploaded.
		option.setScanSpan(5000);

		option.disableCache(false);
		locationClient.setLocOption(option);
	}

	/**
	 * Stores the city id packed into every upload, then asks for an immediate fix rather than
	 * waiting for the first scan interval.
	 */
	public void start(int cityId) {
		this.cityId = cityId;
		locationClient.start();
		locationClient.requestLocation();
	}

	@Override
	public void onReceiveLocation(BDLocation location) {
		try {
			// Degrees scaled to integer microdegrees, e.g. 39.915 × 1e6 = 39915000, which fits an
			// int; the cast truncates toward zero.
			int lat = (int) (location.getLatitude() * 1e6);
			int lng = (int) (location.getLongitude() * 1e6);
			long sysTime = Calendar.getInstance().getTimeInMillis();
			// 位置上传
			if (sysTime - preSysTime > 10 * 1000) {
				// Throttle example: with preSysTime at 1000, a fix at 9000 is skipped (8000 ≤
				// 10000), and one at 12000 uploads (11000 > 10000) and becomes the new mark.
				preSysTime = sysTime;
				ByteArrayOutputStream bout = new ByteArrayOutputStream();
				// Five values in fixed order (longitude, latitude, the constant 255, current taxi
				// state, city id), each passed through SocketUtil.toHH; the receiver depends on
				// this order.
				bout.write(SocketUtil.toHH(lng));
				bout.write(SocketUtil.toHH(lat));
				bout.write(SocketUtil.toHH(255));
				bout.write(SocketUtil.toHH(TaxiState.state));
				bout.write(SocketUtil.toHH(cityId));
				MainService.udpChannelService
						.sendMessage(new SendMsgBean(Const.UDP_LOCATION_UP, bout
								.toByteArray()));
			}
			// This check covers only the broadcast and the stored app position; the upload above
			// has already run for any coordinates.
			if (lat > 0 && lng > 0) {
				Intent intent = new Intent(
						"cn.com.bravono.magi.system.location");
				intent.putExtra("time",sysTime);
				intent.putExtra("type", location.getLocType());
				intent.putExtra("latitude", lat);
				intent.putExtra("longitude", lng);
				intent.putExtra("radius",
						location.getRadius());// 位置的精确性，度量单位是米
				intent.putExtra("direction",
						location.getDerect());// GPS方向
				intent.putExtra("speed", location.getSpeed());// 速度
				intent.putExtra("satellite",
						location.getSatelliteNumber());
				TaxiApp.self.lat = lat;
				TaxiApp.self.lng = lng;
				// Only receivers holding this permission get the fix.
				mainService.sendBroadcast(intent,
						"cn.com.bravono.taxi.permission.book");
			}
		} catch (Throwable e) {
			// Any Throwable is printed and swallowed, including the NullPointerException a null
			// location would cause, so nothing is thrown back into the location client.
			e.printStackTrace();
		}

	}

	/**
	 * The null check lets stop run even if the client was never built.
	 */
	public void stop() {
		if (locationClient != null) {
			locationClient.stop();
		}
	}
}
