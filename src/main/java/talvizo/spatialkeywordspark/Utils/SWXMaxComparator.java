/*
 * Orders spatial web objects ascending by the maximum X of their centroid's envelope, which for a
 * point is its X coordinate. Equal values give 0.
 */
package talvizo.spatialkeywordspark.Utils;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import java.io.Serializable;
import java.util.Comparator;

public class SWXMaxComparator extends GeometryComparator implements Comparator<SpatialWebObject>, Serializable {

	

	@Override
	public int compare(SpatialWebObject polygon1, SpatialWebObject polygon2) {
		// Each comparison recomputes the centroid and its envelope, up to four times per call.
		if (polygon1.getCentroidPoint().getEnvelopeInternal().getMaxX() > polygon2.getCentroidPoint().getEnvelopeInternal().getMaxX()) {
			return 1;
		}	
		else if (polygon1.getCentroidPoint().getEnvelopeInternal().getMaxX() < polygon2.getCentroidPoint().getEnvelopeInternal().getMaxX()) {
			return -1;
		}
		else
			return 0;
	}
}
