/*
 * Orders spatial web objects ascending by centroid X coordinate, returning 0 on ties. The
 * coordinate is read directly rather than through an envelope.
 */
package talvizo.spatialkeywordspark.Utils;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import java.io.Serializable;
import java.util.Comparator;

public class SpatialWebXComparator extends GeometryComparator
		implements Comparator<SpatialWebObject>, Serializable {

	@Override
	public int compare(SpatialWebObject swo1, SpatialWebObject swo2) {
		if (swo1.getCentroidX() > swo2.getCentroidX()) {
			return 1;
		} else if (swo1.getCentroidX() < swo2.getCentroidX()) {
			return -1;
		} else
			return 0;
	}
}
