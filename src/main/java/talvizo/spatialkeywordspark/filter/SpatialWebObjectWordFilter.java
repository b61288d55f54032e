/*
 * Spark filter predicate that keeps an object only if its words contain every query word, matched
 * exactly and case-sensitively. An empty query array keeps every object.
 */
package talvizo.spatialkeywordspark.filter;

import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import java.io.Serializable;

import org.apache.spark.api.java.function.Function;

public class SpatialWebObjectWordFilter implements Function<SpatialWebObject, Boolean>, Serializable {

	String[] words;

	public SpatialWebObjectWordFilter(String[] words) {
		this.words = words;
	}

	@Override
	public Boolean call(SpatialWebObject tuple) throws Exception {
		boolean result = true;
		for (int i = 0; i < words.length; i++) {
			if (tuple.containsWord(words[i]) == false) {
				result = false;
			}
		}
		return result;
	}
}
