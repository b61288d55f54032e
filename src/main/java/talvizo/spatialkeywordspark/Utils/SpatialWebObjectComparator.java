/*
 * Orders spatial web objects by their keyword-aware distance to a query object: ascending when
 * normalOrder is true, descending otherwise.
 */
package talvizo.spatialkeywordspark.Utils;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import java.util.Comparator;

import scala.Serializable;

public class SpatialWebObjectComparator implements Comparator<SpatialWebObject>, Serializable {
	private static final long serialVersionUID = -552980254082157477L;
	boolean normalOrder = true;
	SpatialWebObject queryCenter;

	public SpatialWebObjectComparator(SpatialWebObject queryCenter, boolean normalOrder) {
		this.queryCenter = queryCenter;
		this.normalOrder = normalOrder;

	}

	@Override
	public int compare(SpatialWebObject swo1, SpatialWebObject swo2) {
		 // Each object measures its distance to the query, so an object with any word the query
		 // lacks gets Double.MAX_VALUE. All such objects tie with each other.
		 double distance1 = swo1.distance(queryCenter);
		 double distance2 = swo2.distance(queryCenter);

		// The false branch only swaps the signs, so the farthest objects, including those at
		// Double.MAX_VALUE, come first.
		if (normalOrder) {
			if (distance1 > distance2)
				return 1;
			else if (distance1 == distance2)
				return 0;
			else
				return -1;
		} else {
			if (distance1 > distance2)
				return -1;
			else if (distance1 == distance2)
				return 0;
			else
				return 1;
		}

	}
}
