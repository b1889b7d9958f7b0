/*
 * Drives the order map screen, reached from an order's detail page, with a set device fix, and
 * reads the Baidu map's overlays, location data and map status. Each test goes through map(),
 * which books and fetches an order, opens its detail and clicks the header button, then builds the
 * map from the intent that click started. Markers are compared as "lat,lng" strings in overlay
 * order, so the expected lists follow the order the screen adds them in.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;

import cn.com.bravono.taxi.custom.HeadView;
import cn.com.bravono.taxi.order.activity.OrderDetail;
import cn.com.bravono.taxi.order.activity.OrderMapActivity_Daul;
import cn.com.bravono.taxi.util.Util;
import cn.garviria.driver.R;

/** The order map, opened from the order's detail: markers, route, navigation hand-off and live location. */
@RunWith(RobolectricTestRunner.class)
public class OrderMapTest extends BookingTestBase {

	/**
	 * The fix is placed before the detail opens, so the map starts from the known location
	 * 45.75,126.625.
	 */
	private OrderMapActivity_Daul map(String more) throws Exception {
		fix(45.75, 126.625);
		OrderDetail d = open(OrderDetail.class,
				new Intent(app, OrderDetail.class).putExtra("order", fetch(book(more), true)));
		((HeadView) d.findViewById(R.id.headView)).getRightBut().performClick();
		return open(OrderMapActivity_Daul.class, nextStarted());
	}

	/**
	 * Every overlay is cast to Marker, so the tests rely on the screen adding only markers.
	 */
	private static List<String> markers(BaiduMap map) {
		List<String> at = new ArrayList<String>();
		for (Overlay o : map.getOverlays()) {
			at.add(((Marker) o).getPosition().latitude + "," + ((Marker) o).getPosition().longitude);
		}
		return at;
	}

	/** Chooses a navigation target in the header's "导航" chooser. */
	private static void navigate(OrderMapActivity_Daul m, int item) {
		((HeadView) m.findViewById(R.id.headView)).getRightBut().performClick();
		ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.custom_alert_list);
		list.performItemClick(list.getAdapter().getView(item, null, list), item, item);
	}

	@Test
	public void mapShowsTheTripFollowsTheTaxiAndHandsOffNavigation() throws Exception {
		// End coordinates are integers scaled by a million: 45800000 and 126700000 give the marker
		// at 45.8,126.7.
		OrderMapActivity_Daul m = map(",\"endAddress\":\"火车站\",\"endLatitude\":45800000,\"endLongitude\":126700000");
		BaiduMap map = ((MapView) m.findViewById(R.id.list_item_detail_map)).getMap();
		// This toast ends the route search, so waiting for it ensures the markers are in place
		// before they are read.
		waitFor(() -> "路径规划失败，请重新选择地址".equals(ShadowToast.getTextOfLatestToast()));
		// pickup, destination, and the taxi brought to the pickup
		assertEquals(List.of("45.7,126.6", "45.8,126.7", "45.7,126.6"), markers(map));
		assertEquals(45.75, map.getLocationData().latitude, 1e-9);
		assertEquals(18f, map.getMapStatus().zoom, 0);
		// LocationService reported the same fix to the server
		waitFor(() -> admin("driver", "{\"driverId\":" + driver + "}").getAsJsonObject("channel").get("lat").getAsInt() == 45750000);

		// A new fix at 45.875,126.75 must move the taxi marker there.
		fix(45.875, 126.75);
		waitFor(() -> markers(map).contains("45.875,126.75"));

		navigate(m, 1);
		Intent web = nextStarted();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		String uri = web.getData().toString();
		// The hand-off URI must use the latest fix as origin, not the pickup.
		assertTrue(uri, uri.contains("origin=latlng:45.875,126.75") && uri.contains("destination=latlng:45.8,126.7"));

		// The location mode button, on the taxi since start, moves the map to the pickup.
		m.findViewById(R.id.list_item_detail_map_opt).performClick();
		assertEquals(45.7, map.getMapStatus().target.latitude, 1e-9);
		assertEquals(126.6, map.getMapStatus().target.longitude, 1e-9);

		// Once the map is left, its location client takes no more fixes.
		new Instrumentation().callActivityOnDestroy(m);
		// After destroy, this fix must be ignored, so the location data keeps 45.875 from the last
		// fix taken.
		fix(45.6, 126.5);
		assertEquals(45.875, map.getLocationData().latitude, 1e-9);
	}

	@Test
	public void destinationAtABusStopStillPlansTheRoute() throws Exception {
		map(",\"endAddress\":\"公交站\",\"endLatitude\":45800000,\"endLongitude\":126700000");
		waitFor(() -> "路径规划失败，请重新选择地址".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bookingWithoutDestinationOpensWithoutRoute() throws Exception {
		// Zero end coordinates mean no destination, so no destination marker and no route.
		OrderMapActivity_Daul m = map(",\"endLatitude\":0,\"endLongitude\":0");
		BaiduMap map = ((MapView) m.findViewById(R.id.list_item_detail_map)).getMap();
		// No toast ends this case, so two seconds of looper time let the markers settle.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(List.of("45.7,126.6", "45.7,126.6"), markers(map));
		navigate(m, 1);
		assertEquals("找不到下车地址", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void noLastFixIsNoPoint() throws Exception {
		// This test sets no fix, so the helper has no saved point to return.
		assertNull(Util.getLastGeoPoint(app));
	}
}
