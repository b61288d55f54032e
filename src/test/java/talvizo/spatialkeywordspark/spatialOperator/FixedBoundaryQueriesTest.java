/*
 * Writes 3000 seeded random points as one input and partitions it once, in the class setup, into a
 * fixed-boundary RDD on a BSP grid that every test shares. Each test computes its expected answer
 * by brute force over xs and ys, then compares it with the library's range, k-nearest and GeoJSON
 * results. The second fixed-boundary class is checked on the same file and on a ten-line file. The
 * context opened in build is stopped only after all tests have run.
 */
package talvizo.spatialkeywordspark.spatialOperator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vividsolutions.jts.geom.Envelope;

import talvizo.TestData;
import talvizo.spatialkeywordspark.geometryObjects.SpatialIndexObject;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary;
import talvizo.spatialkeywordspark.swrdd.SpatialWebRDD_Fixedboundary2;

/**
 * The library calls on the fixed-boundary RDDs, each checked against brute force over one input.
 */
public class FixedBoundaryQueriesTest {
	static final int N = 3000;
	/**
	 * xs[i] and ys[i] hold the coordinates written on line i, so the brute-force answers use
	 * exactly the points the RDD was built from.
	 */
	static double[] xs = new double[N], ys = new double[N];
	static String input;
	static JavaSparkContext sc;
	static SpatialWebRDD_Fixedboundary swRDD;

	@BeforeClass
	public static void build() throws Exception {
		// Seed 5 fixes the points, and with them every expected count, from run to run.
		Random r = new Random(5);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < N; i++) {
			// x lies in [-110, -90) and y lies in [10, 30).
			xs[i] = -110 + 20 * r.nextDouble();
			ys[i] = 10 + 20 * r.nextDouble();
			lines.add(TestData.line(i, xs[i], ys[i], "lol"));
		}
		input = TestData.write(lines);
		sc = new JavaSparkContext(new SparkConf().setAppName("fixed-queries"));
		// The tests share this RDD, so none of them may change it.
		swRDD = new SpatialWebRDD_Fixedboundary(sc, input, 4, "spatialwebobject", "BSP", 4, 1, 0.1f);
	}

	@AfterClass
	public static void stop() {
		sc.stop();
	}

	@Test
	public void rangeVariantsReturnThePointsInTheEnvelope() throws Exception {
		Envelope env = new Envelope(-103, -96, 14, 22);
		long inside = 0;
		for (int i = 0; i < N; i++) if (env.contains(xs[i], ys[i])) inside++;
		// The envelope must span more than one grid cell, so the queries below have to merge
		// results from several cells.
		assertTrue(swRDD.getContainGrids(env).size() > 1);
		assertEquals(inside, SpatialWebObjectQuerys.SpatialRangeQuery(swRDD, env).count());
		assertEquals(inside, SpatialWebObjectQuerys.SpatialRangeQueryFilter(swRDD, env).count());
		assertEquals(inside, SpatialWebObjectQuerys.SpatialRangeQueryJoin(sc, swRDD, env).count());
		assertEquals(inside, SpatialWebObjectQuerys.SpatialRangeQuerySubtractByKey(sc, swRDD, env).count());
		assertEquals(inside, swRDD.SpatialRangeQueryJoinPersist(sc, env).count());
		List<SpatialWebObject> lookup = SpatialWebObjectQuerys.SpatialRangeQueryLookup(sc, swRDD, env);
		assertEquals(inside, lookup.size());
		// The lookup variant returns a list, so each object is also checked to lie inside the
		// envelope.
		for (SpatialWebObject o : lookup) assertTrue(env.contains(o.getCentroidCoord()));
		SpatialWebRDD_Fixedboundary2 sw2 = new SpatialWebRDD_Fixedboundary2(sc, input, 4, "spatialwebobject", "BSP", 4, 1, 0.1f);
		assertEquals(inside, SpatialWebObjectQuerys.SpatialRangeQueryFilter(sw2, env).count());
	}

	@Test
	public void fixedboundary2BuildsOneGridOnAnInputTooSmallToSample() throws Exception {
		List<String> lines = new ArrayList<String>();
		// The first ten generated points, too few to sample a grid from.
		for (int i = 0; i < 10; i++) lines.add(TestData.line(i, xs[i], ys[i], "lol"));
		SpatialWebRDD_Fixedboundary2 sw2 = new SpatialWebRDD_Fixedboundary2(sc, TestData.write(lines), 4, "spatialwebobject", "BSP", 4, 1, 0.1f);
		assertEquals(1, sw2.grids.size());
		// Querying the RDD's own envelope must return all ten records, which shows the single grid
		// holds them all.
		assertEquals(10, SpatialWebObjectQuerys.SpatialRangeQueryFilter(sw2, sw2.getEnvelope()).count());
	}

	@Test
	public void spatialIndexObjectKeepsEachRecordAtItsPoint() throws Exception {
		SpatialIndexObject index = new SpatialIndexObject("STRTREE", null, 0);
		// put is called through reflection with setAccessible so that one raw line can be indexed
		// directly.
		Method put = SpatialIndexObject.class.getDeclaredMethod("put", String.class);
		put.setAccessible(true);
		put.invoke(index, "1|u|t|-99.09|19.4|p|en|[\"lol\"]");
		assertEquals(1, index.query(new Envelope(-99.1, -99.08, 19.3, 19.5)).size());
		assertEquals(0, index.query(new Envelope(0, 1, 0, 1)).size());
	}

	@Test
	public void knnQueriesReturnTheNearest() {
		SpatialWebObject p = new SpatialWebObject(-100, 20);
		double[] all = new double[N];
		// Brute force takes the distance to every point, sorts the distances and keeps the first
		// five.
		for (int i = 0; i < N; i++) all[i] = p.getCentroidCoord().distance(new SpatialWebObject(xs[i], ys[i]).getCentroidCoord());
		Arrays.sort(all);
		double[] nearest = Arrays.copyOf(all, 5);
		// distances keeps the list order and the tolerance is 0, so each variant must return
		// exactly the nearest five in ascending distance.
		assertArrayEquals(nearest, distances(p, SpatialWebObjectQuerys.SpatialKnnQuery(swRDD, sc.broadcast(p), 5)), 0);
		assertArrayEquals(nearest, distances(p, KNNQuery.SpatialKnnQuery(swRDD, sc.broadcast(p), 5)), 0);
	}

	static double[] distances(SpatialWebObject p, List<SpatialWebObject> found) {
		double[] d = new double[found.size()];
		for (int i = 0; i < d.length; i++) d[i] = p.getCentroidCoord().distance(found.get(i).getCentroidCoord());
		return d;
	}

	@Test
	public void saveAsGeoJSONWritesEveryObjectOfTheGridBuiltRDD() throws Exception {
		// The target is a child that does not yet exist inside a fresh temp directory, so the save
		// creates it.
		File dir = new File(Files.createTempDirectory("geojson").toFile(), "out");
		swRDD.saveAsGeoJSON("file:" + dir.getPath());
		List<String> lines = new ArrayList<String>();
		// Only part- files are read, so other files in the directory are skipped.
		for (File part : dir.listFiles((d, name) -> name.startsWith("part-"))) lines.addAll(Files.readAllLines(part.toPath()));
		assertEquals(N, lines.size());
		// The line itself is the failure message.
		assertTrue(lines.get(0), lines.get(0).contains("\"Position\":\"POINT (") && lines.get(0).contains("lol"));
	}
}
