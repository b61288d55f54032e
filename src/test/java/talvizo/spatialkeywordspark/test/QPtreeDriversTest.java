package talvizo.spatialkeywordspark.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.Test;

import talvizo.TestData;
import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;

/**
 * Runs each QP-tree driver's main on generated input and checks the counts it wrote.
 */
public class QPtreeDriversTest {

	/** The drivers' fixed query points. */
	static final double[][] POINTS = { { -100.45317879, 31.43130808 }, { -76.89855204, 39.21039391 },
			{ -95.91308959, 36.12070368 }, { -92.28858208, 30.72186931 }, { -61.724476, 16.0023041 },
			{ -92.49511823, 43.96933587 }, { -75.3119066, 39.92954215 }, { -81.59851972, 41.00628721 },
			{ -89.39030066, 43.07462855 }, { -85.18344611, 41.58284977 } };

	/** x, y and 1 when the object holds obama. */
	List<double[]> objects = new ArrayList<double[]>();

	/**
	 * 4000 objects (1 MB of objects, so blockSize 1 gives a grid), half of them within a degree of a
	 * query point; every obamaEvery-th holds obama, some twice or beside another word.
	 */
	String input(int obamaEvery) throws Exception {
		Random random = new Random(11);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 4000; i++) {
			double[] p = POINTS[i % 10];
			double x = i % 2 == 0 ? p[0] - 1 + 2 * random.nextDouble() : -146.25 + 94.55 * random.nextDouble();
			double y = i % 2 == 0 ? p[1] - 1 + 2 * random.nextDouble() : 14.53 + 70.89 * random.nextDouble();
			boolean obama = i % obamaEvery == 0;
			String[] words = obama ? (i / obamaEvery % 2 == 0 ? new String[] { "obama", "obama" } : new String[] { "lol", "obama" })
					: new String[] { "lol", "love" };
			lines.add(TestData.line(i, x, y, words));
			objects.add(new double[] { x, y, obama ? 1 : 0 });
		}
		return TestData.write(lines);
	}

	@After
	public void stopLeftContext() {
		// A driver that failed midway printed its exception and left its context running.
		if (SpatialWebSparkQueryTest.sc != null) {
			SpatialWebSparkQueryTest.sc.stop();
			SpatialWebSparkQueryTest.sc = null;
		}
	}

	@Test
	public void rangeDriverWritesTheObamaObjectsInEachEnvelope() throws Exception {
		String file = input(3);
		String app = TestData.appName("qprange");
		SpatialWebRDD_QPtreeRangeQueryTest.main(new String[] { app, file, "4", "spatialwebobject", "STR", "4", "3",
				"1", "1", "0.1", "obama", "MEMORY_ONLY" });
		checkRanges(app, 1);
	}

	/** The rows hold the objects in each envelope whose obama flag (objects[i][2]) is flag. */
	void checkRanges(String app, double flag) throws Exception {
		double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (double[] o : objects) {
			minX = Math.min(minX, o[0]);
			maxX = Math.max(maxX, o[0]);
			minY = Math.min(minY, o[1]);
			maxY = Math.max(maxY, o[1]);
		}
		double[] ranges = { 0.0001 / 10, 0.0001 / 10, 0.0001, 0.001, 0.01, 0.1 };
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : TestData.rows(app)) {
			if (row[0].matches("[0-9.]+%,.*")) {
				rows.add(row[0].split(","));
			}
		}
		assertEquals(60, rows.size());
		for (int i = 0; i < 60; i++) {
			double side = Math.sqrt(ranges[i / 10]), w = (maxX - minX) * side, h = (maxY - minY) * side;
			double x0 = Math.min(Math.max(POINTS[i % 10][0] - w / 2, minX), maxX - w);
			double y0 = Math.min(Math.max(POINTS[i % 10][1] - h / 2, minY), maxY - h);
			long expected = 0;
			for (double[] o : objects) {
				if (o[2] == flag && o[0] >= x0 && o[0] <= x0 + w && o[1] >= y0 && o[1] <= y0 + h) {
					expected++;
				}
			}
			assertEquals("row " + i, expected, Long.parseLong(rows.get(i)[1]));
		}
	}

	@Test
	public void knnDriverWritesKOrEveryObamaObject() throws Exception {
		// 41 objects hold obama, spread over the cells, so K = 50 finds them all.
		String file = input(99);
		String app = TestData.appName("qpknn");
		SpatialWebRDD_QPtree_kNNQueryTest.main(new String[] { app, file, "4", "spatialwebobject", "BSP", "4", "3",
				"1", "1", "0.1", "obama", "MEMORY_ONLY_SER" });

		int[] ks = { 10, 10, 20, 30, 40, 50 };
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : TestData.rows(app)) {
			if (row[0].matches("\\d+, \\d+, .*")) {
				rows.add(row[0].split(", "));
			}
		}
		assertEquals(60, rows.size());
		for (int i = 0; i < 60; i++) {
			assertEquals(String.valueOf(ks[i / 10]), rows.get(i)[0]);
			assertEquals("row " + i, Math.min(ks[i / 10], 41), Integer.parseInt(rows.get(i)[1]));
		}
	}

	@Test
	public void driversSearchTheWordGiven() throws Exception {
		// love is held by exactly the objects without obama
		String file = input(3), app = TestData.appName("qprange");
		SpatialWebRDD_QPtreeRangeQueryTest.main(new String[] { app, file, "4", "spatialwebobject", "STR", "4", "3",
				"1", "1", "0.1", "love", "MEMORY_ONLY" });
		checkRanges(app, 0);
		app = TestData.appName("qpknn");
		SpatialWebRDD_QPtree_kNNQueryTest.main(new String[] { app, file, "4", "spatialwebobject", "BSP", "4", "3",
				"1", "1", "0.1", "love", "MEMORY_ONLY" });
		assertTrue(TestData.rows(app).stream().anyMatch(row -> row[0].equals("word = love")));
	}
}
