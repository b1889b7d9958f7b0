// Stand-in for Baidu's map demo cluster helper (mapapi.clusterutil.clustering.ClusterManager).
package mapapi.clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Puts items on a map as markers, one for each item it has not been given before. Grouping
 * near markers into clusters is a matter of drawing, which there is none of here.
 */
public class ClusterManager<T extends ClusterItem> {
	private final BaiduMap map;
	private final Set<T> items = new LinkedHashSet<T>();

	public ClusterManager(Context context, BaiduMap map) {
		this.map = map;
	}

	public void addItems(Collection<T> newItems) {
		for (T item : newItems) {
			if (items.add(item)) {
				map.addMarker(item.getPosition(), item.getBitmapDescriptor());
			}
		}
	}
}
