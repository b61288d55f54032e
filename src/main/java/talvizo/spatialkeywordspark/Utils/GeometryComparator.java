/*
 * Empty abstract base class extended by the centroid comparators in this package.
 */
package talvizo.spatialkeywordspark.Utils;

public abstract class GeometryComparator {

	

	 

}
