/*
 * Writes 5000 seeded random points, every tenth inside the range driver's envelope, and gives each
 * point one to five of five keys. Each test runs one fixed-boundary driver on this input and
 * compares its reported or printed counts with truth, a brute-force strict-inside scan. After each
 * test the static context left in SpatialWebSparkQueryTest is stopped, so the next driver can
 * start its own. The last test only checks that getQueryEnvelope produces envelopes whose centres
 * leave the x = y diagonal.
 */
package talvizo.spatialkeywordspark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.vividsolutions.jts.geom.Envelope;

import talvizo.TestData;

/**
 * Each fixed-boundary driver run by its main on one generated input; the counts it reports must
 * equal the points that truly match.
 */
public class FixedBoundaryDriversTest {
	static final List<String> KEYS = Arrays.asList("lol", "love", "good", "time", "day");
	static final int N = 5000;
	static double[] xs = new double[N], ys = new double[N];
	static List<List<String>> words = new ArrayList<List<String>>();
	static String input;

	@BeforeClass
	public static void data() throws Exception {
		Random r = new Random(4);
		List<String> lines = new ArrayList<String>();
		for (int i = 0; i < N; i++) {
			// every tenth point inside the range driver's envelope x -99.1..-99.08, y 19.3..19.5
			xs[i] = i % 10 == 0 ? -99.099 + 0.018 * r.nextDouble() : -110 + 20 * r.nextDouble();
			ys[i] = i % 10 == 0 ? 19.301 + 0.198 * r.nextDouble() : 10 + 20 * r.nextDouble();
			List<String> w = new ArrayList<String>(KEYS);
			Collections.shuffle(w, r);
			// Every key list is the first one to five keys of a shuffled copy, so a point can hold
			// up to all five.
			words.add(w.subList(0, 1 + r.nextInt(5)));
			lines.add(TestData.line(i, xs[i], ys[i], words.get(i).toArray(new String[0])));
		}
		input = TestData.write(lines);
	}

	@After
	public void stopLeftContext() {
		// Spark allows one active context per JVM, and a driver's main leaves its context running.
		if (SpatialWebSparkQueryTest.sc != null) SpatialWebSparkQueryTest.sc.stop();
	}

	/** Points strictly inside the box holding the first nwords keys. */
	static long truth(double minX, double minY, double maxX, double maxY, int nwords) {
		// With nwords = 0 the key list is empty, so every point inside the box counts.
		long n = 0;
		for (int i = 0; i < N; i++) {
			if (minX < xs[i] && xs[i] < maxX && minY < ys[i] && ys[i] < maxY
					&& words.get(i).containsAll(KEYS.subList(0, nwords))) n++;
		}
		return n;
	}

	static List<String[]> rows(String app, int fields) throws Exception {
		List<String[]> rows = new ArrayList<String[]>();
		// Each driver writes rows with several field counts; only the rows with the given count
		// hold query results.
		for (String[] row : TestData.rows(app)) if (row.length == fields) rows.add(row);
		return rows;
	}

	static String[] args(String app) {
		return new String[] {app, input, "4", "spatialwebobject", "BSP", "4", "1", "2", "1", "0.1"};
	}

	@Test
	public void rangeDriverCountsTheFixedEnvelopeInEveryRepetition() throws Exception {
		String app = TestData.appName("frange");
		String printed = TestData.out(() -> SpatialWebSpark_Fixed_RangeQueryTest.main(args(app)));
		List<String[]> rows = rows(app, 9);
		// One row for each of the two repetitions, each naming the fixed envelope.
		assertEquals(2, rows.size());
		for (String[] row : rows) {
			assertEquals(Arrays.asList("-99.1", "19.3", "-99.08", "19.5"), Arrays.asList(row).subList(0, 4));
		}
		// the row holds no count: the driver prints one per query, 3 raw and 10 grid a repetition
		long inside = truth(-99.1, 19.3, -99.08, 19.5, 0);
		// At least the 500 points placed inside the envelope must count; other points may fall
		// inside too.
		assertTrue(inside >= N / 10);
		List<String> results = new ArrayList<String>();
		for (String line : printed.split("\n")) if (line.startsWith("result : ")) results.add(line);
		// Two repetitions of 13 queries give 26 lines, and every one must equal the true count.
		assertEquals(Collections.nCopies(26, "result : " + inside), results);
	}

	@Test
	public void keywordDriverCountsTheObjectsHoldingTheFirstWords() throws Exception {
		String app = TestData.appName("fkw");
		SpatialWebSpark_Fixed_KeywordQueryTest.main(args(app));
		List<String[]> rows = rows(app, 9);
		assertEquals(5, rows.size());
		for (int i = 0; i < 5; i++) {
			assertEquals(String.valueOf(i + 1), rows.get(i)[4]);
			// Widened to a double, this stands in for an unbounded box, so only the words decide
			// the count.
			long inf = Long.MAX_VALUE;
			assertEquals(String.valueOf(truth(-inf, -inf, inf, inf, i + 1)), rows.get(i)[5]);
		}
	}

	@Test
	public void rangeKeywordDriverCountsTheObjectsInItsRangesHoldingTheWords() throws Exception {
		String app = TestData.appName("frkw");
		SpatialWebSpark_Fixed_RangeKeywordQueryTest.main(args(app));
		List<String[]> rows = rows(app, 10);
		assertEquals(10, rows.size());
		for (String[] row : rows) {
			// Fields 0 to 3 give the query box, field 5 gives how many leading keys are required,
			// and field 6 gives the count.
			long inside = truth(Double.parseDouble(row[0]), Double.parseDouble(row[1]),
					Double.parseDouble(row[2]), Double.parseDouble(row[3]), Integer.parseInt(row[5]));
			assertEquals(String.valueOf(inside), row[6]);
		}
		// A nonzero first count shows that the comparisons above were not all between zeros.
		assertTrue(Integer.parseInt(rows.get(0)[6]) > 0);
	}

	@Test
	public void randomQueryEnvelopesLeaveTheDiagonal() {
		SpatialWebSparkQueryTest swt = new SpatialWebSparkQueryTest();
		boolean off = false;
		for (int i = 0; i < 20; i++) {
			Envelope e = swt.getQueryEnvelope(new Envelope(0, 1, 0, 1), 0.1);
			// Records whether any of the 20 envelopes, each with range 0.1 in the unit square, is
			// centred off the line x = y.
			off |= Math.abs(e.centre().x - e.centre().y) > 1e-9;
		}
		assertTrue(off);
	}
}
