/*
 * Checks that STR cell ids equal their list positions and that the cells cover all 4800 random
 * sample objects. It then writes 4000 objects on a lattice, builds SpatialRDDs with BSP and STR
 * grids, and indexes each as a QP-tree at every listed storage level. Word range counts and
 * k-nearest distances are compared with brute force, and the context is stopped in finally.
 */
package talvizo.sspark.srdd;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaSparkContext;
import org.junit.Test;

import com.vividsolutions.jts.geom.Envelope;

import talvizo.TestData;
import talvizo.qptree.patriciatrie.WordPoint;
import talvizo.spatialkeywordspark.geometryObjects.Cell;
import talvizo.spatialkeywordspark.geometryObjects.SpatialWebObject;
import talvizo.spatialkeywordspark.spatialOperator.SpatialWebObjectQuerys;
import talvizo.sspark.partitioners.STRPartitioner;

/**
 * The grid and QP-tree index the QP-tree drivers rest on.
 */
public class QPtreeGridTest {

	@Test
	public void strCellIdsArePositionsAndCellsCoverAStepRemainder() {
		// 40 partitions give 6 strips of 800 sample objects, cut in steps of 133.
		Random random = new Random(5);
		List<SpatialWebObject> sample = new ArrayList<SpatialWebObject>();
		for (int i = 0; i < 4800; i++) {
			sample.add(new SpatialWebObject(100 * random.nextDouble(), 100 * random.nextDouble(), "w"));
		}
		ArrayList<Cell> grid = new STRPartitioner(sample, new Envelope(0, 100, 0, 100), 6).genPartitions();
		for (int i = 0; i < grid.size(); i++) {
			// A cell's id must equal its position in the returned list.
			assertEquals(i, grid.get(i).getCellId());
		}
		for (SpatialWebObject swo : sample) {
			boolean covered = false;
			for (Cell cell : grid) {
				// Each sample centroid must lie in at least one cell.
				covered |= cell.contains(swo.getCentroidCoord());
			}
			assertTrue(swo.toString(), covered);
		}
	}

	static final String[][] WORDS = { { "obama" }, { "lol" }, { "obama", "lol" }, { "love", "obama", "obama" },
			{ "lol", "love" } };

	/**
	 * On a half-degree lattice, so several objects share a location and cell edges may run through
	 * points, both grids and each storage level give what brute force gives: range queries across
	 * cells, and the k nearest from a point between cells.
	 */
	@Test
	public void qptreeIndexMatchesBruteForceOnEachGridAndStorageLevel() throws Exception {
		Random random = new Random(9);
		List<String> lines = new ArrayList<String>();
		List<double[]> xy = new ArrayList<double[]>();
		List<List<String>> words = new ArrayList<List<String>>();
		for (int i = 0; i < 4000; i++) {
			// The lattice has 40 by 40 positions, x from -100 to -80.5 and y from 20 to 39.5, so
			// 4000 objects share 1600 locations.
			double x = -100 + 0.5 * random.nextInt(40), y = 20 + 0.5 * random.nextInt(40);
			String[] w = WORDS[random.nextInt(WORDS.length)];
			lines.add(TestData.line(i, x, y, w));
			xy.add(new double[] { x, y });
			words.add(Arrays.asList(w));
		}
		String file = TestData.write(lines);
		// The first envelope is exactly the lattice extent, so its edge points count; the second
		// cuts through the lattice.
		Envelope[] envelopes = { new Envelope(-100, -80.5, 20, 39.5), new Envelope(-93.2, -86, 25, 34.5) };
		String[][] queries = { { "obama" }, { "obama", "lol" } };
		// The query point lies between lattice points.
		double qx = -90.25, qy = 29.75;
		int k = 25;

		JavaSparkContext sc = new JavaSparkContext(new SparkConf().setAppName("qptree"));
		try {
			for (String[] gridAndLevels : new String[][] { { "BSP", "MEMORY_ONLY", "MEMORY_AND_DISK" },
					{ "STR", "MEMORY_ONLY_SER", "MEMORY_AND_DISK_SER", "DISK_ONLY" } }) {
				String gridType = gridAndLevels[0];
				SpatialRDD rdd = new SpatialRDD(sc, file, 4, "spatialwebobject", gridType, 4, 1, 3, 0.1f);
				assertTrue(gridType + " grid has several cells", rdd.grids.size() > 1);
				for (String level : Arrays.copyOfRange(gridAndLevels, 1, gridAndLevels.length)) {
					String at = gridType + " " + level + " ";
					// The index is rebuilt at each level, and unpersist releases it before the
					// next level.
					rdd.setIndexedRDD("QPTREE", level);
					for (Envelope envelope : envelopes) {
						for (String[] query : queries) {
							long expected = 0;
							for (int i = 0; i < xy.size(); i++) {
								// An object matches only when it holds every query word; a
								// repeated word counts once.
								if (envelope.contains(xy.get(i)[0], xy.get(i)[1]) && words.get(i).containsAll(Arrays.asList(query))) {
									expected++;
								}
							}
							assertEquals(at + envelope + Arrays.toString(query), expected, SpatialWebObjectQuerys
									.SpatialWordRangeQueryUsingQPtreeIndex(sc, rdd, envelope, query).count());
						}
					}
					SpatialWebObject swo = new SpatialWebObject(qx, qy, "obama");
					assertArrayEquals(at + "QPtree_BkQ by object", nearest(xy, words, qx, qy, queries[0], k),
							distances(SpatialWebObjectQuerys.QPtree_BkQ(sc, rdd, swo, k).collect(), qx, qy), 1e-9);
					// The search box reaches 1 degree around the query point, and the query words
					// are obama and lol.
					Envelope around = new Envelope(qx - 1, qx + 1, qy - 1, qy + 1);
					assertArrayEquals(at + "QPtree_BkQ by envelope", nearest(xy, words, qx, qy, queries[1], k),
							distances(SpatialWebObjectQuerys.QPtree_BkQ(sc, rdd, around, queries[1], k).collect(), qx, qy), 1e-9);
					rdd.unpersist();
				}
			}
		} finally {
			sc.stop();
		}
	}

	static double[] nearest(List<double[]> xy, List<List<String>> words, double qx, double qy, String[] query, int k) {
		List<WordPoint> matching = new ArrayList<WordPoint>();
		for (int i = 0; i < xy.size(); i++) {
			if (words.get(i).containsAll(Arrays.asList(query))) {
				matching.add(new WordPoint(i, 0, xy.get(i)[0], xy.get(i)[1], null));
			}
		}
		// The sorted distances are truncated to k; if fewer than k objects matched, copyOf pads
		// the array with zeros.
		return Arrays.copyOf(distances(matching, qx, qy), k);
	}

	static double[] distances(List<WordPoint> points, double qx, double qy) {
		double[] d = new double[points.size()];
		for (int i = 0; i < d.length; i++) {
			d[i] = points.get(i).distance(new WordPoint(-1, -1, qx, qy, null));
		}
		// Sorting makes the comparison independent of result order and of ties at equal distance.
		Arrays.sort(d);
		return d;
	}
}
