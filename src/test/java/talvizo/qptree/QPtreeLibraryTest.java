/*
 * Builds a QP-tree of 400 seeded random mentions and checks each query against a brute-force scan
 * of the same mentions. The mentions are kept in parallel arrays x, y, words and gone, all indexed
 * by id. Every tenth mention reuses the location before it, so some leaves hold several mentions.
 * The tests cover box, word, prefix and multi-word selects, two nearest-neighbour searches,
 * removal, clearing, iteration and serialization. The last test uses the Patricia trie directly,
 * storing several values under one key.
 */
package talvizo.qptree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.Test;

import talvizo.qptree.QPtree.QPtree;
import talvizo.qptree.patriciatrie.PatriciaTrie;
import talvizo.qptree.patriciatrie.WordPoint;
import talvizo.qptree.quadtree.Box;
import talvizo.qptree.quadtree.QuadLeaf;
import talvizo.sspark.index.patricia.CharSequenceKeyAnalyzer;

/**
 * The QP-tree as a library: mentions spread over [0,100]^2, some sharing a location, leaves of at
 * most maxSize locations, every query checked against the mentions themselves.
 */
public class QPtreeLibraryTest {

	static final String[] WORDS = {"ab", "abc", "b", "ca", "d"};
	/**
	 * Indexed by mention id; gone marks ids removed from the tree so that brute skips them.
	 */
	double[] x = new double[400], y = new double[400];
	List<List<String>> words = new ArrayList<List<String>>();
	boolean[] gone = new boolean[400];

	QPtree build(int maxSize) {
		Random r = new Random(3);
		QPtree qp = new QPtree(0, 0, 100, 100, maxSize);
		for (int i = 0; i < x.length; i++) {
			// Ids 9, 19, 29 and so on copy the previous location, so 360 distinct locations hold
			// 400 mentions.
			boolean same = i % 10 == 9;
			x[i] = same ? x[i - 1] : r.nextDouble() * 100;
			y[i] = same ? y[i - 1] : r.nextDouble() * 100;
			List<String> w = new ArrayList<String>(Arrays.asList(WORDS));
			Collections.shuffle(w, r);
			// Takes the first one to three words of a shuffled copy, so a mention's words are
			// always distinct.
			words.add(w.subList(0, 1 + r.nextInt(3)));
			// All of a mention's words go in as one space-separated string.
			qp.insert(x[i], y[i], i, String.join(" ", words.get(i)));
		}
		return qp;
	}

