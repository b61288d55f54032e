/*
 * Runs each no-argument main with System.out captured through TestData.out, then checks the
 * printed text against what that main's code computes: exact strings where the output is fixed,
 * and structure, ordering and sums where it is derived from data. The tests share no state, so
 * they can run in any order.
 */
package talvizo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static talvizo.TestData.out;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * The mains that take no arguments run to their end and print what their code says.
 */
public class MainsTest {

	/**
	 * Passed as args to every main; none of them reads an argument.
	 */
	static final String[] NONE = {};

	@Test
	public void greetingTimingAndEmptyQPtreeTrie() {
		assertEquals("Hello World!\n", out(() -> talvizo.spatialkeywordspark.App.main(NONE)));
		// The elapsed time varies from run to run, so only the shape of the line is checked: one
		// run of digits and then a newline.
		assertTrue(out(() -> talvizo.qptree.QPtree.QPtreeTest.main(NONE)).matches("program running time : \\d+\n"));
		String trie = out(() -> talvizo.qptree.patriciatrie.PatriciaTest.main(NONE));
		assertTrue(trie.contains("trie.select(\"aaa\")\nnull\n\ntrie.selectValues(\"aaa\")\ntrie.getPrefixedBy(\"aaa\")\n"));
		assertTrue(trie.endsWith("\u0170\ufffd\ufffd\ufffd \ufffd\ufffd\ufffd\n\n"));
	}

	@Test
	public void wordCountsComeInKeyOrder() {
		List<String> l = Arrays.asList(out(() -> talvizo.sspark.index.patricia.PatriciaTest.main(NONE)).split("\n"));
		// The output is a header, n counts, n keys and then three trailing lines, so its size is
		// 2n + 4; for example, 44 lines give n = 20 and sum starts at zero.
		int n = (l.size() - 4) / 2, sum = 0;
		assertEquals("words.length : 51", l.get(0));
		// The tail starts right after the n keys, at index 2n + 1, and holds "count : n", then
		// "10", then "1".
		assertEquals(Arrays.asList("count : " + n, "10", "1"), l.subList(2 * n + 1, l.size()));
		for (int i = 1; i <= n; i++) {
			sum += Integer.parseInt(l.get(i));
			// Keys sit at indexes n + 1 to 2n and each must sort strictly after the one before it;
			// i == 1 is skipped because index n is still a count.
			assertTrue(i == 1 || l.get(n + i - 1).compareTo(l.get(n + i)) < 0);
		}
		// Every one of the 51 input words lands in exactly one count.
		assertEquals(51, sum);
		// A key at index n + i is paired with the count at index i, so subtracting n from the
		// key's index gives its count.
		assertEquals("10", l.get(l.indexOf("a") - n));
		assertEquals("1", l.get(l.indexOf("aa") - n));
	}

	@Test
	public void listsAreHeldByReference() {
		String[] l = out(() -> talvizo.sspark.index.patricia.Test.main(NONE)).split("\n");
		assertEquals("0 ".repeat(100), l[0]);
		// The second line shows the first element as 101 and the rest as 1, while the first line
		// shows all zeros.
		assertEquals("101 " + "1 ".repeat(99), l[1]);
	}

	@Test
	public void rtreeListsItsFortyBoxes() {
		String[] l = out(() -> talvizo.prtree.rtree.RtreeTest.main(NONE)).split("\n");
		assertEquals("rtree.size : 40", l[0]);
		// One header line plus one line for each of the 40 boxes.
		assertEquals(41, l.length);
		// At least two entries share id 0 and the same coordinates, so duplicates are kept as
		// separate entries.
		assertTrue(Arrays.stream(l).filter(s -> s.equals("id : 0\tposition : 0\tlati : 27.0\tlongi : 28.0")).count() >= 2);
	}

	@Test
	public void nodeBytesHoldItsHeader() {
		String[] l = out(() -> talvizo.sspark.index.crtree.Node.main(NONE)).split("\n");
		assertEquals(Arrays.asList("true", "17"), Arrays.asList(l[0], l[1]));
		assertEquals("mbr2[1] : id : 0\tminx : 10.0\tminy : 10.0\tmaxx : 12.0\tmaxy : 12.0", l[3]);
		// the leaf flag, grid size 10000, parent 0, then the reference MBR's 1.25 and 1.3
		assertTrue(l[12].startsWith("1 0 0 0 0 39 16 0 0 0 0 63 -12 0 0 0 0 0 0 63 -12 -52 -52"));
		// The full node buffer is printed as 256 signed byte values separated by spaces.
		assertEquals(256, l[12].split(" ").length);
	}

	@Test
	public void bspCellsTileTheSquare() {
		String printed = out(() -> talvizo.sspark.partitioners.BSPartitioner.main(NONE));
		// Captures each cell's ID and its minX, minY, maxX and maxY in the order they are printed.
		Matcher m = Pattern.compile("ID :(\\d+)\tminX : (\\S+)\tMinY : (\\S+)\tmaxX : (\\S+)\tMaxY : (\\S+)").matcher(printed);
		int cells = 0;
		double area = 0;
		while (m.find()) {
			// IDs must run 0, 1, 2 and so on, in the order the cells are printed.
			assertEquals(cells++, Integer.parseInt(m.group(1)));
			double[] c = {Double.parseDouble(m.group(2)), Double.parseDouble(m.group(3)), Double.parseDouble(m.group(4)), Double.parseDouble(m.group(5))};
			assertTrue(c[0] >= 0 && c[1] >= 0 && c[2] <= 20 && c[3] <= 20);
			area += (c[2] - c[0]) * (c[3] - c[1]);
		}
		assertTrue(cells > 1);
		// The cell areas must add up to 400, the area of the 20 by 20 square that every cell lies
		// inside.
		assertEquals(400, area, 1e-9);
	}
}
