/*
 * Checks the PR-tree against a brute-force scan and the R-tree's structure. The first test inserts
 * 300 seeded random mentions, deletes every even id, moves id 1, and compares each select's
 * printed ids with the live entries held in parallel arrays. The second test inserts 200 boxes
 * into an RTree, removes 150 of them at random, then reads the private root by reflection and
 * walks the nodes. Node fill, enclosing boxes and leaf depth are all checked on that walk.
 */
package talvizo.prtree.rtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talvizo.TestData.out;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import talvizo.prtree.prtree.PRtree;

/**
 * The PR-tree as a library (it prints its results) and the R-tree under each of its words.
 */
public class PRtreeTest {

	/**
	 * "ab" is a prefix of "abc" and "abd", so exact, prefix and range queries pick out different
	 * sets.
	 */
	static final String[] WORDS = {"ab", "abc", "abd", "b", "ba"};
	int n = 300;
	/**
	 * Parallel arrays indexed by entry id; a null word marks an entry as deleted.
	 */
	int[] lat = new int[n], lon = new int[n];
	String[] word = new String[n];

	static List<Integer> ids(String printed) {
		List<Integer> ids = new ArrayList<Integer>();
		// Only the id on each printed entry line matters; sorting makes the comparison independent
		// of the order in which select prints.
		Matcher m = Pattern.compile("id : (\\d+)\tposition").matcher(printed);
		while (m.find())
			ids.add(Integer.parseInt(m.group(1)));
		Collections.sort(ids);
		return ids;
	}

	/** Live entries (word != null) passing the word test inside x 20..60, y 30..80, or anywhere. */
	List<Integer> brute(IntPredicate w, boolean inBox) {
		// The ids come out ascending because i increases, so they line up with the sorted output
		// of ids.
		List<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < n; i++)
			if (word[i] != null && w.test(i) && (!inBox || lon[i] >= 20 && lon[i] <= 60 && lat[i] >= 30 && lat[i] <= 80))
				ids.add(i);
		return ids;
	}

	@Test
	public void selectsDeletesAndUpdatesMatchTheEntries() {
		PRtree pr = new PRtree(2, 4);
		Random r = new Random(5);
		for (int i = 0; i < n; i++) {
			word[i] = WORDS[r.nextInt(WORDS.length)];
			lat[i] = r.nextInt(100);
			lon[i] = r.nextInt(100);
			// Each entry is inserted with its id, word, i % 7, lat and lon; delete must be given
			// the same values to find it.
			pr.insert(i, word[i], i % 7, lat[i], lon[i]);
		}
		for (int i = 0; i < n; i += 2) {
			// Removes ids 0, 2 and so on up to 298, leaving the 150 odd ids live.
			pr.delete(i, word[i], i % 7, lat[i], lon[i]);
			word[i] = null;
		}
		// The first group of arguments repeats id 1's current values and the second group gives
		// the new ones; the arrays are then changed to match.
		pr.update(1, word[1], 1, lat[1], lon[1], 1, "abd", 1, 50, 40);
		word[1] = "abd";
		lat[1] = 50;
		lon[1] = 40;
		assertEquals(brute(i -> word[i].equals("abd"), false), ids(out(() -> pr.select("abd"))));
		assertEquals(brute(i -> word[i].startsWith("ab"), false), ids(out(() -> pr.select("ab*"))));
		// Same word as the line above, but only entries with lon 20..60 and lat 30..80 count.
		assertEquals(brute(i -> word[i].equals("abd"), true), ids(out(() -> pr.select("abd", 20, 30, 60, 80))));
		// the range runs from "abc" up to "b" + "a", so "ba" stays out
		assertEquals(brute(i -> !word[i].equals("ab") && !word[i].equals("ba"), false), ids(out(() -> pr.select("abc", "b"))));
		// Only "ba" lies past the top of this range, and entries must also fall inside the box.
		assertEquals(brute(i -> !word[i].equals("ba"), true), ids(out(() -> pr.select("a", "b", 20, 30, 60, 80))));
		// Deleting by word alone removes every "abd" entry, including the moved id 1.
		pr.delete("abd");
		assertEquals(brute(i -> word[i].equals("ab") || word[i].equals("abc"), false), ids(out(() -> pr.select("ab*"))));
	}

	@Test
	public void nodesKeepMtoMEntriesThroughSplitsAndRemovals() throws Exception {
		// Built with 2 and 4, the same minimum and maximum entry counts that check asserts.
		RTree rt = new RTree(2, 4);
		List<DocBox> boxes = new ArrayList<DocBox>();
		Random r = new Random(9);
		for (int i = 0; i < 200; i++) {
			boxes.add(new DocBox(i, 0, r.nextInt(100), r.nextInt(100)));
			rt.insert(boxes.get(i));
		}
		for (int i = 0; i < 150; i++)
			assertTrue(rt.remove(boxes.remove(r.nextInt(boxes.size()))));
		assertEquals(50, rt.count());
		Field root = RTree.class.getDeclaredField("root");
		root.setAccessible(true);
		// The root is private, so it is read by reflection and then walked recursively.
		check((RTree.Node) root.get(rt), true);
	}

	/** Depth of the leaves below n, checking entry counts and that each box holds its entries. */
	int check(RTree.Node n, boolean isRoot) {
		// Every node holds at most 4 entries; every node except the root must hold at least 2.
		assertTrue(n.entries.size() <= 4 && (isRoot || n.entries.size() >= 2));
		// Stays at -1 when the node has no entries, and then check returns -1.
		int depth = -1;
		for (Object e : n.entries) {
			DocBox b = e instanceof RTree.Node ? ((RTree.Node) e).box : ((BoundedObject) e).getBounds();
			DocBox u = new DocBox();
			n.box.cloneInto(u);
			// Merging the child box into a copy of the node's box must leave it unchanged, which
			// means the child lies inside it.
			assertTrue(u.merge(b).equals(n.box));
			int d = n.leaf ? 0 : check((RTree.Node) e, false) + 1;
			// Every child must report the same depth, so all leaves end up on one level.
			assertTrue(depth < 0 || depth == d);
			depth = d;
		}
		return depth;
	}
}
