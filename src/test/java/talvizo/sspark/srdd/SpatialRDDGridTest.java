/*
 * Builds a gridded spatial RDD from 3500 seeded random points and checks that every point sits in
 * a cell that contains it. It then indexes each cell at the storage level under test and compares
 * range, keyword-range and, for STR-tree, 20-nearest-neighbour queries against brute-force results
 * over the same points. Each parameter row fixes grid type, index type, storage level, partition
 * multiplier and which context builder is used. The Spark context is closed in a finally block, so
 * a failed assertion does not leave it open for the next row.
 */
package talvizo.sspark.srdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.spark.storage.StorageLevel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;

import com.vividsolutions.jts.geom.Envelope;

import scala.Tuple2;
import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.spatialkeywordspark.Utils.RDDSampleUtils;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.TestData;
import talvizo.spatialkeywordspark.test.SpatialRDDDriversTest;

/**
 * The grid constructor over BSP and STR grids, each index type and each storage level, started
 * by getSpatialRDD (Java serializer) or getSpatialRDD2 (Kryo, a jar added, master from the
 * setting). The input is taller than wide, so BSP cuts along y and makes more cells than
 * partitions: some partition holds several cells.
 */
@RunWith(Parameterized.class)
public class SpatialRDDGridTest {

	/**
	 * Test names show only the first four values; every row differs in those four, so the names
	 * stay distinct.
	 */
	@Parameters(name = "{0} {1} {2} {3}")
	public static Object[][] combinations() {
		// The input is under one 64 MB block, so the estimate is 1 partition. multiple_partition 6
		// gives 7 partitions: an STR sample of 343 does not split evenly into 2 x 2 cells.
		return new Object[][]{{"BSP", "STRTREE", "MEMORY_ONLY", "5", false},
				{"BSP", "QUADTREE", "MEMORY_AND_DISK_SER", "5", true},
				{"STR", "QUADTREE", "MEMORY_ONLY_SER", "6", false},
				{"STR", "STRTREE", "MEMORY_AND_DISK", "6", true},
				{"BSP", "STRTREE", "DISK_ONLY", "5", false}};
	}

	final String grid, index, storage;
	final float multiple;
	final boolean cluster;

	/**
	 * The parameter order matches the columns of each row returned by combinations().
	 */
	public SpatialRDDGridTest(String grid, String index, String storage, String multiple, boolean cluster) {
		this.grid = grid;
		this.index = index;
		this.storage = storage;
		// The multiplier arrives as text in the row, so "5" becomes 5.0f here.
		this.multiple = Float.parseFloat(multiple);
		this.cluster = cluster;
	}