	/** Ids of the live mentions inside box having a word that passes the test. */
	List<Integer> brute(Box b, Predicate<String> test) {
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < x.length; i++)
			for (String w : words.get(i))
				if (!gone[i] && b.contains(x[i], y[i]) && test.test(w))
					ids.add(i);
		return ids;
	}

	static List<Integer> ids(List<WordPoint> wps) {
		return wps.stream().map(WordPoint::getId).sorted().collect(Collectors.toList());
	}

	void checkQueries(QPtree qp, Box b) {
		ArrayList<WordPoint> out = new ArrayList<WordPoint>();
		assertEquals(brute(b, w -> w.equals("ab")), ids(qp.getTree().get(b, "ab", out)));
		// get appends to the list it is given, so the list must be emptied before it is reused.
		out.clear();
		assertEquals(brute(b, w -> w.startsWith("ab")), ids(qp.getTree().get(b, "ab*", out)));
		List<Integer> both = brute(b, w -> w.equals("ab"));
		// Ids that hold both words: only these may come back from the two-word select.
		both.retainAll(brute(b, w -> w.equals("b")));
		assertEquals(both, ids(qp.select(b.minX, b.minY, b.maxX, b.maxY, new String[] {"ab", "b"})));
	}

	/** The k nearest live mentions holding "b" and "ca", nearest first. */
	void checkNearest(List<WordPoint> got, double qx, double qy, int k) {
		// Compares distances rather than ids, because mentions that share a location tie and could
		// come back in either order.
		List<Double> want = new ArrayList<Double>(), dist = new ArrayList<Double>();
		for (int i : brute(new Box(0, 0, 100, 100), w -> w.equals("b")))
			if (words.get(i).contains("ca"))
				want.add(Math.hypot(x[i] - qx, y[i] - qy));
		Collections.sort(want);
		for (WordPoint wp : got)
			dist.add(Math.hypot(x[wp.getId()] - qx, y[wp.getId()] - qy));
		// The result must be exactly the k smallest distances, nearest first.
		assertEquals(want.subList(0, k), dist);
	}

	@Test
	public void queriesMatchTheMentionsBeforeAndAfterRemoveAndClear() {
		QPtree qp = build(3);
		// x = 150 lies outside the tree's [0,100] bounds, so put returns false.
		assertFalse(qp.getTree().put(150, 50, 400, "ab"));
		Box b = new Box(20, 10, 70, 55);
		// Keys are distinct locations, because the tree returns one leaf per location however many
		// mentions share it.
		TreeSet<String> want = new TreeSet<String>();
		for (int i = 0; i < x.length; i++)
			if (b.contains(x[i], y[i]))
				want.add(x[i] + " " + y[i]);
		List<QuadLeaf> got = qp.getTree().get(b, new ArrayList<QuadLeaf>());
		assertEquals(want.size(), got.size());
		for (QuadLeaf l : got)
			assertTrue(want.contains(l.getX() + " " + l.getY()));
		checkQueries(qp, b);
		int all = brute(new Box(0, 0, 100, 100), w -> w.equals("ab") || w.equals("d")).size();
		// Equals a count of matches over mention and word pairs, since brute counts a mention
		// holding both "ab" and "d" twice.
		assertEquals(all, qp.select_searchedData(0, 0, 100, 100, new String[] {"ab", "d"}));
		checkNearest(qp.bkq(40, 30, 7, new String[] {"b", "ca"}), 40, 30, 7);
		checkNearest(qp.tkq(90, 5, 5, new String[] {"ca", "b"}, 0.5), 90, 5, 5);

		// Removes ids 0, 3 and so on up to 399, which is 134 mentions.
		for (int i = 0; i < x.length; i += 3) {
			qp.remove(x[i], y[i], i);
			gone[i] = true;
		}
		// Id 0 is already gone, so a second remove returns false.
		assertFalse(qp.getTree().remove(x[0], y[0], 0));
		// The size counts mentions (400 - 134 = 266), not distinct locations.
		assertEquals(x.length - 134, qp.getTree().size());
		checkQueries(qp, b);
		checkNearest(qp.bkq(40, 30, 7, new String[] {"b", "ca"}), 40, 30, 7);

		// After clear, every lookup, count and remove sees an empty tree, and a fresh insert is
		// found again.
		qp.clear();
		assertEquals(0, qp.getTree().get(b, new ArrayList<QuadLeaf>()).size());
		assertNull(qp.getTree().get(50, 50));
		assertEquals(0, qp.getTree().get(50, 50, 10).size());
		assertEquals(0, qp.getTree().execute(null, null));
		assertFalse(qp.getTree().remove(50, 50, 7));
		assertEquals(0, qp.select(0, 0, 100, 100, new String[] {"ab"}).size());
		qp.insert(50, 50, 7, "ab b");
		assertEquals(Arrays.asList(7), ids(qp.select(0, 0, 100, 100, new String[] {"b", "ab"})));
	}

	@Test
	public void tkqWeighsDistanceAgainstTheKeysHeldByAlpha() {
		QPtree qp = build(3);
		// distinct drops the repeats that brute adds for a mention holding both words.
		List<Double> want = brute(new Box(0, 0, 100, 100), w -> w.equals("b") || w.equals("ca")).stream().distinct()
				.map(i -> Math.hypot(x[i] - 90, y[i] - 5)).sorted().collect(Collectors.toList());
		List<Double> dist = qp.tkq(90, 5, 5, new String[] {"ca", "b"}, 1).stream()
				.map(wp -> Math.hypot(x[wp.getId()] - 90, y[wp.getId()] - 5)).collect(Collectors.toList());
		// With alpha 1 the ranking follows distance alone, among mentions holding either word.
		assertEquals(want.subList(0, 5), dist);
		// With alpha 0 every returned mention must hold both words.
		for (WordPoint wp : qp.tkq(90, 5, 5, new String[] {"ca", "b"}, 0))
			assertTrue(words.get(wp.getId()).containsAll(Arrays.asList("b", "ca")));
	}

	@Test
	public void valuesWalkEveryLeafAndTheTreeStillSerializes() throws Exception {
		QPtree qp = build(3);
		TreeSet<String> want = new TreeSet<String>(), got = new TreeSet<String>();
		for (int i = 0; i < x.length; i++)
			want.add(x[i] + " " + y[i]);
		for (QuadLeaf l : qp.getTree().values())
			got.add(l.getX() + " " + l.getY());
		// The leaves' locations, collected as a set, must equal the set of all inserted locations.
		assertEquals(want, got);
		// writeObject throws if any object reachable from the tree is not serializable, so
		// reaching the end is the check.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(qp);
	}

	@Test
	public void leavesOfOneLocationTakeSeveralWordsAndMentions() {
		// With a limit of one location per leaf, the shared locations still keep all their words
		// and mentions.
		checkQueries(build(1), new Box(0, 0, 60, 60));
	}

	@Test
	public void aKeyKeepsSeveralValuesUntilTheLastIsRemoved() {
		PatriciaTrie<String, WordPoint> trie = new PatriciaTrie<String, WordPoint>(new CharSequenceKeyAnalyzer());
		WordPoint p1 = new WordPoint(1, 0, 1, 1, "a"), p2 = new WordPoint(2, 0, 2, 2, "a");
		trie.put("aa", p1);
		trie.put("a", p1);
		trie.put("a", p2);
		trie.put("ab", p2);
		// Values come back in the order they were put under the key.
		assertEquals(Arrays.asList(p1, p2), list(trie.selectValues("a")));
		assertFalse(trie.selectValues("b").hasNext());
		PatriciaTrie.SubMap<String, WordPoint> sub = trie.getPrefixedBy("a");
		assertEquals(Arrays.asList("a", "aa", "ab"), new ArrayList<>(sub.keySet()));
		assertEquals(Arrays.asList(p1, p2), list(sub.getValues().next().getValues()));
		assertEquals(Arrays.asList(p1, p2), list(((PatriciaTrie.ValueIterator<WordPoint>) trie.getSubMap("a", "aa").values().iterator()).nextValues()));
		// A value with another id is not held under "a", so remove returns 0.
		assertEquals(0, trie.remove("a", new WordPoint(3, 0, 1, 1, "a")));
		assertEquals(1, trie.remove("a", p1));
		assertEquals(2, trie.remove("a", p2));
		assertEquals(0, trie.remove("a", p2));
		// Once its last value is removed, "a" no longer appears among the keys.
		assertEquals(Arrays.asList("aa", "ab"), new ArrayList<>(trie.getKeyValues().keySet()));
	}

	/**
	 * Drains the iterator into a list so it can be compared with assertEquals.
	 */
	static List<Object> list(Iterator<?> it) {
		List<Object> l = new ArrayList<Object>();
		it.forEachRemaining(l::add);
		return l;
	}
}
