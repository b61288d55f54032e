/*
 * Orders spatial web objects ascending by centroid Y coordinate, returning 0 on ties. The
 * coordinate is read directly rather than through an envelope.
 */
package talvizo.spatialkeywordspark.Utils;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import java.io.Serializable;
import java.util.Comparator;

public class SpatialWebYComparator extends GeometryComparator implements Comparator<SpatialWebObject>, Serializable {

	@Override
	public int compare(SpatialWebObject point1, SpatialWebObject point2) {
		if (point1.getCentroidY() > point2.getCentroidY()) {
			return 1;
		} else if (point1.getCentroidY() < point2.getCentroidY()) {
			return -1;
		} else
			return 0;
	}
}
