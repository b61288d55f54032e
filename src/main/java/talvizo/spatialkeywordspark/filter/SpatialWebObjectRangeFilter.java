/*
 * Spark filter predicate that keeps objects whose centroid lies inside the range rectangle. Points
 * on its boundary are excluded because JTS contains rejects them.
 */
package talvizo.spatialkeywordspark.filter;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.io.Serializable;

import org.apache.spark.api.java.function.Function;

public class SpatialWebObjectRangeFilter implements Function<SpatialWebObject, Boolean>, Serializable {

	Envelope rangeRectangle;
	Integer rangeFlag = 0;

	public SpatialWebObjectRangeFilter(Envelope envelope) {
		this.rangeRectangle = envelope;
		rangeFlag = 0;
	}

	@Override
	public Boolean call(SpatialWebObject tuple) throws Exception {
		// Any rangeFlag other than 0 rejects every object. The constructor sets it to 0.
		if (rangeFlag == 0) {
			GeometryFactory fact = new GeometryFactory();
			// A zero-width or zero-height rectangle makes toGeometry return a point or line, so
			// this cast throws ClassCastException.
			Polygon polygon = (Polygon) fact.toGeometry(rangeRectangle);

			// These null checks turn a missing polygon or centroid into a rejection instead of an
			// exception.
			if ((polygon != null) && (tuple.getCentroidPoint() != null)
					&& polygon.contains(tuple.getCentroidPoint())) {
				return true;
			} else
				return false;
		} else {
			return false;
		}

	}

}