	@Test
	public void gridCoversEveryPointAndItsIndexAnswersQueries() throws Exception {
		List<String> lines = new ArrayList<String>();
		List<double[]> pts = new ArrayList<double[]>();
		// A fixed seed makes the points, and so every expected count below, repeatable.
		Random r = new Random(11);
		while (lines.size() < 3500) {
			// Base x falls in [-100, -90) and base y in [10, 60), giving the 10 by 50 spread that
			// makes the input taller than wide; the loop stops at 3500 lines, which the row count
			// check below relies on.
			SpatialRDDDriversTest.add(lines, pts, r, -100 + 10 * r.nextDouble(), 10 + 50 * r.nextDouble());
		}
		SpatialWebSparkQueryTest swt = new SpatialWebSparkQueryTest();
		// The 0.1f fraction passed here is the same one used to recompute the expected sample size
		// below.
		swt.init("grid", TestData.write(lines), 4, "spatialwebobject", grid, 4, multiple, 64, 0.1f, "");
		try {
			// getSpatialRDD2 ships a jar: any existing one, here JUnit's.
			SpatialRDD rdd = cluster ? swt.getSpatialRDD2(Test.class.getProtectionDomain().getCodeSource().getLocation().getPath())
					: swt.getSpatialRDD();
			int partitions = rdd.getNumberOfPartitions();
			// The sample must have exactly the size RDDSampleUtils computes from the actual
			// partition count, the 0.1 fraction and 3500 records.
			assertEquals(RDDSampleUtils.getSampleNumber(partitions, 0.1f, 3500), rdd.getSample().size());
			assertTrue(rdd.getSample().size() > 0);

			// Cells are keyed by id so that each collected (cellId, object) pair can look up its
			// own cell.
			Map<Integer, Cell> cells = new HashMap<Integer, Cell>();
			rdd.grids.forEach(cell -> cells.put(cell.getCellId(), cell));
			List<Tuple2<Integer, SpatialWebObject>> all = rdd.getGridSpatialWebRDD().collect();
			assertEquals(3500, all.size());
			for (Tuple2<Integer, SpatialWebObject> t : all) {
				// The key of each pair must name a cell whose bounds contain that object's
				// centroid.
				assertTrue(cells.get(t._1()).contains(t._2().getCentroidCoord()));
			}
			if (grid.equals("BSP")) {
				assertTrue(rdd.grids.size() > partitions);
			}

			rdd.setIndexedRDD(index, storage);
			// The storage level string is parsed the same way Spark parses it, so both sides name
			// the same level.
			assertEquals(StorageLevel.fromString(storage), rdd.getIndexedRDD().getStorageLevel());
			// A one-element distinct list shows that every cell was indexed with the chosen JTS
			// tree class.
			assertEquals(Arrays.asList(index.equals("STRTREE") ? "STRtree" : "Quadtree"),
					rdd.getIndexedRDD().values().map(i -> i.getClass().getSimpleName()).distinct().collect());
			// Index sizes must be reported for exactly the cells that received objects, with none
			// missing and none extra.
			assertEquals(all.stream().map(t -> t._1()).collect(Collectors.toSet()), new HashSet<Integer>(rdd.getIndexedSize().keys().collect()));

			// This box lies inside the generated x and y ranges, so it holds some points and
			// leaves out others.
			Envelope e = new Envelope(-98, -93, 20, 50);
			// A brute-force count over the raw points; both the grid range query and the join must
			// reproduce it.
			long inside = SpatialRDDDriversTest.truth(pts, e, false);
			assertEquals(inside, SpatialWebObjectQuerys.SpatialRangeQueryUsingGrid(swt.getSparkContext(), rdd, e).count());
			assertEquals(inside, rdd.SpatialRangeQueryJoinPersist(swt.getSparkContext(), e).count());
			Set<Integer> touched = all.stream().filter(t -> e.contains(t._2().getCentroidCoord())).map(t -> t._1()).collect(Collectors.toSet());
			// The cells reported for the box may include empty ones, but must include every cell
			// that holds a point inside it.
			assertTrue(rdd.getContainGrids(e).containsAll(touched));
			// A keyword range query over the whole data envelope must match the brute-force count
			// computed with the flag set to true.
			assertEquals(SpatialRDDDriversTest.truth(pts, rdd.getEnvelope(), true), SpatialWebObjectQuerys
					.SpatialWebRangeQueryUsingGrid(swt.getSparkContext(), rdd, rdd.getEnvelope(), new String[]{"obama"}).count());

			if (index.equals("STRTREE")) {
				SpatialWebObject q = new SpatialWebObject(-95, 35, "obama");
				// Only points whose third value is 1 count as matches; Math.hypot gives each one's
				// Euclidean distance to (-95, 35), and the 20 smallest are kept.
				List<Double> nearest = pts.stream().filter(p -> p[2] == 1).map(p -> Math.hypot(p[0] + 95, p[1] - 35)).sorted().limit(20)
						.collect(Collectors.toList());
				List<Double> found = SpatialWebObjectQuerys.Rtree_BkQ(swt.getSparkContext(), rdd, q, 20).collect().stream()
						.map(o -> o.getGeom().distance(q.getGeom())).sorted().collect(Collectors.toList());
				assertEquals(20, found.size());
				for (int i = 0; i < 20; i++) {
					// Sorted distances are compared rather than objects, so ties between equally
					// distant points cannot fail the test.
					assertEquals(nearest.get(i), found.get(i), 1e-12);
				}
			}
			rdd.unpersist();
		} finally {
			swt.closeSparkContext();
		}
	}
}
