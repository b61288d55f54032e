/*
 * Spark filter predicate that keeps objects whose centroid lies inside the range rectangle,
 * boundary excluded, and whose words include every query word.
 */
package talvizo.spatialkeywordspark.filter;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Polygon;

import java.io.Serializable;

import org.apache.spark.api.java.function.Function;

public class SpatialWebObjectKeywordRangeFilter implements Function<SpatialWebObject, Boolean>, Serializable {

	Envelope rangeRectangle = new Envelope();
	String[] words;

	public SpatialWebObjectKeywordRangeFilter(Envelope envelope, String[] words) {
		this.rangeRectangle = envelope;
		this.words = words;
	}

	@Override
	public Boolean call(SpatialWebObject tuple) throws Exception {
		// The polygon is rebuilt from the envelope on every call.
		GeometryFactory fact = new GeometryFactory();
		// A zero-width or zero-height rectangle makes toGeometry return a point or line, so this
		// cast throws ClassCastException.
		Polygon polygon = (Polygon) fact.toGeometry(rangeRectangle);
		boolean isContainWord = true;
		if (polygon.contains(tuple.getCentroidPoint())) {
			// The loop runs over every word without stopping early. An empty words array leaves
			// isContainWord true, so any object in range passes.
			for (int i = 0; i < words.length; i++) {
				if (tuple.containsWord(words[i]) == false) {
					isContainWord = false;
				}
			}

			return isContainWord;
		} else
			return false;
	}

}
