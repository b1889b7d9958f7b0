// Stand-in for Baidu's map demo overlay helper (mapapi.overlayutil.DrivingRouteOverlay).
package mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRouteLine;

import java.util.ArrayList;
import java.util.List;

/**
 * A driving route on the map: its line, and markers at its start and end.
 */
public class DrivingRouteOverlay extends OverlayManager {
	private DrivingRouteLine routeLine;

	public DrivingRouteOverlay(BaiduMap baiduMap) {
		super(baiduMap);
	}

	public void setData(DrivingRouteLine line) {
		routeLine = line;
	}

	/** The start marker's icon; null for the map's own. */
	public BitmapDescriptor getStartMarker() {
		return null;
	}

	/** The end marker's icon; null for the map's own. */
	public BitmapDescriptor getTerminalMarker() {
		return null;
	}

	@Override
	protected List<Overlay> draw() {
		List<Overlay> drawn = new ArrayList<Overlay>();
		if (routeLine == null || routeLine.getPoints().isEmpty()) {
			return drawn;
		}
		List<LatLng> points = routeLine.getPoints();
		drawn.add(mBaiduMap.addPolyline(points));
		drawn.add(mBaiduMap.addMarker(points.get(0), getStartMarker()));
		drawn.add(mBaiduMap.addMarker(points.get(points.size() - 1), getTerminalMarker()));
		return drawn;
	}
}
