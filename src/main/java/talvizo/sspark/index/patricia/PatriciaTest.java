/*
 * Counts how often each space-separated token of a fixed text occurs, keeping the counts in a
 * PatriciaTrie keyed by token, then prints the counts, the keys and the number of distinct keys.
 */
package talvizo.sspark.index.patricia;

import java.util.Iterator;

public class PatriciaTest {
	public static void main(String[] args)
	{
		PatriciaTrie<String,Integer> trie = new PatriciaTrie<String,Integer>(new CharSequenceKeyAnalyzer());
		String mention = "And now, Laertes, what's the news with you? You told us of some suit; what is't, Laertes?You cannot speak of reason to the Dane,And loose your voice: what wouldst thou beg, Laertes,That shall not be my offer, not thy asking? a a a a a a a a a a aa";
		// Splitting only on single spaces keeps punctuation, so "Laertes," and "Laertes?You"
		// become distinct keys.
		String[] words = mention.split(" ");
		for(int i =0;i<words.length;i++)
		{
			int count = 0;
			// A first occurrence has no mapping and starts at 1; a later one adds 1 to the stored
			// count.
			if(trie.get(words[i]) == null)
				count = 1;
			else
				count = trie.get(words[i])+1;
			trie.put(words[i], count);
		}
		System.out.println("words.length : " + words.length);

		Iterator<Integer> it = trie.values().iterator();
		Iterator<String> st = trie.keySet().iterator();
		int count = 0;
		while(it.hasNext())
		{
			System.out.println(it.next());
			count ++;
		}
		while(st.hasNext())
		{
			System.out.println(st.next());
		}
		System.out.println("count : " + count);
		System.out.println(trie.get("a"));
		System.out.println(trie.get("aa"));
		
	}
}
