/*
 * Builds a 3500-point input of clusters around the fixed points, a small box and scattered points,
 * giving each point two words, and records its coordinates and word flags in pts. Each test runs a
 * driver's main, usually through run, then reads the rows written under a fresh app name from
 * TestData. It compares each count with truth or with a filter over pts, using envelopes built by
 * the same getQueryEnvelope call with the extent of pts. After each test any Spark context still
 * active is stopped.
 */
package talvizo.spatialkeywordspark.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.spark.SparkConf;
import org.apache.spark.SparkContext$;
import org.apache.spark.api.java.JavaSparkContext;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.junit.After;
import org.junit.Test;

import com.vividsolutions.jts.geom.Envelope;

import scala.Option;
import talvizo.TestData;
import talvizo.spatialkeywordspark.SpatialWebSparkQueryTest;
import talvizo.sspark.join.BroadcastJoin;
import talvizo.sspark.join.Join;
import talvizo.sspark.srdd.SpatialRDD;

/**
 * Each SpatialRDD driver run from its main on generated input, its rows checked against the
 * points that truly match; then the join programs and the raw-RDD library calls.
 */
public class SpatialRDDDriversTest {

	/**
	 * Each point draws two words independently, so a point can hold the same word twice.
	 */
	static final String[] WORDS = {"obama", "lol", "love", "good", "time", "day"};
	/** The drivers' fixed query points. */
	static final double[][] POINTS = {{-100.45317879, 31.43130808}, {-76.89855204, 39.21039391},
			{-95.91308959, 36.12070368}, {-92.28858208, 30.72186931}, {-61.724476, 16.0023041},
			{-92.49511823, 43.96933587}, {-75.3119066, 39.92954215}, {-81.59851972, 41.00628721},
			{-89.39030066, 43.07462855}, {-85.18344611, 41.58284977}};
	/**
	 * The square root of entry r is the scale passed to getQueryEnvelope; for example, 0.01 passes
	 * 0.1. The first two entries are equal, and the rows of each range come in blocks of ten.
	 */
	static final double[] RANGES = {0.00001, 0.00001, 0.0001, 0.001, 0.01, 0.1};

	/**
	 * These are filled by input(), so each test calls it once; a second call would append another
	 * 3500 points to both lists.
	 */
	final List<String> lines = new ArrayList<String>();
	/** x, y, 1 when the point has the word obama and 1 when it has lol. */
	final List<double[]> pts = new ArrayList<double[]>();

	public static void add(List<String> lines, List<double[]> pts, Random r, double x, double y) {
		String a = WORDS[r.nextInt(WORDS.length)], b = WORDS[r.nextInt(WORDS.length)];
		// The id is lines.size() before the add, so line i and pts entry i always describe the
		// same point.
		lines.add(TestData.line(lines.size(), x, y, a, b));
		pts.add(new double[]{x, y, a.equals("obama") || b.equals("obama") ? 1 : 0, a.equals("lol") || b.equals("lol") ? 1 : 0});
	}

	public static long truth(List<double[]> pts, Envelope e, boolean obama) {
		// The obama flag restricts the count to points whose column 2 is 1; with false, every
		// point inside e is counted.
		return pts.stream().filter(p -> e.contains(p[0], p[1]) && (!obama || p[2] == 1)).count();
	}

	/** Runs a main and returns what it printed. */
	static String run(Consumer<String[]> main, String... args) {
		return TestData.out(() -> main.accept(args));
	}

	/** Clusters around the fixed points (first, so the join probes have neighbours), the raw
	 * driver's box, and points over the whole query area: about 1.4 MB, so blockSize 1 gives one
	 * partition and multiple_partition 3 four. */
	String input() throws Exception {
		Random r = new Random(5);
		for (double[] p : POINTS) {
			for (int i = 0; i < 100; i++) {
				// Each of the first 1000 points lies within 0.3 in x and 0.25 in y of its fixed
				// point, so the first three lie near POINTS[0] and serve as the join probes.
				add(lines, pts, r, p[0] + 0.6 * r.nextDouble() - 0.3, p[1] + 0.5 * r.nextDouble() - 0.25);
			}
		}
		for (int i = 0; i < 20; i++) {
			// 20 points fall inside the raw driver's box, -99.1 to -99.08 in x and 19.3 to 19.5 in
			// y.
			add(lines, pts, r, -99.1 + 0.02 * r.nextDouble(), 19.3 + 0.2 * r.nextDouble());
		}
		while (lines.size() < 3500) {
			// The rest fill the query area, x from -146.25 to -51.7 and y from 14.53 to 85.42, up
			// to 3500 points.
			add(lines, pts, r, -146.25 + 94.55 * r.nextDouble(), 14.53 + 70.89 * r.nextDouble());
		}
		return TestData.write(lines);
	}

