/*
 * Generates one input file of 2400 tweet-like lines from a seeded Random, runs three Spark drivers
 * through their mains on it, and reads the rows each one appends to its appName.txt. Each reported
 * count is compared with a brute-force count over the same points and word lists kept in xy and
 * words. Two thirds of the points cluster around the drivers' fixed query centres, with spread 0.2
 * or 4, and the rest are spread evenly across FIXED. Each word is included with a coin flip.
 */
package talvizo.spark.sparktest;

import static org.junit.Assert.assertEquals;

import talvizo.TestData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;

public class SparkDriversTest {

	static final String[] WORDS = {"lol", "love", "good", "time", "day", "obama"};
	// The drivers' fixed query points: the range driver's ten, then the range-keyword driver's second.
	static final double[][] CENTRES = {{-100.45317879, 31.43130808}, {-74.05562091, 40.86284175},
			{-95.91308959, 36.12070368}, {-92.28858208, 30.72186931}, {-61.724476, 16.0023041},
			{-92.49511823, 43.96933587}, {-75.3119066, 39.92954215}, {-81.59851972, 41.00628721},
			{-89.39030066, 43.07462855}, {-85.18344611, 41.58284977}, {-76.89855204, 39.21039391}};
	/**
	 * A query's range index is j / 11 or j / 10, so each of these six values is used for a whole
	 * block of queries.
	 */
	static final double[] RANGES = {0.00001, 0.00001, 0.0001, 0.001, 0.01, 0.1};
	/**
	 * Stored as minX, maxX, minY, maxY, the layout that box expects; the evenly spread points run
	 * from about -146.25 to -51.70 and from about 14.53 to 85.42.
	 */
	static final double[] FIXED = {-146.2532118, -51.701781, 14.53204332, 85.421786};
	static final List<double[]> xy = new ArrayList<double[]>();
	static final List<List<String>> words = new ArrayList<List<String>>();
	static String input;

	@BeforeClass
	public static void generate() throws Exception {
		Random r = new Random(5);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < 2400; i++) {
			double[] c = CENTRES[i % CENTRES.length];
			double spread = i % 3 == 0 ? 0.2 : 4;
			double[] p = i % 3 == 2 ? new double[] {-146.25 + 94.55 * r.nextDouble(), 14.53 + 70.89 * r.nextDouble()}
					: new double[] {c[0] + spread * (r.nextDouble() - 0.5), c[1] + spread * 0.75 * (r.nextDouble() - 0.5)};
			List<String> w = new ArrayList<String>();
			for (String word : WORDS)
				if (r.nextBoolean())
					w.add(word);
			xy.add(p);
			words.add(w);
			lines.add(TestData.line(i, p[0], p[1], w.toArray(new String[0])));
		}
		input = TestData.write(lines);
	}

	/** The query box of SpatialWebSparkQueryTest.getQueryEnvelope: centred on c, kept inside m. */
	static double[] box(double[] m, double[] c, double range) {
		// Each side is scaled by sqrt(range), so the box covers range times the area of m; with
		// FIXED and range 0.01, w is about 94.55 × 0.1 = 9.455.
		double w = (m[1] - m[0]) * Math.sqrt(range), h = (m[3] - m[2]) * Math.sqrt(range);
		// Clamps the lower corner so that the box stays inside m even when c lies near an edge.
		double x = Math.min(Math.max(c[0] - w / 2, m[0]), m[1] - w), y = Math.min(Math.max(c[1] - h / 2, m[2]), m[3] - h);
		return new double[] {x, x + w, y, y + h};
	}

	static int count(double[] b, List<String> need) {
		int n = 0;
		for (int i = 0; i < xy.size(); i++) {
			double[] p = xy.get(i);
			// A null box means no spatial limit; points on the border do not count, and an empty
			// word list matches every point.
			if ((b == null || p[0] > b[0] && p[0] < b[1] && p[1] > b[2] && p[1] < b[3]) && words.get(i).containsAll(need))
				n++;
		}
		return n;
	}

	@Test
	public void keywordQueryCountsObjectsWithAllOfTheFirstIWords() throws Exception {
		String app = TestData.appName("kw");
		SparkKeywordQueryTest.main(new String[] {app, input, "4", "spatialwebobject", "BSP", "2", "1"});
		List<String[]> rows = TestData.rows(app);
		// The first row is skipped; each of the next five holds a comma-separated record in its
		// first tab field.
		assertEquals(6, rows.size());
		for (int i = 1; i <= 5; i++) {
			String[] row = rows.get(i)[0].split(",");
			assertEquals(String.valueOf(i), row[4]);
			// Field 4 of the record holds i, and field 5 holds the number of objects carrying the
			// first i words.
			assertEquals(count(null, Arrays.asList(WORDS).subList(0, i)), Integer.parseInt(row[5]));
		}
	}

	@Test
	public void rangeQueryCountsObjectsInsideEachRangeAroundTheFirstPoints() throws Exception {
		String app = TestData.appName("range11");
		SparkRangeQueryTest.main(new String[] {app, input, "4", "spatialwebobject", "BSP", "2", "11"});
		List<String[]> rows = TestData.rows(app);
		// One leading row, then 6 ranges × 11 centres.
		assertEquals(67, rows.size());
		for (int j = 0; j < 66; j++)
			assertEquals(count(box(FIXED, CENTRES[j % 11 % 10], RANGES[j / 11]), new ArrayList<String>()), Float.parseFloat(rows.get(j + 1)[1]), 0);
	}

	@Test
	public void rangeKeywordQueryCountsObjectsWithTheWordInsideRangesSizedByTheDataBounds() throws Exception {
		String app = TestData.appName("rkw");
		SparkRangeKeywordQueryTest.main(new String[] {app, input, "4", "spatialwebobject", "BSP", "2", "1", "love"});
		// These are the bounds of the generated data, which the range-keyword driver sizes its
		// boxes by, rather than FIXED.
		double[] m = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
		for (double[] p : xy)
			m = new double[] {Math.min(m[0], p[0]), Math.max(m[1], p[0]), Math.min(m[2], p[1]), Math.max(m[3], p[1])};
		List<String[]> counts = new ArrayList<String[]>();
		for (String[] row : TestData.rows(app))
			if (row.length > 5)
				counts.add(row);
		assertEquals(60, counts.size());
		for (int j = 0; j < 60; j++) {
			// For j % 10 == 1 the second query uses CENTRES[10]; otherwise it uses centre j % 10,
			// and j / 10 picks the range.
			double[] c = CENTRES[j % 10 == 1 ? 10 : j % 10];
			assertEquals(count(box(m, c, RANGES[j / 10]), Arrays.asList("love")), Integer.parseInt(counts.get(j)[6]));
		}
	}
}
