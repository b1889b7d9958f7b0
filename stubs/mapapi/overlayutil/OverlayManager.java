// Stand-in for Baidu's map demo overlay helper (mapapi.overlayutil.OverlayManager).
package mapapi.overlayutil;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of overlays put on a map and taken off it together.
 */
public abstract class OverlayManager implements BaiduMap.OnMarkerClickListener {
	protected final BaiduMap mBaiduMap;
	private final List<Overlay> overlays = new ArrayList<Overlay>();

	public OverlayManager(BaiduMap baiduMap) {
		mBaiduMap = baiduMap;
	}

	/** Puts this group's overlays on the map and returns them. */
	protected abstract List<Overlay> draw();

	public final void addToMap() {
		removeFromMap();
		overlays.addAll(draw());
	}

	public final void removeFromMap() {
		for (Overlay overlay : overlays) {
			overlay.remove();
		}
		overlays.clear();
	}

	/** Centres the map on the group's points, zoomed so that they all fit. */
	public void zoomToSpan() {
		double north = -90, south = 90, east = -180, west = 180;
		for (Overlay overlay : overlays) {
			for (LatLng p : overlay.getPoints()) {
				north = Math.max(north, p.latitude);
				south = Math.min(south, p.latitude);
				east = Math.max(east, p.longitude);
				west = Math.min(west, p.longitude);
			}
		}
		if (north < south) {
			return;
		}
		double span = Math.max(Math.max(north - south, east - west), 1e-5);
		float zoom = (float) Math.max(3, Math.min(19, Math.floor(Math.log(360 / span) / Math.log(2))));
		mBaiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(new MapStatus.Builder()
				.target(new LatLng((north + south) / 2, (east + west) / 2)).zoom(zoom).build()));
	}
}