	Envelope query(int point, int range) {
		Envelope all = new Envelope();
		// The envelope is rebuilt from every generated point, so it is the data extent that the
		// scale applies to.
		pts.forEach(p -> all.expandToInclude(p[0], p[1]));
		return new SpatialWebSparkQueryTest().getQueryEnvelope(all, POINTS[point][0], POINTS[point][1], Math.sqrt(RANGES[range]));
	}

	/** Rows written as "a, b, c, " lines whose first field matches first. */
	static List<String[]> rows(String appName, String first) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		for (String[] row : TestData.rows(appName)) {
			// For example, with first "[0-9.]+%" a row such as "0.1%, 12, ..." matches, and field
			// 1 holds its count.
			if (row[0].matches(first + ", .*")) {
				rows.add(row[0].split(", "));
			}
		}
		return rows;
	}

	@After
	public void stopContext() {
		// Stopping whichever context is active, whether the driver's or the test's, lets the next
		// test create its own.
		Option<org.apache.spark.SparkContext> active = SparkContext$.MODULE$.getActive();
		if (active.isDefined()) {
			active.get().stop();
		}
	}

	@Test
	public void rawRangeDriverCountsThePointsInItsBox() throws Exception {
		String app = TestData.appName("raw");
		String out = run(SpatialRDD_RangeQueryTest::main, app, input(), "4", "spatialwebobject", "BSP", "4", "1", "1", "1", "0.1");
		long expected = truth(pts, new Envelope(-99.1, -99.08, 19.3, 19.5), false);
		Matcher m = Pattern.compile("result : (\\d+)").matcher(out);
		int results = 0;
		// Every printed "result : n" must equal the brute-force count, and there must be exactly
		// 15 of them.
		for (; m.find(); results++) {
			assertEquals(expected, Long.parseLong(m.group(1)));
		}
		assertEquals(15, results);
		assertEquals(5, TestData.rows(app).stream().filter(row -> row[0].startsWith("-99.1,19.3,-99.08,19.5,")).count());
	}

	@Test
	public void bspRangeDriverCountsThePointsInEachRange() throws Exception {
		String app = TestData.appName("bsp");
		run(SpatialRDD_BSPRangeQueryTest::main, app, input(), "4", "spatialwebobject", "BSP", "4", "3", "2", "1", "0.1", "MEMORY_ONLY");
		List<String[]> rows = new ArrayList<String[]>();
		// Only rows with more than seven fields are kept as result rows.
		TestData.rows(app).stream().filter(row -> row.length > 7).forEach(rows::add);
		assertEquals(12, rows.size());
		for (int i = 0; i < 12; i++) {
			// Row i uses point i%2 and range i/2; for example, row 5 is point 1 at range 2.
			assertEquals(truth(pts, query(i % 2, i / 2), false), Long.parseLong(rows.get(i)[1]));
		}
	}

	/** word is the column of pts: 2 for obama, 3 for lol. */
	void checkKeywordRanges(String app, int word) throws Exception {
		List<String[]> rows = rows(app, "[0-9.]+%");
		assertEquals(60, rows.size());
		for (int i = 0; i < 60; i++) {
			// Row i uses point i%10 and range i/10; for example, row 23 is point 3 at range 0.001.
			Envelope e = query(i % 10, i / 10);
			// word selects the flag column, so only points holding that word and lying inside e
			// count.
			assertEquals(pts.stream().filter(p -> e.contains(p[0], p[1]) && p[word] == 1).count(), Long.parseLong(rows.get(i)[1]));
		}
	}

	@Test
	public void strTreeRangeDriverCountsTheObamaPointsInEachRange() throws Exception {
		String app = TestData.appName("strrange");
		run(SpatialWebRDD_STRtreeRangeQueryTest::main, app, input(), "4", "spatialwebobject", "STR", "4", "3", "2", "1", "0.1", "obama", "MEMORY_ONLY_SER");
		checkKeywordRanges(app, 2);
	}

	@Test
	public void strTreeKeywordDriverCountsTheObamaPointsInEachRange() throws Exception {
		String app = TestData.appName("strkw");
		run(SpatialWebRDD_STRtreeKwordQueryTest::main, app, input(), "4", "spatialwebobject", "BSP", "4", "3", "2", "1", "0.1", "obama", "MEMORY_AND_DISK");
		checkKeywordRanges(app, 2);
	}

	@Test
	public void strTreeKnnDriverFindsKObjects() throws Exception {
		String app = TestData.appName("strknn");
		run(SpatialWebRDD_STRtree_kNNQueryTest::main, app, input(), "4", "spatialwebobject", "BSP", "4", "3", "2", "1", "0.1", "lol", "MEMORY_ONLY");
		List<String[]> rows = rows(app, "\\d+");
		assertEquals(60, rows.size());
		for (String[] row : rows) {
			// The first field, the requested K, must equal the second, the number found.
			assertEquals(row[0], row[1]);
		}
	}

	@Test
	public void strTreeDriversSearchTheWordGiven() throws Exception {
		String file = input(), app = TestData.appName("strrange");
		run(SpatialWebRDD_STRtreeRangeQueryTest::main, app, file, "4", "spatialwebobject", "STR", "4", "3", "2", "1", "0.1", "lol", "MEMORY_ONLY");
		checkKeywordRanges(app, 3);
		app = TestData.appName("strkw");
		run(SpatialWebRDD_STRtreeKwordQueryTest::main, app, file, "4", "spatialwebobject", "BSP", "4", "3", "2", "1", "0.1", "lol", "MEMORY_ONLY");
		checkKeywordRanges(app, 3);
		app = TestData.appName("strknn");
		run(SpatialWebRDD_STRtree_kNNQueryTest::main, app, file, "4", "spatialwebobject", "BSP", "4", "3", "2", "1", "0.1", "lol", "MEMORY_ONLY");
		assertTrue(TestData.rows(app).stream().anyMatch(row -> row[0].equals("word = lol")));
	}

	/** The count printed last: full-data objects within 0.05 of each of the first three. */
	void checkJoin(Consumer<String[]> main) throws Exception {
		// The driver gets only the input path, and its last printed line is the total.
		String[] out = run(main, input()).trim().split("\n");
		long expected = 0;
		for (double[] probe : pts.subList(0, 3)) {
			// Each probe's square has a half-side of 0.05 and contains the probe itself; the
			// counts are summed over the three probes.
			expected += pts.stream().filter(p -> Math.abs(p[0] - probe[0]) <= 0.05 && Math.abs(p[1] - probe[1]) <= 0.05).count();
		}
		// This requires the probes to have neighbours, so a join matching only the probes
		// themselves cannot pass checkJoin.
		assertTrue(expected > 3);
		assertEquals(expected, Long.parseLong(out[out.length - 1].trim()));
	}

	/** The nested-loop join pairs each probe with the objects whose envelope contains it: itself. */
	@Test
	public void joinMainFindsTheObjectsHoldingThreeProbes() throws Exception {
		String[] out = run(Join::main, input()).trim().split("\n");
		assertEquals("3", out[out.length - 1].trim());
	}

	@Test
	public void broadcastJoinMainFindsTheObjectsNearThreeProbes() throws Exception {
		checkJoin(BroadcastJoin::main);
	}

	/** Raw and list constructors, Join.joinQuery, saveAsGeoJSON and gridRDDSaveObjectFile. */
	@Test
	public void rawAndListRddsJoinAndSave() throws Exception {
		String file = input();
		// The parent of a fresh app-name path serves as the output directory.
		String dir = new File(TestData.appName("out")).getParent();
		JavaSparkContext sc = new JavaSparkContext(new SparkConf().setAppName("raw"));
		// The current objectdata property is kept so that finally can restore it.
		String objectdata = System.getProperty("objectdata");
		try {
			SpatialRDD all = new SpatialRDD(sc, file, 4, "spatialwebobject", 4);
			// The first three raw objects become the probe RDD.
			SpatialRDD probes = new SpatialRDD(sc, all.getRawSpatialWebRDD().take(3));
			String[] out = run(a -> new Join().joinQuery(sc, probes, all, 0.05)).trim().split("\n");
			assertEquals("3", out[out.length - 1].trim());

			all.saveAsGeoJSON("file:" + dir + "/geojson");
			List<String> json = sc.textFile("file:" + dir + "/geojson").collect();
			assertEquals(lines.size(), json.size());
			Map<String, String> words = new HashMap<String, String>();
			for (String line : lines) {
				String[] f = line.split("\\|");
				// Keys come from parsed doubles, so the same coordinate written in two number
				// formats gives one key.
				words.put(Double.parseDouble(f[4]) + " " + Double.parseDouble(f[5]), f[7]);
			}
			for (String line : json) {
				JSONObject object = (JSONObject) new JSONParser().parse(line);
				// Stripping "POINT (" and ")" leaves "x y" to look up the words expected for that
				// point.
				String[] xy = object.get("Position").toString().replaceAll("POINT \\(|\\)", "").split(" ");
				assertEquals(words.get(Double.parseDouble(xy[0]) + " " + Double.parseDouble(xy[1])), object.get("Words"));
			}

			// objectdata is set to a temp path; the object file counted below is read from that
			// path.
			System.setProperty("objectdata", "file:" + dir + "/objects");
			new SpatialRDD(sc, file, 4, "spatialwebobject", "BSP", 4, 1, 3, 0.1f).gridRDDSaveObjectFile();
			assertEquals(lines.size(), sc.objectFile("file:" + dir + "/objects").count());
		} finally {
			// The property is restored or cleared, and the context is stopped, even when an
			// assertion fails.
			if (objectdata == null) {
				System.clearProperty("objectdata");
			} else {
				System.setProperty("objectdata", objectdata);
			}
			sc.stop();
		}
	}
}
