/*
 * Starts one JavaSparkContext for the class and wraps small hand-built object lists in SparkRDDs
 * of three partitions. It checks that KnnQuery returns the k nearest objects, nearest first,
 * across those partitions. It also checks that both range queries keep only objects strictly
 * inside the envelope, and that the keyword version further requires every word.
 */
package talvizo.spatialkeywordspark.sparkOperator;

import static org.junit.Assert.assertEquals;

import talvizo.spark.sparktest.SparkRDD;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class SparkQuerysTest {

	static JavaSparkContext sc;

	@BeforeClass
	public static void start() {
		sc = new JavaSparkContext(new SparkConf().setAppName("SparkQuerysTest"));
	}

	@AfterClass
	public static void stop() {
		sc.stop();
	}

	static SparkRDD rdd(List<SpatialWebObject> objects) {
		// Three partitions, so the queries must merge candidates from more than one partition.
		return new SparkRDD(sc.parallelize(objects, 3));
	}

	static List<Double> xs(List<SpatialWebObject> objects) {
		List<Double> xs = new ArrayList<Double>();
		for (SpatialWebObject o : objects)
			xs.add(o.getCentroidX());
		// Sorted so the comparison does not depend on which partition returned an object first.
		Collections.sort(xs);
		return xs;
	}

	@Test
	public void knnQueryReturnsTheKNearestNearestFirst() {
		List<SpatialWebObject> objects = new ArrayList<SpatialWebObject>();
		// Three partitions of four: each keeps its own three nearest as candidates.
		for (int i = 12; i >= 1; i--)
			objects.add(new SpatialWebObject(i, -i, "w"));
		// Object i lies at (i, -i), i√2 from the query point at the origin, so the nearest three
		// have x = 1, 2 and 3.
		List<SpatialWebObject> result = SparkQuerys.KnnQuery(rdd(objects), sc.broadcast(new SpatialWebObject(0, 0, "q")), 3);
		assertEquals(3, result.size());
		for (int i = 0; i < 3; i++)
			assertEquals(i + 1, result.get(i).getCentroidX(), 0);
	}

	@Test
	public void rangeQueriesKeepObjectsStrictlyInsideAndKeywordRangeNeedsEveryWord() {
		SparkRDD rdd = rdd(Arrays.asList(new SpatialWebObject(5, 5, "a b"), new SpatialWebObject(4, 4, "a"),
				new SpatialWebObject(6, 6, "b"), new SpatialWebObject(1e-9, 9.999999, "b a"),
				new SpatialWebObject(0, 5, "a b"), new SpatialWebObject(10, 10, "a b"),
				new SpatialWebObject(5, 10, "a b"), new SpatialWebObject(10.5, 5, "a b")));
		Envelope range = new Envelope(0, 10, 0, 10);
		// (0,5), (5,10), (10,10) and (10.5,5) lie on or outside the border, while points just
		// inside it, such as x = 1e-9, stay in.
		assertEquals(Arrays.asList(1e-9, 4.0, 5.0, 6.0), xs(SparkQuerys.SpatialRangeQuery(rdd, range).collect()));
		String[] ab = {"a", "b"};
		// Of the objects inside, only those holding both "a" and "b" remain; "b a" also matches,
		// so word order does not matter.
		assertEquals(Arrays.asList(1e-9, 5.0), xs(SparkQuerys.KeywordRangeQuery(rdd, range, ab).getRawRDD().collect()));
	}
}
