// Stand-in for Baidu's map controller (com.baidu.mapapi.map.BaiduMap): keeps state, renders nothing.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one map: its overlays, map status and my-location data. Nothing taps or draws
 * here, so the marker listener and the my-location layer switch are not kept.
 */
public class BaiduMap {
	/** Told of taps on markers. */
	public interface OnMarkerClickListener {
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private MapStatus mapStatus = new MapStatus.Builder().build();
	private MyLocationData locationData;

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setMyLocationData(MyLocationData data) {
		locationData = data;
	}

	public MyLocationData getLocationData() {
		return locationData;
	}

	/** Moves the map at once (there is no animation to run). */
	public void animateMapStatus(MapStatusUpdate update) {
		mapStatus = update.status;
	}

	public MapStatus getMapStatus() {
		return mapStatus;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	/** Puts a marker at position; its icon is not drawn here. */
	public Marker addMarker(LatLng position, BitmapDescriptor icon) {
		return add(new Marker(this, position));
	}

	public Polyline addPolyline(List<LatLng> points) {
		return add(new Polyline(this, points));
	}

	/** What is on the map now, in the order it was put there. */
	public List<Overlay> getOverlays() {
		return new ArrayList<Overlay>(overlays);
	}

	void remove(Overlay overlay) {
		overlays.remove(overlay);
	}

	private <T extends Overlay> T add(T overlay) {
		overlays.add(overlay);
		return overlay;
	}
}
