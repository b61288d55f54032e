package talvizo.sspark.index.patricia;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

import org.junit.Test;

/**
 * The PATRICIA trie the QP-tree, the PR-tree and the word counts rest on.
 */
public class TrieTest {

	@Test
	public void keysPrefixesAndRangesFollowStringOrder() {
		PatriciaTrie<String, Integer> trie = new PatriciaTrie<String, Integer>(new CharSequenceKeyAnalyzer());
		TreeMap<String, Integer> want = new TreeMap<String, Integer>();
		Random r = new Random(1);
		String chars = "ab\u0000\u00e9";
		for (int i = 0; i < 3000; i++) {
			StringBuilder k = new StringBuilder();
			for (int j = r.nextInt(5); j > 0; j--)
				k.append(chars.charAt(r.nextInt(chars.length())));
			String key = k.toString();
			if (r.nextInt(3) == 0)
				assertEquals(want.remove(key), trie.remove(key));
			else
				assertEquals(want.put(key, i), trie.put(key, i));
		}
		assertEquals(new ArrayList<>(want.entrySet()), new ArrayList<>(trie.entrySet()));
		assertEquals(want.size(), trie.size());
		for (String p : Arrays.asList("", "a", "aa", "ab\u0000", "b\u00e9", "\u0000")) {
			TreeMap<String, Integer> pre = new TreeMap<String, Integer>(want);
			pre.keySet().removeIf(k -> !k.startsWith(p));
			assertEquals(new ArrayList<>(pre.entrySet()), new ArrayList<>(trie.getPrefixedBy(p).entrySet()));
			assertEquals(new ArrayList<>(want.subMap(p, p + "b").entrySet()),
					new ArrayList<>(trie.subMap(p, p + "b").entrySet()));
		}
	}

}
