// Stand-in for Baidu's map demo cluster helper (mapapi.clusterutil.clustering.ClusterItem).
package mapapi.clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * A point that a {@link ClusterManager} puts on the map.
 */
public interface ClusterItem {
	LatLng getPosition();

	BitmapDescriptor getBitmapDescriptor();
}
